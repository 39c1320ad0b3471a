/*
 * Connects to a networked SQL Server and sets the inherited dialect templates: case functions,
 * hour extraction, bit literals and the timestamp pattern. getProtocolString builds the host,
 * optional port and optional instance name. getConnection and getNewConnection add databaseName so
 * that they open inside the configured catalog. createDatabase connects without a databaseName,
 * runs CREATE DATABASE, then reopens through getConnection. The maintenance, backup and password
 * methods have empty bodies for this engine.
 */
package components.common.store;

import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreMsSql extends DataStore {

	private Object idManager;

	DataStoreMsSql() {
		super();

		this.embeddedPath = "";

		this.lowerCaseFunc = "lower(%s)";
		this.upperCaseFunc = "upper(%s)";
		// These are String.format templates: hourFunc with "ts" gives "DATEPART(hour, ts)".
		this.hourFunc = "DATEPART(hour, %s)";

		// Booleans are written as typed bit casts, since SQL Server has no true/false literals.
		this.trueValue = "CAST (1 AS bit)";
		this.falseValue = "CAST (0 AS bit)";

		this.timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";

		this.supportsThreading = true;
	}

	@Override
	public void SetDefaultSchema() throws SQLException {
		try {
			// Points the existing shared connection at the catalog, so the connection must already
			// be open.
			this.connection.setCatalog(storeConfig.catalog);

		} catch (SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void createDatabase() throws SQLException {

		// This connection has no databaseName, because the catalog may not exist yet; a failure
		// here or in CREATE DATABASE propagates unwrapped.
		connection =
				DriverManager.getConnection(
						this.getProtocolString() + ";create=true",
						storeConfig.userName,
						storeConfig.password);

		Statement tempSta = this.connection.createStatement();
		tempSta.execute("CREATE DATABASE " + storeConfig.catalog);
		this.connection.close();
		// Clearing the field makes getConnection open a new connection with databaseName set,
		// rather than return the closed one.
		this.connection = null;
		this.getConnection();

		this.schemaChecked = false;

	}

	@Override
	public String getProtocolString() {

		StringBuilder b = new StringBuilder();
		b.append("jdbc:sqlserver://");
		b.append(storeConfig.hostName);
		if (!StringUtils.isNullOrEmpty(storeConfig.port)) {
			b.append(":" + storeConfig.port);
		}
		b.append(";integratedSecurity=false");

		if (!StringUtils.isNullOrEmpty(storeConfig.serviceName)) {
			b.append(";instanceName=" + storeConfig.serviceName);
		}

		return b.toString();

	}

	@Override
	public Connection getConnection() throws SQLException {

		// open the shared connection lazily
		if (connection == null) {

			try {
				connection =
						DriverManager.getConnection(
								this.getProtocolString() + ";databaseName=" + storeConfig.catalog,
								storeConfig.userName,
								storeConfig.password);

				Statement stmt = connection.createStatement();

				try {
					// Sets year-month-day order for date strings on this connection only; a
					// failure is ignored and the connection is still returned. Connections from
					// getNewConnection do not get this setting.
					stmt.execute("set dateformat YMD;"); //yyyy-mm-dd
				} catch (Exception e) {
				}

				connection.commit();

			} catch (SQLException e) {
				throw new SQLException(e);
			}
		}

		return connection;
	}

	@Override
	public Connection getNewConnection() throws SQLException {

		Connection tempConnection = null;

		try {
			tempConnection =
					DriverManager.getConnection(
							this.getProtocolString() + ";databaseName=" + storeConfig.catalog,
							storeConfig.userName,
							storeConfig.password);
		} catch (SQLException e) {
			throw new SQLException(e);
		}

		return tempConnection;
	}

	@Override
	public void compactDb() throws SQLException {
	}

	@Override
	public void shutdownDb() throws SQLException {
	}

	@Override
	public boolean checkSchema() throws SQLException {

		try {
			if (!this.schemaChecked) {

				// LIKE with UPPER on both sides matches the catalog case-insensitively, and a % or
				// _ in it acts as a wildcard; the shared connection must already be open.
				String tempSql =
						"SELECT * FROM information_schema.SCHEMATA where UPPER(CAST(SCHEMA_NAME as char(255))) like UPPER('"
								+ storeConfig.catalog
								+ "')";

				if (this.connection.createStatement().executeQuery(tempSql).next()) {
					this.schemaChecked = true;
				}
			}

		} catch (SQLException e) {
			// Error code 40000 is swallowed and the current flag, false if never found, is
			// returned.
			if (e.getErrorCode() != 40000) {
				throw new SQLException(e);
			}
		}

		return this.schemaChecked;
	}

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

	}

	@Override
	public void checkpointDb(boolean shouldDefrag) throws SQLException {

	}

	@Override
	public void checkDatabase() throws SQLException {

	}

	@Override
	public void backupDatabase(String fileFolderPath, String zipFileName, String resultFolderName)
			throws Exception {

	}

	@Override
	public void changePassword(String userName, String password) throws Exception {

	}

}
