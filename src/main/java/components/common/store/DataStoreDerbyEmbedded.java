/*
 * Derby embedded store kept in <path>/derby, reached through a jdbc:derby URL with the configured
 * locale as territory. Connections come from DriverManager with create=false, and only
 * createDatabase uses create=true. getConnection caches its connection in the shared field, while
 * getNewConnection returns a separate one that the caller owns. compactDb and shutdownDb both
 * connect with shutdown=true. Backup, checkpoint, database check, setup and password change do
 * nothing for this engine.
 */
package components.common.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DataStoreDerbyEmbedded extends DataStore {

	private Object idManager;

	/**
	 * Reached through DataStore.getNewInstance, which sets storeConfig before any URL is built.
	 */
	DataStoreDerbyEmbedded() {
		embeddedPath = "/derby";
		trueValue = "true";
		falseValue = "false";
	}

	@Override
	public void createDatabase() throws SQLException {
		connection = DriverManager.getConnection(getProtocolString() + ";create=true", storeConfig.userName, storeConfig.password);
		// Resetting schemaChecked makes the next checkSchema query the new database again.
		schemaChecked = false;
	}

	@Override
	public String getProtocolString() {
		// Example: path /data and locale en_US give jdbc:derby:/data/derby;territory=en_US.
		StringBuilder urlBuilder = new StringBuilder("jdbc:derby:");

		urlBuilder.append(this.storeConfig.path + this.embeddedPath);
		urlBuilder.append(";territory=");
		urlBuilder.append(this.storeConfig.locale);

		return urlBuilder.toString();
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection(getProtocolString() + ";create=false", storeConfig.userName, storeConfig.password);
			} catch (SQLException e) {
				throw new SQLException(e);
			}
		}

		return connection;
	}

	@Override
	public Connection getNewConnection() throws SQLException {
		Connection conn = null;

		try {
			conn = DriverManager.getConnection(getProtocolString() + ";create=false", storeConfig.userName, storeConfig.password);
		} catch (SQLException e) {
			throw new SQLException(e);
		}

		return conn;
	}

	@Override
	public void compactDb() throws SQLException {
		// Derby reports a completed shutdown by throwing SQLException, so callers see an exception
		// even when the shutdown succeeds.
		DriverManager.getConnection(getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password);
	}

	@Override
	public void shutdownDb() throws SQLException {
		DriverManager.getConnection(getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password);
	}

	@Override
	public boolean checkSchema() throws SQLException {
		try {
			if (!schemaChecked) {
				// Matches the catalog case-insensitively against Derby's schema table on the
				// already open connection field. Once a row is found, later calls skip the query.
				String query = "SELECT * FROM SYS.SYSSCHEMAS where UPPER(CAST(schemaname as varchar(255))) like UPPER(CAST(? as varchar(255)))";

				PreparedStatement stmt = connection.prepareStatement(query);
				stmt.setString(1, storeConfig.catalog);

				if (stmt.executeQuery().next()) {
					schemaChecked = true;
				}
			}
		} catch (SQLException e) {
			// Error code 40000 is swallowed and the current flag is returned, while any other
			// error is rethrown wrapped.
			if (e.getErrorCode() != 40000) {
				throw new SQLException(e);
			}
		}

		return schemaChecked;
	}

	@Override
	public void setupDb() throws SQLException {
		// NO-OP
	}

	@Override
	public Object getIdManager() {
		return idManager;
	}

	@Override
	public void setIdManager(Object idManager) {
		this.idManager = idManager;
	}

	@Override
	public void backupDatabase(String backupPath) throws SQLException {
		// NO-OP
	}

	@Override
	public void checkpointDb(boolean shouldDefrag) throws SQLException {
		// NO-OP
	}

	@Override
	public void checkDatabase() throws SQLException {
		// NO-OP
	}

	@Override
	public void backupDatabase(String fileFolderPath, String zipFileName, String resultFolderName) throws Exception {
		// NO-OP
	}

	@Override
	public void changePassword(String userName, String password) throws Exception {
		// NO-OP
	}
}
