package lanroro.io.drive.event;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.mail.event.ConnectionEvent;

public final class CLProxy implements javax.mail.event.ConnectionListener {
    
    /**
     * Weak keys let an unused listener and its proxy be collected; the proxy holds the listener
     * strongly, so it is held weakly here and kept alive by the store it is registered with.
     */
    private static final Map<ConnectionListener, WeakReference<javax.mail.event.ConnectionListener>> map = new WeakHashMap<ConnectionListener, WeakReference<javax.mail.event.ConnectionListener>>();
    
    // Returns the cached proxy for the listener, creating it on first use.
    public static synchronized javax.mail.event.ConnectionListener get(ConnectionListener cl) {
        WeakReference<javax.mail.event.ConnectionListener> ref = map.get(cl);
        javax.mail.event.ConnectionListener result = ref != null ? ref.get() : null;
        if(result==null) {
            result = new CLProxy(cl);
            map.put(cl,new WeakReference<javax.mail.event.ConnectionListener>(result));
        }
        
        return result;
    }
    
    
    private final ConnectionListener under;
    
    private CLProxy(ConnectionListener under) {
        this.under = under;
    }
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.mail.event.ConnectionListener#opened(javax.mail.event.ConnectionEvent
     * )
     */
    @Override
    public void opened(ConnectionEvent e) {
        under.opened();
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.mail.event.ConnectionListener#disconnected(javax.mail.event.
     * ConnectionEvent)
     */
    @Override
    public void disconnected(ConnectionEvent e) {
        under.disconnected();
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.mail.event.ConnectionListener#closed(javax.mail.event.ConnectionEvent
     * )
     */
    @Override
    public void closed(ConnectionEvent e) {
        under.closed();
        
    }
    
}
