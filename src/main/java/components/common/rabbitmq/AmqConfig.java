/*
 * Holds the broker login, virtual host, host name, the choice of SSL and the plain, SSL and
 * fallback ports. JAXB binds it to XML as a root element and Jackson to JSON, skipping unknown
 * fields. Every accessor locks the instance, so a setting written by one thread is visible to
 * another; each call locks on its own, so several settings are not read as one set.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings for the connection to the RabbitMQ broker that AmqConnection.connect reads; the SSL
 * fallback port is tried when the SSL port cannot be reached.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmqConfig {

	/**
	 * The defaults guest and guest on localhost match the account a fresh local RabbitMQ broker
	 * has built in.
	 */
	private String userName = "guest";
	private String password = "guest";
	private String virtualHost = "/";
	private String hostName = "localhost";
	private boolean useSSL = false;
	/**
	 * 5672 and 5671 are the standard AMQP ports without and with TLS.
	 */
	private int portNumber = 5672;
	private int portNumberSSL = 5671;
	/**
	 * 443 is the HTTPS port.
	 */
	private int portNumberSSLFallback = 443;

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getVirtualHost() {
		return virtualHost;
	}

	public synchronized void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public synchronized String getHostName() {
		return hostName;
	}

	public synchronized void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public synchronized boolean isUseSSL() {
		return useSSL;
	}

	public synchronized void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public synchronized int getPortNumber() {
		return portNumber;
	}

	public synchronized void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public synchronized int getPortNumberSSL() {
		return portNumberSSL;
	}

	public synchronized void setPortNumberSSL(int portNumberSSL) {
		this.portNumberSSL = portNumberSSL;
	}

	public synchronized int getPortNumberSSLFallback() {
		return portNumberSSLFallback;
	}

	public synchronized void setPortNumberSSLFallback(int portNumberSSLFallback) {
		this.portNumberSSLFallback = portNumberSSLFallback;
	}
}
