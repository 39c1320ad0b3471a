/*
 * Settings for one database store: engine type, location, credentials, catalog and locale. The
 * last compaction date is kept apart from them in a Java-serialized lastCompact.obj under path.
 * getLastDbCompact reads that file once per instance and caches the result. updateLastDbCompact
 * writes only the file and does not change the cached value. buildGuiClone round-trips the config
 * through JSON to get a separate copy with the password masked.
 */
package components.common.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreConfig {
	public int dbEngineType = DbEngineTypes.DerbyEmbedded.getValue();
	public String path = "";
	public String hostName = "";
	public String userName = "sa";
	public String password = "";
	public String catalog = Branding.agentSchemaName;
	public String port = "";
	public String serviceName = "";
	public String locale = Locale.getDefault().toString();
	public String ddlPath = "";
	public String logPath = "";

	@XmlTransient
	private Date lastDbCompact = null;
	@XmlTransient
	private boolean lastDbCompactLoaded = false;

	@JsonProperty
	public synchronized String getDbEngineName() {
		return DbEngineTypes.get(dbEngineType).getDisplayName();
	}

	@JsonProperty
	public synchronized boolean isEmbedded() {
		return DbEngineTypes.get(dbEngineType).isEmbedded();
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = true;
		DataStoreConfig thatDsc = (DataStoreConfig) obj;

		ret = ret & this.dbEngineType == thatDsc.dbEngineType;
		ret = ret & this.path.equals(thatDsc.path);
		ret = ret & this.hostName.equals(thatDsc.hostName);
		ret = ret & this.userName.equals(thatDsc.userName);
		ret = ret & this.password.equals(thatDsc.password);
		ret = ret & this.catalog.equals(thatDsc.catalog);
		ret = ret & this.port.equals(thatDsc.port);
		ret = ret & this.serviceName.equals(thatDsc.serviceName);

		return ret;
	}

	public void updateLastDbCompact(Date newLastCompact) {
		try {
			FileOutputStream fos = new FileOutputStream(path + "/lastCompact.obj");

			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(newLastCompact);
			out.close();
			fos.close();
		} catch (Exception ex) {
			// Write failures go to the error handler rather than the caller, so a failed update
			// goes unnoticed by callers.
			ErrorHandler.handleException(ex);
		}
	}

	public Date getLastDbCompact() {
		if (!lastDbCompactLoaded) {
			try {
				if (FileUtils.exists(path + "/lastCompact.obj")) {
					FileInputStream fis = new FileInputStream(path + "/lastCompact.obj");

					// Both streams are closed on exit, and read errors other than EOFException
					// reach the outer handler.
					try (fis; ObjectInputStream in = new ObjectInputStream(fis)) {
						lastDbCompact = (Date) in.readObject();
					} catch (EOFException e) {
						// an empty or truncated file leaves the date unset
					}
				}
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			}

			// The flag is set even after a failure, so the file is not read again for this
			// instance.
			lastDbCompactLoaded = true;
		}

		return lastDbCompact;
	}

	public DataStoreConfig buildGuiClone() throws JSONStreamException, IOException {
		String json = JSONMapper.toJSON(this);

		DataStoreConfig gui = JSONMapper.fromJSON(json, DataStoreConfig.class);

		// Only a non-empty password is masked, so the copy still shows whether a password is set.
		if (!StringUtils.isNullOrEmpty(gui.password))
			gui.password = "############";

		return gui;
	}

}
