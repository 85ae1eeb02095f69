/*
 * Argument-free callbacks for connection open, close and disconnect, fed by CLProxy.
 */
package lanroro.io.drive.event;

public interface ConnectionListener {
    public void opened();
    
    public void closed();
    
    public void disconnected();
}
