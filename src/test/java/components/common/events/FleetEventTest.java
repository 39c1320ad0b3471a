/*
 * Covers FleetEvent's timestamps and sync rules and AgentEvent's Base64 transport form. needsSync
 * compares a given timestamp against recordTimestamp, and updateMaxTimestamp only ever moves it
 * forward. The review state passes from one copy to another through buildChangesList and
 * syncPropertyChanges. An AgentEvent is encoded with getBase64, then decoded and read back with
 * XMLMapper to check the fields survive.
 */
package components.common.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.mapper.XMLMapper;
import components.common.TestSystemConfig;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FleetEventTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@Test
	void timestampsMoveOnlyForwardAndDecideTheSync() {
		FleetEvent event = new FleetEvent("agent1");
		assertEquals(FleetEventLevel.info.getValue(), event.eventLevel);
		// A new event needs sync against the zero timestamp.
		assertTrue(event.needsSync(false, new Timestamp(0)));

		event.updateTimestamp();
		Timestamp now = event.recordTimestamp;
		// needsSync is true when forced, true when the other side has no timestamp, false when the
		// timestamps are equal, and true when the other side is even one millisecond older.
		assertTrue(event.needsSync(true, now));
		assertTrue(event.needsSync(false, null));
		assertFalse(event.needsSync(false, now));
		assertTrue(event.needsSync(false, new Timestamp(now.getTime() - 1)));

		// A timestamp 5000 ms older is ignored; one 5000 ms newer replaces the record timestamp.
		event.updateMaxTimestamp(new Timestamp(now.getTime() - 5000));
		assertEquals(now, event.recordTimestamp);
		event.updateMaxTimestamp(new Timestamp(now.getTime() + 5000));
		assertEquals(now.getTime() + 5000, event.recordTimestamp.getTime());

		event.setNotified();
		assertTrue(event.notified);
		assertNotNull(event.notifiedDate);
	}

	@Test
	void syncTakesTheReviewFromTheNewerSide() throws Exception {
		FleetEvent local = new FleetEvent("agent1");
		local.eventId = "e1";
		FleetEvent remote = new FleetEvent("agent1");
		remote.eventId = "e1";
		FleetEvent before = new FleetEvent("agent1");
		before.eventId = "e1";
		remote.reviewed = true;
		remote.updateReviewedTimestamp();

		// Diffing remote against an unreviewed copy yields two changes.
		ObjectChangesList remoteChanges = remote.buildChangesList(before, "user");
		assertEquals(2, remoteChanges.size());
		// With no local changes to conflict, syncing applies the remote review and the review date
		// to local.
		assertTrue(local.syncPropertyChanges(remote, remoteChanges, new ObjectChangesList()));
		assertTrue(local.reviewed);
		assertEquals(remote.reviewedDate, local.reviewedDate);
	}

	@Test
	void agentEventTravelsAsBase64OfItsXml() throws Exception {
		AgentEvent event = new AgentEvent("agent1");
		event.eventId = "e7";
		event.eventType = FleetEventTypes.deviceAdded.getValue();
		// Angle brackets check that XML escaping round-trips the text.
		event.customerName = "Acme <North>";
		event.updateEventTimestamp();
		event.recordTimestamp = new Timestamp(event.eventDate.getTime());
		// Nanosecond precision is set so the round trip must keep the fractional part, not just
		// milliseconds.
		event.recordTimestamp.setNanos(123456789);

		byte[] xml = Base64.getDecoder().decode(event.getBase64());
		AgentEvent read = XMLMapper.fromXML(xml, AgentEvent.class);
		assertEquals("agent1", read.agentId);
		assertEquals("e7", read.eventId);
		assertEquals(event.eventType, read.eventType);
		assertEquals("Acme <North>", read.customerName);
		assertEquals(event.eventDate, read.eventDate);
		assertEquals(event.recordTimestamp, read.recordTimestamp);
	}
}
