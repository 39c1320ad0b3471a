/*
 * Wraps one JavaMail session, store and open folder so callers can reach a POP3 or IMAP mailbox,
 * find messages by subject, change their flags, append or delete them, and collect attachment
 * parts. initProperties must run first: it keeps the configuration and fills the session's
 * properties for the chosen store type. connect then opens the matching store, logs in with either
 * a password or an OAuth access token, and opens the configured folder read-write. The search,
 * flag, append and delete methods all act on that single open folder, and disconnect drops the
 * folder, the store and the session together.
 */
package components.common.mail.store;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.oauth.O365Client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

/**
 * Holds per-instance connection state that only disconnect clears; the OAuth client declared at
 * the bottom is the one piece shared by every instance.
 */
public class MailStore {

    /**
     * Set by initProperties and read later by connect and deleteMessage, so neither works before
     * initProperties has run.
     */
    private MailStoreProperties _cfg;
    private Properties properties;
    /**
     * Built in initProperties and set to null by disconnect, so a connect after disconnect needs a
     * fresh initProperties call first.
     */
    private Session session;
    private Store store;
    /**
     * The folder opened by connect; every search, append and expunge goes through it.
     */
    private Folder folder;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, kept as a String because Properties values are strings, and
     * written under each protocol's fetchsize key next to partialfetch=true.
     */
    private String fetchSize = String.valueOf(4*1024*1024); // 4MB

    /**
     * sslProtocols is copied unchanged into the ssl.protocols key of the chosen store type. IMAP
     * and POP3 plain types ignore it.
     */
    public void initProperties(MailStoreProperties cfg, String sslProtocols) throws Exception {

        _cfg = cfg;

        properties = new Properties();
        session = Session.getInstance(properties);

        // The debug stream is opened in append mode, so output from successive runs accumulates in
        // the same file.
        if (_cfg.isMailStoreDebug()) {
            try {
                if (StringUtils.isNullOrEmpty(_cfg.getMailStoreDebugFile())) {
                    // The default path is relative to the working directory. If the file cannot be
                    // opened, the exception is swallowed and the session keeps its default debug
                    // output.
                    session.setDebugOut(new PrintStream(new FileOutputStream("log/mailstoredebug.log", true)));
                } else {
                    session.setDebugOut(new PrintStream(new FileOutputStream(_cfg.getMailStoreDebugFile(), true)));
                }
            } catch (FileNotFoundException e) {
                // Do nothing
            }
        }

        // Session.getInstance keeps the Properties object it was given and getProperties returns
        // that same object. Each setProperty below therefore changes the live session, and the
        // values take effect because connect asks for the store only afterwards.
        properties = session.getProperties();

        // Both debug keys mirror the one configuration flag, so authentication traces are switched
        // on and off together with general protocol tracing.
        properties.setProperty("mail.debug", String.valueOf(_cfg.isMailStoreDebug()));
        properties.setProperty("mail.debug.auth", String.valueOf(_cfg.isMailStoreDebug()));

        session.setDebug(_cfg.isMailStoreDebug());

        // Each case writes keys under the prefix of the protocol name that connect chooses for the
        // same type: pop3, pop3s, imap or imaps. A key written under another prefix is not read by
        // that store. Port and timeouts always come from the configuration.
        switch (MailStoreTypes.get(_cfg.getMailStoreType())) {
            // Plain POP3 on the pop3 store, with STARTTLS and SSL both switched off, so the
            // session stays unencrypted.
            case POP3:
                properties.setProperty("mail.pop3.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.pop3.starttls.enable", "false"); // Do not use STARTTLS
                properties.setProperty("mail.pop3.starttls.required", "false"); // Do not use STARTTLS
                properties.setProperty("mail.pop3.ssl.enable", "false"); // Do not use SSL
                properties.setProperty("mail.pop3.ssl.checkserveridentity", "true");
                properties.setProperty("mail.pop3.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.pop3.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.fetchsize", fetchSize);
                properties.setProperty("mail.pop3.partialfetch", "true");
                break;
            // Uses the pop3s store, which is SSL from the first byte. sslProtocols limits the
            // protocol versions it may negotiate.
            case POP3_SSL:
                properties.setProperty("mail.pop3s.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.pop3s.starttls.enable", "true"); // Use STARTTLS if provided by the mail server
                properties.setProperty("mail.pop3s.starttls.required", "false");  // STARTTLS not required
                properties.setProperty("mail.pop3s.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.pop3s.ssl.checkserveridentity", "true");
                properties.setProperty("mail.pop3s.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.pop3s.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3s.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3s.fetchsize", fetchSize);
                properties.setProperty("mail.pop3s.partialfetch", "true");
                properties.setProperty("mail.pop3s.ssl.protocols", sslProtocols);
                break;
            // Starts in plain text on the pop3 store. Because starttls.required is true, JavaMail
            // refuses to continue if the server does not offer the upgrade.
            case POP3_TLS:
                properties.setProperty("mail.pop3.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.pop3.starttls.enable", "true"); // Use STARTTLS if provided by the mail server
                properties.setProperty("mail.pop3.starttls.required", "true"); // Use STARTTLS
                properties.setProperty("mail.pop3.ssl.enable", "false"); // Do not use SSL
                properties.setProperty("mail.pop3.ssl.checkserveridentity", "true");
                properties.setProperty("mail.pop3.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.pop3.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.fetchsize", fetchSize);
                properties.setProperty("mail.pop3.partialfetch", "true");
                properties.setProperty("mail.pop3s.ssl.protocols", sslProtocols);
                break;
            // pop3s store with SSL from the start, with STARTTLS also set as required.
            case POP3_TLS_SSL:
                properties.setProperty("mail.pop3s.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.pop3s.starttls.enable", "true"); // Use STARTTLS
                properties.setProperty("mail.pop3s.starttls.required", "true"); // Use STARTTLS
                properties.setProperty("mail.pop3s.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.pop3s.ssl.checkserveridentity", "true");
                properties.setProperty("mail.pop3s.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.pop3s.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3s.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3s.fetchsize", fetchSize);
                properties.setProperty("mail.pop3s.partialfetch", "true");
                properties.setProperty("mail.pop3s.ssl.protocols", sslProtocols);
                break;
            // Only port, timeouts and fetching are set here. No SSL or STARTTLS key is written, so
            // the imap store keeps its library defaults.
            case IMAP:
                properties.setProperty("mail.imap.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.imap.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.imap.fetchsize", fetchSize);
                properties.setProperty("mail.imap.partialfetch", "true");
                break;
            // imaps store with SSL from the start, host name checking on, and protocol versions
            // limited by sslProtocols.
            case IMAP_SSL:
                properties.setProperty("mail.imaps.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.imaps.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.imaps.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imaps.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imaps.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.imaps.ssl.checkserveridentity", "true");
                properties.setProperty("mail.imaps.fetchsize", fetchSize);
                properties.setProperty("mail.imaps.partialfetch", "true");
                properties.setProperty("mail.imaps.ssl.protocols", sslProtocols);
                break;
            // Plain imap store that must upgrade with STARTTLS. The keys written under the imaps
            // prefix are not read by the imap store that connect opens for this type.
            case IMAP_TLS:
                properties.setProperty("mail.imap.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.imap.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.imap.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.ssl.checkserveridentity", "true");
                properties.setProperty("mail.imaps.ssl.checkserveridentity", "true");
                properties.setProperty("mail.imap.starttls.enable", "true"); // Use STARTTLS
                properties.setProperty("mail.imap.starttls.required", "true"); // Use STARTTLS
                properties.setProperty("mail.imaps.ssl.protocols", sslProtocols);
                properties.setProperty("mail.imap.fetchsize", fetchSize);
                properties.setProperty("mail.imap.partialfetch", "true");
                break;
            // imaps store with SSL from the start, and STARTTLS also set as required.
            case IMAP_TLS_SSL:
                properties.setProperty("mail.imaps.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.imaps.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.imaps.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imaps.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imaps.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.imaps.ssl.checkserveridentity", "true");
                properties.setProperty("mail.imaps.starttls.enable", "true"); // Use STARTTLS
                properties.setProperty("mail.imaps.starttls.required", "true"); // Use STARTTLS
                properties.setProperty("mail.imaps.ssl.protocols", sslProtocols);
                properties.setProperty("mail.imaps.fetchsize", fetchSize);
                properties.setProperty("mail.imaps.partialfetch", "true");
                break;
            // Uses the imap prefix, matching the imap store that connect opens, and sets
            // ssl.enable so the link is encrypted from the start. XOAUTH2 is the only mechanism
            // offered, so the password given at login must be an access token.
            case O365_IMAP:
                // for Outlook 365 OAuth2
                properties.setProperty("mail.imap.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.imap.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.imap.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.imap.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.imap.ssl.checkserveridentity", "true");
                properties.setProperty("mail.imap.starttls.enable", "true"); // Use STARTTLS
                properties.setProperty("mail.imap.starttls.required", "true"); // Use STARTTLS
                properties.setProperty("mail.imap.ssl.protocols", sslProtocols);
                properties.setProperty("mail.imap.fetchsize", fetchSize);
                properties.setProperty("mail.imap.partialfetch", "true");
                properties.setProperty("mail.imap.auth", "true");
                properties.setProperty("mail.imap.auth.mechanisms", "XOAUTH2");
                properties.setProperty("mail.imap.user", _cfg.getMailStoreUser());
                break;
            // pop3 store with SSL from the start and XOAUTH2 as the only login mechanism,
            // mirroring the IMAP OAuth case above. Here STARTTLS is not required.
            case O365_POP:
                // for Outlook 365 OAuth2
                properties.setProperty("mail.pop3.port", String.valueOf(_cfg.getMailStoreServerPort()));
                properties.setProperty("mail.pop3.starttls.enable", "true"); // Use STARTTLS
                properties.setProperty("mail.pop3.starttls.required", "false"); // STARTTLS not required
                properties.setProperty("mail.pop3.ssl.enable", "true"); // Use SSL
                properties.setProperty("mail.pop3.ssl.checkserveridentity", "true");
                properties.setProperty("mail.pop3.connectiontimeout", String.valueOf(_cfg.getMailStoreConnectionTimeout()));
                properties.setProperty("mail.pop3.timeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.writetimeout", String.valueOf(_cfg.getMailStoreTimeout()));
                properties.setProperty("mail.pop3.fetchsize", fetchSize);
                properties.setProperty("mail.pop3.partialfetch", "true");
                properties.setProperty("mail.pop3.ssl.protocols", sslProtocols);
                // for Outlook 365 / OAuth2
                properties.setProperty("mail.pop3.auth", "true");
                properties.setProperty("mail.pop3.auth.mechanisms", "XOAUTH2");
                properties.setProperty("mail.pop3.auth.xoauth2.two.line.authentication.format", "true");
                properties.setProperty("mail.pop3.user", _cfg.getMailStoreUser());
                break;
        }
    }

    /**
     * Takes the proxy settings for the OAuth token request only. It needs initProperties to have
     * run, because it reads both _cfg and session.
     */
    public void connect(ProxyConfig cfg) throws Exception {

        boolean isO365auth = false;

        // The protocol name chosen here must match the key prefix used by initProperties for the
        // same type. A type not listed leaves store unset.
        switch (MailStoreTypes.get(_cfg.getMailStoreType())) {
            case POP3, POP3_TLS:
                store = session.getStore("pop3");
                break;
            case POP3_SSL, POP3_TLS_SSL:
                store = session.getStore("pop3s");
                break;
            case IMAP, IMAP_TLS:
                store = session.getStore("imap");
                break;
            case IMAP_SSL, IMAP_TLS_SSL:
                store = session.getStore("imaps");
                break;
            case O365_IMAP:
                isO365auth = true;
                store = session.getStore("imap");
                break;
            case O365_POP:
                isO365auth = true;
                store = session.getStore("pop3");
                break;
        }

        if (isO365auth) {
            // The client is static, so it is created on the first OAuth connect of any instance.
            // Later connects only pass it the current proxy settings.
            if (_o365Client == null)
                _o365Client = new O365Client(cfg);
            else
                _o365Client.setProxy(cfg);

            // A token is requested on every OAuth connect, using this instance's configuration.
            // Its access_token takes the place of the password, which is how JavaMail's XOAUTH2
            // mechanism expects it.
            var tokendata = _o365Client.getAuthToken( _cfg );

            store.connect(_cfg.getMailStoreServer(),
                    _cfg.getMailStoreUser(),
                    tokendata.access_token);
        } else
            store.connect(_cfg.getMailStoreServer(),
                    _cfg.getMailStoreUser(),
                    _cfg.getMailStorePasswd());

        // The folder name comes from the configuration.
        folder = store.getFolder(_cfg.getMailStoreFolder());
        // READ_WRITE is needed because markRead and deleteMessage change flags and deleteMessage
        // may expunge. A read-only folder would reject those calls.
        folder.open(Folder.READ_WRITE);
    }

    /**
     * close(true) expunges every message flagged DELETED. For POP3 types this is the point where
     * deleteMessage's deletions actually happen. After closing, the call blocks for three seconds;
     * an interrupt only cuts that pause short.
     */
    public void disconnect() throws MessagingException {

        if (folder != null) {
            if (folder.isOpen()) folder.close(true);
            try { Thread.sleep(3000); } catch (InterruptedException e) {}
        }
        if (store != null && store.isConnected()) {
            store.close();
        }
        // Clearing all three references means the next connect must be preceded by initProperties.
        folder = null;
        store = null;
        session = null;
    }

    /**
     * Same close-with-expunge and three-second pause as disconnect. The folder reference and the
     * store are kept, so a later connect is needed to reopen the folder.
     */
    public void closeFolder() throws MessagingException {

        if (folder != null) {
            if (folder.isOpen()) folder.close(true);
            try { Thread.sleep(3000); } catch (InterruptedException e) {}
        }
    }

    /**
     * Closes the store only. The session and the folder reference stay in place.
     */
    public void closeStore() throws MessagingException {

        if (store != null && store.isConnected()) {
            store.close();
        }
    }

    /**
     * Example: with "Invoice", a message titled "Invoice 42" matches but "Re: Invoice 42" does
     * not. When unreadOnly is true, a message must also lack the SEEN flag. The result is ordered
     * by MessageList.sortBySendDate.
     */
    public MessageList searchSubjectStartsWith(boolean unreadOnly, String subjectStartsWith)
            throws MessagingException {
        SearchSubjectStartsWith subjectTerm = new SearchSubjectStartsWith(subjectStartsWith);
        SearchTerm searchTerm = null;
        if (unreadOnly) {
            // A FlagTerm with false matches messages whose SEEN flag is not set, so the AND keeps
            // only unread messages whose subject also matches.
            var seenFlagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            searchTerm = new AndTerm(seenFlagTerm, subjectTerm);
        } else
            searchTerm = subjectTerm;

        // The custom term is checked by calling its match method on each message. When nothing
        // matches, search returns an empty array and the list is empty.
        var messages = folder.search(searchTerm);
        var msgList = new MessageList(Arrays.asList(messages));
        msgList.sortBySendDate();

        return msgList;
    }

    /**
     * Same flow as searchSubjectStartsWith, with a case-sensitive suffix test. Example: "#done"
     * matches "Task 7 #done".
     */
    public MessageList searchSubjectEndsWith(boolean unreadOnly, String subjectEndsWith)
            throws MessagingException {
        SearchSubjectEndsWith subjectTerm = new SearchSubjectEndsWith(subjectEndsWith);
        SearchTerm searchTerm = null;
        if (unreadOnly) {
            var seenFlagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            searchTerm = new AndTerm(seenFlagTerm, subjectTerm);
        } else
            searchTerm = subjectTerm;

        var messages = folder.search(searchTerm);
        var msgList = new MessageList(Arrays.asList(messages));
        msgList.sortBySendDate();

        return msgList;
    }

    /**
     * Same flow again, with a case-sensitive substring test. An empty string matches every message
     * that has a subject.
     */
    public MessageList searchSubjectContains(boolean unreadOnly, String subjectContains)
            throws MessagingException {
        SearchSubjectContains subjectTerm = new SearchSubjectContains(subjectContains);
        SearchTerm searchTerm = null;
        if (unreadOnly) {
            var seenFlagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            searchTerm = new AndTerm(seenFlagTerm, subjectTerm);
        } else
            searchTerm = subjectTerm;

        var messages = folder.search(searchTerm);
        var msgList = new MessageList(Arrays.asList(messages));
        msgList.sortBySendDate();

        return msgList;
    }

    /**
     * Passing false for seen marks the message unread again.
     */
    public void markRead(Message msg, boolean seen) throws MessagingException {
        msg.setFlag(Flags.Flag.SEEN, seen);
    }

    /**
     * appendMessages takes an array, so the single message is wrapped in a one-element array. The
     * copy is added to the folder opened by connect.
     */
    public void addMessage(Message msg) throws MessagingException {
        Message [] toAdd = new Message[1];
        toAdd[0] = msg;
        folder.appendMessages(toAdd);
    }

    /**
     * Only sets the DELETED flag. Whether the message disappears now or only when the folder is
     * closed depends on the store type below.
     */
    public void deleteMessage(Message msg) throws MessagingException {
        msg.setFlag(Flags.Flag.DELETED, true);

        // For IMAP types, expunge runs at once and removes every message in the folder flagged
        // DELETED, not just msg. POP3 types wait for closeFolder or disconnect, which close with
        // expunge.
        switch (MailStoreTypes.get(getMailStoreConfig().getMailStoreType())) {
            case IMAP, IMAP_SSL, IMAP_TLS, IMAP_TLS_SSL, O365_IMAP:
                folder.expunge();
                break;
            default:
                break;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing MailStore. It is built
     * fresh for each search.
     */
    protected class SearchSubjectStartsWith extends SearchTerm {

        /**
         * Needed because SearchTerm is Serializable.
         */
        private static final long serialVersionUID = 1;

        private String subject = "";
        private boolean isRegex = false;

        // A "REGEX!" prefix makes the rest of the subject a regular expression
        public SearchSubjectStartsWith(String subject) {
            // Example: "REGEX!Invoice \d+.*" leaves the pattern "Invoice \d+.*", which matches
            // "Invoice 42 paid". Without the marker, the text is compared literally with
            // startsWith.
            if (subject.startsWith("REGEX!")) {
                subject = subject.replace("REGEX!","");
                isRegex = true;
            }
            this.subject = subject;
        }

        /**
         * getSubject may throw MessagingException; it is printed and the message counts as no
         * match. A pattern that is not valid regex makes matches throw PatternSyntaxException,
         * which this catch does not cover.
         */
        public boolean match(Message msg) {
            try {
                if (isRegex) {
                    // matches() has to match the whole subject, so a pattern meant as a prefix
                    // needs a trailing ".*". A message with no subject matches no search.
                    if (msg.getSubject() != null && msg.getSubject().matches(subject)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (msg.getSubject() != null && msg.getSubject().startsWith(subject)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (MessagingException mex) {
                mex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Literal, case-sensitive suffix match. There is no regex mode here.
     */
    protected class SearchSubjectEndsWith extends SearchTerm {

        private static final long serialVersionUID = 1;

        private String subject = "";

        // Constructor
        public SearchSubjectEndsWith(String subject) {
            this.subject = subject;
        }

        /**
         * A MessagingException from getSubject is printed and treated as no match.
         */
        public boolean match(Message msg) {
            try {
                // A message with no subject matches no search.
                if (msg.getSubject() != null && msg.getSubject().endsWith(subject)) {
                    return true;
                } else {
                    return false;
                }
            } catch (MessagingException mex) {
                mex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Literal, case-sensitive substring match. There is no regex mode here.
     */
    protected class SearchSubjectContains extends SearchTerm {

        private static final long serialVersionUID = 1;

        private String subject = "";

        // Constructor
        public SearchSubjectContains(String subject) {
            this.subject = subject;
        }

        /**
         * A MessagingException from getSubject is printed and treated as no match.
         */
        public boolean match(Message msg) {
            try {
                // A message with no subject matches no search.
                if (msg.getSubject() != null && msg.getSubject().contains(subject)) {
                    return true;
                } else {
                    return false;
                }
            } catch (MessagingException mex) {
                mex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns null, not an empty list, when the body is plain text or any content other than
     * Multipart. Callers must check for null before using the result. getContent may fetch the
     * whole body from the server.
     */
    public List<BodyPart> getAttachments(Message msg) throws Exception {

        Object messageContent = msg.getContent();

        if (messageContent instanceof String)
            return null;

        // If the Message Content is an instance of Multipart
        if (messageContent instanceof Multipart) {

            Multipart multiPart = (Multipart) messageContent;

            List<BodyPart> allAttachments = new ArrayList<BodyPart>();

            // Each top-level part goes through the BodyPart overload, which always returns a list,
            // so addAll never receives null.
            for (int i = 0; i < multiPart.getCount(); i++) {
                List<BodyPart> attachments = getAttachments(multiPart.getBodyPart(i));
                allAttachments.addAll(attachments);
            }
            return allAttachments;
        }

        return null;
    }

    /**
     * Walks nested multiparts depth first and keeps leaf parts that look like attachments.
     * Example: multipart/mixed holding a multipart/alternative (text and HTML, no file names) plus
     * a part named report.pdf yields just the PDF part. Any other content object, such as a nested
     * Message, gives an empty list.
     */
    protected List<BodyPart> getAttachments(BodyPart bodyPart) throws Exception {

        List<BodyPart> attachments = new ArrayList<BodyPart>();
        Object partContent = bodyPart.getContent();

        if ((partContent instanceof InputStream) || (partContent instanceof String)) {

            // A part counts as an attachment when its disposition is "attachment" in any letter
            // case, or when it has a non-empty file name. An inline image with a file name is
            // therefore included.
            if ("attachment".equalsIgnoreCase(bodyPart.getDisposition()) ||
                    !StringUtils.isNullOrEmpty(bodyPart.getFileName())) {
                attachments.add(bodyPart);
            } else {
                // A non-attachment leaf returns an empty list, the same result as the unfilled
                // list would give.
                return new ArrayList<BodyPart>();
            }
        } else if (partContent instanceof Multipart) {

            Multipart multiPart = (Multipart) partContent;

            for (int i = 0; i < multiPart.getCount(); i++) {
                attachments.addAll(getAttachments(multiPart.getBodyPart(i)));
            }
        }
        return attachments;
    }

    /**
     * Returns null until initProperties has stored a configuration.
     */
    public synchronized MailStoreProperties getMailStoreConfig() {
        return _cfg;
    }

    /**
     * Static, so one OAuth client and its proxy setting are shared by every MailStore in the
     * process. The most recent connect decides the proxy.
     */
    private static O365Client _o365Client = null;
}
