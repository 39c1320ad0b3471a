/*
 * Exercises BaseScheduler, TaskScheduler, TaskTrackData and TaskWatchDog with real timers and the
 * wall clock. A scheduler runs a copy built from each task, held in superTask, and rescheduling
 * replaces that copy. Tests observe this through identity checks on superTask, through the runs
 * list filled by runTask, and through log messages captured from the scheduler and main loggers.
 * The static runs, messages, trackPath and release are shared by all tests, and every track file
 * lives in one temporary directory.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.LogManager;
import components.common.TestSystemConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

	/**
	 * Filled from timer threads and never cleared, so tests look for entries or at the last one
	 * only.
	 */
	static final List<String> runs = new CopyOnWriteArrayList<>();
	static final List<String> messages = new CopyOnWriteArrayList<>();
	static Path trackPath;
	static CountDownLatch release;

	@BeforeAll
	static void setUp() throws Exception {
		TestSystemConfig.installLog().initLogScheduler();
		trackPath = Files.createTempDirectory("track");
		Handler capture = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Stores the raw message with its logger name, without formatting parameters.
				messages.add(record.getLoggerName() + ": " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// One handler on both loggers, so the watchdog test can find the same text in each.
		LogManager.logger.getLogScheduler().addHandler(capture);
		LogManager.logger.getLog().addHandler(capture);
	}

	static TaskIntervalConfig everyMinute() {
		TaskIntervalConfig config = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1, false);
		config.setDays(true);
		config.setHours(true);
		return config;
	}

	/**
	 * Runs every minute on every day and hour, and records its id.
	 */
	public static class CountingTask extends Task {
		public CountingTask(String id) {
			super(id);
			setTaskIntervalConfig(everyMinute());
		}

		@Override
		public boolean runTask() {
			runs.add(id);
			return true;
		}
	}

	/**
	 * Track files are named after the class, TrackedTask.xml and TrackedTask.bak, so every
	 * TrackedTask shares one file whatever its id.
	 */
	public static class TrackedTask extends CountingTask {
		public TrackedTask(String id) {
			super(id);
			setTrackTaskPath(trackPath.toString());
			setTrackTask(true);
		}
	}

	/**
	 * Holds until release is counted down, and records an interrupted run under its own name so
	 * the two stop modes can be told apart.
	 */
	public static class BlockingTask extends CountingTask {
		public BlockingTask(String id) {
			super(id);
		}

		@Override
		public boolean runTask() {
			try {
				release.await();
				runs.add(id);
			} catch (InterruptedException e) {
				runs.add(id + " interrupted");
			}
			return true;
		}
	}

	public static class StaleTask extends CountingTask {
		public StaleTask(String id) {
			super(id);
			TaskIntervalConfig config = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, false);
			config.setDays(true);
			config.setHours(false);
			// The run hour lies twelve hours away, so the next run is far off. With staledHours 1,
			// moving nextRun back later makes the task stale.
			config.setHour((new GregorianCalendar().get(Calendar.HOUR_OF_DAY) + 12) % 24, true);
			setTaskIntervalConfig(config);
			setStaledHours(1);
			setExecuteOnStale(true);
		}
	}

	static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Polls every 100 ms for up to the given seconds, then asserts the final state.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static Date minutesFromNow(int minutes) {
		Calendar c = new GregorianCalendar();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		return c.getTime();
	}

	@Test
	void scheduledTasksRunAtTheirTimeAndAreRescheduled() throws Exception {
		Logger log = LogManager.logger.getLogScheduler();
		BaseScheduler scheduler = new BaseScheduler(log, "base");
		CountingTask plain = new CountingTask("plain");
		CountingTask disabled = new CountingTask("disabled");
		disabled.setEnabled(false);
		scheduler.add(plain);
		scheduler.add(disabled);

		// a tracked task whose planned run was missed runs directly, two minutes after start
		TaskTrackData missed = new TaskTrackData();
		missed.setPlannedExecution(minutesFromNow(-10));
		// Writes the missed plan to the track file before the scheduler sees the task.
		missed.save(new TrackedTask("tracked"), true);
		TrackedTask tracked = new TrackedTask("tracked");
		scheduler.add(tracked);

		TaskScheduler fixedRate = new TaskScheduler(log, "fixed");
		fixedRate.setReScheduleTasks(false);
		CountingTask fixed = new CountingTask("fixed");
		fixedRate.add(fixed);

		// Start plans enabled tasks for the next whole minute and leaves disabled ones without a
		// nextRun.
		scheduler.start();
		fixedRate.start();
		assertEquals(minutesFromNow(1), plain.getNextRun());
		assertNull(disabled.getNextRun());
		// These copies are kept so that their replacement after a run can be seen by identity.
		Task firstCopy = plain.superTask;
		Task fixedCopy = fixed.superTask;
		Task trackedCopy = tracked.superTask;
		// The missed planned run marks the tracked copy as forced.
		assertTrue(trackedCopy.isForcedExecute());
		// the milliseconds of now stay in a direct run
		assertEquals(minutesFromNow(2).getTime(), trackedCopy.getNextRun().getTime(), 1000);

		// done once the copies run and the tracked task is rescheduled
		await(() -> runs.contains("plain") && fixed.getLastRun() != null && tracked.superTask != trackedCopy, 150);
		assertFalse(runs.contains("disabled"));
		Date lastRun = plain.getLastRun();
		assertNotNull(lastRun);
		assertTrue(plain.getNextRun().after(lastRun));
		assertNotSame(firstCopy, plain.superTask);
		// Log messages name the task's class, not its id, and print dates with %tc.
		assertTrue(messages.contains(log.getName() + ": Executed Task: CountingTask."));
		assertTrue(messages.contains(log.getName() + ": Rescheduled Task: CountingTask. Task NextRun: "
				+ String.format("%tc, LastRun: %tc", plain.getNextRun(), lastRun)));

		// With rescheduling off, the same copy stays in place after its run.
		assertSame(fixedCopy, fixed.superTask);
		assertTrue(runs.contains("fixed"));

		TaskTrackData track = new TaskTrackData();
		// After the run, the track file holds a last execution and a future plan, and the earlier
		// version was kept as the backup.
		assertTrue(track.load(new TrackedTask("tracked")));
		assertNotNull(track.getLastExecution());
		assertTrue(track.getPlannedExecution().after(new Date()));
		assertTrue(Files.exists(trackPath.resolve("TrackedTask.bak")));

		scheduler.stop(true);
		fixedRate.stop(true);
		assertFalse(scheduler.isStarted());
	}

	@Test
	void trackDataIsSavedWithBackupAndTellsMissedRuns() throws Exception {
		TrackedTask task = new TrackedTask("t");
		TaskTrackData data = new TaskTrackData();
		// With no plan, or with a future plan, checkTrack reports true. A passed plan with a last
		// execution reports false.
		assertTrue(data.checkTrack(task));
		data.setPlannedExecution(new Date(System.currentTimeMillis() + 60000));
		assertTrue(data.checkTrack(task));
		data.save(task, true);
		Date missed = minutesFromNow(-2);
		data.setPlannedExecution(missed);
		data.setLastExecution(missed);
		assertFalse(data.checkTrack(task));
		// This save moves the earlier file, with its future plan, to the backup.
		data.save(task, true);

		TaskTrackData loaded = new TaskTrackData();
		assertTrue(loaded.load(task));
		assertEquals(missed, loaded.getPlannedExecution());
		// A task's own checkTrack reads the file and reports the missed run.
		assertFalse(new TrackedTask("t").checkTrack());

		// a broken file falls back to the backup of the save before
		Files.writeString(trackPath.resolve("TrackedTask.xml"), "<broken");
		TaskTrackData fromBackup = new TaskTrackData();
		assertTrue(fromBackup.load(task));
		// The backup comes from the first save: a future plan and no last execution.
		assertTrue(fromBackup.getPlannedExecution().after(new Date()));
		assertNull(fromBackup.getLastExecution());
		Files.delete(trackPath.resolve("TrackedTask.xml"));
		Files.delete(trackPath.resolve("TrackedTask.bak"));
		assertFalse(new TaskTrackData().load(task));
	}

	@Test
	void stopWaitsForARunningTaskOrCancelsIt() throws Exception {
		// Runs once with stop waiting for the running task and once without.
		for (boolean wait : new boolean[] { true, false }) {
			release = new CountDownLatch(1);
			TaskScheduler scheduler = new TaskScheduler(LogManager.logger.getLogScheduler(), "stop");
			BlockingTask task = new BlockingTask("block-" + wait);
			scheduler.add(task);
			scheduler.start();
			Task copy = task.superTask;
			// Forced, so the copy runs at once on its own thread instead of waiting for its time.
			copy.setForcedExecute(true);
			Thread running = new Thread(copy);
			running.start();
			// runningLock is held while the copy runs its task.
			await(copy.runningLock::isLocked, 5);

			AtomicBoolean stopped = new AtomicBoolean();
			Thread stopping = new Thread(() -> {
				scheduler.stop(wait);
				stopped.set(true);
			});
			stopping.start();
			// Waiting, stop blocks until the latch is released. Otherwise it returns within 500 ms
			// and the task thread is interrupted.
			stopping.join(500);
			assertEquals(!wait, stopped.get());
			release.countDown();
			stopping.join(5000);
			running.join(5000);
			assertTrue(stopped.get());
			assertEquals(wait ? "block-true" : "block-false interrupted", runs.get(runs.size() - 1));
		}
	}

	@Test
	void addAndRemoveWhileRunningRebuildTheTimer() throws Exception {
		TaskScheduler scheduler = new TaskScheduler(LogManager.logger.getLogScheduler(), "change");
		CountingTask first = new CountingTask("first");
		scheduler.add(first);
		scheduler.start();
		Task firstCopy = first.superTask;

		CountingTask second = new CountingTask("second");
		// Adding while the scheduler runs plans the new task for the next minute and leaves the
		// first task's copy in place.
		scheduler.add(second);
		assertEquals(minutesFromNow(1), second.getNextRun());
		assertSame(firstCopy, first.superTask);

		// a task with interval 0 is registered but never scheduled, also when the timer is rebuilt
		CountingTask idle = new CountingTask("idle");
		idle.getTaskIntervalConfig().interval = 0;
		scheduler.add(idle);
		// Removing rebuilds the timer: the first task gets a new copy, the idle task stays
		// unscheduled, and the removed task loses its scheduler.
		scheduler.remove(second);
		assertNull(idle.superTask);
		scheduler.remove(idle);
		assertNull(second.getScheduler());
		assertEquals(List.of(first), scheduler.getTasks());
		assertNotSame(firstCopy, first.superTask);
		scheduler.stop(false);
		scheduler.clearTasks();
		assertTrue(scheduler.getTasks().isEmpty());
	}

	@Test
	void theCopyTracksLogsAndGoesStaleAsItsTask() throws Exception {
		StaleTask task = new StaleTask("copied");
		task.setExecuteOnStale(false);
		task.setStaledHours(5);
		task.setLogExecution(false);
		task.setTrackTaskPath(trackPath.toString());
		task.setTrackTask(true);
		// Stale without executeOnStale does not pull the copy's nextRun to the next minute. The
		// other settings are carried over to the copy by build.
		task.setStaled(true);
		Task copy = task.build();
		assertNotEquals(minutesFromNow(1), copy.getNextRun());
		assertEquals(5, copy.getStaledHours());
		assertFalse(copy.isLogExecution());
		assertTrue(copy.isTrackTask());
		assertEquals(trackPath.toString(), copy.getTrackTaskPath());
	}

	@Test
	void watchDogRestartsASchedulerWithAStaleTask() throws Exception {
		TaskScheduler scheduler = new TaskScheduler(LogManager.logger.getLogScheduler(), "watched");
		StaleTask task = new StaleTask("stale");
		scheduler.add(task);
		scheduler.start();
		assertTrue(task.getNextRun().getTime() - System.currentTimeMillis() > 3600000);
		Task copy = task.superTask;
		// Two hours in the past with staledHours 1, so the watchdog finds the task stale.
		task.setNextRun(minutesFromNow(-120));

		TaskWatchDog watchDog = new TaskWatchDog();
		watchDog.addScheduler(scheduler);
		watchDog.start();
		// The watchdog restarts the scheduler, which replaces the copy.
		await(() -> task.superTask != copy, 10);
		watchDog.stop(false);
		assertFalse(watchDog.isStarted());

		String detected = "Scheduler: TaskScheduler. Detected staled Timerjob for Timer: StaleTask";
		// startsWith, because more text follows the task name.
		assertTrue(messages.stream().anyMatch(m -> m.startsWith(LogManager.logger.getLogScheduler().getName() + ": " + detected)));
		assertTrue(messages.stream().anyMatch(m -> m.startsWith(LogManager.logger.getLog().getName() + ": " + detected)));
		// restarted, the stale task is planned for the next minute
		assertEquals(minutesFromNow(1), task.getNextRun());
		assertFalse(task.isStaled());
		assertTrue(scheduler.isStarted());
		scheduler.stop(false);
	}
}
