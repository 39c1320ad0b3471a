/*
 * Holds one HttpURLConnection per request. sendPost, sendGet and sendBasicAuthPost build it
 * through open, which sets the method, content type, authorization and cookies. Later calls read
 * the answer from that same field. Each send replaces the field, so this object no longer reaches
 * the answer of an earlier request, and close disconnects only the current one.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One HTTP(S) request: its answer code, body stream and connection stay readable until close.
 */
public class HTTPSConnection {

	/**
	 * Null until the first send; getResponse and getResponseStream then throw
	 * NullPointerException, and getConnection returns null.
	 */
	private HttpURLConnection connection;

	/**
	 * Posts the body; a token is sent as bearer authorization, else a user with basic
	 * authorization.
	 */
	public void sendPost(String url, String body, String token, String user, String password, String contentType,
			Map<String, String> cookies) throws IOException {
		open(url, "POST", token, user, password, contentType, cookies);
		// Output must be enabled before getOutputStream is called; the try closes the stream once
		// the UTF-8 body is written.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void sendGet(String url, String token, String user, String password, String contentType,
			Map<String, String> cookies) throws IOException {
		open(url, "GET", token, user, password, contentType, cookies);
		// connect opens the link without reading the answer; getResponse reads it.
		connection.connect();
	}

	/**
	 * An address without a scheme is taken as https.
	 */
	public void sendBasicAuthPost(String url, String body, String token, String user, String password,
			String contentType) throws IOException {
		// An address already holding :// keeps its scheme, so http stays plain; no cookies are
		// sent.
		sendPost(url.contains("://") ? url : "https://" + url, body, token, user, password, contentType, null);
	}

	private void open(String url, String method, String token, String user, String password, String contentType,
			Map<String, String> cookies) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", contentType);
		// An empty token counts as none, so user and password are used instead; a null password is
		// sent as empty, so user u is encoded as u followed by a colon.
		if (!StringUtils.isNullOrEmpty(token))
			connection.setRequestProperty("Authorization", "Bearer " + token);
		else if (!StringUtils.isNullOrEmpty(user))
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
		// Pairs are joined as name=value with "; " between them, as in a=1; b=2, and values go as
		// given without escaping.
		if (cookies != null && !cookies.isEmpty())
			connection.setRequestProperty("Cookie", cookies.entrySet().stream()
					.map(c -> c.getKey() + "=" + c.getValue()).collect(Collectors.joining("; ")));
	}

	public int getResponse() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * The answer's body, or its error body for a failed request.
	 */
	public InputStream getResponseStream() throws IOException {
		// Codes of 400 and above read the error stream, which is null when the server sent no
		// body.
		return connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void close() {
		// Does nothing before any send.
		if (connection != null)
			connection.disconnect();
	}
}
