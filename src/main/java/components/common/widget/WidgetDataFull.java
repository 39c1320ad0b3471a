/*
 * Holds a key, device identity, toner and service status codes with their texts, and a license
 * flag. The object is written to JSON by hand and read back by OSC3.getData. Its jsonText helper
 * is shared with WidgetDataDepr.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class WidgetDataFull {
	public String key;
	public String serial;
	public String deviceId;
	
	public int tonerStatusValue;
	public String tonerStatusMessageShort = "";
	public String tonerStatusMessageLong = "";
	
	public int serviceStatusValue;
	public String serviceStatusMessageShort = "";
	public String serviceStatusMessageLong = "";
	
	/**
	 * Starts true and is written unquoted as true or false, as the last member of the object.
	 */
	public boolean hasLicense = true;
	
	/**
	 * Text fields are written as JSON strings, escaped, and a null one as null.
	 */
	public String toJSON() {
		StringBuffer sbuffer = new StringBuffer();
		
		sbuffer.append("{");
		
		sbuffer.append("\"key\":" + jsonText(key) + ",");
		sbuffer.append("\"serial\":" + jsonText(serial) + ",");
		sbuffer.append("\"deviceId\":" + jsonText(deviceId) + ",");
		sbuffer.append("\"tonerStatusValue\":" + tonerStatusValue + ",");
		sbuffer.append("\"tonerStatusMessageShort\":" + jsonText(tonerStatusMessageShort) + ",");
		sbuffer.append("\"tonerStatusMessageLong\":" + jsonText(tonerStatusMessageLong) + ",");
		sbuffer.append("\"serviceStatusValue\":" + serviceStatusValue + ",");
		sbuffer.append("\"serviceStatusMessageShort\":" + jsonText(serviceStatusMessageShort) + ",");
		sbuffer.append("\"serviceStatusMessageLong\":" + jsonText(serviceStatusMessageLong) + ",");
		sbuffer.append("\"hasLicense\":" + hasLicense + "");
		
		sbuffer.append("}");
		
		return sbuffer.toString();
	}

	// A text value as JSON: quoted, with quotes, backslashes and line breaks escaped, or null.
	static String jsonText(String value) {
		// For example, null gives null without quotes, while the text say "hi" gives "say \"hi\""
		// with outer quotes added.
		return value == null ? "null" : "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
	}
}
