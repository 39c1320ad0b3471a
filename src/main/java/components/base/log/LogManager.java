package components.base.log;

/**
 * Holds the log handler every class writes through; the program using the library sets it at
 * start, e.g. LogManager.logger = new components.common.log.LogHandler(config).
 */
public class LogManager {
	/**
	 * Null until set. ErrorHandler then falls back to standard error, but the ReadWriteLockObject
	 * variants without a Logger need it.
	 */
	public static ILogHandler logger;
}
