/*
 * Sends mails with SMTPMailer to a GreenMail server that listens on both plain SMTP and SMTPS,
 * then inspects what arrived. A fresh server is started and stopped around every test, with one
 * account that the login case uses. props and mail build a message with several recipients,
 * non-ASCII subject and body, and two attachments, one with a display name and one without. The
 * first test covers delivery, headers, recipients and parts over SMTP with and without login and
 * over SSL. The second needs no server and checks sender formatting, attachment checks and body
 * extraction.
 */
package components.common.mail.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import components.base.branding.Branding;
import components.common.TestSystemConfig;
import components.common.TestTls;
import components.common.configuration.ProxyConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPMailerTest {

	@TempDir
	Path dir;
	GreenMail greenMail;

	@BeforeAll
	static void tls() throws Exception {
		TestSystemConfig.installLog();
		// Installed once so the SMTPS server's certificate setup is in place before any test.
		TestTls.install();
	}

	@BeforeEach
	void start() {
		greenMail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS });
		greenMail.start();
		greenMail.setUser("sender@localhost", "sender", "pw");
	}

	@AfterEach
	void stop() {
		greenMail.stop();
	}

	/**
	 * Finds a message by subject, since messages from earlier sends in the same test are still
	 * held by the server; null if none matches.
	 */
	private MimeMessage received(String subject) throws Exception {
		for (MimeMessage message : greenMail.getReceivedMessages())
			if (subject.equals(message.getSubject()))
				return message;
		return null;
	}

	/**
	 * Counts the messages in one user's inbox, which shows per recipient what arrived, including
	 * the BCC address.
	 */
	private int inbox(String email) throws Exception {
		return greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUserByEmail(email)).getMessageCount();
	}

	private static SMTPProperties props(SMTPTransports transport, int port) {
		SMTPProperties props = new SMTPProperties();
		props.setSenderName("Fleet Desk");
		props.setSenderAddress("fleet@localhost");
		props.setSmtpServer("localhost");
		props.setSmtpTransport(transport.getValue());
		props.setSmtpPort(port);
		return props;
	}

	private SMTPMail mail(SMTPProperties props) throws Exception {
		SMTPMail mail = new SMTPMail(props);
		mail.setTo("anna@localhost, bert@localhost");
		mail.setCc("carl@localhost");
		mail.setBcc("dora@localhost");
		mail.setSubject("Zählerstände für März ✓");
		mail.setBody("<p>Grüße</p>");
		mail.setSentDate(new Date(1700000000000L));
		Path report = Files.writeString(dir.resolve("r1.csv"), "a;b\n1;2\n");
		mail.addAttachment(report.toString(), "Zählerstand.csv");
		// A null display name makes the attachment carry the file path as its file name.
		mail.addAttachment(Files.writeString(dir.resolve("plain.txt"), "text").toString(), null);
		return mail;
	}

	@Test
	void mailsArriveOverSmtpWithAndWithoutLoginAndOverSsl() throws Exception {
		SMTPProperties plain = props(SMTPTransports.SMTP, ServerSetupTest.SMTP.getPort());
		SMTPMailer.getInstance(plain, "TLSv1.2", new ProxyConfig()).send(mail(plain), "client-7");
		// One message goes to each of the four recipients (two To, one Cc, one Bcc), so four
		// deliveries are awaited.
		assertTrue(greenMail.waitForIncomingEmail(5000, 4));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Zählerstände für März ✓", received.getSubject());
		assertEquals("Fleet Desk", ((InternetAddress) received.getFrom()[0]).getPersonal());
		assertEquals(Branding.agentShortName, received.getHeader("X-Mailer")[0]);
		assertEquals("client-7", received.getHeader("ClientId")[0]);
		assertEquals(2, received.getRecipients(Message.RecipientType.TO).length);
		// The BCC recipient gets the mail but the header is not present in the delivered copy.
		assertEquals(null, received.getRecipients(Message.RecipientType.BCC));
		for (String to : new String[] { "anna@localhost", "bert@localhost", "carl@localhost", "dora@localhost" })
			assertEquals(1, inbox(to));
		MimeMultipart parts = (MimeMultipart) received.getContent();
		// Three parts: the body, the named CSV and the plain text file.
		assertEquals(3, parts.getCount());
		assertEquals("Zählerstand.csv", parts.getBodyPart(1).getFileName());
		assertEquals(dir.resolve("plain.txt").toString(), parts.getBodyPart(2).getFileName());
		// a text/plain part counts as body text, attached or not
		assertEquals("\n<p>Grüße</p>\ntext", SMTPMail.getMessageBody(received));

		SMTPProperties login = props(SMTPTransports.SMTP, ServerSetupTest.SMTP.getPort());
		login.setSmtpUser("sender");
		login.setSmtpPasswd("pw");
		SMTPMail short1 = new SMTPMail(login);
		short1.setTo("anna@localhost");
		short1.setSubject("login");
		short1.setBody("body");
		// A null client id leaves out the ClientId header; a null proxy is accepted.
		SMTPMailer.getInstance(login, "TLSv1.2", null).send(short1, null);
		// The count is cumulative, so the fifth delivery is the login mail.
		assertTrue(greenMail.waitForIncomingEmail(5000, 5));
		assertEquals(null, received("login").getHeader("ClientId"));

		login.setSmtpPasswd("wrong");
		// With a wrong password the server rejects the login and send throws
		// AuthenticationFailedException.
		assertThrows(AuthenticationFailedException.class, () -> SMTPMailer.getInstance(login, "TLSv1.2", null).send(short1, null));

		SMTPProperties ssl = props(SMTPTransports.SSL, ServerSetupTest.SMTPS.getPort());
		// Trusting any certificate lets the SSL connection accept the test server's certificate.
		ssl.setTrustAnyCert(true);
		SMTPMail overSsl = new SMTPMail(ssl);
		overSsl.setTo("anna@localhost");
		overSsl.setSubject("over ssl");
		overSsl.setBody("secure");
		// The protocols are given as a space-separated list.
		SMTPMailer.getInstance(ssl, "TLSv1.2 TLSv1.3", null).send(overSsl, "c");
		assertTrue(greenMail.waitForIncomingEmail(5000, 6));
		assertEquals("secure", received("over ssl").getContent());
	}

	@Test
	void attachmentsAndBodies() throws Exception {
		// Port 25 is never contacted because this test sends nothing.
		SMTPProperties props = props(SMTPTransports.SMTP, 25);
		props.setSenderName(null);
		SMTPMail mail = mail(props);
		// Without a sender name, the part of the address before @ is used in front of the address.
		assertEquals("fleet<fleet@localhost>", mail.getFrom());
		assertTrue(mail.checkAttachements());
		Files.delete(dir.resolve("plain.txt"));
		// The check fails once any attachment file is missing.
		assertFalse(mail.checkAttachements());

		MimeMessage text = new MimeMessage(Session.getInstance(new java.util.Properties()));
		text.setText("just text", "utf-8");
		text.saveChanges();
		// A single text part is returned as is, without the leading newline that multipart bodies
		// get.
		assertEquals("just text", SMTPMail.getMessageBody(text));
	}
}
