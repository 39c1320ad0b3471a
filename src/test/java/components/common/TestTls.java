/*
 * Makes a self-signed key and certificate for localhost once per JVM by running the JDK's keytool
 * into a temporary PKCS12 store. The same store feeds both the key managers and the trust
 * managers, so servers built on the context present the key and clients built on it accept it.
 * install also makes the context the JVM default and the default for HttpsURLConnection, and
 * points GreenMail's TLS settings at the store. Later calls return the cached context.
 */
package components.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A key and certificate for localhost, made for the test run with the JDK's keytool: the TLS
 * servers of the tests use it, and this JVM trusts it.
 */
public class TestTls {
	private static final String PASSWORD = "changeit";
	private static SSLContext context;

	public static synchronized SSLContext install() throws Exception {
		// Synchronized with this check, so concurrent first calls still run keytool only once.
		if (context != null)
			return context;
		Path store = Files.createTempDirectory("tls").resolve("localhost.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		// A nonzero exit means no store was written, so the loading below would fail anyway.
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(store)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Store and key use the same password, as keytool was given it for both.
		keys.init(keyStore, PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the very store that holds the key makes the self-signed certificate acceptable
		// without a CA.
		trust.init(keyStore);
		context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// From here on every default SSL socket in this JVM trusts the certificate, not only the
		// tests that call install.
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// GreenMail's TLS servers take the same key
		System.setProperty("greenmail.tls.keystore.file", store.toString());
		System.setProperty("greenmail.tls.keystore.password", PASSWORD);
		System.setProperty("greenmail.tls.key.password", PASSWORD);
		return context;
	}
}
