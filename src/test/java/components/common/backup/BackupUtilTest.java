/*
 * Drives BackupUtil end to end against three kinds of target: a local folder given as a file URI,
 * an embedded FTP server and an embedded SSH server with SFTP. Before each test a temporary tree
 * is created with a data/db folder holding one script file and a data/tmp folder meant to be left
 * out. uploadAndClean holds the shared sequence: build, upload, seed older archives, clean the
 * target, then clean the local sources. Each test supplies only a target configuration and the
 * folder where uploaded files should end up. The SFTP test also moves user.home so that host key
 * checking reads a known_hosts file the test controls.
 */
package components.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupUtilTest {

	@TempDir
	Path dir;
	/**
	 * Local folder where BackupUtil writes the zips before uploading; recreated under the fresh
	 * temp dir for every test.
	 */
	Path archives;
	/**
	 * Upload destination for the folder and FTP tests; the SFTP test uses dir/remote instead.
	 */
	Path target;

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@BeforeEach
	void folders() throws Exception {
		archives = Files.createDirectories(dir.resolve("archives"));
		target = Files.createDirectories(dir.resolve("target"));
		Path data = Files.createDirectories(dir.resolve("data/db"));
		Files.writeString(data.resolve("db.script"), "CREATE TABLE X");
		// The tmp file exists only so the exclusion passed to buildArchive can be checked.
		Files.writeString(Files.createDirectories(dir.resolve("data/tmp")).resolve("scratch"), "skip");
	}

	/**
	 * All three servers accept only backup/secret, so every target shares these credentials. A
	 * keep count of 2 is what decides which files survive cleanArchives.
	 */
	private static BackupTargetConfig config(String uncPath) throws Exception {
		BackupTargetConfig config = new BackupTargetConfig();
		config.setBackupUncPath(uncPath);
		config.setBackupLogin("backup");
		config.setBackupPassword("secret");
		config.setBackupsToKeep(2);
		return config;
	}

	/**
	 * Builds both kinds of archive, uploads them next to three older db_ archives in the target
	 * folder and cleans all but the newest two of each name there.
	 */
	private void uploadAndClean(BackupTargetConfig config, Path folder) throws Exception {
		// The same instance must do the build, upload and both cleanups, because getArchives and
		// the later steps work on the archives this instance built.
		BackupUtil util = new BackupUtil(config, archives.toString());
		util.buildArchive("db_", dir.resolve("data/db").toString());
		// The base dir makes entry names relative to dir, and "tmp" drops data/tmp;
		// archivesGoToAFolder checks the result is the single entry data/db/db.script.
		util.buildArchive("data_", dir.resolve("data").toString(), dir.toString(), new String[] { "tmp" });
		List<String> built = util.getArchives();
		// Archives are listed in build order, so index 0 is the db_ zip; its name is the prefix, a
		// date and a time, then .zip.
		assertTrue(built.get(0).matches("db_\\d{8}_\\d{6}\\.zip"), built.get(0));

		util.uploadArchives();
		// Equal sizes on both sides show each archive arrived whole.
		for (String archive : built)
			assertEquals(Files.size(archives.resolve(archive)), Files.size(folder.resolve(archive)));
		// Three older db_ archives are added with modification times one day apart, so day 3 is
		// the newest of them.
		for (int day = 1; day <= 3; day++) {
			Path old = Files.writeString(folder.resolve("db_2020010" + day + "_120000.zip"), "old");
			Files.setLastModifiedTime(old, FileTime.fromMillis(1577880000000L + day * 86400000L));
		}
		// With two kept per prefix, db_ keeps the freshly built archive and the day 3 file, and
		// drops days 1 and 2. data_ has only one file, so nothing goes.
		util.cleanArchives(List.of("db_", "data_"));
		assertEquals(Set.of(built.get(0), built.get(1), "db_20200103_120000.zip"), names(folder));

		// Removes the local zips once they are uploaded, leaving the archives folder empty.
		util.cleanArchiveSources();
		assertEquals(Set.of(), names(archives));
	}

	private static Set<String> names(Path folder) throws Exception {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void archivesGoToAFolder() throws Exception {
		uploadAndClean(config(target.toUri().toString()), target);

		// A second instance builds a fresh data_ archive so its entries can be read back without
		// the first run's cleanup getting in the way.
		BackupUtil util = new BackupUtil(config(target.toUri().toString()), archives.toString());
		util.buildArchive("data_", dir.resolve("data").toString(), dir.toString(), new String[] { "tmp" });
		try (ZipFile zip = new ZipFile(archives.resolve(util.getArchives().get(0)).toFile())) {
			assertEquals(List.of("data/db/db.script"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}
	}

	/**
	 * Binding port 0 lets the OS choose a free port, which is released when the socket closes so
	 * the FTP listener can take it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void archivesGoToAnFtpServer() throws Exception {
		int port = freePort();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("secret");
		// The FTP root is the temp dir, so the path /target in the URL maps to the target folder.
		user.setHomeDirectory(dir.toString());
		// Without write permission the server would refuse both the upload and the deletes made by
		// cleanArchives.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			uploadAndClean(config("ftp://localhost:" + port + "/target"), target);
		} finally {
			server.stop();
		}
	}

	@Test
	void archivesGoToAnSftpServer() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		// Port 0 makes the server pick its own port, which getPort reports after start.
		sshd.setPort(0);
		// The host key is generated into the temp dir; the same key is later written to
		// known_hosts.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		sshd.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The SFTP view is rooted at dir, so /remote in the URL is dir/remote on disk.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir));
		sshd.start();
		// Saved so the real home can be restored in finally, because the property is changed for
		// the whole JVM.
		String home = System.getProperty("user.home");
		try {
			// a server not among the user's known hosts gets nothing
			System.setProperty("user.home", dir.toString());
			// With no known_hosts under the new home, the server's key cannot be verified.
			BackupUtil unknown = new BackupUtil(config("sftp://localhost:" + sshd.getPort() + "/remote"), archives.toString());
			unknown.buildArchive("db_", dir.resolve("data/db").toString());
			assertThrows(com.jcraft.jsch.JSchException.class, unknown::uploadArchives);
			assertFalse(Files.exists(dir.resolve("remote")));
			// Removes the zip built by the rejected attempt so it does not stay in the archives
			// folder that uploadAndClean expects to be empty at its end.
			unknown.cleanArchiveSources();

			// The entry has the form [host]:port followed by the public key, which is how
			// known_hosts records a server on a non-default port.
			Files.writeString(Files.createDirectories(dir.resolve(".ssh")).resolve("known_hosts"), "[localhost]:" + sshd.getPort() + " "
					+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
			// the target folder is created by the upload
			uploadAndClean(config("sftp://localhost:" + sshd.getPort() + "/remote"), dir.resolve("remote"));

			// An ftp URL with the SSH flag set is pointed at the SSH server, so a successful run
			// shows the flag makes the upload go over SFTP.
			BackupTargetConfig ftpWithSsh = config("ftp://localhost:" + sshd.getPort() + "/remote");
			ftpWithSsh.setSSH(true);
			// Clears the previous run's uploads; otherwise extra db_ and data_ files would change
			// what cleanArchives keeps and fail the exact set check.
			for (String name : names(dir.resolve("remote")))
				Files.delete(dir.resolve("remote").resolve(name));
			uploadAndClean(ftpWithSsh, dir.resolve("remote"));
		} finally {
			System.setProperty("user.home", home);
			sshd.stop();
		}
	}
}
