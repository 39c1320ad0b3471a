/*
 * One 'message' XML element holding the trimmed recipient, sender and text. The recipient also
 * loses its first '+', so ' +4412345 ' becomes '4412345'.
 */
package components.common.sms;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "message")
public class EsendexMessageBody {
	public String to;
	public String from;
	public String body;

	@SuppressWarnings("unused")
	private EsendexMessageBody() {
	}

	public EsendexMessageBody(String from, String to, String body) {
		this.to = to.trim().replaceFirst("\\+", "");
		this.from = from.trim();
		this.body = body.trim();
	}
}
