/*
 * Holds numeric toner and service status codes with their short and long texts; its toJSON output
 * is the body OSC3.sendData posts.
 */
package components.common.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@Deprecated
public class WidgetDataDepr {
	/**
	 * Left out of XML binding, but still written by toJSON.
	 */
	@XmlTransient
	public String serial;
	@XmlTransient
	public String deviceId;
	
	@XmlElement(required=true)
	public int tonerStatusValue;
	@XmlElement(required=true)
	public String tonerStatusMessageShort = "";
	@XmlElement(required=true)
	public String tonerStatusMessageLong = "";
	
	@XmlElement(required=true)
	public int serviceStatusValue;
	@XmlElement(required=true)
	public String serviceStatusMessageShort = "";
	@XmlElement(required=true)
	public String serviceStatusMessageLong = "";
	
	
	// ###############################################################################################
	// SERIALIZE DATA TO JSON STRING
	// ###############################################################################################
	
	
	public String toJSON() {
		// Writes all eight fields in a fixed order. Text goes through WidgetDataFull.jsonText, so
		// null becomes JSON null, and numbers stay unquoted; for example, tonerStatusValue 3 gives
		// "tonerStatusValue":3.
		StringBuffer sbuffer = new StringBuffer();
		
		sbuffer.append("{");
		
		sbuffer.append("\"serial\":" + WidgetDataFull.jsonText(serial) + ",");
		sbuffer.append("\"deviceId\":" + WidgetDataFull.jsonText(deviceId) + ",");
		sbuffer.append("\"tonerStatusValue\":" + tonerStatusValue + ",");
		sbuffer.append("\"tonerStatusMessageShort\":" + WidgetDataFull.jsonText(tonerStatusMessageShort) + ",");
		sbuffer.append("\"tonerStatusMessageLong\":" + WidgetDataFull.jsonText(tonerStatusMessageLong) + ",");
		sbuffer.append("\"serviceStatusValue\":" + serviceStatusValue + ",");
		sbuffer.append("\"serviceStatusMessageShort\":" + WidgetDataFull.jsonText(serviceStatusMessageShort) + ",");
		// The last field has no trailing comma, so a field added after it needs a comma put back
		// here.
		sbuffer.append("\"serviceStatusMessageLong\":" + WidgetDataFull.jsonText(serviceStatusMessageLong));
		
		sbuffer.append("}");
		
		return sbuffer.toString();
	}
}
