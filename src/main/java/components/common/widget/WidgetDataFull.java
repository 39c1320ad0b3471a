package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
	 * Defaults to true when the incoming JSON does not set it.
	 */
	public boolean hasLicense = true;
	
	/**
	 * Concatenates values without escaping, so null text fields come out as the quoted word null
	 * and quotes inside values make the JSON invalid.
	 */
	public String toJSON() {
		StringBuffer sbuffer = new StringBuffer();
		
		sbuffer.append("{");
		
		sbuffer.append("\"key\":\"" + key + "\",");
		sbuffer.append("\"serial\":\"" + serial + "\",");
		sbuffer.append("\"deviceId\":\"" + deviceId + "\",");
		sbuffer.append("\"tonerStatusValue\":" + tonerStatusValue + ",");
		sbuffer.append("\"tonerStatusMessageShort\":\"" + tonerStatusMessageShort + "\",");
		sbuffer.append("\"tonerStatusMessageLong\":\"" + tonerStatusMessageLong + "\",");
		sbuffer.append("\"serviceStatusValue\":" + serviceStatusValue + ",");
		sbuffer.append("\"serviceStatusMessageShort\":\"" + serviceStatusMessageShort + "\",");
		sbuffer.append("\"serviceStatusMessageLong\":\"" + serviceStatusMessageLong + "\",");
		// Written as a bare boolean, with no trailing comma before the closing brace.
		sbuffer.append("\"hasLicense\":" + hasLicense + "");
		
		sbuffer.append("}");
		
		return sbuffer.toString();
	}
}
