/*
 * Holds the error fields of a failed OAuth token answer, filled by Jackson, which skips any field
 * not declared here; toStringBR joins them into one HTML text, one field per line.
 */
package components.common.mail.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error fields of a failed token answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthError {
    public String error;
    public String error_description;
    public int[] error_codes;
    public String timestamp;
    public String trace_id;
    public String correlation_id;

    /**
     * The fields as lines of HTML.
     */
    public String toStringBR() {
        // A null field prints as "null"; Arrays.toString gives "null" for a missing error_codes
        // and a form such as "[1, 2]" otherwise.
        return "error: " + error + "<br>error_description: " + error_description + "<br>error_codes: "
                + java.util.Arrays.toString(error_codes) + "<br>timestamp: " + timestamp + "<br>trace_id: " + trace_id
                + "<br>correlation_id: " + correlation_id;
    }
}
