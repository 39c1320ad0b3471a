/*
 * Sets up java.util.logging for the application. The constructor resets the global LogManager,
 * fixes the SimpleFormatter line layout, gives the root logger a console handler and a SEVERE
 * level, and opens the general, mail and performance loggers. The scheduler, sync, auth, order,
 * definitions, extensions and interface loggers are opened only by their own init methods. Each
 * module logger writes to its own rotating file, and the general, mail, sync and auth handlers can
 * also forward to syslog when it is enabled. The getters flush a handler before returning its
 * logger, finalize detaches and closes what was opened, and cleanCustomLogs prunes old files
 * matching fixed name fragments.
 */
package components.common.log;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LoggingOutputStream;
import components.base.log.StdStreamsLogLevel;
import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHandler implements ILogHandler {
	protected LogManager logManager;
	protected ISystemConfig config;
	/**
	 * Original console streams, captured when the object is built and before initLogStdOut
	 * redirects System.out.
	 */
	public PrintStream stdout = System.out;
	public PrintStream stderr = System.err;


	protected Handler mainHandler;
	protected Handler syncHandler;
	protected Handler mailHandler;
	protected Handler interfaceHandler;
	protected Handler schedulerHandler;
	protected Handler performanceHandler;
	protected Handler definitionHandler;
	protected Handler extensionHandler;
	protected Handler authHandler;
	protected Handler orderHandler;
	
	protected Logger log;
	protected Logger logMail;
	protected Logger logPerformance;
	protected Logger logInterface;
	protected Logger logScheduler;
	protected Logger logDefinition;
	protected Logger logSync;
	protected Logger logExtension;
	protected Logger logStdOut;
	protected Logger logStdErr;
	protected Logger logAuth;
	protected Logger logOrder;
	
	/**
	 * Attached to the root logger with level ALL; module loggers pass their records up to it,
	 * because a parent's handlers are not filtered by the parent logger's level.
	 */
	protected ConsoleHandler consoleHandler;

	

	public void initLogStdOut()
	{
	    // Needs log to be set, which the constructor does; from then on every System.out print
	    // becomes a record of the general logger at the STDOUT level, while the stdout field still
	    // holds the real console stream.
	    LoggingOutputStream eos = new LoggingOutputStream(log, StdStreamsLogLevel.STDOUT);
		PrintStream ps = new PrintStream(eos,true);
		System.setOut(ps);
	}
	
	public void initLogStdErr()
	{
	}
	
	public void initLogScheduler()
	{
		// Level.parse accepts names such as INFO or numbers such as 800 and throws
		// IllegalArgumentException for anything else; that call sits outside the try, so a bad
		// setting escapes this method.
		logScheduler = Logger.getLogger("scheduler");
		logScheduler.setLevel(Level.parse(config.getLogLevelScheduler()));
		try
		{
			// Rotates after the configured byte limit across the configured number of files; with
			// a count above one, FileHandler adds the generation number, giving schedulerlog.0,
			// schedulerlog.1 and so on, and append keeps old content on restart.
			schedulerHandler =  new FileHandler(config.getLogFilesPath() + "/" + "schedulerlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			schedulerHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("scheduler").addHandler(schedulerHandler);
		}
		catch(Exception e)
		{
			ErrorHandler.handleException(e);
		}
	}
	
	
	public void closeLogScheduler()
	{
		// Does nothing when the scheduler logger was never opened; clearing logScheduler at the
		// end makes a repeated call return here too.
		if(logScheduler == null)
			return;
		if(schedulerHandler != null) {
			logScheduler.removeHandler(schedulerHandler);
			schedulerHandler.flush();
			schedulerHandler.close();
		}
		logScheduler = null;
	}


	
	public void initLogSync()
	{
		logSync = Logger.getLogger("sync");
		logSync.setLevel(Level.parse(config.getLogLevelSync()));
		try
		{
			// Sync logs rotate on their own size and count settings, separate from the other
			// module logs.
			syncHandler =  new MultiTargetHandler(config.getLogFilesPath() + "/" + "synclog", config.getMaxSyncLogfileSize(), config.getMaxSyncLogfiles(), true);
			syncHandler.setFormatter(new SimpleFormatter());
			// When syslog is enabled in the configuration, records also go to the configured
			// syslog server; otherwise they go to the file only.
			if(config.isEnableSyslogTarget())
				((MultiTargetHandler) syncHandler).initSysLog(config, config.getSyslogFacility());
			Logger.getLogger("sync").addHandler(syncHandler);
		}
		catch(Exception e)
		{
			ErrorHandler.handleException(e);
		}
	}


	public void initLogAuth()
	{
		// Auth logs use their own directory, created first, plus a fixed INFO level, a fixed
		// 20000-byte limit with three files, and syslog facility AUTH whatever facility is
		// configured.
		logAuth = Logger.getLogger("auth");
		logAuth.setLevel(Level.INFO);
		try
		{
			PathUtils.createDirectory(config.getAuthLogFilesPath());
			authHandler =  new MultiTargetHandler(config.getAuthLogFilesPath() + "/" + "authlog", 20000, 3, true);
			authHandler.setFormatter(new SimpleFormatter());
			if(config.isEnableSyslogTarget())
				((MultiTargetHandler) authHandler).initSysLog(config, "AUTH");
			Logger.getLogger("auth").addHandler(authHandler);
		}
		catch(Exception e)
		{
			ErrorHandler.handleException(e);
		}
	}

	public void initLogOrder()
	{
		logOrder = Logger.getLogger("order");
		// Fixed INFO level and a plain FileHandler, so order records never reach syslog.
		logOrder.setLevel(Level.INFO);
		try
		{
			PathUtils.createDirectory(config.getAuthLogFilesPath());
			orderHandler =  new FileHandler(config.getLogFilesPath() + "/" + "orderlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			orderHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("order").addHandler(orderHandler);
		}
		catch(IOException | SecurityException e)
		{
			ErrorHandler.handleException(e);
		}
	}

	
	public void initLogDefinition()
	{
		logDefinition = Logger.getLogger("definitions");
		// The definitions logger takes its level from the sync log-level setting.
		logDefinition.setLevel(Level.parse(config.getLogLevelSync()));
		try
		{
			definitionHandler =  new FileHandler(config.getLogFilesPath() + "/" + "definitionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			definitionHandler.setFormatter(new SimpleFormatter());
			logDefinition.addHandler(definitionHandler);
		}
		catch(IOException | SecurityException e)
		{
			ErrorHandler.handleException(e);
		}
	}

	
	public void initLogExtension()
	{
		logExtension = Logger.getLogger("extensions");
		// Extensions share the general log level.
		logExtension.setLevel(Level.parse(config.getLogLevel()));
		try
		{
			extensionHandler =  new FileHandler(config.getLogFilesPath() + "/" + "extensionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			extensionHandler.setFormatter(new SimpleFormatter());
			logExtension.addHandler(extensionHandler);
		}
		catch(IOException | SecurityException e)
		{
			ErrorHandler.handleException(e);
		}
	}



	/**
	 * The caller owns the handler and must pass the same instance to removeLogHandler to detach
	 * it; nothing here closes it.
	 */
	public void addLogHandler(String name, Handler handler)
	{
		Logger.getLogger(name).addHandler(handler);
	}

	public void removeLogHandler(String name, Handler handler)
	{
		Logger.getLogger(name).removeHandler(handler);
	}



	/**
	 * Builds the general, mail and performance loggers immediately; the other module loggers wait
	 * for their init methods, which write into the log directory this constructor creates.
	 */
	public LogHandler(ISystemConfig config)
	{
		this.config = config;

		//Format: DATE [LEVEL][LOGGERNAME] MESSAGE STACKTRACE
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

		// Delete alls lock files and logging infs
		logManager = LogManager.getLogManager();
		// LogManager.reset removes and closes every handler already on any logger, so it must run
		// before the handlers below are attached; a MyLogManager gets its resetFinally call
		// instead of the plain reset.
		if(logManager instanceof MyLogManager)
			((MyLogManager) logManager).resetFinally();
		else
			logManager.reset();

		Logger globalLogger = Logger.getLogger("");
		// Loggers without a level of their own inherit SEVERE from the root, so only their severe
		// records reach the console.
		globalLogger.setLevel(Level.SEVERE); // global logger should be SEVERE


		consoleHandler = new ConsoleHandler();
		globalLogger.addHandler(consoleHandler);
		consoleHandler.setLevel(Level.ALL);


//-----------------------------------------------------------
// Module Loggers
//-----------------------------------------------------------

//Module Logger: General

		log = Logger.getLogger(Branding.agentShortName.toLowerCase());
		log.setLevel(Level.parse(config.getLogLevel()));

		try
		{
			// FileHandler cannot open a file in a missing directory, so the directory is made
			// before any handler here opens.
			PathUtils.createDirectory(config.getLogFilesPath());

			mainHandler =  new MultiTargetHandler(config.getLogFilesPath() + "/" + Branding.agentShortName.toLowerCase(), config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			mainHandler.setFormatter(new SimpleFormatter());
			if(config.isEnableSyslogTarget())
				((MultiTargetHandler) mainHandler).initSysLog(config, config.getSyslogFacility());
			log.addHandler(mainHandler);
		}
		catch(Exception e)
		{
			   // If the handler could not be built, mainHandler stays null; if only the syslog
			   // setup failed, the file handler exists but is never added to log. The getters and
			   // finalize check for null.
			   ErrorHandler.handleException(e);
		}

//Module Logger: Mails

		logMail = Logger.getLogger("mail");
		logMail.setLevel(Level.parse(config.getLogLevel()));
		try
		{
			mailHandler =  new MultiTargetHandler(config.getLogFilesPath() + "/" + "maillog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			mailHandler.setFormatter(new SimpleFormatter());
			if(config.isEnableSyslogTarget())
				((MultiTargetHandler) mailHandler).initSysLog(config, config.getSyslogMailFacility());
			logMail.addHandler(mailHandler);
		}
		catch(Exception e)
		{
			ErrorHandler.handleException(e);
		}

//Module Logger: Performance

		logPerformance = Logger.getLogger("performance");
		logPerformance.setLevel(Level.parse(config.getLogLevelPerformance()));
		try
		{
			// A plain FileHandler, so performance records are never forwarded to syslog.
			performanceHandler =  new FileHandler(config.getLogFilesPath() + "/" + "performancelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			performanceHandler.setFormatter(new SimpleFormatter());
			logPerformance.addHandler(performanceHandler);
		}
		catch(IOException | SecurityException e)
		{
			ErrorHandler.handleException(e);
		}
	}

	 /**
	  * Each handler is flushed before it is closed, so buffered records are written. Only loggers
	  * that were initialised, and handlers that could be opened, are touched.
	  */
	 @Override
     protected void finalize()
     {
             // The scheduler handler is left to closeLogScheduler and is not closed here.
             if(log != null && mainHandler != null)
             {
                        log.removeHandler(mainHandler);
                        mainHandler.flush();
                        mainHandler.close();
             }
             if(logMail != null && mailHandler != null)
             {
                        logMail.removeHandler(mailHandler);
                        mailHandler.flush();
                        mailHandler.close();
             }
             if(logDefinition != null && definitionHandler != null)
             {
                       logDefinition.removeHandler(definitionHandler);
                       definitionHandler.flush();
                       definitionHandler.close();
             }
             if(logPerformance != null && performanceHandler != null)
             {
                        logPerformance.removeHandler(performanceHandler);
                        performanceHandler.flush();
                        performanceHandler.close();
             }
             if(logSync != null && syncHandler != null)
             {
                        logSync.removeHandler(syncHandler);
                        syncHandler.flush();
                        syncHandler.close();
             }
             if(logInterface != null && interfaceHandler != null)
             {
                        logInterface.removeHandler(interfaceHandler);
                        interfaceHandler.flush();
                        interfaceHandler.close();
             }
             
             if(logExtension != null && extensionHandler != null)
             {
                        logExtension.removeHandler(extensionHandler);
                        extensionHandler.flush();
                        extensionHandler.close();
             }
             if(logAuth != null && authHandler != null)
             {
                        logAuth.removeHandler(authHandler);
                        authHandler.flush();
                        authHandler.close();
             }
             if(logOrder != null && orderHandler != null)
             {
                   logOrder.removeHandler(orderHandler);
                   orderHandler.flush();
                   orderHandler.close();
             }
     }
	 
    @Override
	public Logger getLog()
	{
        // Flushing on each call pushes out what earlier callers logged; log itself is set by the
        // constructor, so it is never null here.
        if(mainHandler != null)
            mainHandler.flush();
		return log;
	}


	@Override
	public Logger getLogAuth()
	{
        if(authHandler != null)
        	authHandler.flush();
		return logAuth;
	}

	/**
	 * Returns null until initLogOrder has run; the same holds for the auth, sync, scheduler,
	 * definition, extension and interface getters.
	 */
	public Logger getLogOrder()
	{
        if(orderHandler != null)
         orderHandler.flush();
		return logOrder;
	}

	
	public Logger getLogMail()
	{
        if(mailHandler != null)
            mailHandler.flush();
		return logMail;
	}


	public Logger getLogPerformance()
	{
        if(performanceHandler != null)
        	performanceHandler.flush();
		return logPerformance;
	}


	public Logger getLogDefinition()
	{
        if(definitionHandler != null)
        	definitionHandler.flush();
		return logDefinition;
	}

	
	public Logger getLogExtension()
	{
        if(extensionHandler != null)
        	extensionHandler.flush();
		return logExtension;
	}
	
	public Logger getLogSync()
	{
        if(syncHandler != null)
        	syncHandler.flush();
		return logSync;
		
	}


	public Logger getLogStdOut() {
		return logStdOut;
	}

	public Logger getLogStdErr() {
		return logStdErr;
	}


	@Override
	public Logger getLogScheduler()
	{
        if(schedulerHandler != null)
        	schedulerHandler.flush();
		return logScheduler;
	}

 
	public void initLogInterface()
	{
		logInterface = Logger.getLogger("interface");
		logInterface.setLevel(Level.parse(config.getLogLevelInterface()));
		try
		{
			// A MultiTargetHandler, yet initSysLog is never called on it, so interface records go
			// to the file only.
			interfaceHandler =  new MultiTargetHandler(config.getLogFilesPath() + "/" + "interfacelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			interfaceHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("interface").addHandler(interfaceHandler);
		}
		catch(IOException | SecurityException e)
		{
			ErrorHandler.handleException(e);
		}
	}
	
	
	
	public Logger getLogInterface()
	{
        if(interfaceHandler != null)
        	interfaceHandler.flush();
		return logInterface;
	}

	
	
	/**
	 * Prunes files in the log directory whose names contain one of the fragments below, keeping
	 * for each fragment only the getMaxLogfiles most recently modified files.
	 */
	public void cleanCustomLogs()
	{
	    final Map<String, List<File>> files = new HashMap<String, List<File>>();
	    
	    final List<String> archiveNames = new ArrayList<String>()
            {
                {
                    add("scanlog_");
                    add("scService.");
                    add("fdService.");
                    add("scWatchdog.");
                    add("fdWatchdog.");
                }
            };

       File logDirectory = new File(config.getLogFilesPath());
       FileFilter fileFilter = new FileFilter()
       {
           @Override
           public boolean accept(File pathname)
           {
               // Accepts only regular files whose name contains at least one fragment.
               if(pathname.isDirectory())
                   return false;
               if(pathname.isFile())
               {
                   for (String string : archiveNames)
                    {
                        if (pathname.getName().contains(string))
                            return true;
                    }
               }
               return false;
           }
       };
       if(logDirectory.exists())
       {
    	   // A name containing several fragments lands in each of those lists, so it counts
    	   // toward, and may be deleted through, any of them.
    	   for (File log : logDirectory.listFiles(fileFilter))
    	   {
    		   for(String key : archiveNames)
    		   {
                   List<File> fileList = files.get(key);
                   if (fileList == null)
                   {
                       fileList = new ArrayList<>();
                       files.put(key, fileList);
                   }                      
                   if (log.getName().contains(key))
                   {
                       fileList.add(log);
                   }
    		   }
    	   }
       }
	   for(String key : archiveNames)
	   {
		   List<File> fileList = files.get(key);
		   // Example: seven scanlog_ files with a maximum of five are sorted oldest first, and
		   // indices 0 and 1 are deleted, leaving the five newest.
		   if(fileList != null && fileList.size() > config.getMaxLogfiles())
		   {
	    		// oldest files first
	    		Collections.sort(fileList, new Comparator<File>()
	    		{
	    		    public int compare(File o1, File o2)
	    		    {
	    		        // Ascending by lastModified, so index 0 is the oldest file.
	    		        if(o1.lastModified() == o2.lastModified())
	    		        	return 0;
	    		        return o1.lastModified() < o2.lastModified() ? -1 : 1;
	    		    }
	    		}); 
	    		for( int i = 0 ; i < fileList.size() - config.getMaxLogfiles(); i++)
	    		{
	    		   File fileToDelete = fileList.get(i);
	    		   // Deletion is attempted only for entries that are still regular files.
	    		   if (fileToDelete.isFile())
	    		       fileToDelete.delete();
	    		}
		   }
	   }
	}	

}
