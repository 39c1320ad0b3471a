/*
 * Carries service status for one device as widget data, copying the device fields to the base
 * class and the status fields to its own XML elements.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.widget.ServiceWidgetData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement( name = "ServiceWidgetData")
public class AmqServiceWidgetData extends AmqWidgetData {

	private static final long serialVersionUID = 8610850859513174599L;
	
    @XmlElement(required = true)
    public int serviceStatusValue;
    @XmlElement(required = true)
    public String serviceStatusMessageShort = "";
    @XmlElement(required = true)
    public String serviceStatusMessageLong = "";

    /**
     * Lets XML mapping create an empty instance before filling the fields.
     */
    protected AmqServiceWidgetData() {
		super();
	}
	
	public AmqServiceWidgetData(String serverId, String dealerNo, String agentId,
			String deviceId, String deviceSerial, ServiceWidgetData serviceWidgetData) {
		super(serverId, dealerNo, agentId, deviceId, deviceSerial,
				serviceWidgetData.deviceIp, serviceWidgetData.deviceHostName,
				serviceWidgetData.deviceDnsName);
		// The status is kept as its int value; the source object's statusMessageValue must not be
		// null, or this line throws.
		this.serviceStatusValue = serviceWidgetData.statusMessageValue.getValue();
		this.serviceStatusMessageShort = serviceWidgetData.statusMessageShort;
		this.serviceStatusMessageLong = serviceWidgetData.statusMessageLong;
	}
	
}
