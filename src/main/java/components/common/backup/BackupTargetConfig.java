/*
 * Describes where and how backups are written: a target path that is also parsed into a URL,
 * credentials, interval choice, retention count and run hour. It turns the interval choice into a
 * TaskIntervalConfig. The password is held decoded in memory, encoded only while a save runs and
 * then put back; loading decodes it. There are two load and save pairs: overrides that go through
 * ConfigBase, and overloads that join a directory with a file name and use XMLMapper directly.
 * Load, save and the field accessors are synchronized on the instance.
 */
package components.common.backup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class BackupTargetConfig extends ConfigBase {

	/**
	 * Stamped into version by the file-name save overload.
	 */
	protected int currentVersion() {
		return 0;
	}

	@ObjectPropertyChange
	private String backupUncPath = "";

	@ObjectPropertyChange
	private String backupLogin = "";

	@ObjectPropertyChange
	private String backupPassword = "";

	/**
	 * Set only in setBackupUncPath; null when the path is empty, and an sftp scheme is stored as
	 * ftp.
	 */
	private URL url;

	/**
	 * Holds a BackupIntervalEnum value.
	 */
	private int backupInterval = BackupIntervalEnum.Daily.getValue();

	private int backupsToKeep = 5;

	/**
	 * Passed to the scheduler config for the Daily, Weekly and Monthly choices.
	 */
	private int runHour = 13;

	/**
	 * Set from the sftp scheme in setBackupUncPath, or directly through setSSH.
	 */
	private boolean isSSH = false;

	@XmlTransient
	public String getUNCPath() {
		if (url == null)
			return "";
		return url.getPath();
	}

	@XmlTransient
	public String getUncProtocol() {
		if (url == null)
			return "";
		if (url.getProtocol().toLowerCase().startsWith("ftp") && isSSH)
			return "sftp";
		return url.getProtocol();
	}

	@XmlTransient
	public String getUncHost() {
		if (url == null)
			return "";
		return url.getHost();
	}

	@XmlTransient
	public int getUncPort() {
		if (url == null)
			return 0;
		// URL reports -1 when no port is given. For sftp that becomes 22; other protocols return
		// -1 as is.
		if (url.getProtocol().toLowerCase().startsWith("ftp") && isSSH && url.getPort() == -1)
			return 22;
		return url.getPort();
	}

	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean success = super.load(path);
		// The file holds the encoded password; keep the decoded form in memory. A failed load
		// leaves the password as it was.
		if (success)
			backupPassword = decodePassword(backupPassword);

		return success;
	}

	@Override
	public synchronized void save(String filePath, boolean updateTimestamp, boolean onlyOnChange) throws Exception {
		// Keeps the decoded password so the finally block can restore it after writing.
		String oldPwd = backupPassword;
		if (!StringUtils.isNullOrEmpty(backupPassword)) {
			backupPassword = encodePassword(backupPassword);
		} else {
			// When the password counts as unset, it is restored as "", so a null password becomes
			// "" after a save.
			oldPwd = "";
		}

		try {
			super.save(filePath, updateTimestamp, onlyOnChange);
		} finally {
			backupPassword = oldPwd;
		}
	}

	public synchronized boolean load(String path, String fileName) throws XMLStreamException, IOException {
		// The existence check does not follow a symbolic link at the final path.
		path = path + "/" + fileName;

		Path checkPath = Paths.get(path, "");
		if (Files.exists(checkPath, LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(path, this);
				// The password is decoded only after a successful read; a failure is logged and
				// rethrown.
				backupPassword = decodePassword(backupPassword);
				return true;
			} catch (Exception e) {
				LogManager.logger.getLog().severe("Failed to load Configfile: " + path);
				throw e;
			}
		}
		// A missing file returns false and leaves every field unchanged.
		return false;
	}

	public synchronized void save(String path, boolean updateTimestamp, String fileName) throws XMLStreamException, IOException {
		String oldPwd = backupPassword;
		if (!StringUtils.isNullOrEmpty(backupPassword)) {
			backupPassword = encodePassword(backupPassword);
		} else {
			oldPwd = "";
		}

		// Version and timestamp are set before writing, so they stay changed even if the write
		// fails.
		this.version = currentVersion();

		path = path + "/" + fileName;

		if (updateTimestamp) {
			updateTimestamp();
		}

		// Flag brackets the write so serialization-aware getters in the base class can tell it is
		// in progress; it is cleared and the password restored even when the write fails.
		inSerialize = true;
		try {
			XMLMapper.toXMLFile(this, path);
		} finally {
			inSerialize = false;
			backupPassword = oldPwd;
		}
	}

	public synchronized String getBackupUncPath() {
		return backupUncPath;
	}

	/**
	 * The field keeps the new text even if URL parsing then throws; in that case url keeps its
	 * previous value.
	 */
	public synchronized void setBackupUncPath(String backupUncPath) throws MalformedURLException {
		this.backupUncPath = backupUncPath;

		if (StringUtils.isNullOrEmpty(backupUncPath)) {
			// Clearing url makes the Unc getters return "" or 0; isSSH is left as it was.
			url = null;
		} else {
			// Sets isSSH from the scheme and rewrites sftp to ftp so URL parsing succeeds; the
			// original text stays in backupUncPath.
			isSSH = backupUncPath.toLowerCase().startsWith("sftp://");
			if (isSSH) {
				backupUncPath = backupUncPath.replaceAll("(?i)sftp://", "ftp://");
			}
			url = new URL(backupUncPath);
		}
	}

	public synchronized String getBackupLogin() {
		return backupLogin;
	}

	public synchronized void setBackupLogin(String backupLogin) {
		this.backupLogin = backupLogin;
	}

	public synchronized String getBackupPassword() {
		return backupPassword;
	}

	public synchronized void setBackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}

	public synchronized int getBackupInterval() {
		return backupInterval;
	}

	public synchronized void setBackupInterval(int backupInterval) {
		this.backupInterval = backupInterval;
	}

	public synchronized int getBackupsToKeep() {
		return backupsToKeep;
	}

	public synchronized void setBackupsToKeep(int backupsToKeep) {
		this.backupsToKeep = backupsToKeep;
	}

	public synchronized boolean isSSH() {
		return isSSH;
	}

	public synchronized void setSSH(boolean isSSH) {
		this.isSSH = isSSH;
	}

	@XmlTransient
	public TaskIntervalConfig getAutoBackupIntervalConfig() {
		// Every choice gets interval 1 and run minute 30; the switch adds the unit, the day and
		// hour flags, and the run hour.
		TaskIntervalConfig config = new TaskIntervalConfig();
		config.interval = 1;
		config.runMinute = 30;
		// Off (value 0) reaches the default branch, so only the interval and run minute are set.
		switch (BackupIntervalEnum.get(backupInterval)) {
			case Daily: {
				config.intervalUnit = IntervalUnitEnum.Day.getValue();

				config.setDays(true);
				config.setHours(false);
				config.setHour(runHour, true);
				break;
			}
			case Monthly: {
				config.intervalUnit = IntervalUnitEnum.Month.getValue();

				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour, true);

				// First run is set to day 1 of the current month, keeping the current time of day.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.set(Calendar.DAY_OF_MONTH, 1);
				config.firstRun = cal.getTime();
				break;
			}
			case Weekly: {
				config.intervalUnit = IntervalUnitEnum.Week.getValue();

				config.setDays(false);
				config.setHours(false);
				config.setHour(runHour, true);

				// Weekly backups are set to run on Friday.
				config.runFriday = true;

				break;
			}
			default: {
				break;
			}
		}
		return config;
	}

	@Override
	public boolean equals(Object compObj) {
		// Compares retention, interval, login, password and path text; url, isSSH and runHour are
		// not compared.
		BackupTargetConfig backupTargetConfigOther = (BackupTargetConfig) compObj;
		if (backupTargetConfigOther.backupsToKeep != this.backupsToKeep)
			return false;
		if (backupTargetConfigOther.backupInterval != this.backupInterval)
			return false;
		if (!backupTargetConfigOther.backupLogin.equals(this.backupLogin))
			return false;
		if (!backupTargetConfigOther.backupPassword.equals(this.backupPassword))
			return false;
		if (!backupTargetConfigOther.backupUncPath.equals(this.backupUncPath))
			return false;
		return true;
	}

	@XmlTransient
	public synchronized int getRunHour() {
		return runHour;
	}

	public synchronized void setRunHour(int runHour) {
		this.runHour = runHour;
	}
}
