/*
 * Base for typed message handlers: a subclass fixes T as its message class, and the dispatcher
 * maps XML into T, acking on true and rejecting on false.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

public abstract class AmqMultiXmlConsumer<T> {

	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;

	public AmqMultiXmlConsumer(String agentId, String dealerNo) {
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	public abstract boolean handleDelivery(Envelope env, AMQP.BasicProperties prop, Object message);

}
