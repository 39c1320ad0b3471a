/*
 * Base RabbitMQ consumer that turns an XML message body into the subclass's type argument T and
 * passes it to the subclass's handleDelivery. The message is acknowledged when that method returns
 * true. It is rejected without requeue when the method returns false, when the message type does
 * not match T, or when the XML cannot be read.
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

import javax.xml.stream.XMLStreamException;

public abstract class AmqXmlConsumer<T> extends DefaultConsumer implements Consumer {

	protected Channel channel = null;
	protected String agentId = null;
	protected String dealerNo = null;
	
	
	public AmqXmlConsumer(Channel channel, String agentId, String dealerNo) {
		super(channel);
		this.channel = channel;
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

		long deliveryTag = envelope.getDeliveryTag();
	
		try {
			// T is read from the generic superclass, so a subclass must extend AmqXmlConsumer
			// directly with a concrete type. The type's simple name is compared, ignoring case,
			// with the message type property, which publishers set to getSimpleName().
			if (((Class<T>)(((ParameterizedType) getClass().getGenericSuperclass())
					.getActualTypeArguments()[0])).getSimpleName().equalsIgnoreCase(properties.getType())) {
				T message = XMLMapper.fromXML(body, (Class<T>)(((ParameterizedType) getClass().getGenericSuperclass())
						.getActualTypeArguments()[0]));
				if (handleDelivery(envelope, properties, message)) {
					channel.basicAck(deliveryTag,  false);
				} else {
					channel.basicNack(deliveryTag, false, false);
				}
			} else {
				// Rejected without requeue, so a message of another type is not redelivered to
				// this consumer.
				channel.basicNack(deliveryTag, false, false);
			}
		} catch (XMLStreamException e) {
			ErrorHandler.handleException(e);
			// A failure while rejecting is ignored.
			try {
				channel.basicNack(deliveryTag, false, false);
			} catch (Exception x) {}
		}
	
	}
	
	/**
	 * Return true to acknowledge the message and false to reject it without requeue.
	 */
	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, final T message);

}
