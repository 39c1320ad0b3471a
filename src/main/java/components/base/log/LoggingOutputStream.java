package components.base.log;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects what is written to it and logs it as one record at each flush, so a PrintStream with
 * autoflush on logs every line it prints.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
	private final Logger logger;
	private final Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void flush() {
		// Bytes are decoded with the platform default charset.
		String record = toString();
		// Reset before logging, so a failing handler leaves no text to be logged again at the next
		// flush.
		reset();
		// Only one trailing separator is cut. A flush with nothing written logs nothing.
		if (record.endsWith(System.lineSeparator()))
			record = record.substring(0, record.length() - System.lineSeparator().length());
		if (!record.isEmpty())
			logger.logp(level, "", "", record);
	}
}
