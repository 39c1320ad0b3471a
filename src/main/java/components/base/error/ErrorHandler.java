package components.base.error;

import components.base.log.LogManager;

import java.util.logging.Level;

public class ErrorHandler {

	/**
	 * Reports the exception with its stack trace through the main log; before the caller has set
	 * a log handler, it goes to standard error.
	 */
	public static void handleException(Throwable e) {
		// Covers both a missing handler and a handler without a main log yet, so early failures
		// still show.
		if (LogManager.logger == null || LogManager.logger.getLog() == null) {
			e.printStackTrace();
			return;
		}
		ErrorInfo info = new ErrorInfo(e);
		LogManager.logger.getLog().logp(Level.SEVERE, info.classname, info.methodname, info.getMessage(), e);
	}
}
