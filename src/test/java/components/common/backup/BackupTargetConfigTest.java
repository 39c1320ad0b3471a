/*
 * Checks BackupTargetConfig: how a backup URL is split into protocol, host, port and path, with
 * SFTP switching and default ports; that saving to a file encodes the password and that loading
 * restores it; and which TaskIntervalConfig the daily, weekly and monthly plans yield. Logging is
 * installed once before all tests, and each test gets its own temporary folder.
 */
package components.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTargetConfigTest {

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@Test
	void uncPathGivesProtocolHostPortAndPath() throws Exception {
		BackupTargetConfig config = new BackupTargetConfig();
		config.setBackupUncPath("file:///srv/backups");
		assertEquals("file", config.getUncProtocol());
		// A file URL has no host, and the port is -1 when none is given.
		assertEquals("", config.getUncHost());
		assertEquals(-1, config.getUncPort());
		assertEquals("/srv/backups", config.getUNCPath());

		config.setBackupUncPath("ftp://nas.local:2121/fleet/backups");
		assertEquals("ftp", config.getUncProtocol());
		assertEquals("nas.local", config.getUncHost());
		assertEquals(2121, config.getUncPort());
		assertEquals("/fleet/backups", config.getUNCPath());

		// An upper case SFTP scheme still turns SSH on, while the stored text keeps its original
		// case.
		config.setBackupUncPath("SFTP://nas.local/fleet");
		assertTrue(config.isSSH());
		assertEquals("sftp", config.getUncProtocol());
		// SFTP without a port gives 22.
		assertEquals(22, config.getUncPort());
		assertEquals("SFTP://nas.local/fleet", config.getBackupUncPath());
		// Setting an ftp URL turns SSH off again, and the port falls back to -1.
		config.setBackupUncPath("ftp://nas.local/fleet");
		assertEquals("ftp", config.getUncProtocol());
		assertEquals(-1, config.getUncPort());

		BackupTargetConfig ssh = new BackupTargetConfig();
		ssh.setBackupUncPath("ftp://nas.local:2222/fleet");
		// Turning SSH on makes an ftp URL report sftp, but a port given in the URL is kept.
		ssh.setSSH(true);
		assertEquals("sftp", ssh.getUncProtocol());
		assertEquals(2222, ssh.getUncPort());

		// An empty URL gives an empty protocol and port 0, not -1.
		config.setBackupUncPath("");
		assertEquals("", config.getUncProtocol());
		assertEquals(0, config.getUncPort());
	}

	@Test
	void saveAndLoadKeepThePasswordEncodedInTheFile() throws Exception {
		BackupTargetConfig config = new BackupTargetConfig();
		config.setBackupUncPath("sftp://nas.local/fleet");
		config.setBackupLogin("backup");
		// A password with a non-ASCII letter checks that encoding and decoding keep every
		// character.
		config.setBackupPassword("sécret");
		config.setBackupsToKeep(7);
		config.setBackupInterval(BackupIntervalEnum.Weekly.getValue());

		Path file = dir.resolve("backup.xml");
		config.save(file.toString(), true, false);
		// Saving leaves the password in memory in plain text; only the file holds the encoded
		// form.
		assertEquals("sécret", config.getBackupPassword());
		String xml = Files.readString(file);
		assertFalse(xml.contains("sécret"));
		BackupTargetConfig loaded = new BackupTargetConfig();
		assertTrue(loaded.load(file.toString()));
		assertTrue(loaded.equals(config));
		assertEquals("sftp", loaded.getUncProtocol());

		// The second save form writes to a folder and file name; its content equals the first save
		// apart from recordTimestamp, which differs between saves.
		config.save(dir.toString(), false, "other.xml");
		assertEquals(xml.replaceAll("<recordTimestamp>.*</recordTimestamp>", ""),
				Files.readString(dir.resolve("other.xml")).replaceAll("<recordTimestamp>.*</recordTimestamp>", ""));
		BackupTargetConfig other = new BackupTargetConfig();
		assertTrue(other.load(dir.toString(), "other.xml"));
		assertEquals("sécret", other.getBackupPassword());
		assertEquals(7, other.getBackupsToKeep());
		// Loading a missing file returns false by either form and keeps the values loaded before.
		assertFalse(other.load(dir.toString(), "missing.xml"));
		assertFalse(other.load(dir.resolve("missing.xml").toString()));
		assertEquals("sécret", other.getBackupPassword());

		other.setBackupsToKeep(3);
		// equals compares backupsToKeep, so changing it breaks equality.
		assertFalse(other.equals(config));
	}

	@Test
	void autoBackupPlans() {
		BackupTargetConfig config = new BackupTargetConfig();
		// With run hour 22 every plan runs at 22:30.
		config.setRunHour(22);
		config.setBackupInterval(BackupIntervalEnum.Daily.getValue());
		TaskIntervalConfig daily = config.getAutoBackupIntervalConfig();
		assertEquals(IntervalUnitEnum.Day.getValue(), daily.intervalUnit);
		assertEquals(30, daily.runMinute);
		assertEquals(22, daily.getRunHour());
		// A daily plan runs every day of the week, Sunday too.
		assertTrue(daily.runOnDay(Calendar.SUNDAY));

		config.setBackupInterval(BackupIntervalEnum.Weekly.getValue());
		TaskIntervalConfig weekly = config.getAutoBackupIntervalConfig();
		assertEquals(IntervalUnitEnum.Week.getValue(), weekly.intervalUnit);
		// A weekly plan runs on Friday and not on Monday.
		assertTrue(weekly.runOnDay(Calendar.FRIDAY));
		assertFalse(weekly.runOnDay(Calendar.MONDAY));
		assertEquals(22, weekly.getRunHour());

		config.setBackupInterval(BackupIntervalEnum.Monthly.getValue());
		TaskIntervalConfig monthly = config.getAutoBackupIntervalConfig();
		assertEquals(IntervalUnitEnum.Month.getValue(), monthly.intervalUnit);
		Calendar first = Calendar.getInstance();
		first.setTime(monthly.firstRun);
		// A monthly plan has its first run on the first day of a month.
		assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
		assertEquals(22, monthly.getRunHour());
	}
}
