/*
 * Callback pair called with each element that is added or removed.
 */
package lanroro.event;

public interface CountListener<E> {
	
	void removed(E element);
	void added(E element);

}
