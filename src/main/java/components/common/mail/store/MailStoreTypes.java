/*
 * Lists the supported mail store protocols, each with a numeric code, a default port and, for the
 * two hosted variants only, a fixed host name. Because of the OBJECT shape, Jackson writes each
 * constant as an object built from its getters rather than as a bare name.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.locale.ThreadLocalizer;

import javax.xml.bind.annotation.XmlRootElement;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public enum MailStoreTypes {

        /**
         * Codes do not follow declaration order, so lookups must go through get(int) rather than
         * ordinal(): IMAP has code 2 but is the fifth constant.
         */
        POP3(1, 110),
        POP3_SSL(6, 995),
        POP3_TLS(7, 110),
        POP3_TLS_SSL(8, 995),
        IMAP(2, 143),
        IMAP_SSL(3, 993),
        IMAP_TLS(4, 143),
        IMAP_TLS_SSL(5, 993),
        /**
         * Only these two constants use the three-argument constructor, so getUri returns null for
         * all the others.
         */
        O365_IMAP(9, 993, "outlook.office365.com"),
        O365_POP(10, 995, "outlook.office365.com");


    private int value;
    private int port;
    private String uri;

    public int getValue() {
        return value;
    }

    public String getName() {
        return this.name();
    }

    public String getDisplayValue() {
        // Text comes from translating this constant with the enum localizer ThreadLocalizer
        // returns, so it can differ between callers.
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the same port as getPort, so both appear as separate properties in the JSON object.
     */
    public int getXvalue() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    MailStoreTypes(int value, int port) {
        this.value = value;
        this.port = port;
    }
    MailStoreTypes(int value, int port, String uri) {
        this.value = value;
        this.port = port;
        this.uri = uri;
    }

    /**
     * Linear scan over values() comparing codes: get(6) returns POP3_SSL, and a code such as 0
     * that no constant has returns null.
     */
    public static MailStoreTypes get(int code) {
        for (MailStoreTypes type : MailStoreTypes.values()) {
            if (type.value == code) {
                return type;
            }
        }
        return null;
    }
}
