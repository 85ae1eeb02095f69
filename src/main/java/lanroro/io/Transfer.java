/*
 * Base SwingWorker for copy tasks, holding a buffer size in bytes that subclasses may use, 1024 by
 * default.
 */
package lanroro.io;

import javax.swing.SwingWorker;

public abstract class Transfer<E,T>  extends SwingWorker<E, T> {

    protected int bufferSize=1024;

    public void setBuffer(int bufferSize) {
        this.bufferSize=bufferSize;
        
    }

}
