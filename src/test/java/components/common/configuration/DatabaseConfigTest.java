/*
 * Tests DatabaseConfig, which holds one DataStoreConfig per DbEngineTypes value, looked up by the
 * engine's numeric id, plus a selected engine returned by getStoreConfig. The first test follows
 * the list as it is built, then pruned and rebuilt by buildStoreConfigs, edited by id, and filled
 * by the other constructors: explicit paths, a copy of another config, and a single store. The
 * second test saves to XML and loads the file back: passwords are kept in memory but not written
 * as plain text, and the GUI copy masks them.
 */
package components.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseConfigTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	/**
	 * Engine lookups take the int id, not the enum, so every call goes through this.
	 */
	private static int id(DbEngineTypes type) {
		return type.getValue();
	}

	@Test
	void storeConfigsForEachEngine() {
		TestSystemConfig system = new TestSystemConfig();
		DatabaseConfig config = new DatabaseConfig(system, "FLEET");
		assertEquals(DbEngineTypes.values().length, config.getStoreConfigs().size());
		// Only the embedded engine gets the system's embedded path; server engines such as MySql
		// get an empty path.
		assertEquals(system.getEmbeddedDbPath(), config.getConfigById(id(DbEngineTypes.HSQLEmbedded)).path);
		assertEquals("", config.getConfigById(id(DbEngineTypes.MySql)).path);
		assertEquals(system.getDdlPath(), config.getConfigById(id(DbEngineTypes.MsSql)).ddlPath);
		assertEquals("FLEET", config.getStoreConfig().catalog);
		assertEquals(id(DbEngineTypes.HSQLEmbedded), config.getStoreConfig().dbEngineType);

		// only removals: the disabled engines go
		assertFalse(config.buildStoreConfigs(system, "FLEET"));
		assertNull(config.getConfigById(id(DbEngineTypes.DerbyEmbedded)));
		assertNull(config.getConfigById(id(DbEngineTypes.H2Embedded)));
		config.removeConfigById(id(DbEngineTypes.MySql));
		assertNull(config.getConfigById(id(DbEngineTypes.MySql)));
		// With MySql removed, the rebuild has to add it back, so it reports true; three engines
		// remain.
		assertTrue(config.buildStoreConfigs(system, "FLEET"));
		assertEquals(3, config.getStoreConfigs().size());

		DataStoreConfig mysql = new DataStoreConfig();
		mysql.dbEngineType = id(DbEngineTypes.MySql);
		mysql.hostName = "db.local";
		// The MySql entry's position is noted so the test can check that replacement keeps its
		// place.
		int index = config.getStoreConfigs().indexOf(config.getConfigById(id(DbEngineTypes.MySql)));
		config.setConfigById(id(DbEngineTypes.MySql), mysql);
		assertSame(mysql, config.getStoreConfigs().get(index));
		// DerbyEmbedded is no longer in the list, so setting it adds nothing and the size stays 3.
		config.setConfigById(id(DbEngineTypes.DerbyEmbedded), mysql);
		assertEquals(3, config.getStoreConfigs().size());
		// Selecting an engine by id makes getStoreConfig return the stored config for that id.
		config.setDbEngine(id(DbEngineTypes.MySql));
		assertSame(mysql, config.getStoreConfig());

		// Builds from explicit catalog, db, ddl and log paths; the embedded engine gets /db and
		// the server engines keep an empty path but still get the log path.
		DatabaseConfig paths = new DatabaseConfig("OTHER", "/db", "/ddl", "/logs");
		assertEquals("/db", paths.getConfigById(id(DbEngineTypes.H2Embedded)).path);
		assertEquals("", paths.getConfigById(id(DbEngineTypes.MsSql)).path);
		assertEquals("/logs", paths.getConfigById(id(DbEngineTypes.MsSql)).logPath);

		// The copy takes the source's three store configs, including the edited MySql host, but
		// uses the new catalog.
		DatabaseConfig copy = new DatabaseConfig("COPY", "/db2", "/ddl2", "/logs2", config);
		assertEquals(3, copy.getStoreConfigs().size());
		assertEquals("db.local", copy.getConfigById(id(DbEngineTypes.MySql)).hostName);
		assertEquals("COPY", copy.getStoreConfig().catalog);

		// Starting from one store gives a full list of engines, with the given config selected and
		// the other engines left empty.
		DatabaseConfig single = new DatabaseConfig("ONE", "/db3", "/ddl3", "/logs3", mysql);
		assertEquals(DbEngineTypes.values().length, single.getStoreConfigs().size());
		assertEquals("db.local", single.getStoreConfig().hostName);
		assertEquals("", single.getConfigById(id(DbEngineTypes.MsSql)).hostName);
	}

	@Test
	void passwordsAreEncodedInTheFileOnlyAndMaskedForTheGui() throws Exception {
		TestSystemConfig system = new TestSystemConfig();
		DatabaseConfig config = new DatabaseConfig(system, "FLEET");
		config.getConfigById(id(DbEngineTypes.MySql)).password = "dbsecret";
		Path file = dir.resolve("database.xml");
		// The in-memory password must stay readable after saving; only the file content is
		// encoded.
		config.save(file.toString(), true, false);
		assertEquals("dbsecret", config.getConfigById(id(DbEngineTypes.MySql)).password);
		assertFalse(Files.readString(file).contains("dbsecret"));

		DatabaseConfig loaded = new DatabaseConfig(system, "OTHER");
		assertTrue(loaded.load(file.toString()));
		assertEquals("dbsecret", loaded.getConfigById(id(DbEngineTypes.MySql)).password);
		// The loaded catalog comes from the file, replacing OTHER given to the constructor.
		assertEquals("FLEET", loaded.getStoreConfig().catalog);
		assertEquals(config.getStoreConfigs().size(), loaded.getStoreConfigs().size());

		List<DataStoreConfig> gui = loaded.getStoreConfigsGuiClone();
		// The GUI clone replaces a set password with twelve '#' while an empty password stays
		// empty, and the loaded config itself is left unchanged.
		assertEquals("############", gui.get(loaded.getStoreConfigs().indexOf(loaded.getConfigById(id(DbEngineTypes.MySql)))).password);
		assertEquals("", gui.get(0).password);
		assertEquals("dbsecret", loaded.getConfigById(id(DbEngineTypes.MySql)).password);
	}
}
