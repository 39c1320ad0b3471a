/*
 * Sends one SMS by serializing an EsendexMessage to XML and posting it with HTTP basic
 * authentication to the gateway's message-dispatcher endpoint. Returns true only for an HTTP 200
 * response, and exceptions from mapping or the connection reach the caller.
 */
package components.common.sms;

import components.base.mapper.XMLMapper;
import components.base.net.HTTPSConnection;

public class EsendexSMS {
	public final static String esendex_url = "api.esendex.com/v1.0/messagedispatcher";

	public final static String esendex_accountreference = "ACCOUNT_REFERENCE_PLACEHOLDER";
	public final static String esendex_accountlogin = "sms-account@mail.example";
	public final static String esendex_accountpwd = "PASSWORD_PLACEHOLDER";

	public static boolean sendEsendexSMS(String from, String to, String body) throws Exception {
		HTTPSConnection con = new HTTPSConnection();

		con.sendBasicAuthPost(esendex_url, XMLMapper.toXML(new EsendexMessage(esendex_accountreference, from, to, body)), "", esendex_accountlogin, esendex_accountpwd, "application/xml");

		return con.getResponse() == 200;
	}
}
