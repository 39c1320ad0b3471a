/*
 * Formats records for syslog with a String.format pattern that receives, in order, the date,
 * source, logger name, localized level, message and stack trace, the same positions
 * SimpleFormatter uses.
 */
package components.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SyslogFormatter extends Formatter
{
    private String format =  "[%4$s][%3$s] - %5$s %6$s%n";

    public synchronized void setFormatString(String value)
    {
    	format = value;
    }
    
    /**
     * One Date is reused for every record; format is synchronized so concurrent calls cannot
     * overwrite it mid-format.
     */
    private final Date date = new Date();

    public synchronized String format(LogRecord record)
    {
        date.setTime(record.getMillis());
        String source;
        if (record.getSourceClassName() != null)
        {
            source = record.getSourceClassName();
            if (record.getSourceMethodName() != null)
            {
                source += " " + record.getSourceMethodName();
            }
        } else
        {
        	source = record.getLoggerName();
        }
        String message = formatMessage(record);
        String throwable = "";
        // The trace starts with a line break so it begins on its own line; without a throwable the
        // sixth argument is empty.
        if (record.getThrown() != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            throwable = sw.toString();
        }

        // Example with the default pattern in an English locale: an INFO record "done" from logger
        // sync gives "[INFO][sync] - done " followed by a line break.
        return String.format(format, date, source, record.getLoggerName(), record.getLevel().getLocalizedName(), message, throwable);
    }
}
