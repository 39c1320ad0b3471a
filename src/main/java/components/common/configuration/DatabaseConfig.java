/*
 * Holds the selected database engine type and one DataStoreConfig per engine, read and written
 * through the inherited Config load and save. Constructors seed the list from DbEngineTypes,
 * either with paths only or with connection details copied from another config. buildStoreConfigs
 * later reconciles the list with which engine types are disabled. getStoreConfig picks the entry
 * whose dbEngineType equals dbEngine, so the two must stay consistent. Passwords are decoded after
 * load and encoded only for the duration of save, and every accessor is synchronized on the
 * instance.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mapper.JSONStreamException;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Persists the current database engine and store configs
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConfig extends ConfigBase {

	protected int currentVersion()
	{
		return 0;
	}
	
	/**
	 * current database engine type
	 */
	private int dbEngine = DbEngineTypes.HSQLEmbedded.getValue();

	/**
	 * compact database on start
	 */
	private boolean compactOnStart = false;

	/**
	 * defragment database on start
	 */
	private boolean defragOnStart = false;

	/**
	 * compact database on stop
	 */
	private boolean compactOnStop = false;

	/**
	 * store configs list
	 */
	private List<DataStoreConfig> storeConfigs = new ArrayList<DataStoreConfig>();

	/**
	 * No-argument constructor: storeConfigs stays empty and dbEngine keeps the embedded HSQL
	 * default.
	 */
	private DatabaseConfig() {
		super();
	}

	/**
	 * Adds one entry per DbEngineTypes value, disabled ones included. Only embedded engines
	 * receive a file path, every entry gets the DDL path, the log path and the database name as
	 * catalog, and dbEngine keeps its default.
	 */
	public DatabaseConfig(ISystemConfig systemConfig, String databaseName) {
		super();
		// The list field was just initialised empty, so inside a constructor this branch always
		// runs.
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes dbEngineType : DbEngineTypes.values()) {
				DataStoreConfig config = new DataStoreConfig();
				config.dbEngineType = dbEngineType.getValue();
				if (dbEngineType.isEmbedded())
					config.path = systemConfig.getEmbeddedDbPath();
				config.ddlPath = systemConfig.getDdlPath();
				config.logPath = systemConfig.getLogFilesPath();
				config.catalog = databaseName;

				storeConfigs.add(config);
			}
		}

	}

	/**
	 * Same seeding as the ISystemConfig constructor, but with the three paths passed in directly.
	 */
	public DatabaseConfig(String databaseName, String embeddedDbPath, String ddlPath, String logPath) {
		super();
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes dbEngineType : DbEngineTypes.values()) {
				DataStoreConfig config = new DataStoreConfig();
				config.dbEngineType = dbEngineType.getValue();
				if (dbEngineType.isEmbedded())
					config.path = embeddedDbPath;
				config.ddlPath = ddlPath;
				config.logPath = logPath;
				config.catalog = databaseName;
				storeConfigs.add(config);
			}
		}
	}

	/**
	 * Builds a config for another database name and other paths. Only engine types that
	 * sourceConfig already has an entry for are added, each taking host, port, service name, user
	 * and password from the source, and the selected engine is copied as well; sourceConfig must
	 * be non-null.
	 */
	public DatabaseConfig(String databaseName, String embeddedDbPath, String ddlPath, String logPath, DatabaseConfig sourceConfig) {
		super();
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes dbEngineType : DbEngineTypes.values()) {
				DataStoreConfig config = new DataStoreConfig();
				DataStoreConfig sConfig = sourceConfig.getConfigById(dbEngineType.getValue());
				if (sConfig!=null)
				{
					config.dbEngineType = dbEngineType.getValue();
					if (dbEngineType.isEmbedded())
						config.path = embeddedDbPath;
					config.ddlPath = ddlPath;
					config.logPath = logPath;
					config.catalog = databaseName;
					
					config.hostName = sConfig.hostName;
					config.password = sConfig.password;
					config.serviceName = sConfig.serviceName;
					config.userName = sConfig.userName;
					config.port = sConfig.port;
					storeConfigs.add(config);
				}
			}
		}
		this.dbEngine = sourceConfig.dbEngine;
	}

	/**
	 * Seeds every engine type but copies connection details only into the entry whose type matches
	 * sourceConfig.dbEngineType, and that type becomes the selected engine. For example, a source
	 * of type 3 fills only the type-3 entry, while the others get paths and catalog only.
	 */
	public DatabaseConfig(String databaseName, String embeddedDbPath, String ddlPath, String logPath, DataStoreConfig sourceConfig) {
		super();
		if (storeConfigs.size() == 0) {
			for (DbEngineTypes dbEngineType : DbEngineTypes.values()) {
				DataStoreConfig config = new DataStoreConfig();
				config.dbEngineType = dbEngineType.getValue();
				if (dbEngineType.isEmbedded())
					config.path = embeddedDbPath;
				config.ddlPath = ddlPath;
				config.logPath = logPath;
				config.catalog = databaseName;
				if (dbEngineType.getValue()==sourceConfig.dbEngineType)
				{
					config.hostName = sourceConfig.hostName;
					config.password = sourceConfig.password;
					config.serviceName = sourceConfig.serviceName;
					config.userName = sourceConfig.userName;
					config.port = sourceConfig.port;
				}
				storeConfigs.add(config);
			}
		}
		this.dbEngine = sourceConfig.dbEngineType;
	}

	public synchronized int getDbEngine() {
		return dbEngine;
	}

	public synchronized void setDbEngine(int dbEngineType) {
		this.dbEngine = dbEngineType;
	}

	/**
	 * Returns the first entry matching dbEngine, or null when none does, for example after
	 * buildStoreConfigs removed the entry of a now-disabled engine. XmlTransient keeps it out of
	 * the XML form.
	 */
	@XmlTransient
	public synchronized DataStoreConfig getStoreConfig() {
		DataStoreConfig result = null;
		for (DataStoreConfig config : storeConfigs)
			if (config.dbEngineType == dbEngine) {
				result = config;
				break;
			}
		return result;
	}

	/**
	 * Linear search that returns null when no entry has that engine type.
	 */
	public synchronized DataStoreConfig getConfigById(int dbEngineType) {
		DataStoreConfig result = null;
		for (DataStoreConfig config : storeConfigs)
			if (config.dbEngineType == dbEngineType) {
				result = config;
				break;
			}
		return result;
	}

	/**
	 * Removes only the first matching entry and ignores absent types.
	 */
	public synchronized void removeConfigById(int dbEngineType) {
		DataStoreConfig itemToRemove = null;
		for (DataStoreConfig config : storeConfigs)
			if (config.dbEngineType == dbEngineType) {
				itemToRemove = config;
				break;
			}
		if (itemToRemove!=null)
			storeConfigs.remove(itemToRemove);
		
	}

	/**
	 * Swaps the matching entry for value at the same index, so list order is kept. Nothing is
	 * added when no entry matches, and value's own dbEngineType is not checked against the
	 * argument.
	 */
	public synchronized void setConfigById(int dbEngineType, DataStoreConfig value) {
		DataStoreConfig itemToReplace = null;
		for (DataStoreConfig config : storeConfigs)
			if (config.dbEngineType == dbEngineType) {
				itemToReplace = config;
				break;
			}
		if (itemToReplace!=null)
		{
			int ix = storeConfigs.indexOf(itemToReplace);
			storeConfigs.remove(ix);
			storeConfigs.add(ix, value);
		}
		
	}

	/**
	 * Returns the internal list itself, so changes made through it affect this config and are not
	 * guarded by its lock. It is excluded from JSON.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigs() {
		return storeConfigs;
	}

	@JsonIgnore
	public synchronized void setStoreConfigs(List<DataStoreConfig> configs) {
		this.storeConfigs = configs;
	}

	/**
	 * Returns a new list holding buildGuiClone of each entry, in the same order, rather than the
	 * stored list.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone() throws JSONStreamException, IOException {
		List<DataStoreConfig> clones = new ArrayList<DataStoreConfig>();
		for (DataStoreConfig config : storeConfigs) {
			clones.add(config.buildGuiClone());
		}
		return clones;
	}

	public synchronized boolean isCompactOnStart() {
		return compactOnStart;
	}

	public synchronized void setCompactOnStart(boolean compactOnStart) {
		this.compactOnStart = compactOnStart;
	}

	public synchronized boolean isDefragOnStart() {
		return defragOnStart;
	}

	public synchronized void setDefragOnStart(boolean defragOnStart) {
		this.defragOnStart = defragOnStart;
	}

	public synchronized boolean isCompactOnStop() {
		return compactOnStop;
	}

	public synchronized void setCompactOnStop(boolean compactOnStop) {
		this.compactOnStop = compactOnStop;
	}

	/**
	 * After a successful inherited load, each entry's password is replaced with its decodePassword
	 * result, so passwords are held in decoded form in memory. A false result leaves them
	 * untouched.
	 */
	@Override
	public synchronized boolean load(String path) throws Exception
	{
		boolean result = super.load(path);
		if (result)
		{
			for (DataStoreConfig config : storeConfigs) 
				config.password = decodePassword(config.password);
		}
		return result;
	}

	
	/**
	 * Reconciles the list with the engine types: each enabled type lacking an entry gets a fresh
	 * one built from systemConfig, and each disabled type's entry is removed. It returns true only
	 * when something was added, so removals alone yield false. The nested getConfigById and
	 * removeConfigById calls re-enter this object's monitor, which Java permits.
	 */
	public synchronized boolean buildStoreConfigs(ISystemConfig systemConfig, String databaseName ) {
		boolean result = false;
		for (DbEngineTypes dbEngineType : DbEngineTypes.values()) {
			if (!dbEngineType.isDisabled()) {
				DataStoreConfig existentConfig = getConfigById(dbEngineType.getValue());
				if (existentConfig==null) 
				{
					DataStoreConfig config = new DataStoreConfig();
					config.dbEngineType = dbEngineType.getValue();
					if (dbEngineType.isEmbedded())
						config.path = systemConfig.getEmbeddedDbPath();
					config.ddlPath = systemConfig.getDdlPath();
					config.logPath = systemConfig.getLogFilesPath();
					config.catalog = databaseName;
		
					storeConfigs.add(config);
					result = true;		
				}
			} else {
				DataStoreConfig existentConfig = getConfigById(dbEngineType.getValue());
				if (existentConfig!=null)
				{
					removeConfigById(dbEngineType.getValue());
				}
				
			}
		}
		return result;
	}	

	/**
	 * Passwords pass through encodePassword only while the inherited save writes out the config.
	 * Afterwards they pass through decodePassword again for the objects kept in memory.
	 */
	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean onlyOnChange)
			throws Exception 
	{
		for (DataStoreConfig config : storeConfigs) 
			config.password = encodePassword(config.password);
		
		super.save(path, updateTimestamp, onlyOnChange);
		
		for (DataStoreConfig config : storeConfigs) 
			config.password = decodePassword(config.password);
	}
}
