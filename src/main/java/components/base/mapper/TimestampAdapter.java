package components.base.mapper;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a java.sql.Timestamp as an ISO 8601 date and time with offset, nanoseconds included.
 */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	@Override
	public Timestamp unmarshal(String value) {
		// Empty or missing text reads as null. Text without an offset throws
		// DateTimeParseException.
		return value == null || value.isEmpty() ? null : Timestamp.from(OffsetDateTime.parse(value).toInstant());
	}

	@Override
	public String marshal(Timestamp value) {
		// Both toInstant and Timestamp.from keep nanoseconds, so writing and reading back gives an
		// equal Timestamp.
		return value == null ? null : value.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
	}
}
