/*
 * Combines a rotating log file with optional syslog output: the constructor opens the file
 * handler, and initSysLog adds a syslog handler that sends RFC 5424 messages over UDP. publish,
 * flush and close go to the file first and then to syslog once it is set up. setFormatter copies
 * the formatter to both targets, so initSysLog has to follow setFormatter for syslog to keep its
 * own SyslogFormatter. In the opposite order, syslog output gets the file formatter instead.
 */
package components.common.log;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.integration.jul.SyslogHandler;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class MultiTargetHandler extends Handler
{
    private Handler fileHandler;
    /**
     * Null until initSysLog runs; every method that touches it checks for null first.
     */
    private SyslogHandler syslogHandler;
    private SyslogFormatter sysLogFormatter;

    @Override
    public synchronized void setFormatter(Formatter formatter) throws SecurityException
    {
        super.setFormatter(formatter);
        fileHandler.setFormatter(formatter);
        if(syslogHandler != null)
            syslogHandler.setFormatter(formatter);
    }



    

    public void initSysLog(ISystemConfig config, String facStr) throws Exception
    {
        String logHost = config.getSyslogMessageHost();
        String logFormat = config.getSyslogMessageFormat();
        
        UdpSyslogMessageSender messageSender = new UdpSyslogMessageSender();
        // An empty facility falls back to USER; labels are upper-cased before lookup, so "local0"
        // selects LOCAL0.
        if (StringUtils.isNullOrEmpty(facStr))
            facStr = "USER";
        // With no configured host name, the local host's IP address is sent instead; resolving it
        // may throw UnknownHostException to the caller.
        if (StringUtils.isNullOrEmpty(logHost))
            logHost = InetAddress.getLocalHost().getHostAddress();
        messageSender.setDefaultMessageHostname(logHost); 
        messageSender.setDefaultAppName(config.getSystemId());
        
        messageSender.setDefaultFacility(Facility.fromLabel(facStr.toUpperCase()));
        messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
        messageSender.setSyslogServerHostname(config.getSyslogServer());
        messageSender.setSyslogServerPort(config.getSyslogServerPort());
        messageSender.setMessageFormat(MessageFormat.RFC_5424);        

        syslogHandler = new SyslogHandler();
        sysLogFormatter = new SyslogFormatter();
        // A configured pattern replaces SyslogFormatter's default and receives the same six
        // positional arguments.
        if  (!StringUtils.isNullOrEmpty(logFormat))
            sysLogFormatter.setFormatString(logFormat);

        syslogHandler.setSyslogMessageSender(messageSender);
        syslogHandler.setFormatter(sysLogFormatter);
        syslogHandler.setFacility(Facility.fromLabel(facStr.toUpperCase()));
        syslogHandler.setAppName(config.getSystemId());
        syslogHandler.setMessageHostname(logHost);
    }
    
    public MultiTargetHandler(String pattern, int limit, int count, boolean append) throws SecurityException, IOException
    {
        super();
        // limit is the byte size per file, count the number of rotated files, and append keeps
        // existing content.
        fileHandler = new FileHandler(pattern, limit, count, append);
    }


   
    /**
     * A record below this handler's level or refused by its filter goes nowhere. The file is
     * written first; syslog receives the record only when it has been set up.
     */
    public void publish(LogRecord record)
    {
        if (!isLoggable(record))
            return;
        fileHandler.publish(record);
        
        if(syslogHandler != null)
        {
            syslogHandler.publish(record);
        }
        
        
    }


    public void flush()
    {
        fileHandler.flush();
        if (syslogHandler != null)
            syslogHandler.flush();
    }


    @Override
    public void close() throws SecurityException
    {
        fileHandler.close();
        if (syslogHandler != null)
            syslogHandler.close();
    }
    
}
