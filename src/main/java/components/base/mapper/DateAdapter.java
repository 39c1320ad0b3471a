/*
 * JAXB adapter that turns Date fields into XML text and back.
 */
package components.base.mapper;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a java.util.Date as an ISO 8601 date and time with offset.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String value) {
		// Empty or missing text gives null; text without an offset makes the parse throw.
		return value == null || value.isEmpty() ? null : Date.from(OffsetDateTime.parse(value).toInstant());
	}

	@Override
	public String marshal(Date value) {
		// The offset written is the system default zone's at that instant.
		return value == null ? null : value.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
	}
}
