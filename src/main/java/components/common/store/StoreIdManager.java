package components.common.store;

import components.base.locking.ReadWriteLockObject;
import components.base.utils.BeanUtils;

/**
 * The StoreIdManager class is a specific object extending the basic ReadWriteLockObject. It maintains unique
 * IDs (entity keys) for new data objects, held as integer fields that are looked up by name, and can compare
 * them with the IDs held by another StoreIdManager.
 */
public class StoreIdManager extends ReadWriteLockObject
{
  /**
   * This flag is read and written without the lock.
   */
  public boolean loaded = false; // Whether this StoreIdManager has been loaded

  /**
   * Return the current Max ID value for the passed field name as an integer
   * @param name The field name for which we need an ID
   * @return The current Max ID value for the passed field name
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws InterruptedException
   */
  public synchronized int getCurrentId(String name)
      throws IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    try
    {
      getReadLock();
      // The named field must exist on the subclass and hold an int; otherwise NoSuchFieldException
      // or a cast failure is thrown.
      return (int) BeanUtils.getProperty(this, name);
    }
    finally
    {
      releaseReadLock();
    }
  }

  /**
   * Set the current max ID for the passed name to the next number in the sequence of stored ID numbers
   * @param name The field name for which we need an ID
   * @return The next ID in the sequence of ID numbers for the passed name
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws InterruptedException
   */
  public synchronized int getNewId(String name)
      throws IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    try
    {
      getWriteLock();
      // Read, increment and write all happen under the write lock and the monitor, so two callers
      // never get the same ID; with a current value of 41 this returns 42 and stores 42.
      int id = (int) BeanUtils.getProperty(this, name);
      id++;
      BeanUtils.setProperty(this, name, id);
      return id;
    }
    finally
    {
      releaseWriteLock();
    }
  }

  /**
   * Set the Max ID value for the passed field name.
   * @param name The field name for which we need an ID
   * @param id The ID value to set
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws InterruptedException
   */
  public synchronized void setCurrentId(String name, int id)
      throws IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    try
    {
      getWriteLock();
      BeanUtils.setProperty(this, name, id);
    }
    finally
    {
      releaseWriteLock();
    }
  }

  /**
   * Return the maximum ID value for the passed field name.
   * The Max ID value is determined by comparing what we currently have and what the passed StoreIdManager has;
   * whichever of this Object or the passed theOld object holds the larger ID value, that value is returned.
   * @param name The name of the field to obtain the Max ID for
   * @param theOld The old Store IdManager to compare ours with
   * @return The maximum ID value for the passed field name
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws InterruptedException
   */
  public synchronized int getMaxId(String name, StoreIdManager theOld)
      throws IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    try
    {
      getReadLock();
      // This reads our own field directly because the read lock is already held; theOld is read
      // through its own locked getter.
      int cur = (int) BeanUtils.getProperty(this, name);
      int old = theOld.getCurrentId(name);
      return (cur > old ? cur : old);
    }
    finally
    {
      releaseReadLock();
    }
  }

  /**
   * Get the next ID for the passed field name when comparing this StoreIdManager's current
   * ID with the passed StoreIdManager. When this current StoreIdManager ID value is NOT more than the passed
   * value the next ID is taken from the old one.
   * @param name The field name
   * @param theOld The old StoreIdManager to compare against
   * @return The next ID from whichever manager holds the larger current ID
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws InterruptedException
   */
  public synchronized int getNewMaxId(String name, StoreIdManager theOld)
      throws IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    try
    {
      getReadLock();
      // The read lock is held here while getNewId takes the write lock on this same object, so
      // this depends on ReadWriteLockObject letting one thread take the write lock while it holds
      // the read lock.
      int cur = getCurrentId(name);
      int old = theOld.getCurrentId(name);
      // On a tie the old manager supplies the ID, so with cur 7 and old 7 the result is 8, taken
      // from theOld, and this manager stays at 7.
      if (cur > old)
      {
        return getNewId(name);
      }
      else
      {
        return theOld.getNewId(name);
      }
    }
    finally
    {
      releaseReadLock();
    }
  }
}
