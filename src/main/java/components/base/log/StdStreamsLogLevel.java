package components.base.log;

import java.util.logging.Level;

/**
 * Levels for the lines a program writes to its standard streams once they go to a log.
 */
public class StdStreamsLogLevel extends Level {
	private static final long serialVersionUID = 1L;

	/**
	 * INFO is 800, so STDOUT is 853: it passes a logger set to INFO and is filtered at WARNING
	 * (900).
	 */
	public static final Level STDOUT = new StdStreamsLogLevel("STDOUT", Level.INFO.intValue() + 53);

	private StdStreamsLogLevel(String name, int value) {
		super(name, value);
	}
}
