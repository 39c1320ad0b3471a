/*
 * XML root element 'messages' posted to the SMS gateway: an account reference plus one nested
 * message. The private no-argument constructor is there for XML binding.
 */
package components.common.sms;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "messages")
public class EsendexMessage {
	public String accountreference;
	public String from;

	public EsendexMessageBody message;

	@SuppressWarnings("unused")
	private EsendexMessage() {
	}

	public EsendexMessage(String accountreference, String from, String to, String body) {
		this.accountreference = accountreference;
		this.message = new EsendexMessageBody(from, to, body);
	}
}
