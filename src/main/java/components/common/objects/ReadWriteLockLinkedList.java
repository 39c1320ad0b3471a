/*
 * Extends LinkedList with an OReentrantReadWriteLock that callers take and release by hand; the
 * inherited list methods do no locking themselves. Each acquire waits in rounds of
 * deadLockWarningMinutes, and after every failed round it logs a possible-deadlock warning with
 * the caller's stack trace and the trace the lock reports for its holder, then tries again. It
 * therefore returns only once the lock is held, or throws InterruptedException if the waiting
 * thread is interrupted. Each get*Lock call is meant to be paired with the matching release*Lock
 * on the same thread. Every overload pair differs only in logging to the shared LogManager logger
 * or to a Logger the caller passes.
 */
package components.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.OReentrantReadWriteLock;
import components.base.log.LogManager;
import components.base.utils.TraceUtils;
import components.common.mapper.StoreMapper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ReadWriteLockLinkedList<T> extends LinkedList<T> {
	/**
	 * Length of one tryLock wait; it only paces the warnings, because the loops retry without
	 * limit instead of giving up.
	 */
	private static final int deadLockWarningMinutes = 5;
	
	/**
	 * XmlTransient keeps the lock out of JAXB output; each constructor builds its own, so a copy
	 * made from another collection never shares the source's lock.
	 */
	@StoreMapper.ColumnIgnore
	@XmlTransient
	protected OReentrantReadWriteLock lock;
	
	/**
	 * LinkedList copies c's elements first; the new list then gets a fresh lock that no thread
	 * holds yet.
	 */
	public ReadWriteLockLinkedList(Collection<? extends T> c) {
		super(c);
		lock = new OReentrantReadWriteLock();
	}
	
	public ReadWriteLockLinkedList(){
		lock = new OReentrantReadWriteLock();
	}
	
	@JsonIgnore
	public void getReadLock() throws InterruptedException {
		LogManager.logger.getLog().finest("request readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1) );
		
		// tryLock with a timeout returns false once the 5 minutes pass, which sends control into
		// the warning and back to another wait.
		while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			LogManager.logger.getLog().warning ("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId() +" "+ TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
		
		LogManager.logger.getLog().finest("got readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	/**
	 * Same steps as getReadLock(), but every message goes to the given log instead of the shared
	 * logger.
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
		// The finest message sits after unlock inside the try, so when unlock throws, nothing is
		// logged at all.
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
		// Same waiting loop as the read side, but on the write lock, which a read-write lock
		// grants only when no reader or other writer holds it.
		while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) { //warning if type cannot be locked
			LogManager.logger.getLog().warning( "possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute "+this.getClass().getSimpleName()+this.getLogId()+" "  + TraceUtils.getMethodName(1)+ " currentTrace: "+TraceUtils.getStackTrace() + " holdertrace: "+lock.getHolderStackTrace());
		}
		
		LogManager.logger.getLog().finest("got writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	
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
