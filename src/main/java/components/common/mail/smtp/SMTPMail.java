/*
 * Gathers the parts of one outgoing message and turns them into a JavaMail MimeMessage for a given
 * Session; static helpers pull the readable text back out of a received message. The constructor
 * fixes the From value from the SMTP settings, and setters then fill in recipients, subject, HTML
 * body and attachment paths. getMessage builds from these and switches to a multipart with the
 * body first when any attachment is listed. checkAttachements lets callers confirm that each
 * attachment file exists before sending.
 */
package components.common.mail.smtp;

import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SMTPMail {
    private String to;
    private String bcc;
    private String cc;
    private String from;
    private String subject;
    private String body = "";
    private java.util.Date sentDate;
    private java.util.List<String> attachements = new java.util.ArrayList<>();
    /**
     * Maps each attachment path to the file name recipients see. addAttachment keeps this map in
     * step with the list, but setAttachements replaces only the list.
     */
    private java.util.Map<String, String> attachementNames = new java.util.HashMap<>();

    public SMTPMail(SMTPProperties smtpProp) {
        String sender = smtpProp.getSenderName();
        String addr = new String(smtpProp.getSenderAddress());
        // With no sender name, the local part of the address is used, e.g. address x@y gives
        // "x<x@y>". The address must then contain '@', or substring(0, -1) throws.
        if (StringUtils.isNullOrEmpty(sender))
            sender = new String(addr.substring(0, addr.indexOf('@')));
        from = new String(sender + "<" + addr + ">");
    }

    public synchronized String getTo() {
        return to;
    }

    public synchronized void setTo(String to) {
        this.to = new String(to);
    }

    public synchronized String getBcc() {
        return bcc;
    }

    public synchronized void setBcc(String bcc) {
        this.bcc = new String(bcc);
    }

    public synchronized String getCc() {
        return cc;
    }

    public synchronized void setCc(String cc) {
        this.cc = new String(cc);
    }

    public synchronized String getFrom() {
        return from;
    }

    public synchronized void setFrom(String from) {
        this.from = new String(from);
    }

    public synchronized String getSubject() {
        return subject;
    }

    public synchronized void setSubject(String subject) {
        this.subject = new String(subject);
    }

    public synchronized String getBody() {
        return body;
    }

    public synchronized void setBody(String body) {
        this.body = new String(body);
    }

    public synchronized Date getSentDate() {
        return sentDate;
    }

    public synchronized void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public synchronized List<String> getAttachements() {
        return attachements;
    }

    public synchronized void setAttachements(List<String> attachements) {
        this.attachements = attachements;
    }

    /**
     * A blank name falls back to the path itself. Adding the same path twice lists it twice, and
     * the later name overwrites the earlier one for both.
     */
    public synchronized void addAttachment(String attPath, String attName) {
        attachements.add(attPath);
        if (!StringUtils.isNullOrEmpty(attName))
            attachementNames.put(attPath, attName);
        else
            attachementNames.put(attPath, attPath);
    }

    Message getMessage(Session session) throws AddressException, MessagingException, IOException {
        MimeMessage newMessage = new MimeMessage(session);

        if (!StringUtils.isNullOrEmpty(from))
            newMessage.setFrom(new InternetAddress(from));
        // To is parsed strictly, Cc and Bcc leniently; Cc and Bcc are set only when non-null.
        newMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
        if (cc != null)
            newMessage.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
        if (bcc != null)
            newMessage.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
        // The subject goes out as a Base64 UTF-8 encoded word, so non-ASCII text survives in the
        // header.
        newMessage.setSubject(javax.mail.internet.MimeUtility.encodeText(subject, "utf-8", "B"));
        newMessage.setSentDate(sentDate);

        if (attachements.size() > 0) {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            MimeBodyPart attachment = new MimeBodyPart();
            MimeMultipart multipart = new MimeMultipart();

            // The body is always sent as UTF-8 HTML, and it comes first when attachments follow.
            messageBodyPart.setText(body, "utf-8", "html");
            multipart.addBodyPart(messageBodyPart);

            // Each path becomes its own part, labelled with the name recorded by addAttachment.
            for (String attachemntPath : attachements) {
                attachment = new MimeBodyPart();
                attachment.attachFile(attachemntPath);
                attachment.setFileName(attachementNames.get(attachemntPath));
                multipart.addBodyPart(attachment);
            }
            newMessage.setContent(multipart);
        } else
            newMessage.setText(body, "utf-8", "html");

        return newMessage;
    }

    public static String getMessageBody(Message message) throws MessagingException, IOException {
        String result = "";
        // Only text/plain and multipart messages yield text; any other type returns the empty
        // string.
        if (message.isMimeType("text/plain")) {
            result = new String(message.getContent().toString());
        } else if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            result = new String(getTextFromMimeMultipart(mimeMultipart));
        }
        return result;
    }

    private static String getTextFromMimeMultipart(MimeMultipart mimeMultipart) throws MessagingException, IOException {
        String result = "";
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            // The first plain-text part ends the scan, so a text/plain then text/html alternative
            // returns only "\n" + the plain text. HTML parts met earlier stay in the result.
            if (bodyPart.isMimeType("text/plain")) {
                result = new String(result + "\n" + bodyPart.getContent());
                break;
            } else if (bodyPart.isMimeType("text/html")) {
                String html = new String((String) bodyPart.getContent());
                result = result + "\n" + html;
            } else if (bodyPart.getContent() instanceof MimeMultipart) {
                result = new String(result + getTextFromMimeMultipart((MimeMultipart) bodyPart.getContent()));
            }
        }
        return result;
    }

    /**
     * Checks every path without stopping early and returns true for an empty list.
     */
    public boolean checkAttachements() {
        boolean ok = true;
        for (String attachemntPath : attachements) {
            ok &= new File(attachemntPath).exists();
        }
        return ok;
    }

}
