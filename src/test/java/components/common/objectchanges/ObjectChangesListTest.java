/*
 * Tests ObjectChangesList and the change tracking built on it: changes recorded from comparing two
 * objects, filters by object and property, and add and delete lists for group assignments. It also
 * covers selecting changes made since the last sync, merging properties from a server copy, and
 * the rules that decide whether an object or a change needs syncing. Changes carry an object id,
 * an optional second id, a type, a property and a record timestamp, and the queries filter on
 * these.
 */
package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectChangesListTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	private static Set<String> properties(ObjectChangesList changes) {
		// A set, so repeated changes to one property count once.
		Set<String> result = new HashSet<String>();
		for (ObjectChange change : changes)
			result.add(change.property);
		return result;
	}

	@Test
	void changesAreRecordedForAnnotatedFieldsOnly() throws Exception {
		UserLogin before = new UserLogin();
		before.userId = "u1";
		// Four fields differ from the clone, but only userLogin and manageUsers produce changes.
		UserLogin after = before.clone();
		after.userLogin = "admin";
		after.manageUsers = false;
		after.contactId = "c9";
		after.assignedAgents = "[\"a\"]";

		ObjectChangesList changes = after.buildChangesList(before, "editor");
		assertEquals(Set.of("userLogin", "manageUsers"), properties(changes));
		ObjectChange change = changes.getPropertyChange("userLogin");
		// The object id comes from userId, the type is the simple class name and the user passed
		// in becomes changeUserId.
		assertEquals("u1", change.objectId);
		assertEquals("UserLogin", change.objectType);
		assertEquals("change", change.changeType);
		assertEquals("editor", change.changeUserId);
		assertTrue(changes.hasChange("u1", "UserLogin"));
		// A null id does not match a change recorded for "u1".
		assertFalse(changes.hasChange(null, "UserLogin"));
	}

	@Test
	void maxChangesKeepTheLatestChangePerProperty() throws Exception {
		ObjectChangesList changes = new ObjectChangesList();
		// The fourth argument is stored as changeUserId, which lets the asserts tell the two city
		// changes apart.
		changes.addPropertyChange("1", "Contact", "city", "first");
		changes.addPropertyChange("1", "Contact", "city", "second");
		changes.addPropertyChange("1", "Contact", "mail", "third");
		changes.addPropertyChange("2", "Contact", "city", "other object");
		changes.addPropertyChange(null, "DatabaseConfig", "dbEngine", "type level");

		// For object 1 only one change per property remains, the later "second" for city plus the
		// one for mail. Object 2 and the type-level change are left out, giving 2.
		ObjectChangesList max = changes.getMaxChanges("1", "Contact");
		assertEquals(2, max.size());
		assertEquals("second", max.getPropertyChange("city").changeUserId);
		// A null id selects the change recorded without an object id.
		assertEquals(1, changes.getMaxChanges(null, "DatabaseConfig").size());
		assertNull(max.getPropertyChange("fax"));
	}

	@Test
	void groupAssignmentsBecomeAddsAndDeletions() throws Exception {
		UserLogin old = new UserLogin();
		old.addGroup("g1");
		old.addGroup("g2");
		UserLogin now = new UserLogin();
		now.addGroup("g2");
		now.addGroup("g3");

		// g1 exists only in the old set and becomes a deletion, g3 only in the new one and becomes
		// an add, and g2, in both, produces nothing. The group id is held in objectId2.
		ObjectChangesList list = now.buildAddDeleteList(old, "u1");
		assertEquals(1, list.getAdds().size());
		assertEquals("g3", list.getAdds().get(0).objectId2);
		assertEquals(1, list.getDeletions().size());
		assertEquals(1, list.getDeletions("u1", "assignedGroups").size());
		assertEquals(1, list.getDeletionsId2("g1", "assignedGroups").size());
		assertEquals(0, list.getDeletionsId2("g2", "assignedGroups").size());
	}

	@Test
	void unsyncedChangesAreThoseAfterTheLastSync() throws Exception {
		ObjectChangesList changes = new ObjectChangesList();
		ObjectChange old = new ObjectChange("1", "Contact", "change", "city", null);
		old.recordTimestamp = new Timestamp(1000);
		changes.add(old);
		changes.addPropertyChange("1", "Contact", "mail", null);

		// With false, only one of the two changes counts against a sync time of now. With true, or
		// with no sync time, both are returned.
		Timestamp lastSync = new Timestamp(System.currentTimeMillis());
		assertEquals(1, changes.getUnsynced(false, lastSync).size());
		assertEquals(2, changes.getUnsynced(true, lastSync).size());
		assertEquals(2, changes.getUnsynced(false, null).size());
	}

	@Test
	void syncTakesOnlyPropertiesChangedLaterAtTheSource() throws Exception {
		Contact server = new Contact();
		server.contactId = "1";
		server.city = "Berlin";
		server.mail = "new@example.org";
		Contact local = new Contact();
		local.contactId = "1";
		local.city = "Hamburg";
		local.mail = "old@example.org";

		ObjectChangesList serverChanges = new ObjectChangesList();
		// The server's city change is stamped at 1000 ms, while its mail change keeps the
		// timestamp addPropertyChange gives it. Locally, city and fax are changed.
		serverChanges.addPropertyChange("1", "Contact", "city", null);
		serverChanges.addPropertyChange("1", "Contact", "mail", null);
		serverChanges.getPropertyChange("city").recordTimestamp = new Timestamp(1000);
		ObjectChangesList localChanges = new ObjectChangesList();
		localChanges.addPropertyChange("1", "Contact", "city", null);
		localChanges.addPropertyChange("1", "Contact", "fax", null);

		// City keeps its local value Hamburg, while mail, changed only on the server, is copied
		// over. The call reports true because something was taken, and with no source object it
		// reports false.
		assertTrue(local.syncPropertyChanges(server, serverChanges, localChanges));
		assertEquals("Hamburg", local.city);
		assertEquals("new@example.org", local.mail);
		assertFalse(local.syncPropertyChanges(null, serverChanges, localChanges));
	}

	@Test
	void recordsSyncWhenNewUnknownOrChangedOnTheServer() throws Exception {
		Timestamp client = new Timestamp(System.currentTimeMillis());
		ObjectChangesList onServer = new ObjectChangesList();

		Contact contact = new Contact();
		contact.contactId = "7";
		// A full sync, or a missing client timestamp, always needs a sync. Otherwise a record with
		// no timestamp or an older one and no server change does not, until the server lists a
		// change for id 7.
		assertTrue(contact.needsSync(true, onServer, client));
		assertTrue(contact.needsSync(false, onServer, null));
		assertFalse(contact.needsSync(false, onServer, client));
		contact.recordTimestamp = new Timestamp(client.getTime() - 1000);
		assertFalse(contact.needsSync(false, onServer, client));
		onServer.addPropertyChange("7", "Contact", "city", null);
		assertTrue(contact.needsSync(false, onServer, client));

		// This config has no object id: a record timestamp after the client's needs a sync, and so
		// does a server change recorded without an id.
		DatabaseConfig config = new DatabaseConfig("db", "", "", "");
		assertFalse(config.needsSync(false, onServer, client));
		config.recordTimestamp = new Timestamp(client.getTime() + 1000);
		assertTrue(config.needsSync(false, onServer, client));
		config.recordTimestamp = new Timestamp(client.getTime() - 1000);
		onServer.addPropertyChange(null, "DatabaseConfig", "dbEngine", null);
		assertTrue(config.needsSync(false, onServer, client));

		// A change with no timestamp needs a sync. One stamped exactly at the client time does
		// not, unless a full sync is asked for.
		ObjectChange change = new ObjectChange();
		assertTrue(change.needsSync(false, client));
		change.recordTimestamp = client;
		assertFalse(change.needsSync(false, client));
		assertTrue(change.needsSync(true, client));
	}
}
