/*
 * Holds one token response. timestamp is never read from JSON, so it records when the object was
 * built, and isExpired counts expires_in seconds from that moment, less a 100-second margin.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthToken {
    public String token_type;
    public String scope;
    public int expires_in;
    public int ext_expires_in;
    public String access_token;

    @XmlTransient
    @JsonIgnore
    public Timestamp timestamp = new Timestamp(new java.util.Date().getTime());

    public boolean isExpired() {
        Calendar lifetime = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        lifetime.setTime(timestamp);
        // E.g. expires_in 3600 makes the token expire 3500 s after creation, while a missing
        // expires_in (0) makes it expired at once.
        lifetime.add(Calendar.SECOND, expires_in - 100);
        return !current.before(lifetime);
    }
}
