/*
 * Checks that EsendexMessage maps to the expected XML, with fields trimmed and the plus sign
 * dropped from the number. It then checks that HTTPSConnection.sendBasicAuthPost delivers that XML
 * to an address given without a scheme. A local HTTPS server using the test TLS setup records the
 * request's method, Authorization, Content-Type and body, and answers 201.
 */
package components.common.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import components.base.mapper.XMLMapper;
import components.base.net.HTTPSConnection;
import components.common.TestSystemConfig;
import components.common.TestTls;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class EsendexSMSTest {

	@Test
	void theMessageIsPostedWithBasicAuthToAnAddressWithoutScheme() throws Exception {
		TestSystemConfig.installLog();
		String xml = XMLMapper.toXML(new EsendexMessage("EX0001", " Fleet ", " +49 170 1234 ", " Toner low "));
		// Whitespace between tags is removed so that indentation does not matter; on failure the
		// full XML is shown.
		assertTrue(xml.replaceAll(">\\s+<", "><").contains("<messages><accountreference>EX0001</accountreference><message>"
				+ "<to>49 170 1234</to><from>Fleet</from><body>Toner low</body></message></messages>"), xml);

		Map<String, String> seen = new ConcurrentHashMap<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TestTls.install()));
		server.createContext("/v1.0/messagedispatcher", exchange -> {
			seen.put("method", exchange.getRequestMethod());
			seen.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
			seen.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(201, -1);
			exchange.close();
		});
		server.start();
		try {
			HTTPSConnection con = new HTTPSConnection();
			// The password holds a non-ASCII letter, so the Authorization check shows that
			// user:password is Base64-encoded from UTF-8 bytes.
			con.sendBasicAuthPost("localhost:" + server.getAddress().getPort() + "/v1.0/messagedispatcher", xml, "",
					"sms@fleet.example", "pässword", "application/xml");
			assertEquals(201, con.getResponse());
			con.close();
		} finally {
			// The server is stopped in finally so that a failed request does not leave it running.
			server.stop(0);
		}
		assertEquals("POST", seen.get("method"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("sms@fleet.example:pässword".getBytes(StandardCharsets.UTF_8)),
				seen.get("authorization"));
		assertEquals("application/xml", seen.get("contentType"));
		assertEquals(xml, seen.get("body"));
	}
}
