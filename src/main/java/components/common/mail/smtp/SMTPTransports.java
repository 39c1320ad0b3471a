/*
 * Lists the supported SMTP transports, each with a numeric id that SMTPMailer resolves through
 * get, a port and, for O365 alone, a fixed server host.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.locale.ThreadLocalizer;

/**
 * Jackson writes each constant as an object of its getter values instead of a bare name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SMTPTransports {
    SMTP(1, 25), SSL(2, 465), TLS(3, 587), TLS_SSL(4, 587), O365(5, 587, "smtp.office365.com");

    private int       value;
    private int       port;
    private String uri;

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return this.name();
    }
    
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public int getPort() {
        return this.port;
    }

    public int getXvalue() {
        return getPort();
    }

    public String getUri() {
        return uri;
    }

    SMTPTransports(int value, int port) {
        this.value = value;
        this.port = port;
    }

    SMTPTransports(int value, int port, String uri) {
        this.value = value;
        this.port = port;
        this.uri = uri;
    }

    /**
     * Searches all constants in order; an id with no match returns null.
     */
    public static SMTPTransports get(final int value) {
        for (SMTPTransports d : SMTPTransports.values())
            if (d.getValue() == value)
                return d;
        return null;
    }
}
