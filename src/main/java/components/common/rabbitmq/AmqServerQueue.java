/*
 * Buffers outgoing widget data and RPC operations, publishes them to one server exchange, and
 * keeps unsent messages in a file between runs. The setup methods declare the exchange named
 * dealerNo_serverId and per-agent queues bound to it, each with a routing key equal to its queue
 * name. Callers add messages with the send methods. A timer thread wakes or starts a handler
 * thread that drains the queue through the inherited channel and then rewrites the store file. One
 * listener stops both threads on any shutdown and restarts them when the connection recovers, so
 * startMessageQueue must be called once for delivery to begin.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Class for Functions for an Application Server in the rabbitMQ Exchange
 *  and sending of messages into the Exchange.
 *
 */
public class AmqServerQueue extends AmqConnection {

	/**
	 * Relative path; saveMessageQueue overwrites it with the whole remaining queue after each
	 * delivery pass, and the constructor reads it back.
	 */
	private String messageQueueStore = "config/messageQueue.obj";			// File to store unsent messages

	/**
	 * Concurrent queue so that send methods can add from any thread while the handler polls; it
	 * never holds null, because ConcurrentLinkedQueue rejects null elements.
	 */
	protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<Object>();	    // Queue for messages

	/**
	 * Passed to both createExchange and createQueue; a queue that already exists with a different
	 * expiry makes the setup methods take their 406 recovery path.
	 */
	private int expire = 90;        										// Expiry passed on when creating exchanges and queues
	
	protected boolean exchangeInitialized = false;
	
	private String serverId = null;
	private String dealerNo = null;

	private Logger logger = null;

	/**
	 * Loop condition for both worker threads; it is written through the synchronized setter, but
	 * the loops read the field directly.
	 */
	private boolean queueStartet = false;
	/**
	 * Monitor the handler waits on; send methods and the timer notify it.
	 */
	private Object queueNotify = new Object();

	private Thread queueThread = null;
	
	private Thread messageHandlerThread = null;
	/**
	 * True while handleMessageQueue runs, so the timer does not start a second handler beside a
	 * live one.
	 */
	private boolean inHandler = false;
	
	/**
	 * A single listener object serves both recovery and shutdown events; persisted messages are
	 * loaded here, but delivery waits until startMessageQueue.
	 */
	public AmqServerQueue(String dealerNo, String serverId, Logger logger) {

		this.dealerNo = dealerNo;
		this.serverId = serverId;
		this.logger = logger;

		amqRecoveryListener listener = new amqRecoveryListener();
		setRecoveryListener(listener);
		setShutdownListener(listener);

		loadMessageQueue();
	}

	/**
	 * Initializes the Exchange for a given Server
	 * 
	 * @throws Exception
	 */
	public void setupServerExchangeAmq() throws Exception {
		// Exchange name joins dealer and server, e.g. dealer "D1" and server "S2" give "D1_S2".
		createExchange(dealerNo + "_" + serverId, expire);
	}	
	
	/**
	 * Removes the Exchange of the Server
	 * 
	 * @throws Exception
	 */
	public void removeServerExchangeAmq() throws Exception {
		deleteExchange(dealerNo + "_" + serverId);
	}
	
	/**
	 * Creates the Queue for a given agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void setupAgentWidgetAmq(String agentId) throws Exception {

		// Marks that the queue was recreated after an expiry mismatch, so the caught exception is
		// not rethrown.
		boolean init = false;
		
		try {
			createQueue(dealerNo + "_" + agentId + "_widget", expire);
		} catch (Exception e) {
			// A 406 reply whose message names 'x-expires' means the queue exists with a different
			// expiry; the broker has closed the channel, so it is reopened before the queue is
			// deleted and declared again.
			if (e.getCause() != null && ShutdownSignalException.class.isAssignableFrom(e.getCause().getClass())) {
				ShutdownSignalException se = (ShutdownSignalException)e.getCause();
				if (se.getReason() != null &&
						((AMQP.Channel.Close)se.getReason()).getReplyCode() == 406 &&
						se.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'") ) {
					openChannel();
					removeAgentWidgetAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_widget", expire);
					init = true;
				}
			}
			// Any other failure is rethrown; an exception raised during the recovery steps also
			// propagates.
			if (!init) {
				throw e;
			}
		}
		// Routing key equals the queue name, e.g. "D1_A7_widget", which is the key
		// handleMessageQueue uses for widget data.
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_widget", dealerNo + "_" + agentId + "_widget");
	}	

	/**
	 * Creates the Queue for a given agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void setupAgentTicketAmq(String agentId) throws Exception {

		boolean init = false;
		
		// Same expiry-mismatch recovery as the widget queue, applied to the _ticket queue.
		try {
			createQueue(dealerNo + "_" + agentId + "_ticket", expire);
		} catch (Exception e) {
			if (e.getCause() != null && ShutdownSignalException.class.isAssignableFrom(e.getCause().getClass())) {
				ShutdownSignalException se = (ShutdownSignalException)e.getCause();
				if (se.getReason() != null &&
						((AMQP.Channel.Close)se.getReason()).getReplyCode() == 406 &&
						se.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'") ) {
					openChannel();
					removeAgentTicketAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_ticket", expire);
					init = true;
				}
			}
			if (!init) {
				throw e;
			}
		}
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_ticket", dealerNo + "_" + agentId + "_ticket");
	}
	
	/**
	 * Creates the Queue for a given agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void setupAgentRPCAmq(String agentId) throws Exception {
		
		boolean init = false;
		
		// Same expiry-mismatch recovery as the widget queue, applied to the _rpc queue.
		try {
			createQueue(dealerNo + "_" + agentId + "_rpc", expire);
		} catch (Exception e) {
			if (e.getCause() != null && ShutdownSignalException.class.isAssignableFrom(e.getCause().getClass())) {
				ShutdownSignalException se = (ShutdownSignalException)e.getCause();
				if (se.getReason() != null &&
						((AMQP.Channel.Close)se.getReason()).getReplyCode() == 406 &&
						se.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'") ) {
					openChannel();
					removeAgentRPCAmq(agentId);
					createQueue(dealerNo + "_" + agentId + "_rpc", expire);
					init = true;
				}
			}
			if (!init) {
				throw e;
			}
		}
		// Matches the "_rpc" routing key used when an RPC operation is published.
		createBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_rpc", dealerNo + "_" + agentId + "_rpc");
	}
	
	/**
	 * Removes the Queue for a given Agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void removeAgentWidgetAmq(String agentId) throws Exception {
		// The binding is removed before the queue is deleted; the same order is used for all three
		// queue kinds.
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_widget", dealerNo + "_" + agentId + "_widget");
		deleteQueue(dealerNo + "_" + agentId + "_widget");
	}
	
	/**
	 * Removes the Queue for a given Agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void removeAgentTicketAmq(String agentId) throws Exception {
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_ticket", dealerNo + "_" + agentId + "_ticket");
		deleteQueue(dealerNo + "_" + agentId + "_ticket");
	}
	
	/**
	 * Removes the Queue for a given Agent
	 * 
	 * @param agentId the ID of the agent
	 * @throws Exception
	 */
	public void removeAgentRPCAmq(String agentId) throws Exception {
		removeBinding(dealerNo + "_" + serverId, dealerNo + "_" + agentId + "_rpc", dealerNo + "_" + agentId + "_rpc");
		deleteQueue(dealerNo + "_" + agentId + "_rpc");
	}

	@Override
	public boolean isChannelOpen() {
		// A channel that was never opened counts as closed, which makes the handler hold messages
		// back.
		if (channel != null)
			return channel.isOpen();
		else
			return false;
	}

	/**
	 * Timer loop: every 60 seconds it starts a handler if none is running, then notifies the
	 * monitor, so held-back messages get another attempt even when nothing new is sent.
	 */
	private class messageHandler extends Thread {
		
		@Override
		public void run() {
			Thread.currentThread().setName("AMQ Message Queue Timer");
			while (queueStartet) {
				if (!inHandler) {
					messageHandlerThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.currentThread().setName("AMQ MessageHandler");
								handleMessageQueue();
							} catch (InterruptedException e) {
								// Nothing to do on interrupt
							}
						}
					});
					messageHandlerThread.setDaemon(true);
					messageHandlerThread.start();
				}
				synchronized (queueNotify) {
					queueNotify.notifyAll();
				}
				try {
					// A swallowed interrupt only ends the sleep early; the loop exits once
					// queueStartet is false.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					// Nothing to do on interrupt
				}
			}
		}
	}
	
	/**
	 * The flag is set before the thread starts, so the loop does not exit at once; the guard makes
	 * repeated calls, such as on recovery, start only one timer.
	 */
	public void startMessageQueue() {
		if (!isQueueStartet()) {
			queueThread = new messageHandler();
			queueThread.setDaemon(true);
			setQueueStartet(true);
			queueThread.start();
			logger.info("WidgetData OutQueue handling started");
		}
	}
	
	/**
	 * Both threads are interrupted, so a handler blocked in wait() leaves through
	 * InterruptedException and its finally block clears inHandler.
	 */
	public void stopMessageQueue() {
		if (isQueueStartet()) {
			setQueueStartet(false);
			if (queueThread != null)
				queueThread.interrupt();
			queueThread = null;
			if (messageHandlerThread != null)
				messageHandlerThread.interrupt();
			messageHandlerThread = null;
			logger.info("WidgetData OutQueue handling stopped");
		}
	}
	
	/**
	 * Each pass waits when the queue is empty or the connection was down, then polls until the
	 * pass is done, then saves what remains.
	 */
	public void handleMessageQueue() throws InterruptedException {
		try {
			inHandler = true;
			// set while the connection is down, so the next pass waits for a wake-up
			boolean retryLater = false;
			while (queueStartet) {
				// Counts messages re-added after a failed publish in this pass; the loop ends when
				// size minus olds is 0. Example: A, B, C queued and B fails: poll A (size 2), poll
				// B and re-add it (size 2, olds 1), poll C (size 1), and 1 - 1 = 0 stops the pass
				// with B left.
				int olds = 0;
				// The wait has no timeout; only a send method or the timer's notify wakes it.
				if (messageQueue.size() == 0 || retryLater) {
					synchronized (queueNotify) {
						queueNotify.wait();
					}
				}
				retryLater = false;
				if (messageQueue.size() > 0) {
					while (messageQueue.size() - olds > 0) {
						// With the connection or channel down, the pass stops and retryLater makes
						// the next iteration wait for a wake-up instead of spinning.
						if (isConnected() && isChannelOpen()) {
							Object m = messageQueue.poll();
							if (AmqWidgetData.class.isAssignableFrom(m.getClass())) {
								AmqWidgetData d = (AmqWidgetData)m;
								Map<String, Object> headers = new HashMap<String, Object>();
								headers.put("agentId", d.agentId);
								headers.put("deviceId", d.deviceId);
								headers.put("deviceSerial", d.deviceSerial);
								try {
									// Persistent delivery (mode 2) with a per-message expiration
									// of 86400000 ms, which is 24 hours; the routing key matches
									// the widget queue binding.
									channel.basicPublish(d.dealerNo + "_" + d.serverId, d.dealerNo + "_" + d.agentId + "_widget",
											new AMQP.BasicProperties.Builder()
											.contentType("text/xml")
											.deliveryMode(2)
											.priority(1)
											.headers(headers)
											.type(d.getClass().getSimpleName())
											.appId(Branding.agentName)
											.expiration("86400000")
											.build(), XMLMapper.toXML(d).getBytes());
								} catch (IOException x) {
									// The failed message goes back to the tail, and olds keeps it
									// from being retried within this pass.
									messageQueue.add(m);
									olds++;
								} catch (XMLStreamException x) {
									// A message that cannot be mapped to XML is reported and not
									// re-queued, so it is dropped.
									ErrorHandler.handleException(x);
								}
							} else if (AmqRPCOperation.class.isAssignableFrom(m.getClass())) {
								AmqRPCOperation rpc = (AmqRPCOperation)m;
								Map<String, Object> headers = new HashMap<String, Object>();
								headers.put("agentId", rpc.agentId);
								headers.put("deviceId", rpc.deviceId);
								headers.put("deviceSerial", rpc.deviceSerial);
								try {
									// Same publish for RPC operations, to the "_rpc" routing key
									// and without an expiration.
									channel.basicPublish(rpc.dealerNo + "_" + rpc.serverId, rpc.dealerNo + "_" + rpc.agentId + "_rpc",
											new AMQP.BasicProperties.Builder()
											.contentType("text/xml")
											.deliveryMode(2)
											.priority(1)
											.headers(headers)
											.type(rpc.getClass().getSimpleName())
											.appId(Branding.agentName)
											.build(), XMLMapper.toXML(rpc).getBytes());
								} catch (IOException x) {
									messageQueue.add(m);
									olds++;
								} catch (XMLStreamException x) {
									ErrorHandler.handleException(x);
								}
							}
						} else {
							logger.warning("RabbitMq connection down. Cannot deliver any messages");
							retryLater = true;
							break;
						}
					}
					// SerializeMessageQueue
					saveMessageQueue();
				}
			}
		} finally {
			// Lets the timer start a fresh handler after an interrupt or an exception.
			inHandler = false;
		}
	}
	
	public void saveMessageQueue() {
		// Writes one object per element in queue order; an empty queue leaves a file with only the
		// stream header. Errors are reported, not thrown.
		try (FileOutputStream fos = new FileOutputStream(messageQueueStore);
				ObjectOutputStream out = new ObjectOutputStream(fos)) {
			for (Object o : messageQueue) {
				out.writeObject(o);
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	public void loadMessageQueue() {
		// Cleared first so the file contents replace the in-memory queue rather than adding to it.
		messageQueue.clear();
		try {
			if (FileUtils.exists(messageQueueStore)) {
				try (FileInputStream fis = new FileInputStream(messageQueueStore);
						ObjectInputStream in = new ObjectInputStream(fis)) {
				Object o = null;
				try {
					// The end of the stream is detected by EOFException, which leaves o null; an
					// empty stream therefore loads nothing.
					o = in.readObject();
				} catch (EOFException e) {}
				while (o != null) {
					messageQueue.add(o);
					o = null;
					try {
						o = in.readObject();
					} catch (EOFException e) {}
				}
				}
			}
		} catch (Exception e) {
			// Any other read error is reported; objects read before it stay in the queue.
			ErrorHandler.handleException(e);
		}
	}

	/**
	 * Only enqueues and wakes the handler; publishing happens later on the handler thread and only
	 * while the queue is started.
	 */
	public void sendWidgetMessage(AmqWidgetData message) throws Exception {
		messageQueue.add(message);
		synchronized (queueNotify) {
			queueNotify.notifyAll();
		}
	}
	
	/**
	 * Enqueues an RPC operation for the "_rpc" routing key; it is delivered the same way as widget
	 * data.
	 */
	public void sendRPCOperation(AmqRPCOperation rpc) throws Exception {
		messageQueue.add(rpc);
		synchronized (queueNotify) {
			queueNotify.notifyAll();
		}
	}

	public synchronized boolean isExchangeInitialized() {
		return exchangeInitialized;
	}

	public synchronized boolean isQueueStartet() {
		return queueStartet;
	}

	public synchronized void setQueueStartet(boolean queueStartet) {
		this.queueStartet = queueStartet;
	}
	
	private class amqRecoveryListener implements ShutdownListener, RecoveryListener {


		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			// Only a shutdown the application did not start is logged, but the message queue is
			// stopped for every shutdown.
			if (!cause.isInitiatedByApplication()) {
				if (cause.getReference() instanceof Channel) {
					Channel c = (Channel)cause.getReference();
					int id = c.getChannelNumber();
					logger.warning("A RabbitMQ consumer was shut down. Channel #" + id + ", ");
				} else {
					logger.warning("The connection to the RabbitMQ Widgetdata server got interrupted.");
				}
			}
			stopMessageQueue();
		}

		@Override
		public void handleRecovery(Recoverable recoverable) {
			// Only connection recovery restarts delivery; channel recovery is just logged.
			if (recoverable instanceof Connection) {
				logger.info("Connection to the RabbitMQ Widgetdata server was recovered.");
				startMessageQueue();
			}
			if (recoverable instanceof Channel) {
				int c = ((Channel)recoverable).getChannelNumber();
				logger.info("Connection to channel number " + c + " was recovered.");
			}
		}

		@Override
		public void handleRecoveryStarted(Recoverable recoverable) {
			if (recoverable instanceof Connection) {
				logger.warning("Connection to the RabbitMQ Widgetdata server started to recover.");
			}
			if (recoverable instanceof Channel) {
				int c = ((Channel)recoverable).getChannelNumber();
				logger.warning("Connection to channel number " + c + " started to recover.");
			}
		}

	};


}
