package components.base.config;

import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Base64;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A configuration kept as an XML file, with the format version and the time of its last change.
 */
public abstract class Config {
	/**
	 * Set by save from currentVersion. After load it holds the version read from the file, so
	 * subclass code can recognize an older format.
	 */
	public int version;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/**
	 * True while the config is being written.
	 */
	protected boolean inSerialize = false;

	/**
	 * The format version written with the config.
	 */
	protected abstract int currentVersion();

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Fills this config from the file; false when there is no file.
	 */
	public synchronized boolean load(String path) throws Exception {
		// A missing file leaves every field as it was.
		if (!FileUtils.exists(path))
			return false;
		XMLMapper.updateFromXMLFile(path, this);
		return true;
	}

	/**
	 * Writes this config to the file. With onlyOnChange nothing is written, and the timestamp
	 * stays, when the file already holds the same content.
	 */
	public synchronized void save(String path, boolean updateTimestamp, boolean onlyOnChange) throws Exception {
		// Set before the comparison so that an unchanged config, which would be written in the
		// current version, compares equal to its file.
		version = currentVersion();
		// Compared before the timestamp is renewed, since a new timestamp would always differ from
		// the file.
		if (onlyOnChange && FileUtils.exists(path)
				&& XMLMapper.toXML(this).equals(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)))
			return;
		if (updateTimestamp)
			updateTimestamp();
		// Lets subclass code running during marshalling tell a write apart. The finally block
		// clears it even when writing fails.
		inSerialize = true;
		try {
			XMLMapper.toXMLFile(this, path);
		} finally {
			inSerialize = false;
		}
	}

	/**
	 * The form in which a password is stored in the file.
	 */
	protected String encodePassword(String password) {
		// Null and empty pass through unchanged, so an unset password stays unset in the file.
		if (password == null || password.isEmpty())
			return password;
		// Base64 of the UTF-8 bytes, reversible by decodePassword without any key; e.g. "a:"
		// becomes "YTo=".
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	protected String decodePassword(String password) {
		if (password == null || password.isEmpty())
			return password;
		// Throws IllegalArgumentException when the stored text is not valid Base64.
		return new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
	}
}
