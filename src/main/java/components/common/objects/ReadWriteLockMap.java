/*
 * Extends a String-keyed HashMap with an OReentrantReadWriteLock that callers take and release
 * around their own map access; the inherited map methods do no locking. Acquiring loops on tryLock
 * with a deadLockWarningMinutes timeout, logging a possible-deadlock warning carrying both the
 * current stack trace and the holder's trace after each miss, and returns only once the lock is
 * held or an interrupt raises InterruptedException. Release calls swallow any exception from
 * unlock. Each method comes in two forms: one logs to the shared LogManager logger, the other to a
 * Logger supplied by the caller.
 */
package components.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.OReentrantReadWriteLock;
import components.base.log.LogManager;
import components.base.utils.TraceUtils;
import components.common.mapper.StoreMapper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ReadWriteLockMap<T> extends HashMap<String, T> {
	/**
	 * Timeout of a single wait round; it decides how often warnings appear, not when acquiring
	 * stops, since the loops never stop on their own.
	 */
	private static final int deadLockWarningMinutes = 5;
	
	/**
	 * XmlTransient keeps the lock out of JAXB output; the no-argument constructor is the only way
	 * in and always builds a fresh lock.
	 */
	@StoreMapper.ColumnIgnore
	@XmlTransient
	protected OReentrantReadWriteLock lock;
		
	public ReadWriteLockMap(){
		lock = new OReentrantReadWriteLock();
	}
	
	@JsonIgnore
	public void getReadLock() throws InterruptedException {
		LogManager.logger.getLog().finest("request readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1) );
		
		// A read-write lock lets several readers hold the read lock together, so this waits only
		// while a writer holds it.
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			LogManager.logger.getLog().warning ("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId() +" "+ TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
		
		LogManager.logger.getLog().finest("got readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * Identical to getReadLock() apart from sending each message to the given log.
	 */
	@JsonIgnore
	public void getReadLock(Logger log) throws InterruptedException {
		
		log.finest("request readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1) );
		
		while ( !lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			log.warning ("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId()+" " + TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
		
		log.finest("got readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}	

	@JsonIgnore
	public void releaseReadLock(){
		// A thread releasing a read lock it never took lands in the catch, and because the finest
		// message follows unlock, that release leaves no log line.
		try {
			lock.readLock().unlock();
			LogManager.logger.getLog().finest("release readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		} catch (Exception e) { // ignored if the lock is not held by this thread
		}
	}
	@JsonIgnore
	public void releaseReadLock(Logger log){
		try {
			lock.readLock().unlock();
			log.finest("release readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		} catch (Exception e) { // ignored if the lock is not held by this thread
		}
	}
	
	@JsonIgnore
	public void getWriteLock() throws InterruptedException  {
		LogManager.logger.getLog().finest("request writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		// Waits until no reader and no other writer holds the lock, warning after every 5-minute
		// miss.
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId()+" "  + TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
		
		LogManager.logger.getLog().finest("got writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	
	/**
	 * Same as getWriteLock(), logging to the caller's Logger instead.
	 */
	@JsonIgnore
	public void getWriteLock(Logger log) throws InterruptedException  {
		log.finest("request writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			log.warning( "possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId()+" "  + TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}

		log.finest("got writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	
	@JsonIgnore
	public void releaseWriteLock(){
		try {
			// Any exception from unlock, including one from a thread that holds no write lock, is
			// dropped along with the log message after it.
			lock.writeLock().unlock();
			LogManager.logger.getLog().finest("release writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		} catch (Exception e) { // ignored if the lock is not held by this thread
		}		
	}
	
	@JsonIgnore
	public void releaseWriteLock(Logger log){
		try {
			lock.writeLock().unlock();
			log.finest("release writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		} catch (Exception e) { // ignored if the lock is not held by this thread
			
		}		
	}

	@JsonIgnore
	public String getLogId() {
		return "";
	}	
}
