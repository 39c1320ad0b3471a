/*
 * Tests O365Client's OAuth token fetch against TokenEndpoint, a local HTTPS endpoint that is
 * shared by all tests through a static field. The endpoint accepts the secret s3cret, counts its
 * requests and hands out tokens with a settable lifetime. The tests check token caching per app,
 * the exception raised on an error answer, and that the given proxy is used for the connection.
 */
package components.common.mail.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.TestTls;
import components.common.configuration.ProxyConfig;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class O365ClientTest {

	static TokenEndpoint endpoint;

	@BeforeAll
	static void start() throws Exception {
		TestSystemConfig.installLog();
		// TLS is installed first so the client trusts the local endpoint's certificate.
		endpoint = new TokenEndpoint(TestTls.install(), "s3cret");
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	private static O365Client client(ProxyConfig proxy) {
		O365Client client = new O365Client(proxy);
		// The login URI points at the local endpoint instead of the real login service.
		client.o365LoginUri = endpoint.getLoginUri();
		return client;
	}

	private static OAuthClient app(String clientId, String secret) {
		OAuthClient app = new OAuthClient();
		app.clientId = clientId;
		app.tenantId = "tenant";
		app.clientSecret = secret;
		return app;
	}

	@Test
	void tokensAreFetchedAndCachedUntilTheyExpire() throws Exception {
		O365Client client = client(new ProxyConfig());
		int before = endpoint.requests.get();
		OAuthToken token = client.getAuthToken(app("mailer", "s3cret"));
		assertEquals("Bearer", token.token_type);
		assertEquals("https://outlook.office365.com/.default", token.scope);
		// A second request for the same app returns the very same cached token, and the endpoint
		// sees only one request.
		assertSame(token, client.getAuthToken(app("mailer", "s3cret")));
		assertEquals(before + 1, endpoint.requests.get());

		// A 60 second lifetime is too short for caching, so both calls reach the endpoint and
		// yield different tokens. That makes two more requests.
		endpoint.expiresIn = 60;
		OAuthToken shortLived = client.getAuthToken(app("reader", "s3cret"));
		assertNotEquals(shortLived.access_token, client.getAuthToken(app("reader", "s3cret")).access_token);
		assertEquals(before + 3, endpoint.requests.get());
		// Restores the endpoint's default lifetime because the endpoint is shared with the other
		// tests.
		endpoint.expiresIn = 3599;
	}

	@Test
	void anErrorAnswerThrowsWithItsText() {
		Exception e = assertThrows(Exception.class, () -> client(new ProxyConfig()).getAuthToken(app("wrong", "guess")));
		assertTrue(e.getMessage().startsWith("Got token result: 401"));
		// The cause's message joins the error fields with <br>.
		assertTrue(e.getCause().getMessage().startsWith("error: invalid_client<br>error_description: Invalid client secret provided for wrong."),
				e.getCause().getMessage());
	}

	@Test
	void theHandedInProxyIsUsed() throws Exception {
		ProxyConfig proxy = new ProxyConfig();
		proxy.proxyServer = "localhost";
		// The socket is closed right away, so nothing listens on the proxy port; the IOException
		// shows the request went through the proxy rather than straight to the endpoint.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxy.proxyPort = closed.getLocalPort();
		}
		assertThrows(IOException.class, () -> client(proxy).getAuthToken(app("proxied", "s3cret")));
	}
}
