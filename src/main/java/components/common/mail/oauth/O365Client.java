/*
 * Gets OAuth2 access tokens through the client-credentials grant and caches them in a map shared
 * by every instance. getAuthToken first asks checkToken for a cached, unexpired token. Only when
 * that yields null does retrieveAuthToken POST the client id and secret to the tenant's token
 * endpoint, either directly or through the configured HTTP proxy. The parsed token is then stored
 * under clientId + tenantId, and a non-200 reply becomes an exception carrying the parsed error
 * body.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mapper.JSONMapper;

import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class O365Client extends ProxyConfig {
    protected HttpsURLConnection connection;
    /**
     * %s is replaced by the tenant id, e.g. tenant "abc" gives .../abc/oauth2/v2.0/token.
     */
    protected String o365LoginUri = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
    /**
     * Static, so tokens are shared by all instances; the key is clientId and tenantId joined with
     * no separator. Expired entries stay until a new token for the same key replaces them.
     */
    protected static Map<String, OAuthToken> oauthTokens = new HashMap<>();
    protected ProxyConfig proxy;

    public O365Client(ProxyConfig proxy) {
        setProxy(proxy);
    }

    public void setProxy(ProxyConfig proxy) {
        this.proxy = proxy;
    }

    public OAuthToken getAuthToken(OAuthClient o365client) throws Exception {
        OAuthToken token = checkToken(o365client);
        if (token == null) {
            token = retrieveAuthToken(o365client);
            // Failures throw out of retrieveAuthToken, so only a parsed token reaches the cache.
            if (token != null)
                oauthTokens.put(o365client.clientId + o365client.tenantId, token);
        }
        return token;
    }

    private OAuthToken checkToken(OAuthClient o365client) {
        if (oauthTokens.containsKey(o365client.clientId + o365client.tenantId)) {
            OAuthToken token = oauthTokens.get(o365client.clientId + o365client.tenantId);
            // Returns null both for a missing key and for an expired token, so getAuthToken
            // fetches a new one in either case.
            if (token != null && token.isExpired())
                token = null;
            return token;
        }
        return null;
    }

    private OAuthToken retrieveAuthToken(OAuthClient o365client) throws Exception {
        OutputStream os = null;
        String requestBodyParam = "";
        String scope = "https://outlook.office365.com/.default";
        URL url = new URL(String.format(o365LoginUri, o365client.tenantId));

        // An explicit proxy is used only when the system default is not requested and a proxy
        // server is set. proxy must be non-null, since its fields are read here in every case.
        if (!proxy.isProxyUseDefault() && !StringUtils.isNullOrEmpty(proxy.proxyServer)) {
            // This system property and the default Authenticator below are JVM-wide, so they also
            // apply to other connections in the process.
            System.setProperty("java.net.useSystemProxies", "false");
            connection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxy.proxyServer, proxy.proxyPort)));
            if(!StringUtils.isNullOrEmpty(proxy.proxyUser)) {
                Authenticator.setDefault(new Authenticator() {

                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        // Answers only proxy challenges and returns null for server authentication
                        // requests.
                        if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                            return new PasswordAuthentication(proxy.proxyUser, proxy.proxyPassword.toCharArray());
                        }
                        return null;
                    }
                });
                connection.setRequestProperty("Proxy-Connection", "keep-alive");
            }
        } else {
            if (proxy.isProxyUseDefault()) {
                System.setProperty("java.net.useSystemProxies", "true");
            }
            connection = (HttpsURLConnection) url.openConnection();
        }

        // Every value is URL-encoded, so the body is pure ASCII and its char length equals the
        // byte count sent as Content-Length.
        requestBodyParam = "client_id=" + URLEncoder.encode(o365client.clientId, "UTF-8") + "&scope="
                + URLEncoder.encode(scope, "UTF-8") + "&client_secret="
                + URLEncoder.encode(o365client.clientSecret, "UTF-8") + "&grant_type="
                + URLEncoder.encode("client_credentials", "UTF-8");

        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "SimpleClicks");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setAllowUserInteraction(true);
        connection.setRequestProperty("Content-Length", String.valueOf(requestBodyParam.length()));
        connection.connect();
        os = connection.getOutputStream();
        os.write(requestBodyParam.getBytes("UTF-8"));
        os.flush();
        os.close();

        int result = connection.getResponseCode();
        if (result == 200) {
            return JSONMapper.fromJSONStream(connection.getInputStream(), OAuthToken.class);
        } else {
            // The error body is read from the error stream because getInputStream throws for error
            // codes; its text becomes the cause message.
            OAuthError error = JSONMapper.fromJSONStream(connection.getErrorStream(), OAuthError.class);
            throw new Exception("Got token result: " + result + " Unable to achieve oauth access token.",
                    new Exception(error.toStringBR()));
        }
    }

}
