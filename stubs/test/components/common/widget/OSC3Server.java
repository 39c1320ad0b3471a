/*
 * Stand-in for the OSC3 server, another program: a local HTTP server of the JDK's that answers a
 * login with the agent id and licence it was started with, or a connect of a device whose widget
 * data it holds, with 204 and a JSESSIONID cookie; it takes posted widget data of that session and
 * gives it back as widget data JSON. Any other login or connect, and a request without the
 * session, gets 401.
 */
package components.common.widget;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class OSC3Server {

	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();
	/** the posted data by session */
	public final Map<String, ObjectNode> data = new ConcurrentHashMap<>();

	public OSC3Server(String agentId, String license) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/login", exchange -> connect(exchange,
				body -> agentId.equals(body.path("agentid").asText()) && license.equals(body.path("license").asText())));
		server.createContext("/device", exchange -> connect(exchange,
				body -> data.values().stream().anyMatch(known -> known.path("serial").equals(body.path("serial")))));
		server.createContext("/widget", this::widget);
		server.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void connect(HttpExchange exchange, Predicate<JsonNode> accepts) throws IOException {
		if (!accepts.test(mapper.readTree(exchange.getRequestBody()))) {
			answer(exchange, 401, "");
			return;
		}
		String session = UUID.randomUUID().toString();
		data.put(session, mapper.createObjectNode());
		// a login's cookie comes with attributes, a device's without
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session
				+ (exchange.getRequestURI().getPath().equals("/login") ? "; Path=/; HttpOnly" : ""));
		exchange.sendResponseHeaders(204, -1);
		exchange.close();
	}

	private void widget(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String session = cookie == null ? null : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
		if (session == null || !data.containsKey(session)) {
			answer(exchange, 401, "");
		} else if ("POST".equals(exchange.getRequestMethod())) {
			data.put(session, (ObjectNode) mapper.readTree(exchange.getRequestBody()));
			answer(exchange, 200, "");
		} else {
			ObjectNode full = data.get(session).deepCopy();
			full.put("key", session);
			answer(exchange, 200, mapper.writeValueAsString(full));
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
