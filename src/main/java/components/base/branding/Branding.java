package components.base.branding;

/**
 * Names under which the back end shows itself: log file names, mail and message headers, the
 * default database schema.
 */
public class Branding {
	/**
	 * Plain mutable statics, not constants: a value assigned at start is seen by every later
	 * reader.
	 */
	public static String agentShortName = "Agent";
	public static String agentName = "Fleet Agent";
	public static String agentSchemaName = "FLEET";
}
