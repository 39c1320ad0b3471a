/*
 * Integration tests against a RabbitMQ broker on localhost for AmqServerQueue, AmqConnection and
 * the XML consumers. The first test declares the server exchange and the per-agent widget, ticket
 * and RPC queues. It sends messages and pulls them back with basicGet to check their type, content
 * type, headers and XML body. The second stores a message queued while offline on disk and has a
 * later instance deliver it. The third shows acks and rejections by routing rejected messages to
 * dead-letter queues. The connection is shared between instances, so the after-each hook resets
 * the static channel count and disconnects before the next test.
 */
package components.common.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.common.TestSystemConfig;
import components.common.widget.ServiceWidgetData;
import components.common.widget.ServiceWidgetStatus;
import components.common.widget.SupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AmqTest {

	/**
	 * Set once after the test logging is installed, and passed to every AmqServerQueue.
	 */
	private static Logger log;

	@BeforeAll
	static void setUp() {
		TestSystemConfig.installLog();
		log = LogManager.logger.getLog();
	}

	@AfterEach
	void disconnect() throws Exception {
		// channelCount is static and shared by all instances, so it is reset before the next test
		// counts channels again. Disconnecting through a fresh instance reaches the shared
		// connection, as consumersAckTheirTypeAndNackOthers shows with assertSame.
		AmqConnection.channelCount = 0;
		new AmqConnection().disconnect();
	}

	private static AmqConfig config() {
		// Only the host is set and everything else keeps the AmqConfig defaults, so a broker must
		// be listening on localhost.
		AmqConfig config = new AmqConfig();
		config.setHostName("localhost");
		return config;
	}

	private static SupplyWidgetData supply() {
		// Fixed supply data whose fields are checked after the XML round trip. tonerColor comes
		// back under the same name, and the status comes back as tonerStatusValue and
		// tonerStatusMessageShort.
		SupplyWidgetData data = new SupplyWidgetData();
		data.deviceIp = "10.0.0.7";
		data.deviceHostName = "printer7";
		data.tonerId = "T1";
		data.tonerColor = 2;
		data.statusMessageValue = SupplyWidgetStatus.supplyOrderCreated;
		data.statusMessageShort = "short";
		return data;
	}

	/**
	 * Waits for one message on a queue.
	 */
	private static GetResponse get(Channel channel, String queue) throws Exception {
		// Polls up to 100 times with 100 ms pauses, about ten seconds in all, and auto-acks the
		// message it takes. On timeout it returns null, and the caller's next property access then
		// throws.
		for (int i = 0; i < 100; i++) {
			GetResponse response = channel.basicGet(queue, true);
			if (response != null)
				return response;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void serverQueueDeliversWidgetDataAndRpcToTheAgentQueues() throws Exception {
		AmqServerQueue queue = new AmqServerQueue("D1", "S1", log);
		assertTrue(queue.connect(config(), "S1", "Server", "D1", "1.0"));
		queue.openChannel();
		Channel channel = queue.getChannel();
		// Leftover queues from an earlier run are deleted so that declarations start fresh and
		// message counts start at zero.
		for (String name : new String[] { "D1_A7_widget", "D1_A7_ticket", "D1_A7_rpc" })
			channel.queueDelete(name);
		// the widget queue exists with another expiry
		channel.queueDeclare("D1_A7_widget", true, false, false, Map.of("x-expires", 60000L));
		queue.setupServerExchangeAmq();
		// This meets the widget queue already declared with other arguments, so the broker closes
		// the channel with 406. The channel is fetched again after the setup calls because the one
		// held before is closed.
		queue.setupAgentWidgetAmq("A7");
		queue.setupAgentTicketAmq("A7");
		queue.setupAgentRPCAmq("A7");
		channel = queue.getChannel();
		// queueExists returns the broker's declare-ok, and the new ticket queue holds no messages
		// yet.
		assertEquals(0, queue.queueExists("D1_A7_ticket").getMessageCount());

		ServiceWidgetData service = new ServiceWidgetData();
		service.deviceDnsName = "printer7.local";
		service.statusMessageValue = ServiceWidgetStatus.technicianOnSite;
		// Messages are handed to the worker started here and published from it asynchronously,
		// which is why get polls instead of reading at once.
		queue.startMessageQueue();
		queue.sendWidgetMessage(new AmqSupplyWidgetData("S1", "D1", "A7", "dev7", "SER7", supply()));
		queue.sendWidgetMessage(new AmqServiceWidgetData("S1", "D1", "A7", "dev7", "SER7", service));
		queue.sendRPCOperation(new AmqRPCOperation("S1", "D1", "A7", "dev7", "SER7"));

		// Both widget kinds share one queue and arrive in send order. The type property carries
		// the class's simple name, and the headers carry the agent id and device serial.
		GetResponse first = get(channel, "D1_A7_widget");
		assertEquals("AmqSupplyWidgetData", first.getProps().getType());
		assertEquals("text/xml", first.getProps().getContentType());
		// Header values are compared through toString because the RabbitMQ client returns string
		// headers as LongString, not String.
		assertEquals("A7", first.getProps().getHeaders().get("agentId").toString());
		assertEquals("SER7", first.getProps().getHeaders().get("deviceSerial").toString());
		AmqSupplyWidgetData supply = XMLMapper.fromXML(first.getBody(), AmqSupplyWidgetData.class);
		assertEquals("10.0.0.7", supply.deviceIp);
		assertEquals("printer7", supply.deviceHostName);
		assertEquals(2, supply.tonerColor);
		// The enum status travels as its getValue() result.
		assertEquals(SupplyWidgetStatus.supplyOrderCreated.getValue(), supply.tonerStatusValue);
		assertEquals("short", supply.tonerStatusMessageShort);

		GetResponse second = get(channel, "D1_A7_widget");
		assertEquals("AmqServiceWidgetData", second.getProps().getType());
		AmqServiceWidgetData read = XMLMapper.fromXML(second.getBody(), AmqServiceWidgetData.class);
		assertEquals("printer7.local", read.deviceDnsName);
		assertEquals(ServiceWidgetStatus.technicianOnSite.getValue(), read.serviceStatusValue);

		GetResponse rpc = get(channel, "D1_A7_rpc");
		assertEquals("AmqRPCOperation", rpc.getProps().getType());
		assertEquals("dev7", XMLMapper.fromXML(rpc.getBody(), AmqRPCOperation.class).deviceId);

		queue.stopMessageQueue();
		assertFalse(queue.isQueueStartet());
		queue.removeAgentWidgetAmq("A7");
		queue.removeAgentTicketAmq("A7");
		queue.removeAgentRPCAmq("A7");
		queue.removeServerExchangeAmq();
		// A separate channel is used because a passive declare of a missing queue raises
		// IOException and closes the channel it runs on, which would break closeChannel on the
		// queue's own channel.
		Channel check = queue.getConnection().createChannel();
		assertThrows(IOException.class, () -> check.queueDeclarePassive("D1_A7_rpc"));
		queue.closeChannel();
		// the channel the broker closed on the 406 was given up when it was reopened
		queue.disconnect();
		assertFalse(queue.isConnected());
	}

	@Test
	void messagesQueuedWhileDisconnectedAreStoredAndDeliveredByTheNextQueue() throws Exception {
		// Messages are persisted to this path relative to the working directory. The folder is
		// removed afterwards only if this test created it, and an earlier file is deleted so the
		// stored count starts at zero.
		Path store = Paths.get("config/messageQueue.obj");
		boolean madeFolder = !Files.exists(store.getParent());
		Files.createDirectories(store.getParent());
		Files.deleteIfExists(store);
		try {
			AmqServerQueue offline = new AmqServerQueue("D2", "S2", log);
			// This instance never connected, so the message stays in its messageQueue until the
			// worker stores it.
			offline.sendWidgetMessage(new AmqSupplyWidgetData("S2", "D2", "A8", "dev8", "SER8", supply()));
			offline.startMessageQueue();
			AmqServerQueue next = null;
			// Each pass builds a new AmqServerQueue, whose messageQueue comes from the stored
			// file. The loop ends once that file holds the message, or after about ten seconds.
			for (int i = 0; i < 100 && (next == null || next.messageQueue.isEmpty()); i++) {
				Thread.sleep(100);
				next = new AmqServerQueue("D2", "S2", log);
			}
			offline.stopMessageQueue();
			assertEquals(1, next.messageQueue.size());

			next.connect(config(), "S2", "Server", "D2", "1.0");
			next.openChannel();
			// The old widget queue is deleted so that the only message on it is the one loaded
			// from the file.
			next.getChannel().queueDelete("D2_A8_widget");
			next.setupServerExchangeAmq();
			next.setupAgentWidgetAmq("A8");
			// Started after the exchange and queue exist, the new worker publishes the loaded
			// message.
			next.startMessageQueue();
			GetResponse delivered = get(next.getChannel(), "D2_A8_widget");
			assertEquals("dev8", XMLMapper.fromXML(delivered.getBody(), AmqSupplyWidgetData.class).deviceId);
			next.stopMessageQueue();
			// Saving after delivery writes an empty queue, so a fresh instance loads nothing.
			next.saveMessageQueue();
			assertTrue(new AmqServerQueue("D2", "S2", log).messageQueue.isEmpty());
			next.removeAgentWidgetAmq("A8");
			next.removeServerExchangeAmq();
			next.closeChannel();
		} finally {
			Files.deleteIfExists(store);
			if (madeFolder)
				Files.delete(store.getParent());
		}
	}

	/**
	 * Bound to one channel and typed to AmqRPCOperation. The return value decides ack or reject: a
	 * deviceId of "refuse" returns false, so the rejection shows up in the dead-letter queue. The
	 * wrong-type message never reaches handleDelivery.
	 */
	public static class RpcConsumer extends AmqXmlConsumer<AmqRPCOperation> {
		final List<AmqRPCOperation> received = new CopyOnWriteArrayList<>();

		public RpcConsumer(Channel channel) {
			super(channel, "A9", "D3");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqRPCOperation message) {
			received.add(message);
			return !"refuse".equals(message.deviceId);
		}
	}

	/**
	 * Registered with a dispatcher rather than a channel. It receives the already mapped object
	 * and accepts every message.
	 */
	public static class RpcHandler extends AmqMultiXmlConsumer<AmqRPCOperation> {
		final List<Object> received = new CopyOnWriteArrayList<>();

		public RpcHandler() {
			super("A9", "D3");
		}

		@Override
		public boolean handleDelivery(Envelope env, AMQP.BasicProperties prop, Object message) {
			received.add(message);
			return true;
		}
	}

	/**
	 * The dispatcher's second handler, for supply widget messages. It also accepts every message.
	 */
	public static class SupplyHandler extends AmqMultiXmlConsumer<AmqSupplyWidgetData> {
		final List<Object> received = new CopyOnWriteArrayList<>();

		public SupplyHandler() {
			super("A9", "D3");
		}

		@Override
		public boolean handleDelivery(Envelope env, AMQP.BasicProperties prop, Object message) {
			received.add(message);
			return true;
		}
	}

	private static void publish(Channel channel, String queue, String type, Object message) throws Exception {
		// The default exchange "" routes straight to the queue of that name. Only the type
		// property is set, and that is what the consumers use to pick the class.
		channel.basicPublish("", queue, new AMQP.BasicProperties.Builder().type(type).build(), XMLMapper.toXML(message).getBytes());
	}

	/**
	 * A queue whose rejected messages go on to its dead-letter queue, so acks and nacks can be told
	 * apart.
	 */
	private static void declare(Channel channel, String queue) throws Exception {
		channel.queueDelete(queue);
		channel.queueDelete(queue + "_dead");
		// Neither queue is durable. The main queue's arguments send every message rejected without
		// requeue through the default exchange to queue_dead, while acked messages simply
		// disappear.
		channel.queueDeclare(queue + "_dead", false, false, false, null);
		channel.queueDeclare(queue, false, false, false,
				Map.of("x-dead-letter-exchange", "", "x-dead-letter-routing-key", queue + "_dead"));
	}

	@Test
	void consumersAckTheirTypeAndNackOthers() throws Exception {
		AmqConnection amq = new AmqConnection();
		// The first connect opens the shared connection.
		amq.connect(config(), "A9", "Agent", "D3", "1.0");
		// another instance's connect keeps the open shared connection
		com.rabbitmq.client.Connection shared = amq.getConnection();
		assertTrue(new AmqConnection().connect(config(), "A8", "Agent", "D3", "1.0"));
		assertSame(shared, amq.getConnection());
		amq.openChannel();
		Channel channel = amq.getChannel();
		declare(channel, "D3_A9_test");
		declare(channel, "D3_A9_multi");

		RpcConsumer consumer = new RpcConsumer(channel);
		// autoAck is false, so each ack or rejection comes from the consumer's handleDelivery
		// result.
		channel.basicConsume("D3_A9_test", false, consumer);
		publish(channel, "D3_A9_test", "AmqRPCOperation", new AmqRPCOperation("S3", "D3", "A9", "dev9", "SER9"));
		publish(channel, "D3_A9_test", "AmqRPCOperation", new AmqRPCOperation("S3", "D3", "A9", "refuse", "SER9"));
		// Three cases: an accepted RPC, a refused RPC, and a message of a type this consumer does
		// not take.
		publish(channel, "D3_A9_test", "AmqSupplyWidgetData", new AmqSupplyWidgetData("S3", "D3", "A9", "dev9", "SER9", supply()));

		// The dispatcher chooses among its registered consumers by the type property.
		AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(channel, "A9", "D3");
		RpcHandler rpcHandler = new RpcHandler();
		SupplyHandler supplyHandler = new SupplyHandler();
		dispatcher.addConsumer(rpcHandler);
		dispatcher.addConsumer(supplyHandler);
		// one unacked message at a time: a malformed one must not stop the good ones after it
		channel.basicQos(1);
		channel.basicConsume("D3_A9_multi", false, dispatcher);
		// The body is not XML, so mapping fails and the message is rejected.
		channel.basicPublish("", "D3_A9_multi", new AMQP.BasicProperties.Builder().type("AmqRPCOperation").build(), "<no xml".getBytes());
		publish(channel, "D3_A9_multi", "AmqSupplyWidgetData", new AmqSupplyWidgetData("S3", "D3", "A9", "dev9", "SER9", supply()));
		publish(channel, "D3_A9_multi", "AmqRPCOperation", new AmqRPCOperation("S3", "D3", "A9", "dev9", "SER9"));
		// No handler is registered for this type, so it is rejected as well.
		publish(channel, "D3_A9_multi", "Unknown", new AmqRPCOperation("S3", "D3", "A9", "lost", "SER9"));

		// The dead letters of the single consumer arrive in the order they were rejected: first
		// the refused RPC, then the supply message.
		GetResponse dead = get(channel, "D3_A9_test_dead");
		assertEquals("refuse", XMLMapper.fromXML(dead.getBody(), AmqRPCOperation.class).deviceId);
		assertEquals("AmqSupplyWidgetData", get(channel, "D3_A9_test_dead").getProps().getType());
		assertEquals("<no xml", new String(get(channel, "D3_A9_multi_dead").getBody()));
		assertEquals("Unknown", get(channel, "D3_A9_multi_dead").getProps().getType());
		// Nothing more is dead-lettered, so the remaining messages were acked.
		assertNull(channel.basicGet("D3_A9_test_dead", true));
		assertNull(channel.basicGet("D3_A9_multi_dead", true));
		// The consumer saw both RPC operations, the refused one included, but not the supply
		// message.
		assertEquals(2, consumer.received.size());
		assertEquals("dev9", consumer.received.get(0).deviceId);
		assertEquals(1, rpcHandler.received.size());
		assertTrue(rpcHandler.received.get(0) instanceof AmqRPCOperation);
		assertEquals(1, supplyHandler.received.size());
		assertNotNull(((AmqSupplyWidgetData) supplyHandler.received.get(0)).tonerId);
		for (String name : new String[] { "D3_A9_test", "D3_A9_test_dead", "D3_A9_multi", "D3_A9_multi_dead" })
			channel.queueDelete(name);
		amq.closeChannel();
	}
}
