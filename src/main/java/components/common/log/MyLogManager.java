package components.common.log;

import java.util.logging.LogManager;

/**
 * A LogManager whose reset does nothing, so the JVM's shutdown does not close the log files while
 * the program still writes to them. Install it with
 * -Djava.util.logging.manager=components.common.log.MyLogManager; resetFinally does the real
 * reset.
 */
public class MyLogManager extends LogManager {

	/**
	 * Left empty on purpose: LogManager's shutdown hook calls reset, which would close every
	 * handler while the program still logs.
	 */
	@Override
	public void reset() {
	}

	/**
	 * Call once the program has stopped logging; it closes all handlers.
	 */
	public void resetFinally() {
		super.reset();
	}
}
