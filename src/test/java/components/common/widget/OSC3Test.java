/*
 * Runs an OSC3 client against a local OSC3Server that is started once for the class with agent
 * "agent-1" and licence "key", and stopped after all tests. The one test walks the session rules.
 * Requests without a session fail, and a wrong path or a wrong licence is refused. After a login,
 * the widget data it posts comes back through getData with the session id as its key. A device
 * connect with a serial the server already holds opens a fresh session that has no data.
 */
package components.common.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class OSC3Test {

	static OSC3Server server;

	@BeforeAll
	static void start() throws Exception {
		TestSystemConfig.installLog();
		// The server listens on a free localhost port, which getUrl puts into its base address.
		server = new OSC3Server("agent-1", "key");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void sessionsCarryWidgetDataBothWays() throws Exception {
		OSC3 osc3 = new OSC3();
		WidgetDataFull none = new WidgetDataFull();
		// No connect has been made yet, so the server finds no known JSESSIONID and answers 401.
		assertFalse(osc3.getData(server.getUrl() + "/widget", none));
		// OSC3Server has no context that matches "/missing", so the JDK server answers 404.
		assertEquals(404, osc3.connectOSC3(server.getUrl() + "/missing", "agent-1", "key"));
		// The licence "wrong" fails the login check, so no session is made.
		assertEquals(401, osc3.connectOSC3(server.getUrl() + "/login", "agent-1", "wrong"));
		// The failed login left no session, so the post is refused like the first get.
		assertEquals(401, osc3.sendData(server.getUrl() + "/widget", new WidgetDataDepr()));

		assertEquals(200, osc3.connectOSC3(server.getUrl() + "/login", "agent-1", "key"));
		WidgetDataDepr data = new WidgetDataDepr();
		data.serial = "SER7";
		data.deviceId = "dev7";
		data.tonerStatusValue = 3;
		data.tonerStatusMessageShort = "Toner low";
		data.serviceStatusValue = 2;
		// The posted JSON replaces the empty object that the login stored for this session.
		assertEquals(200, osc3.sendData(server.getUrl() + "/widget", data));

		WidgetDataFull full = new WidgetDataFull();
		// The server answers with a copy of the stored object and adds "key", set to the session
		// id.
		assertTrue(osc3.getData(server.getUrl() + "/widget", full));
		assertEquals("SER7", full.serial);
		assertEquals("dev7", full.deviceId);
		assertEquals(3, full.tonerStatusValue);
		assertEquals("Toner low", full.tonerStatusMessageShort);
		assertEquals(2, full.serviceStatusValue);
		assertTrue(server.data.containsKey(full.key));

		// a device connect starts a new session, which holds no data yet
		assertFalse(new OSC3().connectDevice(server.getUrl() + "/device", "SER9"));
		// SER9 failed because no stored object has that serial, while SER7 was posted above.
		assertTrue(osc3.connectDevice(server.getUrl() + "/device", "SER7"));
		WidgetDataFull fresh = new WidgetDataFull();
		assertTrue(osc3.getData(server.getUrl() + "/widget", fresh));
		// The new session starts from an empty object, so serial is absent and its key is a new
		// session id.
		assertEquals(null, fresh.serial);
		assertTrue(!fresh.key.equals(full.key));
	}
}
