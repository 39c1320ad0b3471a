/*
 * Base for engine-specific database stores. getNewInstance picks the subclass by engine type name,
 * then sets its config, engine type, loaded statements, DDL source and last-compact date.
 * Subclasses supply connections, schema checks and maintenance. This class holds the shared
 * connection and dialect fragments and builds select queries from named statement templates.
 * driverInitialized is static, so once one instance loads an engine's driver, later instances of
 * that engine skip the load.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public abstract class DataStore {

	protected StoreStatements statements;
	protected StoreDDL storeDDL;

	public DataStoreConfig storeConfig;
	public DbEngineTypes dbEngineType;
	public Connection connection = null;
	public String embeddedPath = "";
	// one flag per DbEngineTypes value
	public static boolean[] driverInitialized = { false, false, false, false, false };

	public boolean dbChecked = false;
	public boolean schemaChecked = false;
	public boolean supportsCompact = false;
	public boolean schemaUpdated = false;
	public boolean supportsBackup = false;
	public boolean supportsThreading = false;
	public int dbVersion = 1;
	public int dbFixLevel = 0;

	public int cachedRows = 5000;
	public int cacheSize = 10000;
	public int defrag_limit = 40;
	public boolean write_delay = false;
	public int write_delay_time = 0;
	public int nio_size = 256;
	public int fetch_size = 1000;
	public String tcm = "MVCC";

	public Timestamp dbTimestamp;

	public Date lastDbCompact;
	public int compactDbAfterDays = 14; /* Days */

	/**
	 * These are String.format patterns for a column expression, e.g. lowerCaseFunc with "name"
	 * gives lcase(name).
	 */
	public String lowerCaseFunc = "lcase(%s)";
	public String upperCaseFunc = "ucase(%s)";
	public String trueString = "'true'";
	public String falseString = "'false'";
	public String trueValue = "true";
	public String falseValue = "false";
	public String hourFunc = "hour(%s)";
	public String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSS";
	public String dateFormat = "yyyy-MM-dd";
	/**
	 * Padding the fraction with 9999 or 0000 spans a whole second, e.g. 12:30:05.0000 to
	 * 12:30:05.9999.
	 */
	public String timestampFormatEnd = "yyyy-MM-dd HH:mm:ss.9999";
	public String timestampFormatStart = "yyyy-MM-dd HH:mm:ss.0000";
	public String datestampFormatStart = "yyyy-MM-dd 00:00:00.000";
	public String datestampFormatEnd = "yyyy-MM-dd 23:59:59.999";

	public abstract String getProtocolString();

	public abstract boolean checkSchema() throws SQLException;

	public abstract void createDatabase() throws SQLException;

	public abstract void backupDatabase(String backupPath) throws SQLException;

	public abstract void backupDatabase(String fileFolderPath, String zipFileName, String resultFolderName) throws Exception;

	public abstract void checkDatabase() throws SQLException;

	public abstract void compactDb() throws SQLException;

	public abstract void shutdownDb() throws SQLException;

	public abstract void checkpointDb(boolean shouldDefrag) throws SQLException;

	public abstract void setupDb() throws SQLException;

	public abstract Connection getConnection() throws SQLException;

	public abstract Connection getNewConnection() throws SQLException;

	public abstract Object getIdManager();

	public abstract void setIdManager(Object idManager);

	public abstract void changePassword(String userName, String password) throws Exception;

	public boolean isDriverInitialized() {
		// The engine value indexes the five-element static array, so it must lie in 0..4.
		return driverInitialized[dbEngineType.getValue()];
	}

	public void setDriverInitialized() {
		driverInitialized[dbEngineType.getValue()] = true;
	}

	public void closeConnection() throws SQLException {
		if (connection != null) {
			if (!connection.isClosed())
				connection.close();
		}

		// The field is reset even when the connection was already closed, so a subclass
		// getConnection that checks for null opens a fresh one.
		connection = null;
	}

	public void SetDefaultSchema() throws SQLException {
		try {
			// Uses the connection field directly, so a connection must already be open. Any
			// failure, including a null field, surfaces as SQLException.
			connection.setSchema(storeConfig.catalog.toUpperCase());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * The first success is cached in dbChecked. A failure is swallowed and returns false, so the
	 * next call tries to connect again.
	 */
	public boolean checkDb() {
		boolean checked = dbChecked;

		if (!dbChecked) {
			try {
				getConnection();

				dbChecked = true;
				checked = true;
			} catch (Exception e) {

			}
		}

		return checked;
	}

	public void initDriver() throws SQLException {
		try {
			if (!isDriverInitialized()) {
				Class.forName(dbEngineType.getDriverName());
				setDriverInitialized();
			}
		} catch (ClassNotFoundException e) {
			throw new SQLException("Unable to initiate driver for Db Engine", e);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public String getSQLStatement(String statementKey) {
		return statements.getStatement(statementKey);
	}

	public String[] getDDLStatements() {
		return storeDDL.getSchemaDDL();
	}

	public String[] getUpdateDDLStatements() {
		return storeDDL.getUpdateDDL(dbVersion);
	}

	/**
	 * Fills {filter}, {order}, {offset} and {limit} in the <baseName>_Select template, inserting
	 * filter and order text verbatim. An empty filter drops the where clause, and an empty order
	 * falls back to <baseName>_Order.
	 */
	public String prepareSelectStatment(String baseName, String filter, String order, int limit, int offset) {
		String query = getSQLStatement(baseName + "_Select");
		String where = getSQLStatement(baseName + "_Where");
		String whereStmt = StringUtils.isNullOrEmpty(filter) ? "" : where + " (" + filter + ")";
		String orderStmt = StringUtils.isNullOrEmpty(order) ? getSQLStatement(baseName + "_Order") : "order by " + order;
		// With offset 0, only selectTopLimit applies and the offset clause is empty; otherwise
		// selectOffset and selectNextLimit are used. Example: limit 50 and offset 100 format those
		// two templates with 50 and 100.
		String offsetFormat = offset == 0 ? "" : getSQLStatement("selectOffset");
		String limitFormat = offset == 0 ? getSQLStatement("selectTopLimit") : getSQLStatement("selectNextLimit");

		if (limit == 0) {
			limitFormat = "";
		}

		// An empty format gives an empty string, so limit 0 or offset 0 leaves the placeholder
		// replaced by nothing.
		String limitStmt = String.format(limitFormat, limit);
		String offsetStmt = String.format(offsetFormat, offset);

		return query.replace("{filter}", whereStmt).replace("{order}", orderStmt).replace("{offset}", offsetStmt).replace("{limit}", limitStmt);
	}

	public void clearStoreTable(String tableName) throws Exception {
		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);

		execStatement("delete from " + tableName);

		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
	}

	public void execStatement(String statement) throws Exception {
		Statement s = connection.createStatement();
		try {
			// ${schemaname} becomes the configured catalog, and each statement is committed on its
			// own. The statement is closed even when execute or commit throws.
			s.execute(statement.replace("${schemaname}", storeConfig.catalog));
			connection.commit();
		} finally {
			s.close();
		}
	}

	public static DataStore getNewInstance(DataStoreConfig dsc) throws SQLException {
		DataStore ds = null;
		try {
			// the implementation class is named DataStore + engine type name
			ds = (DataStore) Class.forName(DataStore.class.getName() + DbEngineTypes.get(dsc.dbEngineType).name()).newInstance();
			ds.storeConfig = dsc;
			ds.dbEngineType = DbEngineTypes.get(dsc.dbEngineType);
			ds.statements = new StoreStatements(dsc);
			ds.statements.loadStatements();
			ds.storeDDL = new StoreDDL(dsc);
			ds.lastDbCompact = dsc.getLastDbCompact();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();

			throw new SQLException("Unable to initiate DataStore for Database Engine: " + DbEngineTypes.get(dsc.dbEngineType).name(), e);
		}

		return ds;
	}
}
