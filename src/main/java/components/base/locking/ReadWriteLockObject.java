package components.base.locking;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

/**
 * Base of objects guarded by their own read/write lock; callers take and release the lock
 * themselves. Waiting never fails: every five minutes without the lock log a possible deadlock
 * with the waiting and the holding stack, and the wait goes on.
 */
public class ReadWriteLockObject {
	private static final int deadLockWarningMinutes = 5;

	/**
	 * One lock per instance, shared by all the get and release methods below.
	 */
	protected final OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	/**
	 * JsonIgnore keeps Jackson from treating the get-named members here as properties.
	 */
	@JsonIgnore
	public void getReadLock() throws InterruptedException {
		// The variants without a Logger need LogManager.logger set and returning a log.
		acquire(lock.readLock(), "readlock", LogManager.logger.getLog());
	}

	@JsonIgnore
	public void getReadLock(Logger log) throws InterruptedException {
		acquire(lock.readLock(), "readlock", log);
	}

	/**
	 * A release without a matching hold is ignored.
	 */
	@JsonIgnore
	public void releaseReadLock() {
		release(lock.readLock(), "readlock", LogManager.logger.getLog());
	}

	@JsonIgnore
	public void releaseReadLock(Logger log) {
		release(lock.readLock(), "readlock", log);
	}

	@JsonIgnore
	public void getWriteLock() throws InterruptedException {
		acquire(lock.writeLock(), "writelock", LogManager.logger.getLog());
	}

	@JsonIgnore
	public void getWriteLock(Logger log) throws InterruptedException {
		acquire(lock.writeLock(), "writelock", log);
	}

	@JsonIgnore
	public void releaseWriteLock() {
		release(lock.writeLock(), "writelock", LogManager.logger.getLog());
	}

	@JsonIgnore
	public void releaseWriteLock(Logger log) {
		release(lock.writeLock(), "writelock", log);
	}

	/**
	 * Suffix after the class name in the lock log lines; subclasses name their instance here.
	 */
	@JsonIgnore
	public String getLogId() {
		return "";
	}

	private void acquire(Lock l, String kind, Logger log) throws InterruptedException {
		// Depth 2 skips acquire and the public get method, so the log names the code that asked
		// for the lock.
		String name = getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(2);
		log.finest("request " + kind + " " + name);
		// Each five-minute timeout logs and the wait restarts. Only interruption ends it, with
		// InterruptedException.
		while (!l.tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
			log.warning("possible deadlock: can't get " + kind + " for " + deadLockWarningMinutes + " Minute " + name
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace());
		}
		log.finest("got " + kind + " " + name);
	}

	private void release(Lock l, String kind, Logger log) {
		try {
			// When unlock throws, the finest release line is skipped as well.
			l.unlock();
			log.finest("release " + kind + " " + getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(2));
		} catch (Exception e) { // ignored if the lock is not held by this thread
		}
	}
}
