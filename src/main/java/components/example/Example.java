/*
 * Shows how a program uses the library: main installs a log handler built from this object's
 * settings, then works with a contact and a user login. The rest of the class answers the
 * ISystemConfig questions the log handler asks, with logs under target and every level INFO. main
 * compares a login with an edited clone to list changed properties and group changes.
 */
package components.example;

import components.base.log.LogManager;
import components.common.backend.login.UserLogin;
import components.common.configuration.ISystemConfig;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.locale.ThreadLocalizer;
import components.common.log.LogHandler;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;

/**
 * A program using the library: it hands in its settings, sets up the logs and runs a few jobs.
 */
public class Example implements ISystemConfig {

	public static void main(String[] args) throws Exception {
		// Must come first, so that everything after it, including the info line below, logs
		// through a handler that knows the paths and levels given here.
		LogManager.logger = new LogHandler(new Example());
		LogManager.logger.getLog().info("example started");

		// Sets German for this thread, so texts looked up for it no longer follow the system
		// language.
		ThreadLocalizer.setLocaleString("de");
		Contact supplier = new Contact();
		supplier.contactId = "1";
		supplier.setTypeDefaults(ContactTypes.Supplier);
		supplier.name1 = "Default Supplier";
		System.out.println(supplier.contactTypeDesc() + ": " + supplier.fqName());
		System.out.println("JSON: " + JSONMapper.toJSON(supplier));

		UserLogin login = new UserLogin();
		login.userId = "u1";
		login.addGroup("sales");
		// The quote shows how group ids are quoted for SQL: the clause comes out as
		// ('sales','o''hara').
		login.addGroup("o'hara");
		System.out.println("Group clause: " + login.getGroupInClause());

		// The clone holds its own group list, so removing "sales" from it leaves login unchanged
		// and the two can be compared.
		UserLogin edited = login.clone();
		edited.manageUsers = false;
		edited.removeGroup("sales");
		// Compares the edited copy against the original and prints each property change found,
		// such as manageUsers.
		for (ObjectChange change : edited.buildChangesList(login, "admin"))
			System.out.println("Changed: " + change.objectType + " " + change.objectId + " " + change.property);
		// Lists the groups added to or deleted from the edited copy; here the removal of "sales".
		for (ObjectChange change : edited.buildAddDeleteList(login, "u1"))
			System.out.println("Group " + change.changeType + ": " + change.objectId2);
	}

	public String getSystemId() { return "example"; }
	public String getLogFilesPath() { return "target/example-logs"; }
	public String getAuthLogFilesPath() { return "target/example-logs/auth"; }
	public String getLogLevel() { return "INFO"; }
	public String getLogLevelInterface() { return "INFO"; }
	public String getLogLevelPerformance() { return "INFO"; }
	public String getLogLevelScheduler() { return "INFO"; }
	public String getLogLevelSync() { return "INFO"; }
	/**
	 * Size and count of the rotated log files; the sync log gets its own pair below.
	 */
	public int getMaxLogfileSize() { return 1000000; }
	public int getMaxLogfiles() { return 5; }
	public int getMaxSyncLogfileSize() { return 1000000; }
	public int getMaxSyncLogfiles() { return 5; }
	/**
	 * With the syslog target off, the syslog server, port, facilities and message settings are not
	 * put to use.
	 */
	public boolean isEnableSyslogTarget() { return false; }
	public String getSyslogServer() { return "localhost"; }
	public int getSyslogServerPort() { return 514; }
	public String getSyslogFacility() { return "USER"; }
	public String getSyslogMailFacility() { return "MAIL"; }
	public String getSyslogMessageHost() { return ""; }
	public String getSyslogMessageFormat() { return ""; }
	public String getEmbeddedDbPath() { return "target/example-db"; }
	public String getDdlPath() { return "target/example-ddl"; }
}
