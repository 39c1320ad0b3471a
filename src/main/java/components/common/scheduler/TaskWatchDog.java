/*
 * Runs one background timer that checks every registered, started TaskScheduler for enabled tasks
 * whose next run is long overdue, and restarts any scheduler where it finds one. Schedulers sit in
 * a copy-on-write list, so add and remove can be called while the timer thread iterates over it.
 * start and stop create and tear down the timer under timerLock and flip the started flag. The
 * checkTask's own lock makes a run that finds it held return at once.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskWatchDog {

	private List<TaskScheduler> watchedSchedulers = new CopyOnWriteArrayList<TaskScheduler>();
	private boolean started;
	private final Lock timerLock;
	private String name;
	private Timer timer;
	private checkTask task;
	private long checkIntervall;

	public TaskWatchDog() {
		super();
		timerLock = new ReentrantLock();
		name = "TaskWatchDog";
		timer = null;
		task = null;
		// The period is in milliseconds: 1000 * 60 * 5 = 300000, which is five minutes.
		checkIntervall = 1000 * 60 * 5;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public void addScheduler(TaskScheduler taskScheduler) {
		watchedSchedulers.add(taskScheduler);
	}

	public void removeScheduler(TaskScheduler taskScheduler) {
		watchedSchedulers.remove(taskScheduler);
	}

	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException {
		if (isStarted())
			return;

		timerLock.lock();

		try {

			timer = new Timer(name);

			task = new checkTask();

			// A delay of 0 runs the first check at once on the timer thread, then every
			// checkIntervall at a fixed rate.
			timer.scheduleAtFixedRate(task, 0, checkIntervall);

			started = true;

			LogManager.logger.getLog().info("Scheduler Task WatchDog started");
		} finally {
			timerLock.unlock();
		}
	}

	public void stop(boolean updateTaskRuns) {
		if (!isStarted())
			return;

		timerLock.lock();

		try {
			started = false;
			task.cancel();
			timer.cancel();
			// purge drops the cancelled task from the timer queue, and a later start builds a new
			// timer and checkTask.
			timer.purge();
			timer = null;
			LogManager.logger.getLog().info("Scheduler Task WatchDog stopped");
		} finally {
			timerLock.unlock();
		}

	}

	protected class checkTask extends TimerTask {

		private final ReentrantLock taskLock = new ReentrantLock();

		public synchronized ReentrantLock getTaskLock() {
			return taskLock;
		}

		@Override
		public void run() {
			// If the lock is already held, this run does nothing and waits for the next period.
			if (!getTaskLock().tryLock())
				return;

			try {
				for (TaskScheduler ts : watchedSchedulers) {
					if (ts.isStarted())
						checkSchedulerTasks(ts);
				}
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			} finally {
				// Unlocks only when this thread holds the lock, which keeps unlock from throwing
				// IllegalMonitorStateException.
				if (getTaskLock().isHeldByCurrentThread())
					getTaskLock().unlock();
			}
		}

		/**
		 * Scans every task first and restarts the scheduler at most once per check, however many
		 * tasks are stale. A scan exception is handled here, and any stale flag set before it
		 * still triggers the restart.
		 */
		private void checkSchedulerTasks(TaskScheduler ts) throws Exception {
			boolean restartSchedulerTasks = false;
			try {
				for (Task t : ts.getTasks()) {
					if (!t.isEnabled() || t.getNextRun() == null)
						continue;

					Calendar stalLine = new GregorianCalendar();
					stalLine.setTime(t.getNextRun());
					// The deadline is next run plus staled hours, plus 5 more hours while the
					// scheduler runs a long task. Example: next run 08:00 with 2 staled hours and
					// a long task running gives 15:00, so the task is stale only after that.
					stalLine.add(Calendar.HOUR, t.getStaledHours());

					if (ts.isExecutingLongTask())
						stalLine.add(Calendar.HOUR, 5);

					Calendar nowTime = new GregorianCalendar();
					nowTime.setTime(new Date());

					if (stalLine.before(nowTime)) {
						LogManager.logger.getLogScheduler()
								.warning("Scheduler: " + ts.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + t.getClass().getSimpleName() + " -> " + t.getNextRun());
						LogManager.logger.getLogScheduler().warning("Restarting scheduler: " + ts.getClass().getSimpleName());
						LogManager.logger.getLog().warning("Scheduler: " + ts.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " + t.getClass().getSimpleName() + " -> " + t.getNextRun());
						LogManager.logger.getLog().warning("Restarting scheduler: " + ts.getClass().getSimpleName());
						t.setStaled(true);

						restartSchedulerTasks = true;
					}
				}
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			}

			if (restartSchedulerTasks) {
				try {
					// stop and start are guarded separately, so start is still tried when stop
					// throws.
					ts.stop(false);
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}

				try {
					ts.start();
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}
			}
		}
	}

}
