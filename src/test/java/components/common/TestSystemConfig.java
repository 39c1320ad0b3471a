/*
 * Answers the ISystemConfig questions for tests, with every log, database and DDL path under a
 * temporary folder made for each new instance. installLog builds a LogHandler from a fresh
 * instance and makes it the library's logger, replacing any logger set before. The public fields
 * let a test switch syslog on, change its port or the number of log files before building its own
 * handler.
 */
package components.common;

import components.base.log.LogManager;
import components.common.configuration.ISystemConfig;
import components.common.log.LogHandler;

import java.io.IOException;
import java.nio.file.Files;

/**
 * The settings a test hands in, with logs in a new temporary folder.
 */
public class TestSystemConfig implements ISystemConfig {
	public String logPath;
	/**
	 * Off by default, so tests log to files only unless they turn it on.
	 */
	public boolean syslog = false;
	public int syslogPort = 514;
	public int maxLogfiles = 3;

	public TestSystemConfig() {
		try {
			// A new folder for each instance, so tests running one after another do not share log
			// files.
			logPath = Files.createTempDirectory("logs").toString();
		} catch (IOException e) {
			// The unchecked exception lets the constructor be used without a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets up logging as a program using the library does; returns the handler.
	 */
	public static LogHandler installLog() {
		// Uses a new instance and so a new temporary folder on each call.
		LogHandler handler = new LogHandler(new TestSystemConfig());
		LogManager.logger = handler;
		return handler;
	}

	public String getSystemId() { return "test"; }
	public String getLogFilesPath() { return logPath; }
	public String getAuthLogFilesPath() { return logPath + "/auth"; }
	/**
	 * FINE for the main log, so tests also see detail lines that the INFO levels of the other logs
	 * drop.
	 */
	public String getLogLevel() { return "FINE"; }
	public String getLogLevelInterface() { return "INFO"; }
	public String getLogLevelPerformance() { return "INFO"; }
	public String getLogLevelScheduler() { return "INFO"; }
	public String getLogLevelSync() { return "INFO"; }
	public int getMaxLogfileSize() { return 100000; }
	public int getMaxLogfiles() { return maxLogfiles; }
	public int getMaxSyncLogfileSize() { return 100000; }
	public int getMaxSyncLogfiles() { return 2; }
	public boolean isEnableSyslogTarget() { return syslog; }
	public String getSyslogServer() { return "localhost"; }
	public int getSyslogServerPort() { return syslogPort; }
	public String getSyslogFacility() { return "USER"; }
	public String getSyslogMailFacility() { return "MAIL"; }
	public String getSyslogMessageHost() { return "testhost"; }
	public String getSyslogMessageFormat() { return ""; }
	public String getEmbeddedDbPath() { return logPath + "/db"; }
	public String getDdlPath() { return logPath + "/ddl"; }
}
