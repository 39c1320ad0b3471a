/*
 * Carries toner or supply state for one device as widget data, copying the device fields to the
 * base class and the toner fields, status included, from a SupplyWidgetData.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.widget.SupplyWidgetData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement( name = "SupplyWidgetData")
public class AmqSupplyWidgetData extends AmqWidgetData {

	private static final long serialVersionUID = -2226804821444506146L;
	
	@XmlElement(required = true)
    public String tonerId;
    /**
     * The -99999 and -1 defaults remain only on objects built with the no-arg constructor; the
     * copying constructor overwrites every field.
     */
    @XmlElement(required = true)
    public int tonerIndex = -99999;
    @XmlElement(required = true)
    public int colorIndex = -99999;
    @XmlElement(required = true)
    public int tonerColor = -1;
    @XmlElement(required = true)
    public String tonerColorName;     
    @XmlElement(required = true)
    public int tonerType = -1;
    @XmlElement(required = true)
    public String tonerTypeName;
    @XmlElement(required = true)
    public int tonerFillingType = -1;
    @XmlElement(required = true)
    public String tonerFillingTypeName;
    @XmlElement(required = true)
    public int tonerStatusValue;
    @XmlElement(required = true)
    public String tonerStatusMessageShort = "";
    @XmlElement(required = true)
    public String tonerStatusMessageLong = "";	
    
   
	/**
	 * Used by XML mapping, which fills the public fields after construction.
	 */
	protected AmqSupplyWidgetData() {
		super();
	}

	public AmqSupplyWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial,
			SupplyWidgetData supplyWidgetData) {
		super(serverId, dealerNo, agentId, deviceId, deviceSerial, supplyWidgetData.deviceIp, supplyWidgetData.deviceHostName,
				supplyWidgetData.deviceDnsName);
		this.tonerId = supplyWidgetData.tonerId;
		this.tonerIndex = supplyWidgetData.tonerIndex;
		this.colorIndex = supplyWidgetData.colorIndex;
		this.tonerColor = supplyWidgetData.tonerColor;
		this.tonerColorName = supplyWidgetData.tonerColorName;
		this.tonerType = supplyWidgetData.tonerType;
		this.tonerTypeName = supplyWidgetData.tonerTypeName;
		this.tonerFillingType = supplyWidgetData.tonerFillingType;
		this.tonerFillingTypeName = supplyWidgetData.tonerFillingTypeName;
		// The status is stored as its int value; statusMessageValue on the source must not be
		// null.
		this.tonerStatusValue = supplyWidgetData.statusMessageValue.getValue();
		this.tonerStatusMessageShort = supplyWidgetData.statusMessageShort;
		this.tonerStatusMessageLong = supplyWidgetData.statusMessageLong;
	}
	
  
}
