/*
 * Receives the deliveries on one channel and routes each by its type property to the consumer
 * registered under that simple class name. The body is mapped from XML into the consumer's type
 * argument, and the consumer's answer decides between ack and reject without requeue.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

public class AmqMultiXmlDispatcher extends DefaultConsumer implements Consumer {

	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;
	protected HashMap<String, AmqMultiXmlConsumer<?>> handler = new HashMap<>();

	public AmqMultiXmlDispatcher(Channel channel, String agentId, String dealerNo) {
		super(channel);
		this.channel = channel;
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	// Consumers are registered under the simple name of their message type
	public void addConsumer(AmqMultiXmlConsumer<?> con) {
		// The consumer's class must directly extend AmqMultiXmlConsumer with a concrete type
		// argument; a consumer extending AmqMultiXmlConsumer<Order> registers under Order. A
		// second consumer with the same simple name replaces the first.
		this.handler.put(((Class<?>) ((ParameterizedType) con.getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getSimpleName(), con);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void handleDelivery(String consumerTag,
			Envelope envelope,
			AMQP.BasicProperties properties,
			byte[] body)
			throws IOException {
		long deliveryTag = envelope.getDeliveryTag();
		try {
			// An unknown type, or a consumer that returns false, is rejected without requeue, so
			// the broker does not send it back to this queue.
			AmqMultiXmlConsumer con = this.handler.get(properties.getType());
			if (con != null)
				if (con.handleDelivery(envelope, properties, XMLMapper.fromXML(body, (Class) ((ParameterizedType) con.getClass().getGenericSuperclass()).getActualTypeArguments()[0])))
					channel.basicAck(deliveryTag, false);
				else
					channel.basicNack(deliveryTag, false, false);
			else
				channel.basicNack(deliveryTag, false, false);
		} catch (XMLStreamException e) {
			// A message that is no XML is rejected without requeue, so the channel goes on.
			ErrorHandler.handleException(e);
			// A failing reject is ignored, so that second error does not escape the delivery
			// callback.
			try {
				channel.basicNack(deliveryTag, false, false);
			} catch (Exception x) {}
		}
	}
}
