/*
 * Checks StoreIdManager's id counters, which are public int fields found by name. getNewMaxId
 * takes the larger of a field on this manager and the same field on another, adds one and writes
 * the result back. A thread taking a new id waits while another thread holds the read lock. An
 * unknown field name throws NoSuchFieldException.
 */
package components.common.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StoreIdManagerTest {

	/**
	 * A concrete subclass with one public counter that the manager reads and writes by name.
	 */
	public static class Ids extends StoreIdManager {
		public int deviceId;
	}

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@Test
	void newMaxIdUpgradesItsReadLockAndCountsOnFromTheLargerId() {
		// a subclass of Ids, so the field is found in a superclass
		Ids mine = new Ids() {};
		Ids old = new Ids();
		mine.deviceId = 7;
		old.deviceId = 5;
		// The timeout fails the test instead of letting it hang if upgrading the read lock
		// deadlocks.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// 7 against 5: the larger is 7, so the new id is 8, stored in mine.
			assertEquals(8, mine.getNewMaxId("deviceId", old));
			assertEquals(8, mine.deviceId);
			old.deviceId = 8;
			// Both now hold 8, so the next id is 9 and old is updated too.
			assertEquals(9, mine.getNewMaxId("deviceId", old));
			assertEquals(9, old.deviceId);
			assertEquals(9, mine.getMaxId("deviceId", old));
		});
		assertThrows(NoSuchFieldException.class, () -> mine.getNewId("agentId"));
	}

	@Test
	void aWriterWaitsForTheReadersOfOtherThreads() throws Exception {
		Ids ids = new Ids();
		// reading signals that the reader holds the lock; done tells it to release it.
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try {
				ids.getReadLock();
				reading.countDown();
				done.await();
				ids.releaseReadLock();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		reader.start();
		reading.await();
		Thread writer = new Thread(() -> {
			try {
				ids.getNewId("deviceId");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		writer.join(300);
		// After 300 ms the writer is still blocked and the counter is untouched.
		assertTrue(writer.isAlive());
		assertEquals(0, ids.deviceId);
		done.countDown();
		writer.join(TimeUnit.SECONDS.toMillis(10));
		// Once the read lock is released the writer finishes and the counter has moved from 0 to
		// 1.
		assertEquals(1, ids.deviceId);
	}
}
