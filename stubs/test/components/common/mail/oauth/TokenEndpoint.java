/*
 * Stand-in for the Office 365 token endpoint, a sign-in service that is not rebuilt here: a local
 * HTTPS server of the JDK's that answers the client-credentials POST with a token JSON, or with an
 * error JSON when the client secret is not the one it was given.
 */
package components.common.mail.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public class TokenEndpoint {

	private final HttpsServer server;
	private final String clientSecret;
	public final AtomicInteger requests = new AtomicInteger();
	public volatile int expiresIn = 3599;

	public TokenEndpoint(SSLContext context, String clientSecret) throws IOException {
		this.clientSecret = clientSecret;
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::token);
		server.start();
	}

	/**
	 * The address for O365Client's o365LoginUri, with %s for the tenant.
	 */
	public String getLoginUri() {
		return "https://localhost:" + server.getAddress().getPort() + "/%s/oauth2/v2.0/token";
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String json;
		int status;
		// Tenant and client_id go unchecked, unlike the Microsoft endpoint, which rejects unknown
		// ones.
		if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/oauth2/v2.0/token")
				&& "client_credentials".equals(form.get("grant_type")) && clientSecret.equals(form.get("client_secret"))) {
			status = 200;
			json = "{\"token_type\":\"Bearer\",\"scope\":\"" + form.get("scope") + "\",\"expires_in\":" + expiresIn
					+ ",\"ext_expires_in\":" + expiresIn + ",\"access_token\":\"" + UUID.randomUUID() + "\"}";
		} else {
			status = 401;
			// A fixed timestamp, where the Microsoft endpoint sends the time of the request.
			json = "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client secret provided for "
					+ form.get("client_id") + ".\",\"error_codes\":[7000215],\"timestamp\":\"2026-01-01 00:00:00Z\","
					+ "\"trace_id\":\"" + UUID.randomUUID() + "\",\"correlation_id\":\"" + UUID.randomUUID() + "\"}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
