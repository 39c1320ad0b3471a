package components.base.locking;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock whose write lock may also be taken by a thread that holds read
 * locks of it: that thread's read holds are given up while it waits for the write lock and taken
 * back afterwards, so they stay paired with its later releases.
 */
public class OReentrantReadWriteLock extends ReentrantReadWriteLock {
	private static final long serialVersionUID = 1L;

	private final WriteLock upgradingWriteLock = new UpgradingWriteLock(this);

	@Override
	public WriteLock writeLock() {
		return upgradingWriteLock;
	}

	/**
	 * The stack of the thread holding the write lock, or "" when no thread holds it.
	 */
	public String getHolderStackTrace() {
		Thread owner = getOwner();
		return owner == null ? "" : owner.getName() + " " + Arrays.toString(owner.getStackTrace());
	}

	private static class UpgradingWriteLock extends WriteLock {
		private static final long serialVersionUID = 1L;
		private final OReentrantReadWriteLock lock;

		UpgradingWriteLock(OReentrantReadWriteLock lock) {
			super(lock);
			this.lock = lock;
		}

		/**
		 * Only this timed tryLock gives up read holds; lock() and the untimed tryLock() keep the
		 * base behaviour.
		 */
		@Override
		public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
			// ReentrantReadWriteLock never upgrades: a thread holding read locks would wait on
			// itself, so its holds are dropped first. What it read under them may have changed by
			// the time it holds the write lock.
			int readHolds = lock.getReadHoldCount();
			for (int i = 0; i < readHolds; i++)
				lock.readLock().unlock();
			try {
				return super.tryLock(timeout, unit);
			} finally {
				// Restored also on timeout or interrupt. Taking read locks while holding the write
				// lock is allowed, so this does not block after success.
				for (int i = 0; i < readHolds; i++)
					lock.readLock().lock();
			}
		}
	}
}
