/*
 * Sends SMTPMail messages through one shared instance whose JavaMail Session is rebuilt from
 * SMTPProperties on every getInstance call. initProperties maps the chosen transport to smtp or
 * smtps properties, setting STARTTLS, port, authentication and debug options. send then builds the
 * message against that session and hands it to Transport with either the configured user and
 * password or, for the O365 transport, an OAuth access token from O365Client. The O365 client is
 * created only when getInstance sees that transport, so getInstance must run before send.
 */
package components.common.mail.smtp;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.oauth.O365Client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

public class SMTPMailer {

    private javax.mail.Session mailSession;
    private java.util.Properties smtpProperties;
    private SMTPProperties smtpConfig;

    private static SMTPMailer instance;
    /**
     * Read and write timeout for both smtp and smtps, in milliseconds: 600_000 ms is ten minutes.
     */
    private static final int smtpSocketTimeout = 600_000;
    private O365Client o365Client;

    private SMTPMailer() {
    }

    public void initProperties(SMTPProperties smtpProp, String sslProtocols) {
        smtpConfig = smtpProp;
        smtpProperties = new java.util.Properties();

        // Only the connect timeout comes from the configuration. Both protocol prefixes are set
        // because the transport chosen below may use either one.
        smtpProperties.setProperty("mail.smtps.connectiontimeout", String.valueOf(smtpProp.getSmtpConnectionTimeout()));
        smtpProperties.setProperty("mail.smtp.connectiontimeout", String.valueOf(smtpProp.getSmtpConnectionTimeout()));
        smtpProperties.setProperty("mail.smtp.timeout", String.valueOf(smtpSocketTimeout));
        smtpProperties.setProperty("mail.smtp.writetimeout", String.valueOf(smtpSocketTimeout));
        smtpProperties.setProperty("mail.smtps.timeout", String.valueOf(smtpSocketTimeout));
        smtpProperties.setProperty("mail.smtps.writetimeout", String.valueOf(smtpSocketTimeout));

        // get returns null for an unknown transport value, and a switch on null throws
        // NullPointerException, so the stored value must match a constant.
        switch (SMTPTransports.get(smtpProp.getSmtpTransport())) {
            // Implicit TLS from the start: protocol smtps, STARTTLS off, and the port set under
            // the smtps prefix.
            case SSL:
                smtpProperties.setProperty("mail.smtps.starttls.enable", "false");
                smtpProperties.setProperty("mail.smtp.starttls.enable", "false");
                smtpProperties.setProperty("mail.transport.protocol", "smtps");
                smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpProp.getSmtpPort()));
                smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
                smtpProperties.setProperty("mail.smtps.ssl.protocols", sslProtocols);
                if (smtpProp.isTrustAnyCert())
                    smtpProperties.setProperty("mail.smtps.ssl.trust", "*");
                break;
            // Plain SMTP with no encryption upgrade.
            case SMTP:
                smtpProperties.setProperty("mail.smtp.starttls.enable", "false");
                smtpProperties.setProperty("mail.transport.protocol", "smtp");
                smtpProperties.setProperty("mail.smtp.port", String.valueOf(smtpProp.getSmtpPort()));
                smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtp");
                break;
            // Protocol smtp upgraded by STARTTLS; the trust-any setting goes under both prefixes
            // because the session uses smtp here.
            case TLS:
                smtpProperties.setProperty("mail.transport.protocol", "smtp");
                smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtp.port", String.valueOf(smtpProp.getSmtpPort()));
                smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtp");
                smtpProperties.setProperty("mail.smtps.ssl.protocols", sslProtocols);
                if (smtpProp.isTrustAnyCert())
                    smtpProperties.setProperty("mail.smtps.ssl.trust", "*");
                if (smtpProp.isTrustAnyCert())
                    smtpProperties.setProperty("mail.smtp.ssl.trust", "*");
                break;
            case TLS_SSL:
                smtpProperties.setProperty("mail.transport.protocol", "smtps");
                smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpProp.getSmtpPort()));
                smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
                smtpProperties.setProperty("mail.smtps.ssl.protocols", sslProtocols);
                if (smtpProp.isTrustAnyCert())
                    smtpProperties.setProperty("mail.smtps.ssl.trust", "*");
                break;
            // Same as TLS_SSL, except that authentication uses XOAUTH2, where send passes the
            // access token as the password, and no trust-any setting is applied.
            case O365:
                smtpProperties.setProperty("mail.transport.protocol", "smtps");
                smtpProperties.setProperty("mail.smtps.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtp.starttls.enable", "true");
                smtpProperties.setProperty("mail.smtps.port", String.valueOf(smtpProp.getSmtpPort()));
                smtpProperties.setProperty("mail.transport.protocol.rfc822", "smtps");
                smtpProperties.setProperty("mail.smtps.ssl.protocols", sslProtocols);
                smtpProperties.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
                smtpProperties.setProperty("mail.smtps.auth.mechanisms", "XOAUTH2");
                break;
        }

        // Authentication is switched on exactly when a user name is configured. This matches the
        // choice send makes between credentialed and anonymous Transport.send.
        if (!StringUtils.isNullOrEmpty(smtpProp.getSmtpUser())) {
            smtpProperties.setProperty("mail.smtp.auth", "true");
            smtpProperties.setProperty("mail.smtps.auth", "true");
            smtpProperties.setProperty("mail.auth", "true");
        } else {
            smtpProperties.setProperty("mail.smtp.auth", "false");
            smtpProperties.setProperty("mail.smtps.auth", "false");
            smtpProperties.setProperty("mail.auth", "false");
        }

        // With no server configured, mail.host stays unset and JavaMail falls back to its own
        // default.
        if (!StringUtils.isNullOrEmpty(smtpProp.getSmtpServer()))
            smtpProperties.setProperty("mail.host", smtpProp.getSmtpServer());
        smtpProperties.setProperty("mail.from", smtpProp.getSenderAddress());

        if (smtpProp.isDebug()) {
            smtpProperties.setProperty("mail.debug.auth", "true");
        }

        // Session.getInstance returns a new session each time, so calling initProperties again
        // replaces the session that send uses.
        mailSession = javax.mail.Session.getInstance(smtpProperties);
        if (smtpProp.isDebug()) {
            try {
                // Debug output is appended to the configured file, or to log/smtpdebug.log
                // relative to the working directory when none is set.
                if (StringUtils.isNullOrEmpty(smtpProp.getDebugFile()))
                    mailSession.setDebugOut(
                            new java.io.PrintStream(new java.io.FileOutputStream("log/smtpdebug.log", true)));
                else
                    mailSession.setDebugOut(
                            new java.io.PrintStream(new java.io.FileOutputStream(smtpProp.getDebugFile(), true)));
            } catch (FileNotFoundException e) {
                // debug output stays on the default stream
            }
        }
        mailSession.setDebug(smtpProp.isDebug());
    }

    /**
     * The message is built anew on each call; an empty clientId adds no ClientId header.
     */
    public void send(SMTPMail smtpMessage, String clientId) throws Exception {
        try {
            javax.mail.Message message = smtpMessage.getMessage(mailSession);
            message.setHeader("X-Mailer", Branding.agentShortName);
            if (!StringUtils.isNullOrEmpty(clientId))
                message.setHeader("ClientId", clientId);

            switch (SMTPTransports.get(this.smtpConfig.getSmtpTransport())) {
                // getAuthToken returns a cached token until about 100 s before expiry, so most
                // sends make no token request. o365Client is null unless getInstance saw the O365
                // transport.
                case O365:
                    javax.mail.Transport.send(message, smtpConfig.getSmtpUser(),
                            o365Client.getAuthToken(this.smtpConfig).access_token);
                    break;
                default:
                    if (!StringUtils.isNullOrEmpty(smtpConfig.getSmtpUser()))
                        javax.mail.Transport.send(message, smtpConfig.getSmtpUser(), smtpConfig.getSmtpPasswd());
                    else
                        javax.mail.Transport.send(message);

                    break;
            }

        } catch (MessagingException | IOException messException) {
            throw messException;
        }

    }

    /**
     * Creates the single instance lazily, then always reinitializes it, so the latest settings
     * apply to every holder of the instance. The O365 client is kept across calls and only its
     * proxy changes; a later switch away from O365 leaves any earlier client in place.
     */
    public static SMTPMailer getInstance(final SMTPProperties smtpProp, final String sslProtocols,
                                         ProxyConfig proxy) {
        if (SMTPMailer.instance == null)
            SMTPMailer.instance = new SMTPMailer();
        SMTPMailer.instance.initProperties(smtpProp, sslProtocols);
        if (SMTPTransports.get(smtpProp.getSmtpTransport()) == SMTPTransports.O365) {
            if (SMTPMailer.instance.o365Client == null) {
                SMTPMailer.instance.o365Client = new O365Client(proxy);
            } else {
                SMTPMailer.instance.o365Client.setProxy(proxy);
            }
        }
        return SMTPMailer.instance;
    }

}
