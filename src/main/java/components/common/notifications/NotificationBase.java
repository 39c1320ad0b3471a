/*
 * Carries one outgoing notification: recipients, subject and body or body file, up to three
 * attachment paths with optional display names, send state, timestamps, and the prefix and render
 * type behind export names. parseSubjectTplLine lifts the subject template out of a renderer's
 * template, and checkBody and checkAttachements test that referenced files exist. Export names
 * join a prefix, an optional sanitized name, the current date and time and, in the RunId forms, a
 * job run id.
 */
package components.common.notifications;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.RenderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement()
@StoreMapper.Entity
public abstract class NotificationBase  extends ReadWriteLockObject {
    /**
     * Group 1 is the whole element and group 2 its text. The lazy .*? stops at the first closing
     * tag, and without DOTALL the dot does not cross line breaks, so the subject must fit on one
     * line.
     */
    private static final String SUBJECTPLACEHOLDER = "(<subject>(.*?)</subject>)";
    private static final Pattern matchSUBJECTPlaceholder = Pattern.compile(SUBJECTPLACEHOLDER);
    public String agentId;
    public String notificationId;

    // Receipents
    public int notificationType;
    public String recipientGroupId;
    public String recipients;
    public String copyRecipients;

    public String subject;
    public String subjectTpl;
    public String body;
    public String bodyFile;
    public String attachment1;
    public String attachment2;
    public String attachment3;
    public String attachment1Name;
    public String attachment2Name;
    public String attachment3Name;
    public boolean isSend = false;
    public int tryCount = 0;
    public int lines = 0;
    /**
     * Held as the enum's integer code, smtp being 0; NotificationTransportTypes.get maps it back
     * to a constant.
     */
    public int transportType = NotificationTransportTypes.smtp.getValue();

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp sentDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp createDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public boolean cleaned = false;
    /**
     * Chooses the extension added by getExportFileName and getExportFileNameRunId: excel gives
     * .xlsx, any other value .csv.
     */
    public RenderType renderType = RenderType.csv;

    /**
     * Prepended by every export name method that does not take its own prefix1.
     */
    protected String prefix = "";

    public void updateNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    protected NotificationBase() {}

    public NotificationBase(String agentId) {
        this.agentId = agentId;
        this.createDate = new Timestamp(new java.util.Date().getTime());
    }

    /**
     * A stored display name wins; otherwise the last segment of the attachment path is used, so
     * "/data/out/report.csv" with no name gives "report.csv". An unknown id yields "". If the name
     * is empty and that slot's path is null, new File(null) throws a NullPointerException.
     */
    public String getAttachmentDisplayName(String attachmentId) {

        String attach = "";
        String filename = "";
        switch (attachmentId) {
            case "attachment1":
                attach = this.attachment1;
                filename = this.attachment1Name;
                break;
            case "attachment2":
                attach = this.attachment2;
                filename = this.attachment2Name;
                break;
            case "attachment3":
                attach = this.attachment3;
                filename = this.attachment3Name;
                break;
        }
        if (StringUtils.isNullOrEmpty(filename)) {
            filename = new File(attach).getName();
        }
        return filename;
    }

    /**
     * Reads the whole file as UTF-8, up to 1024 chars per read, appending only the i chars each
     * read returned; the loop ends when read returns -1 at end of file. The bodyFile parameter and
     * the local body shadow the fields of the same names, so neither field is read or changed.
     */
    public String getBody(String bodyFile) throws IOException {
        FileInputStream fis = new FileInputStream(bodyFile);
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        char[] inputBuffer = new char[1024];
        String body = new String("");
        int i;
        while ((i = isr.read(inputBuffer, 0, inputBuffer.length)) > 0) {
            body += new String(inputBuffer, 0, i);
            Arrays.fill(inputBuffer, '\0');
        }
        isr.close();
        fis.close();
        return body;
    }


    /**
     * Uses only the first subject element found. Its trimmed text goes to subjectTpl, every copy
     * of that exact element text is removed from the template, and then the first newline anywhere
     * in the template is dropped. For "<subject> Alert </subject>\n<p>..." this gives subjectTpl
     * "Alert" and template "<p>...". With no match, neither the template nor subjectTpl changes.
     */
    protected void parseSubjectTplLine(HTMLDoc renderer) {
        Matcher m = matchSUBJECTPlaceholder.matcher(renderer.getTemplate());
        if (m.find()) {
            if (m.groupCount() == 2) {
                this.subjectTpl = m.group(2).trim();
                renderer.setTemplate(renderer.getTemplate().replace(m.group(1), ""));
                // clean up EOL line if exists
                renderer.setTemplate(renderer.getTemplate().replaceFirst("\n", ""));
            }
        }
    }

    public String getExportFileName() {
        String extension = ".csv";
        if (RenderType.excel == this.renderType) {
            extension = ".xlsx";
        }
        return new String(prefix + StringUtils.FormatDateTimeLong(new java.util.Date()) + extension);
    }

    public String getExportName() {
        return new String(prefix + StringUtils.FormatDateTimeLong(new java.util.Date()));
    }

    /**
     * Turns '/', '+' and '\' into '_', so "A/B+C" becomes "A_B_C"; the + and the backslash are
     * escaped because replaceAll takes a regex.
     */
    public String getExportName(String name) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        return new String(prefix + name + "_" + StringUtils.FormatDateTimeLong(new java.util.Date()));
    }

    /**
     * Like the one-argument form, but with prefix1 in place of the prefix field.
     */
    public String getExportName(String prefix1, String name) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        return new String(prefix1 + name + "_" + StringUtils.FormatDateTimeLong(new java.util.Date()));
    }

    public String getExportFileName(String name) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        String extension = ".csv";
        if (RenderType.excel == this.renderType) {
            extension = ".xlsx";
        }
        return new String(prefix + name + "_" + StringUtils.FormatDateTimeLong(new java.util.Date()) + extension);
    }


    /**
     * RunId forms use the short date format and end with "_" plus the run id: prefix1 "p_", name
     * "x/y" and run "42" give "p_x_y_<short date>_42".
     */
    public String getExportNameRunId(String prefix1, String name, String jobRunId) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        return new String(prefix1 + name + "_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + "_" + jobRunId);
    }

    public String getExportNameRunId(String name, String jobRunId) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        return new String(prefix + name + "_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + "_" + jobRunId);
    }

    public String getExportFileNameRunId(String jobRunId) {
        String extension = ".csv";
        if (RenderType.excel == this.renderType) {
            extension = ".xlsx";
        }
        return new String(prefix + StringUtils.FormatDateTimeShort(new java.util.Date()) + "_" + jobRunId + extension);
    }

    public String getExportFileNameRunId(String name, String jobRunId) {
        name = name.replaceAll("/", "_").replaceAll("\\+", "_").replaceAll("\\\\", "_");
        String extension = ".csv";
        if (RenderType.excel == this.renderType) {
            extension = ".xlsx";
        }
        return new String(prefix + name + "_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + "_" + jobRunId + extension);
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new java.util.Date().getTime());
    }

    /**
     * True when no body file is set or when the set path exists.
     */
    public boolean checkBody() {
        boolean isValid = true;
        if (!StringUtils.isNullOrEmpty(this.bodyFile)) {
            isValid = isValid & (new File(bodyFile)).exists();
        }
        return isValid;
    }

    /**
     * Each attachment path that is set must exist, and the non-short-circuit & still checks all
     * three. Attachment1 present, attachment2 set but missing and attachment3 empty give false.
     */
    public boolean checkAttachements() {
        boolean isValid = true;
        if (!StringUtils.isNullOrEmpty(this.attachment1)) {
            isValid = isValid & (new File(attachment1)).exists();
        }
        if (!StringUtils.isNullOrEmpty(this.attachment2)) {
            isValid = isValid & (new File(attachment2)).exists();
        }
        if (!StringUtils.isNullOrEmpty(this.attachment3)) {
            isValid = isValid & (new File(attachment3)).exists();
        }
        return isValid;
    }
}
