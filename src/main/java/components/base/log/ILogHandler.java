/*
 * Gives the main, authentication and scheduler loggers, one each.
 */
package components.base.log;

import java.util.logging.Logger;

public interface ILogHandler {
	Logger getLog();

	Logger getLogAuth();

	Logger getLogScheduler();
}
