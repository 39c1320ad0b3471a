package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The registered application an OAuth token is asked for with the client credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthClient {
    /**
     * Empty rather than null, so a settings file that leaves these out still yields strings.
     */
    public String clientId = "";
    public String tenantId = "";
    public String clientSecret = "";
}
