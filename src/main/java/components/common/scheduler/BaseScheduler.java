package components.common.scheduler;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Scheduler that adds one lock shared by every instance, so critical areas are serialized across
 * all schedulers in the process.
 */
public class BaseScheduler extends TaskScheduler {
	public BaseScheduler(Logger log, String id) {
		super(log, id);
	}

	/** (static)global lock for protection of critical areas */
	public final static ReentrantLock lock = new ReentrantLock();
}
