/*
 * Lists the database engines with, for each one, an embedded flag, a display name, a JDBC driver
 * class name and a disabled flag. getValue returns the ordinal captured in the constructor, and
 * get maps such a number back to its constant, or returns null when no constant matches.
 */
package components.common.store;

public enum DbEngineTypes {
	/**
	 * The fourth argument is the disabled flag; the Derby and H2 entries pass true.
	 */
	DerbyEmbedded(true, "embedded Derby Db", "org.apache.derby.jdbc.EmbeddedDriver", true),
	HSQLEmbedded(true, "embedded HSQL Db", "org.hsqldb.jdbc.JDBCDriver", false),
	MySql(false, "MySQL Db", "com.mysql.jdbc.Driver", false),
	MsSql(false, "SQL Server Db", "com.microsoft.sqlserver.jdbc.SQLServerDriver", false),
	H2Embedded(true, "embedded H2 Db", "org.h2.Driver", true);

	private boolean embedded;
	private String driverName;
	private String displayName;

	private int value;

	private boolean disabled = false;

	DbEngineTypes(boolean isembedded, String displayname, String drivername, boolean isDisabled) {
		this.embedded = isembedded;
		this.driverName = drivername;
		this.displayName = displayname;
		// value equals the ordinal, so MySql is 2; reordering the constants changes these numbers.
		this.value = this.ordinal();

		this.disabled = isDisabled;
	}

	public synchronized boolean isEmbedded() {
		return this.embedded;
	}

	public synchronized String getDriverName() {
		return this.driverName;
	}

	public synchronized String getDisplayName() {
		return this.displayName;
	}

	public synchronized boolean isDisabled() {
		return this.disabled;
	}

	public String getName() {
		return this.name();
	}

	public int getValue() {
		return value;
	}

	public static DbEngineTypes get(int value) {

		for (DbEngineTypes ch : DbEngineTypes.values()) {
			if (ch.value == value) {
				return (ch);
			}
		}
		return null;
	}
}
