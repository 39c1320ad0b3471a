/*
 * Keeps a list of tasks and one java.util.Timer, and schedules the enabled tasks on that timer
 * while started. start builds the timer and schedules the list, and add schedules a new task.
 * remove and a config change cancel the whole timer and schedule every task again. stop either
 * waits for or cancels running tasks, then drops the timer. A task without its own interval config
 * receives the scheduler's, and intervalConfigUsed records this so that a later config change
 * reschedules it.
 */
package components.common.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class TaskScheduler {
	private Timer timer = null;
	private Logger log = null;
    /**
     * Registered tasks, scheduled or not; getTasks returns this list itself, not a copy.
     */
    private List<Task> tasks = new ArrayList<Task>();
    private final Lock timerLock = new ReentrantLock();
    private boolean started = false;
    private TaskIntervalConfig intervalConfig = null;
    /**
     * Set when scheduling gives the scheduler's config to a task; cleared on start, stop and a
     * full reschedule before scheduling sets it again.
     */
    private boolean intervalConfigUsed = false;
	/**
	 * True schedules each task once at its start time; false schedules it at a fixed rate with the
	 * config's interval factor as period.
	 */
	private boolean reScheduleTasks = true;
	private String name = null;
	private boolean isExecutingLongTask = false;

    public TaskScheduler(Logger log, String name) {
    	this.name = name;
    	this.log = log;
    }
    
	public synchronized TaskIntervalConfig getIntervalConfig() {
		return intervalConfig;
	}

	public synchronized boolean isExecutingLongTask() {
		return isExecutingLongTask;
	}

	public synchronized void setExecutingLongTask(boolean isExecutingLongTask) {
		this.isExecutingLongTask = isExecutingLongTask;
	}

	public synchronized void setIntervalConfig(TaskIntervalConfig intervalConfig) throws InstantiationException,
			IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		this.intervalConfig = intervalConfig;
		// Only tasks that took the old config need new times, and only a started scheduler has a
		// timer to rebuild.
		if(intervalConfigUsed && isStarted()) reScheduleTasks();
	}

	public synchronized List<Task> getTasks() {
		return tasks;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isReScheduleTasks() {
		return reScheduleTasks;
	}

	public synchronized void setReScheduleTasks(boolean reScheduleTasks) {
		this.reScheduleTasks = reScheduleTasks;
	}
    
	/**
	 * Schedules one task again on the current timer, only while started. Unlike scheduleTask it
	 * does not skip an interval of 0 or below, does not check tracking and takes no timerLock.
	 */
	public void reScheduleTask(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		if(!task.isEnabled()) return;
		if(!started) return;
		if(task.getTaskIntervalConfig() == null) {
			task.setTaskIntervalConfig(intervalConfig);
			intervalConfigUsed = true;
		}
		// The object put on the timer is the one build() returns; the staled flag is cleared on
		// both it and task.
		Task newTask = task.build(); 
		task.setStaled(false);
		newTask.setStaled(false);
		newTask.setLog(log);
		if(this.isStarted()) {
			if(this.isReScheduleTasks()) {
				timer.schedule(newTask, newTask.getStartAt());
			}
			else {
				// The fixed-rate period comes from getIntervalFactor: one hour or one minute in
				// milliseconds.
				timer.scheduleAtFixedRate(newTask, newTask.getStartAt(), newTask.getTaskIntervalConfig().getIntervalFactor());
			}
			if(log != null) log.info(String.format("Rescheduled Task: %s. Task NextRun: %tc, LastRun: %tc", task.getClass().getSimpleName(), newTask.getNextRun(), newTask.getLastRun()));
		}
	}
	
	private void scheduleTask(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		if(!task.isEnabled()) return;
		if(task.getTaskIntervalConfig() == null) {
			task.setTaskIntervalConfig(intervalConfig);
			intervalConfigUsed = true;
		}
		// a task with interval 0 or less is registered but never scheduled, as at start
		if(task.getTaskIntervalConfig().interval <= 0) return;
		if(task.isTrackTask()) {
			// A tracked task whose checkTrack fails is switched to direct run before build is
			// called.
			if(!task.checkTrack()) task.setRunDirect(true);
		}
		Task newTask = task.build(); 
		task.setStaled(false);
		newTask.setStaled(false);
		newTask.setLog(log);
		if(this.isReScheduleTasks()) {
			timer.schedule(newTask, newTask.getStartAt());
		}
		else {
			timer.scheduleAtFixedRate(newTask, newTask.getStartAt(), newTask.getTaskIntervalConfig().getIntervalFactor());
		}
		if(log != null) log.info(String.format("Scheduled Task: %s. Task NextRun: %tc, LastRun: %tc", task.getClass().getSimpleName(), newTask.getNextRun(), newTask.getLastRun()));
	}
    
    /**
     * A cancelled Timer accepts no new tasks, so a new one with the same name replaces it and
     * every enabled task is scheduled anew. Needs a started scheduler, since timer is null
     * otherwise.
     */
    public void reScheduleTasks() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    	timerLock.lock();
        try {
        	intervalConfigUsed = false;
			timer.cancel();
			timer.purge();
			timer = new Timer(name);
			for(Task task : tasks) {
				if(task.isEnabled()) scheduleTask(task);
			}
        }
        finally {
        	timerLock.unlock();
        }
    }
        
	public Task add(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    	timerLock.lock();
        try {
        	// Before start, the task is only recorded, and start schedules it later. The list
        	// accepts the same task twice.
        	task.setScheduler(this);
    		tasks.add(task);
        	if(this.isStarted()) scheduleTask(task);
        }
        finally {
        	timerLock.unlock();
        }
		return task;
	}
	
	public void remove(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    	timerLock.lock();
        try {
    		// A removed task may still be queued on the timer, so the whole timer is rebuilt from
    		// the remaining tasks.
    		if(tasks.contains(task)) {
    			tasks.remove(task);
    			task.setScheduler(null);
            	if(this.isStarted()) reScheduleTasks();
    		}
        }
        finally {
        	timerLock.unlock();
        }
	}
	
	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    	// The started check runs before the lock is taken. Tasks with interval 0 or less are
    	// skipped, and each task needs its own config here because interval is read before
    	// scheduleTask fills in a missing one.
    	if(this.isStarted()) return;
    	timerLock.lock();
        try {
        	timer = new Timer(name);
        	intervalConfigUsed = false;
        	isExecutingLongTask = false;
			for(Task task : tasks) {
				if(task.getTaskIntervalConfig().interval > 0 && task.isEnabled()) scheduleTask(task);
			}
        	// started is set only after every task has been scheduled.
        	started = true;
        }
        finally {
        	timerLock.unlock();
        }
	}

	public void stop(boolean waitForRunning) {
    	if(!this.isStarted()) return;
    	timerLock.lock();
        try {
        	// Cleared first, so reScheduleTask stops adding work while tasks are wound down.
        	started = false;
        	for(Task task : tasks) {
        		try {
	        		if(task.superTask != null) {
	        			// Taking and releasing runningLock blocks until a running execution
	        			// finishes; without waiting, superTask is cancelled instead. An interrupt
	        			// skips only that task.
	        			if(waitForRunning) {
	        				//  Wait until the running task releases its lock
	        				task.superTask.runningLock.lockInterruptibly();
	        				task.superTask.runningLock.unlock();
	        			}
	        			else task.superTask.cancel();
	        		}
        		}
        		catch (InterruptedException e) {
        		}
        	}
        	intervalConfigUsed = false;
			timer.cancel();
			timer.purge();
			// start builds a new Timer, since a cancelled one cannot be reused.
			timer = null;
        	intervalConfigUsed = false;
        	isExecutingLongTask = false;
        }
        finally {
        	timerLock.unlock();
        }
	}

	public void clearTasks() {
		// Only a stopped scheduler clears its list, and it does so without timerLock.
		if(this.isStarted()) return;
		tasks.clear();
	}
}
