/*
 * Checks UserLogin: group and agent lists stored as JSON array text, their SQL IN clauses, the GUI
 * rights rule, when a login needs a sync, and that a clone is independent. Logging is installed
 * once before all tests, since UserLogin logs through the library's logger.
 */
package components.common.backend.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserLoginTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@Test
	void groupsAreAddedOnceRemovedAndListed() {
		UserLogin login = new UserLogin();
		login.addGroup("1");
		login.addGroup("12");
		login.addGroup("1");
		// The duplicate "1" is not added again; the ids are stored as a JSON array in one text
		// field.
		assertEquals("[\"1\",\"12\"]", login.assignedGroups);
		assertEquals(Arrays.asList("1", "12"), login.getGroupIds());
		assertTrue(login.hasGroups());

		login.removeGroup("1");
		assertFalse(login.hasGroup("1"));
		assertTrue(login.hasGroup("12"));
		login.removeGroup("12");
		// Removing the last id leaves an empty array text, not an empty string.
		assertEquals("[]", login.assignedGroups);
		assertFalse(login.hasGroups());
	}

	@Test
	void agentsAreAddedOnceRemovedAndListed() {
		UserLogin login = new UserLogin();
		login.addAgent("a");
		login.addAgent("b");
		login.addAgent("a");
		assertEquals(Arrays.asList("a", "b"), login.getAgentIds());
		login.removeAgent("a");
		assertFalse(login.hasAgent("a"));
		assertTrue(login.hasAgent("b"));
		assertTrue(login.hasAgents());
	}

	@Test
	void blankIdsInTheStoredListAreSkipped() {
		UserLogin login = new UserLogin();
		// A stored array holding only a blank yields no ids, and so an empty clause.
		login.assignedGroups = "[ ]";
		assertTrue(login.getGroupIds().isEmpty());
		assertEquals("", login.getGroupInClause());
	}

	@Test
	void inClausesQuoteIdsAndStayEmptyWithoutIds() {
		UserLogin login = new UserLogin();
		assertEquals("", login.getGroupInClause());
		assertEquals("", login.getAgentInClause());

		login.addGroup("a");
		login.addGroup("o'b");
		// Ids are quoted with single quotes and a quote inside an id is doubled, as SQL needs.
		assertEquals("('a','o''b')", login.getGroupInClause());

		login.addAgent("x");
		assertEquals("('x')", login.getAgentInClause());
		login.serverMode = true;
		// In server mode the agent clause is empty even with agents assigned.
		assertEquals("", login.getAgentInClause());
	}

	@Test
	void guiRightsNeedOneOfTheGuiFlags() {
		UserLogin login = new UserLogin();
		// Clears every flag that grants GUI access, so the result rests on the flags set below.
		login.manageAgents = login.manageUsers = login.manageDevices = login.manageNotifications = false;
		login.manageSupplies = login.monitorDevices = login.viewStatistics = login.useServiceModule = false;
		login.manageConfig = true;
		// manageConfig alone does not grant GUI rights.
		assertFalse(login.hasGUIRights());
		login.viewStatistics = true;
		assertTrue(login.hasGUIRights());
	}

	@Test
	void needsSyncWhenForcedUnknownNewerOrChanged() throws Exception {
		UserLogin login = new UserLogin();
		login.userId = "u1";
		ObjectChangesList changes = new ObjectChangesList();
		Timestamp agent = new Timestamp(System.currentTimeMillis());

		// A forced sync is needed whatever the timestamps.
		assertTrue(login.needsSync(true, changes, agent));
		// With no record timestamp yet, the login counts as unknown and needs a sync.
		assertTrue(login.needsSync(false, changes, agent));
		login.recordTimestamp = new Timestamp(agent.getTime() - 1000);
		// A record older than the agent's time needs no sync.
		assertFalse(login.needsSync(false, changes, agent));
		login.recordTimestamp = new Timestamp(agent.getTime() + 1000);
		// A record newer than the agent's time does.
		assertTrue(login.needsSync(false, changes, agent));

		login.recordTimestamp = new Timestamp(agent.getTime() - 1000);
		changes.addPropertyChange("u2", "UserLogin", "userLogin", null);
		// A change recorded for another user id does not count.
		assertFalse(login.needsSync(false, changes, agent));
		changes.addPropertyChange("u1", "UserLogin", "userLogin", null);
		// A change recorded for this user id does, even with an older record.
		assertTrue(login.needsSync(false, changes, agent));
	}

	@Test
	void cloneCopiesFieldsIntoAnIndependentLogin() throws Exception {
		UserLogin login = new UserLogin();
		login.userId = "u1";
		login.userLogin = "admin";
		login.manageUsers = false;
		login.addGroup("g");
		login.twoPassPwd = "secret";

		// The copy keeps plain fields, the groups and the two-pass password.
		UserLogin copy = login.clone();
		assertNotSame(login, copy);
		assertEquals("admin", copy.userLogin);
		assertFalse(copy.manageUsers);
		assertEquals(Arrays.asList("g"), copy.getGroupIds());
		assertEquals("secret", copy.twoPassPwd);

		copy.addGroup("h");
		// Adding to the copy's groups does not reach the original.
		assertFalse(login.hasGroup("h"));
		// each copy has a lock of its own
		login.getWriteLock();
		// The finally releases the original's lock even if taking the copy's lock throws.
		try {
			copy.getWriteLock();
			copy.releaseWriteLock();
		} finally {
			login.releaseWriteLock();
		}
	}
}
