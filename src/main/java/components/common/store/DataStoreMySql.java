/*
 * Connects to a MySQL server using a URL that holds only the host and an optional port, with no
 * database selected. It sets "true"/"false" as the boolean strings. createDatabase and
 * getConnection store a single shared connection, and SetDefaultSchema then switches that
 * connection to the configured catalog with setCatalog. getNewConnection returns a separate
 * connection on which no catalog is chosen. checkSchema looks the catalog up in
 * information_schema; the compaction, checkpoint, backup, check and password methods do nothing.
 */
package components.common.store;

import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataStoreMySql extends DataStore {
	
	private Object idManager;
	
	DataStoreMySql() {
		super();
		
		this.embeddedPath = "";

		this.trueString = "true";
		this.falseString = "false";
	}
	
	@Override
	public void SetDefaultSchema() throws SQLException {
		try {
			// Requires the shared connection to be open; afterwards unqualified table names
			// resolve in the configured catalog.
			this.connection.setCatalog(storeConfig.catalog);
		} catch (SQLException e) {
			throw new SQLException(e);
		}	
	}

	@Override
	public void createDatabase() throws SQLException {
		// This method sets no schema and marks it unchecked.
		connection = DriverManager.getConnection(this.getProtocolString(), storeConfig.userName, storeConfig.password);
		this.schemaChecked = false;
	}

	@Override
	public String getProtocolString() {
		
		StringBuilder b = new StringBuilder();
		b.append("jdbc:mysql://");
		b.append(storeConfig.hostName);
		if (!StringUtils.isNullOrEmpty(storeConfig.port)) {
			b.append(":" + storeConfig.port);
		}
		
		return b.toString();
		
	}

	@Override
	public Connection getConnection() throws SQLException {

		// open the shared connection lazily
		if (this.connection == null) {

			try {
				// Opened lazily once and then reused; until SetDefaultSchema runs, no catalog is
				// selected on it.
				this.connection = DriverManager.getConnection(this.getProtocolString(), storeConfig.userName, storeConfig.password);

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
			// Each call returns a new connection that is never stored and has no catalog selected,
			// unlike the shared one after SetDefaultSchema.
			tempConnection = DriverManager.getConnection(this.getProtocolString(), storeConfig.userName, storeConfig.password);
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
				
				// UPPER on both sides makes the match case-insensitive; a % or _ in the catalog
				// acts as a wildcard, and the shared connection must already be open.
				String tempSql = "SELECT * FROM information_schema.SCHEMATA where UPPER(CAST(SCHEMA_NAME as char(255))) like UPPER('" + storeConfig.catalog + "')";

				if (this.connection.createStatement().executeQuery(tempSql).next()) {
					this.schemaChecked = true;
				}
			}

		} catch (SQLException e) {
			// Error code 40000 is swallowed and the current flag is returned; other codes are
			// rethrown wrapped.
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
