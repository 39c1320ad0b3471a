package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The proxy for outgoing HTTP requests; with proxyUseDefault the system's proxy settings apply.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProxyConfig {
	/**
	 * Fields missing in the data read keep these initial values. Jackson skips unknown properties.
	 */
	public String proxyServer = "";
	public int proxyPort = 8080;
	public String proxyUser = "";
	public String proxyPassword = "";
	public boolean proxyUseDefault = false;

	/**
	 * The public field can still be read without this lock.
	 */
	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}
}
