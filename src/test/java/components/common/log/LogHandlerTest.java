/*
 * Tests LogHandler, which creates one java.util.logging logger per module, each writing to its own
 * rolling file named <name>.0 in the log folder; the auth log goes to a separate folder. Optional
 * loggers are set up through their init methods before use. The tests also check that handlers
 * whose files cannot be opened are skipped on close, level filtering in MultiTargetHandler,
 * capture of System.out, pruning of custom log files, and the copy of records sent to a syslog
 * server over UDP.
 */
package components.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;

import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class LogHandlerTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	@Test
	void everyModuleLogsIntoItsOwnRollingFile() throws Exception {
		TestSystemConfig config = new TestSystemConfig();
		LogHandler handler = new LogHandler(config);
		handler.initLogScheduler();
		handler.initLogSync();
		handler.initLogAuth();
		handler.initLogOrder();
		handler.initLogDefinition();
		handler.initLogExtension();
		handler.initLogInterface();

		handler.getLog().info("main record");
		// FINEST is below the handler's level, so this record must not reach the file.
		handler.getLog().finest("too fine");
		handler.getLogMail().info("mail record");
		handler.getLogPerformance().info("performance record");
		handler.getLogScheduler().info("scheduler record");
		handler.getLogSync().info("sync record");
		handler.getLogAuth().info("auth record");
		handler.getLogOrder().info("order record");
		handler.getLogDefinition().info("definition record");
		handler.getLogExtension().info("extension record");
		handler.getLogInterface().info("interface record");
		handler.getLog();

		// The JVM log manager must be the project's MyLogManager.
		assertTrue(java.util.logging.LogManager.getLogManager() instanceof MyLogManager);
		String path = config.getLogFilesPath() + "/";
		String main = read(path + "agent.0");
		assertTrue(main.contains("[INFO][agent] - main record"), main);
		assertFalse(main.contains("too fine"));
		assertTrue(read(path + "maillog.0").contains("mail record"));
		assertTrue(read(path + "performancelog.0").contains("performance record"));
		assertTrue(read(path + "schedulerlog.0").contains("scheduler record"));
		assertTrue(read(path + "synclog.0").contains("sync record"));
		assertTrue(read(config.getAuthLogFilesPath() + "/authlog.0").contains("auth record"));
		assertTrue(read(path + "orderlog.0").contains("order record"));
		assertTrue(read(path + "definitionlog.0").contains("definition record"));
		assertTrue(read(path + "extensionlog.0").contains("extension record"));
		assertTrue(read(path + "interfacelog.0").contains("interface record"));
	}

	@Test
	void handlersThatCouldNotOpenAreSkippedOnClose() throws Exception {
		TestSystemConfig config = new TestSystemConfig();
		// A directory with the handler's file name blocks the file from being opened, so the main
		// and scheduler handlers fail.
		new File(config.getLogFilesPath(), "agent.0").mkdirs();
		new File(config.getLogFilesPath(), "schedulerlog.0").mkdirs();
		LogHandler handler = new LogHandler(config);
		handler.initLogScheduler();
		// The mail log is opened by the constructor, so its lock file already exists.
		assertTrue(new File(config.getLogFilesPath(), "maillog.0.lck").exists());
		handler.finalize();
		// the mail log after the failed main log is closed, so its lock is gone
		assertFalse(new File(config.getLogFilesPath(), "maillog.0.lck").exists());
		// Closing the scheduler log after its handler failed to open must not throw.
		handler.closeLogScheduler();
	}

	@Test
	void aHandlerPublishesOnlyWhatItsLevelLets() throws Exception {
		TestSystemConfig config = new TestSystemConfig();
		MultiTargetHandler handler = new MultiTargetHandler(config.getLogFilesPath() + "/levels", 100000, 1, false);
		handler.setFormatter(new java.util.logging.SimpleFormatter());
		// With the level at WARNING, the INFO record is dropped and only the warning is written.
		handler.setLevel(java.util.logging.Level.WARNING);
		handler.publish(new java.util.logging.LogRecord(java.util.logging.Level.INFO, "info record"));
		handler.publish(new java.util.logging.LogRecord(java.util.logging.Level.WARNING, "warning record"));
		handler.flush();
		String written = read(config.getLogFilesPath() + "/levels");
		assertTrue(written.contains("warning record"));
		assertFalse(written.contains("info record"));
	}

	@Test
	void standardOutputGoesToTheMainLog() throws Exception {
		TestSystemConfig config = new TestSystemConfig();
		LogHandler handler = new LogHandler(config);
		PrintStream out = System.out;
		try {
			// initLogStdOut replaces System.out; the original is restored in finally so later
			// output is not captured.
			handler.initLogStdOut();
			System.out.println("printed line");
		} finally {
			System.setOut(out);
		}
		handler.getLog();
		// Printed lines are tagged STDOUT instead of a level.
		assertTrue(read(config.getLogFilesPath() + "/agent.0").contains("[STDOUT][agent] - printed line"));
	}

	@Test
	void cleanCustomLogsKeepsTheNewestFilesOfEachKind() throws Exception {
		TestSystemConfig config = new TestSystemConfig();
		// With 5 kept, the seven scanlog files, each one minute newer than the one before, lose
		// the two oldest, indices 0 and 1.
		config.maxLogfiles = 5;
		LogHandler handler = new LogHandler(config);
		for (int i = 0; i < 7; i++) {
			File scan = new File(config.getLogFilesPath(), "scanlog_" + i + ".txt");
			scan.createNewFile();
			scan.setLastModified(1000000000000L + i * 60000L);
		}
		File other = new File(config.getLogFilesPath(), "other_1.txt");
		other.createNewFile();
		// The single other_ file is older than every scanlog file yet stays, since files are
		// counted per kind.
		other.setLastModified(1000L);

		handler.cleanCustomLogs();
		assertFalse(new File(config.getLogFilesPath(), "scanlog_0.txt").exists());
		assertFalse(new File(config.getLogFilesPath(), "scanlog_1.txt").exists());
		for (int i = 2; i < 7; i++)
			assertTrue(new File(config.getLogFilesPath(), "scanlog_" + i + ".txt").exists());
		assertTrue(other.exists());
	}

	@Test
	void withSyslogTheRecordsAlsoGoToTheSyslogServer() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
			// The timeout keeps receive from blocking the test forever if no datagram arrives.
			server.setSoTimeout(10000);
			TestSystemConfig config = new TestSystemConfig();
			config.syslog = true;
			config.syslogPort = server.getLocalPort();
			LogHandler handler = new LogHandler(config);

			handler.getLog().warning("disk full");
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			server.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// The message has a syslog header with priority 12 and version 1, then the host and
			// app fields and the formatted record.
			assertTrue(message.startsWith("<12>1 "), message);
			assertTrue(message.contains(" testhost test "), message);
			assertTrue(message.contains("[WARNING][agent] - disk full"), message);
			// Syslog is sent in addition to the file, not instead of it.
			assertTrue(read(config.getLogFilesPath() + "/agent.0").contains("disk full"));
		}
	}
}
