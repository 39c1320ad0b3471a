package components.common.configuration;

/**
 * The settings of the program using the library, handed in by that program.
 */
public interface ISystemConfig {
	String getSystemId();

	/**
	 * Folder of the log files.
	 */
	String getLogFilesPath();

	/**
	 * Folder of the authentication log.
	 */
	String getAuthLogFilesPath();

	/**
	 * Levels are names java.util.logging.Level parses, such as INFO or FINE.
	 */
	String getLogLevel();

	/**
	 * Same level names as getLogLevel.
	 */
	String getLogLevelInterface();

	String getLogLevelPerformance();

	String getLogLevelScheduler();

	String getLogLevelSync();

	/**
	 * Bytes a log file may reach before the next one is started.
	 */
	int getMaxLogfileSize();

	/**
	 * Files kept per log.
	 */
	int getMaxLogfiles();

	/**
	 * Same meaning as getMaxLogfileSize and getMaxLogfiles, for the sync log.
	 */
	int getMaxSyncLogfileSize();

	int getMaxSyncLogfiles();

	/**
	 * Whether the logs also go to a syslog server.
	 */
	boolean isEnableSyslogTarget();

	String getSyslogServer();

	int getSyslogServerPort();

	/**
	 * Syslog facility label such as USER or LOCAL0; empty means USER.
	 */
	String getSyslogFacility();

	String getSyslogMailFacility();

	/**
	 * Host name sent in the syslog messages; empty means this machine's address.
	 */
	String getSyslogMessageHost();

	/**
	 * Format string for syslog messages, see SyslogFormatter; empty keeps its default.
	 */
	String getSyslogMessageFormat();

	/**
	 * Folder of the embedded databases.
	 */
	String getEmbeddedDbPath();

	/**
	 * Folder of the database definition scripts.
	 */
	String getDdlPath();
}
