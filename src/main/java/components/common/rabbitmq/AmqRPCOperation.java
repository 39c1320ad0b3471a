package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An operation a server asks an agent to run for a device; AmqServerQueue publishes it as XML to
 * the agent's RPC queue and keeps it, while unsent, in its message queue store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RPCOperation")
public class AmqRPCOperation implements Serializable {

	/**
	 * Keep this value; changing it makes operations serialized before unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * required = true marks these elements as mandatory in a schema made from the class.
	 * Unmarshalling alone does not reject a missing one.
	 */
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

	/**
	 * The no-argument constructor is used for mapping from XML or JSON.
	 */
	protected AmqRPCOperation() {}

	/**
	 * The arguments take deviceId before deviceSerial, the reverse of the field order.
	 */
	public AmqRPCOperation(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial) {
		this.serverId = serverId;
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.deviceId = deviceId;
		this.deviceSerial = deviceSerial;
	}
}
