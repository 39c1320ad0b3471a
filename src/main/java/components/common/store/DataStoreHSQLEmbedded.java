/*
 * Drives an embedded HSQLDB database stored as db files in the "/hsql" folder under the configured
 * path. initDriver registers the JDBC driver, from a bundled jar when one is found or from the
 * classpath otherwise; it must succeed before any DriverManager connect. The first
 * getProtocolString call renames files that carry older base names to "db" before any URL is used,
 * so every connect path opens the same files. createDatabase or getConnection fill the inherited
 * shared connection, which setupDb, checkSchema and the maintenance and backup methods use.
 * getNewConnection returns an extra connection owned by the caller.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreHSQLEmbedded extends DataStore {

	/**
	 * Only stored and returned through getIdManager/setIdManager.
	 */
	private Object idManager;
	/**
	 * Makes the file renaming in getProtocolString run once per instance.
	 */
	private boolean fixDone = false;


	@Override
	public void initDriver() throws SQLException {
		try {

			// setDriverInitialized runs only after a driver is registered, so any exception leaves
			// the flag unset and a later call tries again.
			if (!this.isDriverInitialized()) {

				Driver driver = null;
				int driverType = 0;
				File driverPackage = null;

				// pick the bundled driver jar matching the running Java version
				if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52) {
					// Candidate jars are tried in order and the first that exists wins; when none
					// exists the else branch below loads the driver from the normal classpath. A
					// non-numeric javaMajorVersion makes parseFloat throw, which the generic catch
					// rethrows as SQLException.
					driverPackage = new File("lib/hsqldb-jre7-2.6.1.jar");
					// driverType only becomes the third number of the version text that is logged
					// and recorded; it does not change how the driver loads.
					driverType = 1;

					if (!driverPackage.exists())
					{
						driverPackage = new File("lib/hsqldb-jre7-2.3.8.jar");
						driverType = 8;
					}
				}
				else {
					driverPackage = new File("lib/hsqldb-jre8-2.7.1.jar");
					driverType = 1;

					if (!driverPackage.exists()) {
						driverPackage = new File("lib/hsqldb-jre8-2.6.1.jar");
						driverType = 1;
					}

					if (!driverPackage.exists()) {
						driverPackage = new File("lib/hsqldb-2.5.1.jar");
						driverType = 1;
					}
				}

				if (driverPackage.exists()) {

					// URLClassLoader delegates to its parent first, so a driver class already on
					// the system classpath is loaded in place of the one in the added jar.
					DynamicURLClassLoader dynaClassLoader = new DynamicURLClassLoader(ClassLoader.getSystemClassLoader());

					URL driverURL = driverPackage.toURI().toURL();
					dynaClassLoader.addURL(driverURL);

					driver =
							(Driver) Class
									.forName(this.dbEngineType.getDriverName(), true, dynaClassLoader)
									.newInstance();
					if (driver != null) {
						LogManager.logger.getLog().info("HSQL Driver Version: " +
								driver.getMajorVersion() +
								"." +
								driver.getMinorVersion() +
								"." +
								driverType +
								" loaded.");
						RuntimeUtils.getInstance()
								.addDBDriverPackage(
										"HSQL Driver",
										driver.getMajorVersion() +
												"." +
												driver.getMinorVersion() +
												"." +
												driverType);
						// DriverManager ignores drivers whose class the calling code's loader
						// cannot see, as with a class from dynaClassLoader, so the driver is
						// registered inside a DriverShim.
						DriverManager.registerDriver(new DriverShim(driver));
					}
				} else {
					// Fallback when no bundled jar exists; a missing class raises
					// ClassNotFoundException, reported as "Unable to initiate driver for Db
					// Engine".
					driver =
							(Driver) Class
									.forName(this.dbEngineType.getDriverName())
									.newInstance();

					if (driver != null) {
						LogManager.logger.getLog().info("HSQL Driver Version: " +
								driver.getMajorVersion() +
								"." +
								driver.getMinorVersion() +
								".x loaded.");
						RuntimeUtils.getInstance()
								.addDBDriverPackage(
										"HSQL Driver",
										driver.getMajorVersion() + "." + driver.getMinorVersion() + ".x");
						DriverManager.registerDriver(new DriverShim(driver));
					}
				}

				// after all driver initialisation is done
				this.setDriverInitialized();

			}
		}

		catch (ClassNotFoundException e) {
			throw new SQLException("Unable to initiate driver for Db Engine", e);
		} catch (Exception e) {
			throw new SQLException(e);
		}

	}

	/**
	 * hsqldb.reconfig_logging is a JVM-wide system property, so setting it here affects every
	 * HSQLDB database in the process. The cache and defrag defaults feed both the URL and setupDb,
	 * which is why the two must agree.
	 */
	DataStoreHSQLEmbedded() {
		super();

		System.setProperty("hsqldb.reconfig_logging", "false");
		this.trueValue = "true";
		this.falseValue = "false";

		this.supportsCompact = true;
		this.supportsBackup = true;
		this.supportsThreading = true;
		this.embeddedPath = "/hsql";
		cachedRows = 5000;
		cacheSize = 10000;
		defrag_limit = 40;

		// Becomes both ";hsqldb.write_delay=false" in the URL and "SET FILES WRITE DELAY FALSE" in
		// setupDb.
		this.write_delay = false;
	}

	@Override
	public void createDatabase() throws SQLException {

		try {
			// Appends ";create=true" to the URL and resets schemaChecked so the next checkSchema
			// queries again.
			this.connection = DriverManager.getConnection(
					this.getProtocolString() + ";create=true",
					storeConfig.userName,
					storeConfig.password);
			this.schemaChecked = false;

		} catch (SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public String getProtocolString() {

		// Three fixed base names are checked; the renaming finishes before the URL is built, so
		// the first connect already finds db.* files.
		if (!fixDone) {
			this.fixBrandNames("simpleclicks");
			this.fixBrandNames("fleetadmin");
			this.fixBrandNames("sequicount");

			fixDone = true;
		}

		// Example: path "/data" gives
		// "jdbc:hsqldb:file:/data/hsql/db;hsqldb.tx=<tcm>;...;hsqldb.cache_rows=5000;hsqldb.cache_size=10000;...;hsqldb.defrag_limit=40",
		// using the constructor defaults.
		StringBuilder b = new StringBuilder();
		b.append("jdbc:hsqldb:file:");
		b.append(storeConfig.path + this.embeddedPath);
		b.append("/db");
		b.append(";hsqldb.tx=" + this.tcm);

		b.append(";hsqldb.log_data=true");

		b.append(";hsqldb.default_table_type=cached");

		b.append(";hsqldb.log_size=50");
		b.append(";hsqldb.write_delay=" + this.write_delay);
		b.append(";default_schema=true");
		b.append(";shutdown=true");
		b.append(";hsqldb.full_log_replay=false");
		b.append(";hsqldb.cache_rows=" + this.cachedRows);
		b.append(";hsqldb.cache_size=" + this.cacheSize);
		b.append(";hsqldb.nio_max_size=256");
		b.append(";hsqldb.defrag_limit=" + this.defrag_limit);

		//for SQL Tracing
		b.append(";hsqldb.sqllog=" + System.getProperty("hsqldb.sqllog", "0"));
		// Both tracing levels come from JVM system properties of the same name and default to "0"
		// when unset.
		b.append(";hsqldb.applog=" + System.getProperty("hsqldb.applog", "0"));

		return b.toString();

	}

	// renames database files named after a brand to the generic "db" names
	private void fixBrandNames(String brandname) {

		// The "/hsql/" folder is written out here rather than taken from embeddedPath; the two
		// match only while embeddedPath stays "/hsql". Example: brand "x" turns <path>/hsql/x.data
		// into <path>/hsql/db.data, and each extension is checked on its own.
		File hsqlData = new File(storeConfig.path + "/hsql/" + brandname + ".data");
		if (hsqlData.exists()) {
			hsqlData.renameTo(new File(storeConfig.path + "/hsql/db.data"));
		}

		File hsqlLog = new File(storeConfig.path + "/hsql/" + brandname + ".log");
		if (hsqlLog.exists()) {
			hsqlLog.renameTo(new File(storeConfig.path + "/hsql/db.log"));
		}

		File hsqlProp = new File(storeConfig.path + "/hsql/" + brandname + ".properties");
		if (hsqlProp.exists()) {
			hsqlProp.renameTo(new File(storeConfig.path + "/hsql/db.properties"));
		}

		File hsqlBackup = new File(storeConfig.path + "/hsql/" + brandname + ".backup");
		if (hsqlBackup.exists()) {
			hsqlBackup.renameTo(new File(storeConfig.path + "/hsql/db.backup"));
		}

		File hsqlScript = new File(storeConfig.path + "/hsql/" + brandname + ".script");
		if (hsqlScript.exists()) {
			hsqlScript.renameTo(new File(storeConfig.path + "/hsql/db.script"));
		}

		File hsqlTmp = new File(storeConfig.path + "/hsql/" + brandname + ".tmp");
		if (hsqlTmp.exists()) {
			hsqlTmp.renameTo(new File(storeConfig.path + "/hsql/db.tmp"));
		}

		File hsqlLck = new File(storeConfig.path + "/hsql/" + brandname + ".lck");
		if (hsqlLck.exists()) {
			hsqlLck.renameTo(new File(storeConfig.path + "/hsql/db.lck"));
		}
	}

	@Override
	public Connection getConnection() throws SQLException {

		// open the shared connection lazily
		if (this.connection == null) {
			try {
				// ifexists=false lets HSQLDB create the database when no files exist, so a first
				// call on a fresh path still connects.
				this.connection = DriverManager.getConnection(
						this.getProtocolString() + ";ifexists=false",
						storeConfig.userName, storeConfig.password);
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
			// Uses create=false, unlike getConnection, and the result is never stored; the caller
			// must close it.
			tempConnection = DriverManager.getConnection(
					this.getProtocolString() + ";create=false",
					storeConfig.userName, storeConfig.password);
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
	public void checkpointDb(boolean shouldDefrag) throws SQLException {

		String tempCommand = "CHECKPOINT";
		if (shouldDefrag) {
			tempCommand += " DEFRAG";
		}
		connection.createStatement().execute(tempCommand);
	}

	@Override
	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);

		// HSQLDB's AND COMMIT NO CHECK commits at once and skips referential checks, so no
		// separate integrity toggle is needed as on other engines.
		execStatement("truncate table " + tableName + " AND COMMIT NO CHECK");

		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");

	}

	@Override
	public boolean checkSchema() throws SQLException {

		try {
			if (!this.schemaChecked) {

				// The query below reads the shared field directly, so the connection is opened
				// here first if needed.
				this.getConnection();

				String tempSql =
						"SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('"
								+ storeConfig.catalog
								+ "')";

				if (this.connection.createStatement().executeQuery(tempSql).next()) {
					this.schemaChecked = true;
				}
			}

		} catch (SQLException e) {
			// Error code 40000 is swallowed and the current flag is returned; other errors are
			// rethrown wrapped.
			if (e.getErrorCode() != 40000) {
				throw new SQLException(e);
			}
		}

		return this.schemaChecked;

	}

	@Override
	public void setupDb() throws SQLException {

		try {
			// Writes the same cache, write-delay, defrag and transaction settings as the URL into
			// the database itself; nio_size is inherited and not set in this class. The CHECKPOINT
			// makes the engine write the changed settings.
			Statement tempStmt = this.connection.createStatement();
			tempStmt.execute("SET FILES CACHE ROWS " + this.cachedRows + ";");
			tempStmt.execute("SET FILES CACHE SIZE " + this.cacheSize + ";");
			// Example: write_delay false yields "SET FILES WRITE DELAY FALSE;".
			tempStmt.execute("SET FILES WRITE DELAY " + Boolean.toString(this.write_delay).toUpperCase()+ ";"); 
			tempStmt.execute("SET FILES DEFRAG " + this.defrag_limit + ";"); 
			tempStmt.execute("SET FILES NIO SIZE " + this.nio_size + ";");
			tempStmt.execute("SET FILES SPACE TRUE");
			tempStmt.execute("SET DATABASE TRANSACTION CONTROL " + this.tcm + ";");
			tempStmt.execute("CHECKPOINT");

			tempStmt.close();
			connection.commit();

		} catch (SQLException e) {
			throw new SQLException(e);
		}

	}

	@Override
	public Object getIdManager() {
		return this.idManager;
	}

	@Override
	public void setIdManager(Object idManager) {
		this.idManager = idManager;

	}

	@Override
	public void backupDatabase(String fileName) throws SQLException {

		// NOT BLOCKING takes the backup while the database stays open for other work.
		String tempCommand = String.format("BACKUP DATABASE TO '%s' NOT BLOCKING", fileName);
		connection.createStatement().execute(tempCommand);
	}

	@Override
	public void checkDatabase() throws SQLException {

		connection.createStatement().execute("PERFORM CHECK ALL TABLE INDEX AND FIX");
	}

	@Override
	public void backupDatabase(String fileFolderPath, String zipFileName, String resultFolderName)
			throws Exception {

		// AS FILES copies the database files instead of writing one archive, and the trailing "/"
		// marks the target as a directory; e.g. folder "/b", result "r" backs up into /b/r/hsql/
		// before zipping and deleting /b/r.
		String tempCommand = String.format("BACKUP DATABASE TO '%s' NOT BLOCKING AS FILES",
				Paths.get(fileFolderPath, resultFolderName, "hsql").toString() + "/");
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
