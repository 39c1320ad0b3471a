/*
 * Keeps a list behind instance-synchronized methods, so calls through this wrapper run one at a
 * time.
 */
package components.common.objects;

import components.base.locking.ReadWriteLockObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReadWriteLockInList<T> extends ReadWriteLockObject {
	protected List<T> data = new ArrayList<T>();
	
	/**
	 * Returns the live list, not a copy, so later use of it happens outside this object's monitor.
	 */
	public synchronized List<T> getData(){
		return data;
	}

	public synchronized void setData(List<T> data) {
		this.data = data;
	}
	
	public synchronized void clear(){
		this.data.clear();
	}
	
	public synchronized void add(T item){
		data.add(item);
	}
	
	public synchronized void addAll(Collection<? extends T> c){
		data.addAll(c);
	}

	/**
	 * Removes only the first element equal to item and does nothing if none matches.
	 */
	public synchronized void remove(T item){
		data.remove(item);
	}
	
	public synchronized void remove(int index){
		data.remove(index);
	}
	
	public synchronized int count(){
		return data.size();
	}
}
