/*
 * Exercises DataStore end to end for each engine type. A config points the store at the temporary
 * directory and the DDL folder, create builds the database and its schema, and shared helpers then
 * check paged, filtered and ordered selects and the round trip of entities through StoreMapper.
 * The embedded HSQL test goes on to checkpoint, back up, change the password, compact and reopen
 * the file database. The MySQL and SQL Server tests expect a server on localhost. Every helper
 * expects a store that create has already prepared.
 */
package components.common.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreTest {

	/**
	 * JUnit hands each test its own empty directory, so database files, backups and archives from
	 * one test never meet another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	/**
	 * Builds a config for one engine; the DDL folder is given relative to the project root and the
	 * catalog names the database each test works in.
	 */
	private DataStoreConfig config(DbEngineTypes engine, String catalog) {
		DataStoreConfig dsc = new DataStoreConfig();
		// The engine is stored as its int value, and getNewInstance picks the store subclass from
		// it, as the instanceof checks in the tests confirm.
		dsc.dbEngineType = engine.getValue();
		dsc.path = dir.toString();
		dsc.ddlPath = "src/main/resources/ddl";
		dsc.catalog = catalog;
		return dsc;
	}

	/**
	 * Creates the database and its schema from the shipped DDL, as a program sets up its store.
	 */
	private static DataStore create(DataStoreConfig dsc) throws Exception {
		DataStore ds = DataStore.getNewInstance(dsc);
		ds.initDriver();
		ds.createDatabase();
		// execStatement commits itself
		ds.getConnection().setAutoCommit(false);
		// The schema check is false on the fresh database and true once the DDL has run, so it can
		// tell an empty store from a set up one.
		assertFalse(ds.checkSchema());
		for (String ddl : ds.getDDLStatements()) {
			// Blank entries from the DDL list are skipped and never sent to the engine.
			if (!ddl.isBlank())
				ds.execStatement(ddl);
		}
		assertTrue(ds.checkSchema());
		// Called only once the tables exist; the helpers then query tables such as CONTACT without
		// a schema prefix.
		ds.SetDefaultSchema();
		return ds;
	}

	private static void insertContacts(DataStore ds) throws Exception {
		// Four rows with three sharing one city, so the filter checks below have a known number of
		// matches and a known insertion order.
		String[][] rows = { { "1", "Anna", "Berlin" }, { "2", "Bert", "Berlin" }, { "3", "Carl", "Bonn" }, { "4", "Dora", "Berlin" } };
		for (String[] row : rows)
			ds.execStatement("INSERT INTO CONTACT (CONTACTID, NAME1, CITY) VALUES ('" + row[0] + "', '" + row[1] + "', '" + row[2] + "')");
	}

	/**
	 * Runs the SQL that prepareSelectStatment builds from table, filter, order, limit and offset,
	 * and collects the NAME1 column in result order.
	 */
	private static List<String> names(DataStore ds, String filter, String order, int limit, int offset) throws SQLException {
		List<String> names = new ArrayList<>();
		ResultSet rs = ds.getConnection().createStatement().executeQuery(ds.prepareSelectStatment("Contact", filter, order, limit, offset));
		while (rs.next())
			names.add(rs.getString("NAME1"));
		return names;
	}

	/**
	 * Paging, filter and order on the shipped statements of each engine.
	 */
	private static void selects(DataStore ds) throws Exception {
		insertContacts(ds);
		// Null filter and order with limit 0 return every row, so 0 means no limit.
		assertEquals(List.of("Anna", "Bert", "Carl", "Dora"), names(ds, null, null, 0, 0));
		// Empty strings act like null, and a limit of 2 keeps the first two rows.
		assertEquals(List.of("Anna", "Bert"), names(ds, "", "", 2, 0));
		// The city filter matches three rows; offset 1 drops the first match, leaving the second
		// and fourth rows within the limit of 2.
		assertEquals(List.of("Bert", "Dora"), names(ds, "CITY = 'Berlin'", null, 2, 1));
		// The order text is used as SQL, so descending by name reverses the three matches.
		assertEquals(List.of("Dora", "Bert", "Anna"), names(ds, "CITY = 'Berlin'", "NAME1 DESC", 0, 0));
		// An unknown statement name yields an empty string, not an exception.
		assertEquals("", ds.getSQLStatement("Unknown_Select"));
		// After clearStoreTable the table is empty, which lets the life cycle test insert the same
		// ids again.
		ds.clearStoreTable("CONTACT");
		assertEquals(List.of(), names(ds, null, null, 0, 0));
	}

	/**
	 * A contact and two changes stored through StoreMapper's insert statement, values as
	 * parameters, and read back with a parameter select, timestamps and generated ids included.
	 */
	private static void entities(DataStore ds) throws Exception {
		Contact contact = new Contact();
		contact.contactId = "c1";
		contact.contactType = 2;
		contact.name1 = "Anna";
		// A timestamp with milliseconds, a type code and a non-ASCII city check that fractions of
		// a second, numbers and characters all survive the round trip.
		contact.recordTimestamp = new Timestamp(1700000000123L);
		contact.city = "Köln";
		ObjectChange change = new ObjectChange("c1", "Contact", "update", "city", "u1");
		Connection conn = ds.getConnection();
		// The same change object is inserted twice; each insert must get its own generated
		// changeId, which the last assertion compares.
		for (Object entity : new Object[] { contact, change, change }) {
			// The table name is taken from the entity's simple class name.
			String table = entity.getClass().getSimpleName();
			// The filter 1 = 0 gives an empty result for the table, which getInsertStatement takes
			// together with the entity and the connection.
			ResultSet empty = conn.createStatement().executeQuery(ds.prepareSelectStatment(table, "1 = 0", null, 0, 0));
			try (PreparedStatement insert = StoreMapper.getInsertStatement(empty, entity, conn)) {
				assertEquals(1, insert.executeUpdate());
			}
		}
		// create turned autocommit off, so the prepared inserts are committed here.
		conn.commit();

		// The filter keeps its ? placeholder, so one prepared select serves several ids by
		// resetting parameter 1.
		PreparedStatement select = conn.prepareStatement(ds.prepareSelectStatment("Contact", "CONTACTID = ?", null, 0, 0));
		select.setString(1, "c1");
		ResultSet rs = select.executeQuery();
		assertTrue(rs.next());
		Contact read = new Contact();
		StoreMapper.mapFromResultSet(rs, read);
		assertEquals("c1", read.contactId);
		assertEquals("Anna", read.name1);
		assertEquals("Köln", read.city);
		assertEquals(2, read.contactType);
		// The timestamp must come back equal, milliseconds included.
		assertEquals(contact.recordTimestamp, read.recordTimestamp);

		rs = conn.createStatement().executeQuery(ds.prepareSelectStatment("ObjectChange", null, null, 0, 0));
		List<ObjectChange> changes = new ArrayList<>();
		while (rs.next()) {
			ObjectChange c = new ObjectChange();
			StoreMapper.mapFromResultSet(rs, c);
			changes.add(c);
		}
		assertEquals(2, changes.size());
		// Two rows are read, the first holding the property passed to the ObjectChange
		// constructor.
		assertEquals("city", changes.get(0).property);

		// a literal insert keeps quotes and backslashes as text, whatever the engine
		Contact literal = new Contact();
		literal.contactId = "c2";
		// As Java literals these hold a quote followed by a single trailing backslash, and a path
		// of backslashes ending in a quote.
		literal.name1 = "O'Neil \\";
		literal.city = "C:\\fleet\\'";
		ResultSet empty = conn.createStatement().executeQuery(ds.prepareSelectStatment("Contact", "1 = 0", null, 0, 0));
		// This overload returns the statement as SQL text, which execStatement runs and commits.
		ds.execStatement(StoreMapper.getInsertStatement(empty, literal));
		select.setString(1, "c2");
		rs = select.executeQuery();
		assertTrue(rs.next());
		// The earlier Contact object is reused; mapFromResultSet overwrites its fields with the
		// second row.
		StoreMapper.mapFromResultSet(rs, read);
		assertEquals(literal.name1, read.name1);
		assertEquals(literal.city, read.city);
		assertEquals(change.recordTimestamp, changes.get(0).recordTimestamp);
		// Generated ids grow, so the second insert of the same object got a larger id.
		assertTrue(changes.get(1).changeId > changes.get(0).changeId);
	}

	@Test
	void embeddedHsqlStoreLifeCycle() throws Exception {
		DataStore ds = create(config(DbEngineTypes.HSQLEmbedded, "FLEET"));
		assertTrue(ds instanceof DataStoreHSQLEmbedded);
		// The URL places the file database in an hsql/db folder under the configured path, with
		// options after the semicolon.
		assertTrue(ds.getProtocolString().startsWith("jdbc:hsqldb:file:" + dir + "/hsql/db;"));
		ds.setupDb();
		selects(ds);
		// selects emptied the table, so the rows are inserted again for the reopened store to
		// find.
		insertContacts(ds);
		ds.checkpointDb(true);
		ds.checkDatabase();

		String backupFile = dir.resolve("backup.tar.gz").toString();
		// Two backup forms: a single archive path, and a directory with a zip name and a folder
		// name that becomes the prefix of every entry.
		ds.backupDatabase(backupFile);
		assertTrue(new File(backupFile).length() > 0);
		ds.backupDatabase(dir.toString(), "backup.zip", "result");
		try (ZipFile zip = new ZipFile(dir.resolve("backup.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("result/hsql/")));
		}
		// The folder name only shapes entry names; no such directory is left in the temporary
		// folder.
		assertFalse(dir.resolve("result").toFile().exists());

		// The new password holds a quote; the config is updated by hand so that new connections
		// use it, and a valid connection shows the change took effect.
		ds.changePassword("SA", "n'ew");
		ds.storeConfig.password = "n'ew";
		try (Connection other = ds.getNewConnection()) {
			assertTrue(other.isValid(1));
		}
		ds.compactDb();
		ds.closeConnection();

		// A new instance from the same config opens the files on disk: the schema is there without
		// DDL, and the four rows survived checkpoint, compaction and close.
		DataStore reopened = DataStore.getNewInstance(ds.storeConfig);
		reopened.initDriver();
		reopened.getConnection();
		assertTrue(reopened.checkSchema());
		reopened.SetDefaultSchema();
		assertEquals(List.of("Anna", "Bert", "Carl", "Dora"), names(reopened, null, null, 0, 0));
		reopened.shutdownDb();
		reopened.closeConnection();

		// An empty password no longer matches the changed one, so opening a connection throws.
		ds.storeConfig.password = "";
		assertThrows(SQLException.class, () -> DataStore.getNewInstance(ds.storeConfig).getNewConnection());
	}

	@Test
	void embeddedHsqlStoreStartsWithABundledDriverJar() throws Exception {
		// Copies the HSQL driver jar found on the test classpath into a lib folder before the
		// store starts.
		Path jar = Path.of("lib/hsqldb-jre8-2.7.1.jar");
		Files.createDirectories(jar.getParent());
		Files.copy(Path.of(org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()), jar);
		try {
			// driverInitialized is indexed by the engine's int value; clearing the flag makes the
			// next initDriver do its setup again with the jar in place.
			DataStore.driverInitialized[DbEngineTypes.HSQLEmbedded.getValue()] = false;
			DataStore ds = create(config(DbEngineTypes.HSQLEmbedded, "FLEET"));
			ds.shutdownDb();
			ds.closeConnection();
		} finally {
			// The jar is removed even if creation fails; deleting the lib folder only succeeds
			// when it is empty.
			Files.delete(jar);
			jar.getParent().toFile().delete();
		}
	}

	@Test
	void mySqlStoreLifeCycle() throws Exception {
		DataStoreConfig dsc = config(DbEngineTypes.MySql, "FLEETTEST");
		dsc.hostName = "localhost";
		dsc.port = "3306";
		dsc.userName = "fleet";
		dsc.password = "fleet";
		// The test catalog is dropped over a plain server connection first, so createDatabase
		// starts from a server without it.
		try (Connection admin = DriverManager.getConnection("jdbc:mysql://localhost:3306", "fleet", "fleet")) {
			admin.createStatement().execute("DROP DATABASE IF EXISTS FLEETTEST");
		}
		DataStore ds = create(dsc);
		assertTrue(ds instanceof DataStoreMySql);
		// The store's own connection is switched to the configured catalog.
		assertEquals("FLEETTEST", ds.getConnection().getCatalog());
		selects(ds);
		entities(ds);
		try (Connection other = ds.getNewConnection()) {
			assertTrue(other.isValid(1));
		}
		ds.closeConnection();
	}

	@Test
	void sqlServerStoreLifeCycle() throws Exception {
		DataStoreConfig dsc = config(DbEngineTypes.MsSql, "FLEETMS");
		dsc.hostName = "localhost";
		dsc.port = "1433";
		DataStore ds = DataStore.getNewInstance(dsc);
		ds.initDriver();
		// the catalog does not exist before createDatabase
		assertThrows(SQLException.class, ds::getConnection);
		// create makes a new instance that builds the catalog before connecting to it.
		ds = create(dsc);
		assertTrue(ds instanceof DataStoreMsSql);
		selects(ds);
		entities(ds);
		// a new connection opens the catalog's database
		try (Connection other = ds.getNewConnection()) {
			assertTrue(other.createStatement().executeQuery("SELECT * FROM CONTACT").next());
		}
		ds.closeConnection();
	}

	@Test
	void embeddedH2StoreIsBackedUp() throws Exception {
		// H2 is set up without the shared DDL; one table gives the backup something to hold.
		DataStore ds = DataStore.getNewInstance(config(DbEngineTypes.H2Embedded, "FLEET"));
		ds.initDriver();
		ds.createDatabase();
		ds.execStatement("CREATE TABLE DEVICE (SERIAL VARCHAR(20))");
		// The single-path backup writes entries whose names start with db.
		ds.backupDatabase(dir.resolve("h2.zip").toString());
		try (ZipFile zip = new ZipFile(dir.resolve("h2.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("db.")));
		}
		// The directory form puts entries under result/hsql/, the same layout the HSQL test
		// expects.
		ds.backupDatabase(dir.toString(), "backup.zip", "result");
		try (ZipFile zip = new ZipFile(dir.resolve("backup.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("result/hsql/")));
		}
		ds.shutdownDb();
		ds.closeConnection();
	}

	@Test
	void entitiesAreStoredWithTheShippedDdl() throws Exception {
		// The same entity round trip as the server tests, on the embedded engine.
		DataStore ds = create(config(DbEngineTypes.HSQLEmbedded, "FLEET"));
		entities(ds);
		ds.shutdownDb();
		ds.closeConnection();
	}

	@Test
	void lastCompactionDateRoundTrips() throws Exception {
		DataStoreConfig dsc = config(DbEngineTypes.HSQLEmbedded, "FLEET");
		// A fresh config has no compaction date.
		assertNull(dsc.getLastDbCompact());
		Date compacted = new Date(1700000000000L);
		// updateLastDbCompact stores the date so that a second config for the same path and
		// catalog reads it back, and getNewInstance copies it into lastDbCompact.
		dsc.updateLastDbCompact(compacted);
		DataStoreConfig later = config(DbEngineTypes.HSQLEmbedded, "FLEET");
		assertEquals(compacted, later.getLastDbCompact());
		assertEquals(compacted, DataStore.getNewInstance(later).lastDbCompact);
	}
}
