/*
 * Holds the sender name and address, server, port, transport code, login, connection timeout,
 * certificate and debug settings for sending mail over SMTP, together with the OAuth client fields
 * inherited from OAuthClient. JAXB binds it to XML as a root element, and Jackson binds it to
 * JSON, skipping unknown fields. Every getter and setter locks the instance, so a value set by one
 * thread is seen by another. Each call locks on its own, though, so reading several settings one
 * after another does not read them as one consistent set.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mail.oauth.OAuthClient;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings for sending mail over SMTP; the transport is the numeric code of SMTPTransports.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SMTPProperties extends OAuthClient {

    private String senderName = "";
    private String senderAddress = "";
    /**
     * Null until set, unlike the sender fields, which start as empty texts.
     */
    private String smtpServer;
    /**
     * Port and transport both start from the plain SMTP entry of SMTPTransports, so a new object
     * is consistent until one of them is changed alone.
     */
    private int smtpPort = SMTPTransports.SMTP.getPort();
    /**
     * Kept as the numeric code rather than the enum, so XML and JSON carry a plain number.
     */
    private int smtpTransport = SMTPTransports.SMTP.getValue();
    /**
     * Null until set, like the password.
     */
    private String smtpUser;
    private String smtpPasswd;
    /**
     * In milliseconds.
     */
    private int smtpConnectionTimeout = 5000;
    /**
     * Starts false; only a setter turns it on.
     */
    private boolean trustAnyCert = false;
    private boolean debug = false;
    /**
     * Starts as an empty text, not null.
     */
    private String debugFile = "";

    /**
     * Synchronized so that a change made through the setters by another thread is visible here.
     */
    public synchronized String getSenderName() {
        return senderName;
    }

    public synchronized void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public synchronized String getSenderAddress() {
        return senderAddress;
    }

    public synchronized void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public synchronized String getSmtpServer() {
        return smtpServer;
    }

    public synchronized void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public synchronized int getSmtpPort() {
        return smtpPort;
    }

    public synchronized void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public synchronized int getSmtpTransport() {
        return smtpTransport;
    }

    public synchronized void setSmtpTransport(int smtpTransport) {
        this.smtpTransport = smtpTransport;
    }

    public synchronized String getSmtpUser() {
        return smtpUser;
    }

    public synchronized void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public synchronized String getSmtpPasswd() {
        return smtpPasswd;
    }

    public synchronized void setSmtpPasswd(String smtpPasswd) {
        this.smtpPasswd = smtpPasswd;
    }

    public synchronized int getSmtpConnectionTimeout() {
        return smtpConnectionTimeout;
    }

    public synchronized void setSmtpConnectionTimeout(int smtpConnectionTimeout) {
        this.smtpConnectionTimeout = smtpConnectionTimeout;
    }

    public synchronized boolean isTrustAnyCert() {
        return trustAnyCert;
    }

    public synchronized void setTrustAnyCert(boolean trustAnyCert) {
        this.trustAnyCert = trustAnyCert;
    }

    public synchronized boolean isDebug() {
        return debug;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized String getDebugFile() {
        return debugFile;
    }

    public synchronized void setDebugFile(String debugFile) {
        this.debugFile = debugFile;
    }
}
