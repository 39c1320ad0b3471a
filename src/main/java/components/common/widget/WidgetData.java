/*
 * Carries the IP address, host name and DNS name of the device a widget's data belongs to, as JAXB
 * elements, and is serializable.
 */
package components.common.widget;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * The device a widget's data belongs to.
 */
public class WidgetData implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement
	public String deviceIp;
	@XmlElement
	public String deviceHostName;
	@XmlElement
	public String deviceDnsName;
}
