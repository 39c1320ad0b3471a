/*
 * Holds one RabbitMQ connection shared by every instance through static fields, while each
 * instance keeps at most one channel of its own for declaring, checking, binding and deleting
 * exchanges and queues. connect must run first: it builds the static factory once, opens the
 * shared connection if none is open, and attaches the static listeners. openChannel must then run
 * before any declare or bind call, since those use the channel field directly. A static channel
 * count keeps disconnect from closing the connection while channels opened through any instance
 * are still counted.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AmqConnection {
	/**
	 * Static, so every instance shares it; connect sets it and disconnect clears it.
	 */
	protected static com.rabbitmq.client.Connection connection = null;
	/**
	 * Counts channels opened by createChannel across all instances, minus those released by
	 * closeChannel; disconnect closes the connection only when this is zero or below.
	 */
	protected static int channelCount = 0;
	protected com.rabbitmq.client.Channel channel = null;

	/**
	 * Built on the first connect only, so later calls reuse the settings, client properties and
	 * port it was given then.
	 */
	protected static ConnectionFactory factory = null;
	protected AmqConfig config = null;
	protected X509Certificate[] trusted;
	protected String dealerNo;
	protected String clientId;
	protected String clientType;
	protected String version;
	protected Map<String, Object> clientProperties = null;

	/**
	 * The listeners are attached only when connect opens a new connection and when createChannel
	 * opens a channel, so they must be set beforehand; setting them later does not reach
	 * connections or channels already open.
	 */
	protected static RecoveryListener recoveryListener = null;
	protected static ShutdownListener shutdownListener = null;

	public void setRecoveryListener(RecoveryListener listener) {
		AmqConnection.recoveryListener = listener;
	}

	public void setShutdownListener(ShutdownListener listener) {
		AmqConnection.shutdownListener = listener;
	}

	/**
	 * Returns true or throws. config must be non-null on the first call, because the factory is
	 * built from it; later calls may pass null and keep the stored config.
	 */
	public boolean connect(AmqConfig config, String id, String type, String dealerNo, String version) throws Exception {
		if (config != null)
			this.config = config;
		if (factory == null) {
			factory = new ConnectionFactory();
			factory.setUsername(config.getUserName());
			factory.setPassword(config.getPassword());
			factory.setVirtualHost(config.getVirtualHost());
			factory.setHost(config.getHostName());
			factory.setTopologyRecoveryEnabled(true);
			factory.setAutomaticRecoveryEnabled(true);
			factory.setRecoveryDelayHandler(new recoveryDelayHandler());
			if (!config.isUseSSL())
				factory.setPort(config.getPortNumber());
			else {
				// The trust manager from getTrustmanager accepts the certificates set through
				// setTrusted in addition to the JVM's default trust store.
				SSLContext c = SSLContext.getInstance("SSL");
				c.init(null, getTrustmanager(), new SecureRandom());
				factory.setPort(config.getPortNumberSSL());
				factory.useSslProtocol(c);
			}
			// These client properties are sent to the broker with the connection, and since this
			// block runs once they carry the first caller's id, type, dealer number and version.
			Map<String, Object> props = factory.getClientProperties();
			props.put("clientId", id);
			props.put("clientType", type);
			props.put("dealerNo", dealerNo);
			props.put("information", "SimpleClicks " + type);
			props.put("product", "SimpleClicks");
			props.put("copyright", "Copyright (c) 2014-2023 Example Vendor");
			props.put("version", version);
			factory.setClientProperties(props);
		}
		this.dealerNo = dealerNo;
		this.clientId = id;
		this.clientType = type;
		this.version = version;

		// an open shared connection is used as it is, not replaced
		if (connection != null && connection.isOpen())
			return true;

		// With SSL, a failed first attempt retries once on the fallback SSL port; the port change
		// stays on the shared factory, so later connections also use it. Without SSL the exception
		// is rethrown.
		try {
			connection = factory.newConnection("SimpleClicks " + type + " Version: " + version + " - " + dealerNo + "_" + id);
		} catch (Exception e) {
			if (!this.config.isUseSSL())
				throw e;
			factory.setPort(this.config.getPortNumberSSLFallback());
			connection = factory.newConnection("SimpleClicks " + type + " Version: " + version + " - " + dealerNo + "_" + id);
		}
		connection.setId("Sync");

		if (shutdownListener != null)
			connection.addShutdownListener(shutdownListener);
		if (recoveryListener != null)
			((com.rabbitmq.client.Recoverable) connection).addRecoveryListener(recoveryListener);

		return true;
	}

	/**
	 * Maps the attempt count to a wait in milliseconds in steps of ten attempts: attempts 1 to 10
	 * wait 10000, attempt 15 waits 20000, and attempt 51 or later waits 60000.
	 */
	private class recoveryDelayHandler implements com.rabbitmq.client.RecoveryDelayHandler {
		public long getDelay(int recoveryAttempts) {
			// Delay grows with the number of recovery attempts
			if (recoveryAttempts > 50)
				return 60000;
			if (recoveryAttempts > 40)
				return 50000;
			if (recoveryAttempts > 30)
				return 40000;
			if (recoveryAttempts > 20)
				return 30000;
			if (recoveryAttempts > 10)
				return 20000;
			return 10000;
		}
	};

	public X509Certificate[] getTrusted() {
		return trusted;
	}

	public synchronized void setTrusted(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	/**
	 * Client chains are checked against the default store alone. Server chains go to the JVM's
	 * default trust store first and, only when it rejects them, to a key store built from the
	 * trusted certificates.
	 */
	private TrustManager[] getTrustmanager() {
		return new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return getTrusted();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				trustManagerFor(null).checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// Built before the default check, so an error while building the key store fails
				// the handshake even when the default store would accept the chain.
				X509TrustManager own = configuredTrustManager();
				try {
					trustManagerFor(null).checkServerTrusted(certs, authType);
				} catch (CertificateException e) {
					if (own == null)
						throw e;
					own.checkServerTrusted(certs, authType);
				}
			}
		} };
	}

	/**
	 * Returns null when no certificates are set, which makes checkServerTrusted rethrow the
	 * default store's rejection. Each certificate goes into an empty in-memory key store, with its
	 * index as the alias, for example trusted-0 and trusted-1.
	 */
	private X509TrustManager configuredTrustManager() throws CertificateException {
		X509Certificate[] certs = getTrusted();
		if (certs == null || certs.length == 0)
			return null;
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			for (int i = 0; i < certs.length; i++)
				ks.setCertificateEntry("trusted-" + i, certs[i]);
			return trustManagerFor(ks);
		} catch (GeneralSecurityException | IOException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * A null key store makes the factory use the JVM's default trust material. The first
	 * X509TrustManager it yields is returned, and security errors are wrapped as
	 * CertificateException so they fit the trust checks.
	 */
	private static X509TrustManager trustManagerFor(KeyStore ks) throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	/**
	 * Does nothing while the count is above zero, so every channel must be closed with
	 * closeChannel first; after this the next connect opens a fresh connection.
	 */
	public void disconnect() throws Exception {
		if (connection != null && channelCount <= 0) {
			if (connection.isOpen())
				connection.close();
			channelCount = 0;
			connection = null;
		}
	}

	public boolean isConnected() {
		if (connection != null)
			return connection.isOpen();
		return false;
	}

	public boolean isChannelOpen() {
		if (channel != null)
			return channel.isOpen();
		return false;
	}

	public void channelCancel(String consumerTag) throws IOException {
		if (channel != null && channel.isOpen())
			channel.basicCancel(consumerTag);
	}

	/**
	 * Needs the open connection from connect. A prefetch of one means the broker sends the next
	 * message on this channel only after the previous one is acknowledged. The count rises only
	 * when a channel was created, matching the decrement in closeChannel.
	 */
	protected com.rabbitmq.client.Channel createChannel() throws Exception {
		channel = connection.createChannel();
		if (channel != null) {
			channel.basicQos(1); // Fairness - do not overrun clients with messages
			channelCount++;
			if (recoveryListener != null)
				((com.rabbitmq.client.Recoverable) channel).addRecoveryListener(recoveryListener);
		}
		return channel;
	}

	public com.rabbitmq.client.Channel getChannel() {
		return channel;
	}

	public com.rabbitmq.client.Connection getConnection() {
		return connection;
	}

	/**
	 * Closes this instance's channel, if any, and opens a new one.
	 */
	public void openChannel() throws Exception {
		// Closing first keeps channelCount balanced, since the replaced channel is uncounted
		// before the new one is counted.
		closeChannel();
		channel = createChannel();
	}

	/**
	 * The count drops even when the broker has already closed the channel, because createChannel
	 * counted it when it opened; a null channel leaves the count unchanged.
	 */
	public void closeChannel() throws Exception {
		if (channel != null) {
			if (channel.isOpen())
				channel.close();
			channelCount--;
		}
		channel = null;
	}

	// Declare a durable direct exchange that expires after the given number of days
	public com.rabbitmq.client.AMQP.Exchange.DeclareOk createExchange(String exchangeName, int expires) throws Exception {
		Map<String, Object> map = new HashMap<>();
		// Days become milliseconds. The long cast comes before the multiplication, because 30 days
		// gives 2,592,000,000, which is beyond the int range.
		map.put("x-expires", (long) expires * 1000 * 3600 * 24);
		return channel.exchangeDeclare(exchangeName, BuiltinExchangeType.DIRECT, true, false, map);
	}

	/**
	 * Uses the same expiry conversion, with durability and auto-delete chosen by the caller; the
	 * exchange is never internal.
	 */
	public com.rabbitmq.client.AMQP.Exchange.DeclareOk createExchange(String exchangeName, boolean durable, boolean autoDelete, int expires) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("x-expires", (long) expires * 1000 * 3600 * 24);
		return channel.exchangeDeclare(exchangeName, BuiltinExchangeType.DIRECT, durable, autoDelete, map);
	}

	/**
	 * A passive declare creates nothing; a missing exchange makes the broker close the channel
	 * with an error, so openChannel is needed before further calls.
	 */
	public com.rabbitmq.client.AMQP.Exchange.DeclareOk exchangeExists(String exchangeName) throws Exception {
		return channel.exchangeDeclarePassive(exchangeName);
	}

	public void deleteExchange(String exchangeName) throws Exception {
		channel.exchangeDelete(exchangeName);
	}

	/**
	 * Durable, non-exclusive and not auto-deleted, with the expiry in days converted as in
	 * createExchange.
	 */
	public com.rabbitmq.client.AMQP.Queue.DeclareOk createQueue(String queueName, int expires) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("x-expires", (long) expires * 1000 * 3600 * 24);
		return channel.queueDeclare(queueName, true, false, false, map);
	}

	/**
	 * The third queueDeclare argument, exclusive, is fixed to false; the caller's autoDelete goes
	 * to the fourth.
	 */
	public com.rabbitmq.client.AMQP.Queue.DeclareOk createQueue(String queueName, boolean durable, boolean autoDelete, int expires) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("x-expires", (long) expires * 1000 * 3600 * 24);
		return channel.queueDeclare(queueName, durable, false, autoDelete, map);
	}

	public void deleteQueue(String queueName) throws Exception {
		channel.queueDelete(queueName);
	}

	/**
	 * As with exchangeExists, a missing queue closes the channel.
	 */
	public com.rabbitmq.client.AMQP.Queue.DeclareOk queueExists(String queueName) throws Exception {
		return channel.queueDeclarePassive(queueName);
	}

	/**
	 * queueUnbind and queueBind take the queue first, unlike this method's argument order.
	 */
	public void removeBinding(String exchangeName, String routingKey, String queueName) throws Exception {
		channel.queueUnbind(queueName, exchangeName, routingKey);
	}

	public void createBinding(String exchangeName, String routingKey, String queueName) throws Exception {
		channel.queueBind(queueName, exchangeName, routingKey);
	}

	public synchronized AmqConfig getConfig() {
		return this.config;
	}
}
