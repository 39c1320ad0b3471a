/*
 * Holds the settings for connecting to a mail store: host, ports per protocol, folder, login,
 * protocol type code, two timeouts and debug output, on top of whatever OAuthClient contributes.
 * Every accessor is synchronized on the instance, so one field read or write is seen consistently
 * across threads, but reading several fields is not atomic as a group. The defaults describe a
 * plain POP3 setup: type code 1, port 110, folder "inbox". The class is annotated for JAXB and
 * Jackson, and unknown JSON properties are skipped instead of failing deserialization.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mail.oauth.OAuthClient;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailStoreProperties extends OAuthClient {

    private String mailStoreServer; // server
    /**
     * Default 110 matches the port MailStoreTypes gives POP3, the default type. Nothing here keeps
     * this port in step with mailStoreType, so changing the type leaves this value alone.
     */
    private int mailStoreServerPort = 110;
    /**
     * The four per-protocol port defaults equal the ports MailStoreTypes lists for plain and SSL
     * POP3 and IMAP.
     */
    private int mailStorePOPPort = 110; // serverPortNoSSL
    private int mailStorePOPSSLPort = 995; // serverPortSSL
    private int mailStoreIMAPPort = 143;
    private int mailStoreIMAPSSLPort = 993;

    private String mailStoreFolder = "inbox"; // monitoredFolder
    private String mailStoreUser; // serverUser
    private String mailStorePasswd; // serverPasswd
    /**
     * Stores the integer code rather than the enum. MailStoreTypes.get turns it back into a
     * constant and returns null for a code no constant has.
     */
    private int mailStoreType = MailStoreTypes.POP3.getValue(); // serverType
    /**
     * The two timeouts are kept as plain ints with no range check, so zero or negative values are
     * stored as given.
     */
    private int mailStoreTimeout = 120000;
    private int mailStoreConnectionTimeout = 5000;
    private boolean mailStoreDebug = false;
    /**
     * Defaults to an empty string rather than null, so reading it without a prior set never yields
     * null.
     */
    private String mailStoreDebugFile = "";


    public synchronized String getMailStoreServer() {
        return mailStoreServer;
    }

    public synchronized void setMailStoreServer(String mailStoreServer) {
        this.mailStoreServer = mailStoreServer;
    }

    public synchronized int getMailStoreServerPort() {
        return mailStoreServerPort;
    }

    public synchronized void setMailStoreServerPort(int mailStoreServerPort) {
        this.mailStoreServerPort = mailStoreServerPort;
    }

    public synchronized int getMailStorePOPPort() {
        return mailStorePOPPort;
    }

    public synchronized void setMailStorePOPPort(int mailStorePOPPort) {
        this.mailStorePOPPort = mailStorePOPPort;
    }

    public synchronized int getMailStorePOPSSLPort() {
        return mailStorePOPSSLPort;
    }

    public synchronized void setMailStorePOPSSLPort(int mailStorePOPSSLPort) {
        this.mailStorePOPSSLPort = mailStorePOPSSLPort;
    }

    public synchronized int getMailStoreIMAPPort() {
        return mailStoreIMAPPort;
    }

    public synchronized void setMailStoreIMAPPort(int mailStoreIMAPPort) {
        this.mailStoreIMAPPort = mailStoreIMAPPort;
    }

    public synchronized int getMailStoreIMAPSSLPort() {
        return mailStoreIMAPSSLPort;
    }

    public synchronized void setMailStoreIMAPSSLPort(int mailStoreIMAPSSLPort) {
        this.mailStoreIMAPSSLPort = mailStoreIMAPSSLPort;
    }

    public synchronized String getMailStoreFolder() {
        return mailStoreFolder;
    }

    public synchronized void setMailStoreFolder(String mailStoreFolder) {
        this.mailStoreFolder = mailStoreFolder;
    }

    public synchronized String getMailStoreUser() {
        return mailStoreUser;
    }

    public synchronized void setMailStoreUser(String mailStoreUser) {
        this.mailStoreUser = mailStoreUser;
    }

    public synchronized String getMailStorePasswd() {
        return mailStorePasswd;
    }

    public synchronized void setMailStorePasswd(String mailStorePasswd) {
        this.mailStorePasswd = mailStorePasswd;
    }

    public synchronized int getMailStoreType() {
        return mailStoreType;
    }

    public synchronized void setMailStoreType(int mailStoreType) {
        this.mailStoreType = mailStoreType;
    }

    public synchronized int getMailStoreTimeout() {
        return mailStoreTimeout;
    }

    public synchronized void setMailStoreTimeout(int mailStoreTimeout) {
        this.mailStoreTimeout = mailStoreTimeout;
    }

    public synchronized int getMailStoreConnectionTimeout() {
        return mailStoreConnectionTimeout;
    }

    public synchronized void setMailStoreConnectionTimeout(int mailStoreConnectionTimeout) {
        this.mailStoreConnectionTimeout = mailStoreConnectionTimeout;
    }

    public synchronized boolean isMailStoreDebug() {
        return mailStoreDebug;
    }

    public synchronized void setMailStoreDebug(boolean mailStoreDebug) {
        this.mailStoreDebug = mailStoreDebug;
    }

    public synchronized String getMailStoreDebugFile() {
        return mailStoreDebugFile;
    }

    public synchronized void setMailStoreDebugFile(String mailStoreDebugFile) {
        this.mailStoreDebugFile = mailStoreDebugFile;
    }
}
