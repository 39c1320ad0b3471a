/*
 * Tests MailStore against an in-process GreenMail server that serves POP3, POP3S, IMAP and IMAPS.
 * Before each test, start() gives one user four messages. Each test opens a client through
 * connect(), which fills MailStoreProperties and then calls initProperties before connect. The
 * tests then check subject searches, read flags, when deletions take effect, appended messages and
 * attachment extraction. Server-side counts from onServer() go straight to GreenMail, so they show
 * what the client has really changed. The server is rebuilt and stopped around every test, so a
 * deletion in one test never shows up in another.
 */
package components.common.mail.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import components.common.TestSystemConfig;
import components.common.TestTls;
import components.common.configuration.ProxyConfig;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.NewsAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailStoreTest {

	GreenMail greenMail;
	GreenMailUser reader;
	/**
	 * Used only to build MimeMessages locally; its empty properties are never used to reach a
	 * server.
	 */
	static final Session session = Session.getInstance(new java.util.Properties());

	@BeforeAll
	static void tls() throws Exception {
		TestSystemConfig.installLog();
		TestTls.install();
	}

	@BeforeEach
	void start() throws Exception {
		// The fixed ServerSetupTest ports are the ones connect() is given, so client and server
		// agree on them.
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.POP3, ServerSetupTest.POP3S, ServerSetupTest.IMAP, ServerSetupTest.IMAPS });
		greenMail.start();
		reader = greenMail.setUser("reader@localhost", "reader", "pw");
		// 1002 is delivered before 1001, yet the searches below expect 1001 first, which is the
		// order of their sent dates and not of arrival.
		reader.deliver(message("Order 1002 received", 2000));
		reader.deliver(message("Order 1001 received", 1000));
		reader.deliver(message("Invoice 7 paid", 3000));
		// The only multipart message holds a plain text part and a part named report.csv, so
		// getAttachments is expected to return the named part alone.
		MimeMessage withFile = message("Report with file", 4000);
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see attached");
		MimeBodyPart file = new MimeBodyPart();
		file.setText("a;b");
		file.setFileName("report.csv");
		parts.addBodyPart(text);
		parts.addBodyPart(file);
		withFile.setContent(parts);
		// saveChanges after setContent rewrites the MIME headers to match the new multipart
		// content before delivery.
		withFile.saveChanges();
		reader.deliver(withFile);
	}

	@AfterEach
	void stop() {
		greenMail.stop();
	}

	/**
	 * Sent dates are offsets in milliseconds from one fixed base, so messages compare in date
	 * order exactly as their offsets do, for example 1000 before 2000.
	 */
	static MimeMessage message(String subject, long sent) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress("orders@localhost"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("reader@localhost"));
		message.setSubject(subject);
		message.setSentDate(new Date(1700000000000L + sent));
		message.setText("text of " + subject);
		message.saveChanges();
		return message;
	}

	/**
	 * The type is passed as its string value, and the second initProperties argument is a
	 * space-separated list of TLS protocol names; every test reads the INBOX of the seeded user.
	 */
	static MailStore connect(MailStoreTypes type, int port) throws Exception {
		MailStoreProperties cfg = new MailStoreProperties();
		cfg.setMailStoreServer("localhost");
		cfg.setMailStoreServerPort(port);
		cfg.setMailStoreType(type.getValue());
		cfg.setMailStoreUser("reader");
		cfg.setMailStorePasswd("pw");
		cfg.setMailStoreFolder("INBOX");
		MailStore store = new MailStore();
		store.initProperties(cfg, "TLSv1.2 TLSv1.3");
		store.connect(new ProxyConfig());
		return store;
	}

	static List<String> subjects(List<Message> messages) {
		// Message.getSubject throws a checked exception that a stream lambda cannot pass on, so it
		// is wrapped unchecked.
		return messages.stream().map(m -> {
			try {
				return m.getSubject();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Reads the inbox count from the IMAP host manager even in the POP3 test, because GreenMail
	 * keeps one mailbox per user for both protocols.
	 */
	private int onServer() throws Exception {
		return greenMail.getManagers().getImapHostManager().getInbox(reader).getMessageCount();
	}

	@Test
	void pop3SearchesAndDeletesOnClose() throws Exception {
		MailStore store = connect(MailStoreTypes.POP3, ServerSetupTest.POP3.getPort());
		// A plain pattern matches as a prefix, while the REGEX! prefix makes the rest a regular
		// expression. That expression must match the whole subject, so "Order" alone finds
		// nothing, while "Order 1\d\d2 .*" finds only 1002.
		assertEquals(List.of("Order 1001 received", "Order 1002 received"), subjects(store.searchSubjectStartsWith(false, "Order")));
		assertEquals(List.of("Order 1002 received"), subjects(store.searchSubjectStartsWith(false, "REGEX!Order 1\\d\\d2 .*")));
		assertEquals(List.of(), subjects(store.searchSubjectStartsWith(false, "REGEX!Order")));
		assertEquals(List.of("Invoice 7 paid"), subjects(store.searchSubjectEndsWith(false, "paid")));
		assertEquals(List.of("Report with file"), subjects(store.searchSubjectContains(false, "with")));

		// Over POP3 a deletion only marks the message: the server still holds 4 until closeFolder
		// expunges it, leaving 3.
		store.deleteMessage(store.searchSubjectEndsWith(false, "paid").get(0));
		assertEquals(4, onServer());
		store.closeFolder();
		assertEquals(3, onServer());
		store.disconnect();

		// A second connection over POP3S relies on the TLS setup installed once in tls().
		MailStore ssl = connect(MailStoreTypes.POP3_SSL, ServerSetupTest.POP3S.getPort());
		assertEquals(List.of("Report with file"), subjects(ssl.searchSubjectContains(true, "file")));
		ssl.closeStore();
	}

	@Test
	void aMessageWithoutSubjectMatchesNoSearch() throws Exception {
		// A message with no Subject header is skipped by every kind of search, so the counts match
		// those of the four seeded messages.
		MimeMessage none = message("x", 5000);
		none.removeHeader("Subject");
		none.saveChanges();
		reader.deliver(none);
		MailStore store = connect(MailStoreTypes.POP3, ServerSetupTest.POP3.getPort());
		assertEquals(2, store.searchSubjectStartsWith(false, "Order").size());
		assertEquals(1, store.searchSubjectStartsWith(false, "REGEX!.*paid").size());
		assertEquals(1, store.searchSubjectEndsWith(false, "paid").size());
		assertEquals(1, store.searchSubjectContains(false, "file").size());
		store.closeStore();
	}

	@Test
	void imapMarksReadDeletesAtOnceAndAddsMessages() throws Exception {
		MailStore store = connect(MailStoreTypes.IMAP, ServerSetupTest.IMAP.getPort());
		// first is Order 1001. Marking it read hides it from the unread-only search (true) but not
		// from the search over all messages (false).
		Message first = store.searchSubjectStartsWith(true, "Order").get(0);
		store.markRead(first, true);
		assertEquals(List.of("Order 1002 received"), subjects(store.searchSubjectStartsWith(true, "Order")));
		assertEquals(2, store.searchSubjectStartsWith(false, "Order").size());
		store.markRead(first, false);
		assertEquals(2, store.searchSubjectContains(true, "received").size());

		// Over IMAP the deletion reaches the server at once, without closing the folder.
		store.deleteMessage(store.searchSubjectEndsWith(false, "paid").get(0));
		assertEquals(3, onServer());
		store.addMessage(message("Added by the store", 5000));
		assertEquals(List.of("Added by the store"), subjects(store.searchSubjectStartsWith(false, "Added")));

		// Only the part carrying a file name counts as an attachment, and a single-part message
		// yields null rather than an empty list.
		List<BodyPart> attachments = store.getAttachments(store.searchSubjectContains(false, "file").get(0));
		assertEquals(1, attachments.size());
		assertEquals("report.csv", attachments.get(0).getFileName());
		assertNull(store.getAttachments(first));

		// The comparison trims the given string and ignores the display name, but the local part
		// is case-sensitive. It also accepts a NewsAddress by its newsgroup name.
		assertTrue(MailUtils.addressEquals(first.getFrom()[0], " orders@localhost "));
		assertTrue(MailUtils.addressEquals(new InternetAddress("Orders <orders@localhost>"), "orders@localhost"));
		assertFalse(MailUtils.addressEquals(first.getFrom()[0], "Orders@localhost"));
		assertTrue(MailUtils.addressEquals(new NewsAddress("comp.fleet"), "comp.fleet"));
		store.closeStore();

		MailStore ssl = connect(MailStoreTypes.IMAP_SSL, ServerSetupTest.IMAPS.getPort());
		// An empty substring matches every subject: 4 seeded, minus the deleted invoice, plus the
		// added message gives 4.
		assertEquals(4, ssl.searchSubjectContains(false, "").size());
		ssl.closeStore();
	}
}
