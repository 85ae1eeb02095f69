/*
 * Keeps an insertion-ordered set of listeners, each held once, and passes every added or removed
 * element to each of them.
 */
package lanroro.event;

import java.util.LinkedHashSet;
import java.util.Set;

public class CountSupport<E> {
	
	private LinkedHashSet<CountListener<E>> listeners = new LinkedHashSet<CountListener<E>>();
	
	public boolean addCountListener(CountListener<E> cl){
		return this.listeners.add(cl);
	}
	
	public boolean removeCountListener(CountListener<E> cl){
		return this.listeners.remove(cl);
	}
	
	public void clear(){
		listeners.clear();
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void fireRemoved(E element){
		// Looping over a clone lets a callback add or remove listeners without breaking the loop.
		Set<CountListener<E>> copy = (Set<CountListener<E>>)this.listeners.clone();
		for (CountListener<E> l : copy){
			l.removed(element);
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void fireAdded(E element){
		Set<CountListener<E>> copy = (Set<CountListener<E>>)this.listeners.clone();
		for (CountListener<E> l : copy){
			l.added(element);
		}
	}

}
