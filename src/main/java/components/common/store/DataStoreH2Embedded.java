/*
 * Connects to an embedded H2 database kept as a db file in the "/h2" folder under the configured
 * path, and runs maintenance commands on it. getProtocolString builds the base JDBC URL.
 * createDatabase and getConnection each add their own settings to it and store the result in the
 * inherited shared connection. compactDb, shutdownDb, checkSchema, the backups, checkDatabase and
 * checkpointDb read that field directly, so one of those two methods must run first.
 * getNewConnection instead returns a separate connection that the caller owns and must close.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataStoreH2Embedded extends DataStore {

	/**
	 * Held only for the getIdManager/setIdManager pair; nothing else in this class reads it.
	 */
	private Object idManager;
	private boolean fixDone = false;

	/**
	 * Package-private, so only code in components.common.store creates instances; sets plain
	 * "true"/"false" boolean literals and strings and the "/h2" subfolder used by
	 * getProtocolString.
	 */
	DataStoreH2Embedded() {
		super();

		this.trueValue = "true";
		this.falseValue = "false";
		this.trueString = "true";
		this.falseString = "false";

		this.supportsThreading = true;
		this.embeddedPath = "/h2";
	}

	// ****************************** Instance Methods ***************************************
	@Override
	public void createDatabase() throws SQLException {

		try {
			// MODE=HSQLDB lets H2 accept HSQLDB-style SQL, and without IFEXISTS H2 creates the
			// database file when it is absent; resetting schemaChecked makes the next checkSchema
			// query again.
			connection =
					DriverManager.getConnection(
							this.getProtocolString() + ";MODE=HSQLDB;",
							storeConfig.userName,
							storeConfig.password);
			this.schemaChecked = false;

		} catch (SQLException e) {
			// The wrapper keeps the original as its cause, but its own message is the cause's
			// toString() and its vendor error code is 0.
			throw new SQLException(e);
		}
	}

	@Override
	public String getProtocolString() {

		if (!fixDone) {
			fixDone = true;
		}

		// Example: with path "/data" the URL starts
		// "jdbc:h2:file:/data/h2/db;DEFAULT_TABLE_TYPE=cached;QUERY_STATISTICS=FALSE" and ends
		// with the inherited cachedRows and write_delay_time values, then IGNORECASE=TRUE.
		StringBuilder b = new StringBuilder();
		b.append("jdbc:h2:file:");
		b.append(storeConfig.path + this.embeddedPath);
		b.append("/db");
		b.append(";DEFAULT_TABLE_TYPE=cached");
		b.append(";QUERY_STATISTICS=FALSE");
		b.append(";MAX_MEMORY_ROWS=" + this.cachedRows);
		b.append(";WRITE_DELAY=" + this.write_delay_time);
		b.append(";IGNORECASE=TRUE");

		return b.toString();
	}

	@Override
	public Connection getConnection() throws SQLException {

		// open the shared connection lazily
		if (this.connection == null) {
			try {
				// IFEXISTS=TRUE makes this connect fail when no database file exists yet, so a
				// fresh store needs createDatabase instead.
				this.connection =
						DriverManager.getConnection(
								this.getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB",
								storeConfig.userName,
								storeConfig.password);
			} catch (SQLException e) {
				throw new SQLException(e);
			}
		}

		return this.connection;
	}

	@Override
	public Connection getNewConnection() throws SQLException {

		Connection tempConnection = null;

		try {
			// Opens a fresh physical connection each call and never stores it in the shared field.
			tempConnection =
					DriverManager.getConnection(
							this.getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB",
							storeConfig.userName,
							storeConfig.password);
		} catch (SQLException e) {
			throw new SQLException(e);
		}

		return tempConnection;
	}

	@Override
	public void compactDb() throws SQLException {

		this.connection.createStatement().execute("SHUTDOWN COMPACT;");
	}

	@Override
	public void shutdownDb() throws SQLException {

		this.connection.createStatement().execute("SHUTDOWN;");
	}

	@Override
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);

		try {
			// H2 refuses to TRUNCATE a table that foreign keys point at, so integrity checks are
			// switched off first; the finally block turns them back on even when the truncate
			// throws.
			execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY FALSE");
			execStatement("TRUNCATE TABLE " + tableName);
		} finally {
			execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY TRUE");
		}
		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");

	}

	@Override
	public boolean checkSchema() throws SQLException {
		try {
			if (!this.schemaChecked) {

				// LIKE with UPPER on both sides matches the catalog name case-insensitively, and
				// any % or _ in the catalog acts as a wildcard; once a row is found the true
				// result is cached until createDatabase resets it.
				String tempSql =
						"SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('"
								+ storeConfig.catalog
								+ "')";

				if (this.connection.createStatement().executeQuery(tempSql).next()) {
					this.schemaChecked = true;
				}
			}

		} catch (SQLException e) {
			// An SQLException with error code 40000 is swallowed and the current flag, false if
			// not yet set, is returned; any other code is rethrown wrapped.
			if (e.getErrorCode() != 40000) {
				throw new SQLException(e);
			}
		}

		return this.schemaChecked;
	}

	/**
	 * Nothing to set up for H2; all tuning travels in the URL.
	 */
	@Override
	public void setupDb() throws SQLException {
	}

	@Override
	public Object getIdManager() {
		return this.idManager;
	}

	@Override
	public void setIdManager(Object newIdManager) {
		this.idManager = newIdManager;

	}

	@Override
	public void backupDatabase(String fileName) throws SQLException {

		// H2's BACKUP TO writes an archive of the live database to fileName through the shared
		// connection.
		String tempCommand = String.format("BACKUP TO '%s'", fileName);
		connection.createStatement().execute(tempCommand);
	}

	@Override
	public void checkDatabase() throws SQLException {

		connection.createStatement().execute("PERFORM CHECK ALL TABLE INDEX AND FIX");
	}

	@Override
	public void checkpointDb(boolean shouldDefrag) throws SQLException {

		String tempCommand = "CHECKPOINT";
		if (shouldDefrag) {
			tempCommand += " DEFRAG";
		}
		connection.createStatement().execute(tempCommand);
	}

	@Override
	public void backupDatabase(String fileFolderPath, String zipFileName, String resultFolderName)
			throws Exception {

		// The backup goes to <folder>/<result>/hsql/ as H2's backup archive, then is zipped and
		// the staging folder removed.
		String tempCommand = String.format("BACKUP TO '%s'",
				Paths.get(fileFolderPath, resultFolderName, "hsql", "db.zip").toString());
		// Example: folder "/b", result "r", zip "x.zip" creates /b/r, has H2 write
		// /b/r/hsql/db.zip, zips r into /b/x.zip, then deletes /b/r; the folder must exist before
		// BACKUP runs.
		PathUtils.createDirectory(Paths.get(fileFolderPath, resultFolderName).toString());
		connection.createStatement().execute(tempCommand);
		ZipUtils.zipDir(Paths.get(fileFolderPath, zipFileName).toString(), fileFolderPath,
				resultFolderName);
		PathUtils.delete(Paths.get(fileFolderPath, resultFolderName).toString(), true);
	}

	@Override
	public void changePassword(String userName, String password) throws Exception {

		// escape quotes so the values stay literals
		execStatement("ALTER USER \"" + String.valueOf(userName).replace("\"", "\"\"")
				+ "\" SET PASSWORD '" + String.valueOf(password).replace("'", "''") + "'");

	}
}
