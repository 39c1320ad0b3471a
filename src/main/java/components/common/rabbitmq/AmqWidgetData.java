/*
 * Base message type for widget data: device and routing fields that the server queue uses to build
 * exchange names and routing keys, plus a creation timestamp with age checks. It is Serializable
 * so queued instances can be written to the store file, and XML-annotated for the message body.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement( name = "WidgetData")
public class AmqWidgetData implements Serializable {

	/**
	 * Fixed so that objects already saved in the store file still deserialize after the class
	 * changes.
	 */
	private static final long serialVersionUID = 1626364578156622317L;
	
	@XmlElement(required = true)
    public String serverId;
	@XmlElement(required = true)
    public String dealerNo;
	@XmlElement(required = true)
    public String agentId;
	@XmlElement(required = true)
    public String deviceSerial;
	@XmlElement(required = true)
    public String deviceId;
	@XmlElement(required = true)
    public String deviceIp;
	@XmlElement(required = true)
    public String deviceHostName;
	@XmlElement(required = true)
    public String deviceDnsName;
	/**
	 * Set when the object is constructed, through either constructor, and compared with the
	 * current time by the age checks.
	 */
	public Date timestamp = new Date();
	
	protected AmqWidgetData() {}
	
	/**
	 * If message is older than one week, return true, else false
	 * 
	 * @return boolean
	 */
	public boolean isTooOld() {
		// Adds 7 days to the timestamp and compares it with now; a timestamp of 1 March 10:00
		// returns true after 8 March 10:00. Adding to DAY_OF_YEAR rolls over into the next year.
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.timestamp);
		cal.add(Calendar.DAY_OF_YEAR, 7);
		if (cal.before(Calendar.getInstance())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * If message is older than 24h, return true, else false
	 * 
	 * @return boolean
	 */
	public boolean is24hOld() {
		// Same check with one day added, so a timestamp of 1 March 10:00 returns true after 2
		// March 10:00.
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.timestamp);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		if (cal.before(Calendar.getInstance())) {
			return true;
		} else {
			return false;
		}
	}
	
	public AmqWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial,
			String deviceIp, String deviceHostName, String deviceDnsName) {
		super();
		this.serverId = serverId;
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.deviceSerial = deviceSerial;
		this.deviceId = deviceId;
		this.deviceIp = deviceIp;
		this.deviceHostName = deviceHostName;
		this.deviceDnsName = deviceDnsName;
	}
	
}
