package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/***
 * Abstract base class for scheduled tasks. The user class inherits it and
 * implements the method runTask, which holds the functionality of the task.
 * <br/><br/>
 * A task and the copy built from it by {@link #build()} share their locks:
 *    taskLock - lock object of the task, shared with its copies
 *    runningLock - locked while the task or one of its copies executes its run method,
 *                  it prevents the parallel execution of the task with its copies
 */
public abstract class Task extends TimerTask {

  /** reference to the scheduler activated the task. Can be null */
  private TaskScheduler scheduler;
  /** task execution interval configuration */
  private TaskIntervalConfig taskIntervalConfig = new TaskIntervalConfig();
  /** time this task was to start first execution */
  private Date startAt;
  /** time the task last executed */
  private Date lastRun;
  /** time the task next planned to execute */
  private Date nextRun;
  /** base time the task next planned to execute */
  private Date plannedRun;
  /** enable status of the task, default enabled.
   * When not enabled the task will not run. */
  private boolean enabled = true;
  /** when true the task tracks own times of execution in file */
  private boolean trackTask = false;
  /** when true the task run, even on not planned this execution */
  private boolean forcedExecute = false;
  /** the path where the task save his times of execution */
  private String trackTaskPath = "taskTrack";
  /** whether the task executes when it is staled */
  private boolean executeOnStale = false;
  /** indicate that the task is marked as staled */
  private boolean staled = false;
  /** when true the next build plans the task to run two minutes from now, out of the plan */
  private boolean runDirect = false;
  /** when true the task execution is logged in the log file of the tool */
  private boolean logExecution = true;
  /** staled hours of the task, default is 1 hour */
  private int staledHours = 1;
  /** reference to the task track data */
  private TaskTrackData trackData = null;
  /** the task Id */
  protected String id;
  /** the linked task: the copy built from this task refers to it and it refers back to the copy */
  Task superTask = null;
  /** set to the thread that executes the task */
  private Thread taskThread;
  /** lock object of the task, shared with its copies */
  private ReentrantLock taskLock = new ReentrantLock();
  /** Lock used to track (by lock/unlock) if a task is executing its own run method.
   *  It is shared with the task copies, when the running task is locked all task copies will be locked.*/
  ReentrantLock runningLock = new ReentrantLock();
  synchronized Date getPlannedRun() {
    return plannedRun;
  }

  /** pointer to the scheduler log for informational and diagnostic messages */
  private Logger log = null;

  public Task(String id) {
    this.id = id;
  }

  /****
   * cancel the task and interrupt the thread running it
   *
   * @return if cancel is successful
   */
  @Override
  public boolean cancel() {
    boolean result = super.cancel();

    if (taskThread != null) {
      taskThread.interrupt();
    }
    return result;
  }

  /*****
   * get the scheduler of the task
   *
   * @return the scheduler activated the task
   */
  public synchronized TaskScheduler getScheduler() {
    return scheduler;
  }

  public synchronized void setScheduler(TaskScheduler scheduler) {
    this.scheduler = scheduler;
  }

  /*****
   * get the task interval configuration
   *
   * @return the configuration for the interval
   */
  public synchronized TaskIntervalConfig getTaskIntervalConfig() {
    return taskIntervalConfig;
  }

  /*****
   * set the interval configuration
   *
   * @param config the interval configuration for the task
   */
  public synchronized void setTaskIntervalConfig(TaskIntervalConfig config) {
    this.taskIntervalConfig = config;
  }

  /*****
   * set the interval configuration.
   * used internally by clone to set task interval config without recalculating the next run.
   *
   * @param config the interval configuration for the task
   */
  protected synchronized void setTaskIntervalConfigInt(TaskIntervalConfig config) {
    this.taskIntervalConfig = config;
  }

  /*****
   * get the task staled flag
   *
   * @return the task staled flag
   */
  public synchronized boolean isStaled() {
    return staled;
  }

  /*****
   * set the task staled flag
   *
   * @param staled the task staled flag
   *
   * @see #setStaledHours
   */
  public synchronized void setStaled(boolean staled) {
    this.staled = staled;
  }

  /*****
   * get whether the task executes when it is staled
   *
   * @return execute or not the task if staled
   */
  public synchronized boolean isExecuteOnStale() {
    return executeOnStale;
  }

  /*****
   * set whether the task executes when it is staled
   *
   * @param executeOnStale the execute stale task flag
   *
   * @see #setStaledHours
   */
  public synchronized void setExecuteOnStale(boolean executeOnStale) {
    this.executeOnStale = executeOnStale;
  }

  /*****
   * get the task enabled status
   *
   * @return if task is enabled
   */
  public synchronized boolean isEnabled() {
    return enabled;
  }

  /*****
   * set the task enabled status
   *
   * @param enabled the enabled status of the task
   */
  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /*****
   * get the startAt date of the task to be executed the very first time
   *
   * @return the date of the very first start of the task
   */
  public synchronized Date getStartAt() {
    return startAt;
  }

  /*****
   * set the startAt date of the task to be executed the very first time
   *
   * @param startAt the date of the very first start of the task
   */
  public synchronized void setStartAt(Date startAt) {
    this.startAt = startAt;
  }

  /*****
   * get the run direct flag of the task. When set, the next build plans the
   * task to run two minutes from now regardless the plan.
   *
   * @return run direct or not the task
   */
  public synchronized boolean isRunDirect() {
    return runDirect;
  }

  /*****
   * set the run direct flag of the task.
   *
   * @param runDirect run direct or not the task
   */
  public synchronized void setRunDirect(boolean runDirect) {
    this.runDirect = runDirect;
  }

  /*****
   * get the last run time of the task
   *
   * @return the last time the task run
   */
  public synchronized Date getLastRun() {
    return lastRun;
  }

  /*****
   * get the track flag of the task. When on, the task saves the times
   * of its execution in the track data.
   *
   * @return the track flag of the task
   */
  public synchronized boolean isTrackTask() {
    return trackTask;
  }

  /*****
   * set the track flag of the task. When on, the task saves the times
   * of its execution in the track data, which is loaded on first activation.
   *
   * @param trackRun set or not the track of the task
   */
  public synchronized void setTrackTask(boolean trackRun) {
    this.trackTask = trackRun;
    if (this.trackTask && trackData == null) {
      trackData = new TaskTrackData();
      try {
        trackData.load(this);
      } catch (XMLStreamException | IOException e) {
        ErrorHandler.handleException(e);
      }
    }
  }

  /*****
   * get the forced execute flag. It is set internally by build method
   * @return Boolean - true if execute regardless the plan
   */
  public synchronized boolean isForcedExecute() {
    return forcedExecute;
  }

  /*****
   * set the forced execute flag. It is set internally by build method
   * @param value - true if execute regardless the plan
   */
  public synchronized void setForcedExecute(boolean value) {
    forcedExecute = value;
  }

  /*****
   * get the track path for saving times the task runs.
   *
   * @return the path for storing checkpoints
   */
  public synchronized String getTrackTaskPath() {
    return trackTaskPath;
  }

  /*****
   * set the track path for saving times the task runs.
   *
   * @param trackTaskPath
   *          the path for storing checkpoints
   */
  public synchronized void setTrackTaskPath(String trackTaskPath) {
    this.trackTaskPath = trackTaskPath;
  }

  /*****
   * set the last run time of the task.
   * The method remove the seconds and the milliseconds.
   *
   * @param lastRun the last time the task run
   */
  public synchronized void setLastRun(Date lastRun) {
    if (lastRun == null) {
      this.lastRun = lastRun;
    } else {
      Calendar cal = new GregorianCalendar();
      cal.setTime(lastRun);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      this.lastRun = cal.getTime();
    }
  }

  /*****
   * get the thread lock object.
   *
   * @return the thread lock object
   */
  public synchronized ReentrantLock getTaskLock() {
    return taskLock;
  }

  /*****
   * get the next run time of the task
   *
   * @return the next time the task will run
   */
  public synchronized Date getNextRun() {
    return nextRun;
  }

  /*****
   * set the next run time of the task and the base planned run.
   *
   * @param nextRun  the next time the task will run
   */
  public synchronized void setNextRun(Date nextRun) {
    this.nextRun = nextRun;
    plannedRun = nextRun;// need to record the base execution time to be the same
    // in the logs
  }

  /** getter for log */
  public synchronized Logger getLog() {
    return log;
  }

  /** setter for log */
  public synchronized void setLog(Logger log) {
    this.log = log;
  }

  /** getter for staledHours */
  public synchronized int getStaledHours() {
    return staledHours;
  }

  /** setter for staledHours */
  public synchronized void setStaledHours(int staledHours) {
    this.staledHours = staledHours;
  }

  /*****
   * when true the task execution is logged in the log file of the tool,
   * default value is true
   */
  public synchronized boolean isLogExecution() {
    return logExecution;
  }

  /*****
   * when set to true the task execution is logged in the log file of the tool,
   * default value is true
   *
   * @param logExecution
   */
  public synchronized void setLogExecution(boolean logExecution) {
    this.logExecution = logExecution;
  }

  /****
   * run the task: while holding the running lock, execute runTask when the
   * execution is valid, move the last and next run times forward and
   * reschedule the task if the scheduler reschedules tasks.
   */
  @Override
  public void run() {
    // Recorded so cancel() can interrupt this thread; it is cleared again in the finally block.
    taskThread = Thread.currentThread();
    boolean skipped = false; // was the task skipped by scheduler switches
    Date holdLast = null; // holds the previous "false" last run time to set when skipped is true
    try {
      // The running lock is shared with the copy made by build(), so the task and its copy never
      // run in parallel. An interrupt while waiting lands in the catch below, and the finally
      // unlocks only if the lock was taken.
      runningLock.lockInterruptibly();
      if (log != null) {
        log.finer(String.format("Enter Task: %s. Task nextRun: %tc, lastRun: %tc", this.getClass().getSimpleName(), nextRun,
            lastRun));
      }

      if (validateExecution()) {
        if (log != null) {
          log.fine(String.format("Running Task: %s. Task nextRun: %tc, lastRun: %tc", this.getClass().getSimpleName(), nextRun,
              lastRun));
        }
        if (log != null && logExecution) {
          log.info(String.format("Executing Task: %s.", this.getClass().getSimpleName()));
        }
        // Keep the previous last run so it can be restored when the run is skipped and the task is
        // rescheduled.
        holdLast = lastRun;
        boolean validate = runTask();
        // Last run takes the planned time, not the current time, so late execution does not shift
        // the plan. The planned time is read before setNextRun overwrites it.
        setLastRun(plannedRun);
        setNextRun(getTaskIntervalConfig().getNextExecutionTime(this));
        // Keep the linked task's times equal to this one, since the scheduler reschedules the
        // linked task when there is one.
        if (superTask != null) {
          superTask.setLastRun(lastRun);
          superTask.setNextRun(nextRun);
        }
        if (trackTask && trackData != null) {
          // the last execution
          try {
            trackData.setLastExecution(lastRun);
            trackData.save(this, true);
          } catch (XMLStreamException | IOException e) {
            ErrorHandler.handleException(e);
          }
        }
        // runTask returning false counts as skipped, even though the times above have already
        // moved forward.
        if (!validate) {
          skipped = true;
          if (log != null) {
            // Here the scheduler is dereferenced without a null check, so a task reaching this
            // point must have a scheduler set.
            if (scheduler.isReScheduleTasks()) {
              log.info(String.format("Skipped Task: %s.", this.getClass().getSimpleName()));
            } else {
              log.info(String.format("Skipped Task: %s. Task NextRun: %tc, LastRun: %tc", this.getClass().getSimpleName(),
                  nextRun, lastRun));
            }
          }
        } else if (log != null && logExecution) {
          if (scheduler.isReScheduleTasks()) {
            log.info(String.format("Executed Task: %s.", this.getClass().getSimpleName()));
          } else {
            log.info(String.format("Executed Task: %s. Task NextRun: %tc, LastRun: %tc", this.getClass().getSimpleName(),
                nextRun, lastRun));
          }
        }
      } else {
        // Not allowed to run: the times still advance to the next slot so the plan keeps moving,
        // and the run is marked as skipped.
        holdLast = lastRun;
        setLastRun(plannedRun);
        setNextRun(getTaskIntervalConfig().getNextExecutionTime(this));
        if (superTask != null) {
          superTask.setLastRun(lastRun);
          superTask.setNextRun(nextRun);
        }
        skipped = true;
        if (log != null) {
          if (scheduler.isReScheduleTasks()) {
            log.info(String.format("Skipped Task: %s by scheduler.", this.getClass().getSimpleName()));
          } else {
            log.info(String.format("Skipped Task: %s by scheduler. Task NextRun: %tc, LastRun: %tc", this.getClass()
                .getSimpleName(), nextRun, lastRun));
          }
        }
      }
      if (log != null) {
        log.finer(String.format("Leaving Task: %s. Task NextRun: %tc, LastRun: %tc", this.getClass().getSimpleName(), nextRun,
            lastRun));
      }
    } catch (Exception e) {
      if (log != null) {
        ErrorInfo ei = new ErrorInfo(e);
        log.logp(Level.SEVERE, String.format("Error during execution Task: %s. -> ", this.getClass().getSimpleName()),
            ei.methodname, ei.getMessage(), e);
      }
    } finally {
      // The finally block also dereferences the scheduler, so it runs even after an exception in
      // the body.
      if (scheduler.isReScheduleTasks()) {
        try {
          // reschedule the linked task if there is one
          if (superTask != null) {
            scheduler.reScheduleTask(superTask);
          } else {
            scheduler.reScheduleTask(this);
          }
          // reset the last run time if skipped
          if (skipped) {
            setLastRun(holdLast);
            if (superTask != null) {
              superTask.setLastRun(lastRun);
            }
          }
        } catch (Exception e) {
          if (log != null) {
            ErrorInfo ei = new ErrorInfo(e);
            log.logp(Level.SEVERE, String.format("Failed to reschedule Task: %s. -> ", this.getClass().getSimpleName()),
                ei.methodname, ei.getMessage(), e);
          }
        }
      }
      // Unlock only if the lock was really taken; if lockInterruptibly was interrupted, an unlock
      // would throw IllegalMonitorStateException.
      if (runningLock.isHeldByCurrentThread()) {
        runningLock.unlock();
      }
      taskThread = null;
    }
  }

  /****
   * validate that we can execute the task
   *
   * @return true if the interval configuration allows the run and the task is enabled
   */
  private boolean validateExecution() {
    // The interval check is evaluated first, so it is called even when the task is disabled.
    return taskIntervalConfig.validateRun(this) && enabled;

  }

  /**
   * build the copy of this task with its next execution time and link both tasks.
   *
   * @return the copy of the task with the next execution
   * @throws NoSuchMethodException
   * @throws SecurityException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException
   * @throws InvocationTargetException
   */
  Task build() throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
  IllegalArgumentException, InvocationTargetException {
    // get first constructor with one param in class
    Constructor cons = null;
    for (Constructor c : this.getClass().getConstructors()) {
      if (c.getParameterTypes().length == 1) {
        cons = c;
        break;
      }
    }
    Task res = (Task) cons.newInstance(id);

    // check the run properties and set the next start time
    res.setTaskIntervalConfigInt(this.getTaskIntervalConfig());

    // set the LastRun property of clone equal of original
    res.setLastRun(lastRun);
    // Cleared first, so only the run direct branch below forces execution.
    res.setForcedExecute(false);
    // a stale task is planned by getNextExecutionTime(res) below
    res.setStaled(staled);
    // the copy tracks, logs and goes stale as this task does
    res.trackTask = trackTask;
    res.trackTaskPath = trackTaskPath;
    res.executeOnStale = executeOnStale;
    res.staledHours = staledHours;
    res.logExecution = logExecution;
    res.log = log;

    // create the time properties in the new cloned object
    // if not run direct calculate next run the standard way for
    // the cloned Task
    if (!isRunDirect()) {
      res.setStartAt(this.getTaskIntervalConfig().getStartAt(res));
      res.setNextRun(this.getTaskIntervalConfig().getNextExecutionTime(res));
    } else {
      // mark the next start time, 2 minutes from now, and force the execution
      res.setStartAt(getStartNow());
      res.setNextRun(getStartNow());
      res.setForcedExecute(true);
    }

    res.setEnabled(enabled);

    // share the scheduler and the locks with the clone
    res.scheduler = scheduler;
    // Sharing the locks makes the copy and the original mutually exclusive during run and under
    // the task lock.
    res.runningLock = this.runningLock;
    res.taskLock = this.taskLock;
    // one track data, so the copy's last execution and this task's planned one are saved together
    res.trackData = this.trackData;

    // link the clone and the original
    res.superTask = this;
    this.superTask = res;
    // assign the planned time of the clone to the original
    this.setStartAt(res.getStartAt());
    this.setNextRun(res.getNextRun());
    this.setForcedExecute(res.isForcedExecute());

    // record the planned execution in the track data
    if (trackTask && trackData != null && !isRunDirect()) {
      try {
        trackData.setPlannedExecution(res.getPlannedRun());
        trackData.save(res, true);
      } catch (XMLStreamException | IOException e) {
        ErrorHandler.handleException(e);
      }
    }
    // Direct run is a one-shot request, cleared after each build.
    this.setRunDirect(false);
    return res;
  }

  /**
   * Same planning as build(), but done on this task itself: no copy is made, nothing is linked,
   * and the locks are not shared.
   */
  Task buildInPlace() throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
  IllegalArgumentException, InvocationTargetException {
    // create the time properties of this task
    // if not run direct calculate next run the standard way
    this.setForcedExecute(false);
    if (!isRunDirect()) {
      this.setStartAt(this.getTaskIntervalConfig().getStartAt(this));
      this.setNextRun(this.getTaskIntervalConfig().getNextExecutionTime(this));
    } else {
      // mark the next start time, 2 minutes from now, and force the execution
      this.setStartAt(getStartNow());
      this.setNextRun(getStartNow());
      this.setForcedExecute(true);
    }

    // record the planned execution in the track data
    if (trackTask && trackData != null && !isRunDirect()) {
      try {
        trackData.setPlannedExecution(this.getPlannedRun());
        trackData.save(this, true);
      } catch (XMLStreamException | IOException e) {
        ErrorHandler.handleException(e);
      }
    }
    this.setRunDirect(false);
    return this;
  }

  /****
   * return the time two minutes from now, with the seconds cleared
   *
   * @return the start time for a direct run
   */
  private Date getStartNow() {
    // Example: at 10:15:42 this returns 10:17:00 plus the current milliseconds, which are not
    // cleared. setNextRun keeps that value as it is.
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.set(Calendar.SECOND, 0);
    // the task is executed two minutes from now
    cal.add(Calendar.MINUTE, 2);
    return cal.getTime();
  }

  /****
   * check the track data of the task
   *
   * @return true if the task is not tracked or has no track data, otherwise the result of the track data check
   */
  public boolean checkTrack() {
    // An untracked task, or one without track data, always passes the check.
    if (!isTrackTask()) {
      return true;
    }
    if (trackData == null) {
      return true;
    }
    return trackData.checkTrack(this);
  }

  /** The method to be implemented with the functionality of the task.
   *
   * @return true if the task executed, false if it was skipped
   */
  public abstract boolean runTask();
}
