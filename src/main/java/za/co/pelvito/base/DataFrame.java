/*
 * Keeps a KeyCube built from a cache and a query, and tells its own listeners when the frame
 * changes, is refreshed or is closed. It registers with the query's filter, so a filter change
 * invalidates the query. It then either rebuilds the KeyCube, when autoRefresh is on, or only
 * reports the change. The KeyCube is built on the first getKeyCube call and dropped by close.
 */
package za.co.pelvito.base;

import java.util.ArrayList;

import za.co.pelvito.ICache;
import za.co.pelvito.ISession;
import za.co.pelvito.iquery.IFilter;
import za.co.pelvito.iquery.IQuery;

public class DataFrame implements IFilter.IListener {

    ICache cache = null;
    protected Object identifier = null;
    protected IQuery query = null;
    protected KeyCube keyCube = null;
    protected boolean autoRefresh = false;
    protected boolean canFire = true;
    ArrayList<IListener> listeners = new ArrayList<IListener>();

    public DataFrame(ISession session) {
        this(session.cache());
    }

    public DataFrame(ICache cache) {
        this.cache = cache;
    }

    /**
     * @return the identifier
     */
    public Object getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(Object identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the query
     */
    public final IQuery getQuery() {
        return query;
    }

    public final void setQuery(IQuery query) {
        // The frame listens only to the current query's filter: it leaves the old filter before
        // switching and joins the new one afterwards.
        if (this.query != null && this.query.getFilter() != null) {
            this.query.getFilter().removeListener(this);
        }
        this.query = query;
        if (this.query != null && this.query.getFilter() != null) {
            this.query.getFilter().addListener(this);
        }
        autoRefresh();
    }

    /**
     * @return the cache
     */
    public final ICache getCache() {
        return cache;
    }

    public final void setCache(ICache cache){
        this.cache = cache;
    }
    
    /**
     * @return the autoRefresh
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * @param autoRefresh the autoRefresh to set
     */
    public void setAutoRefresh(boolean autoRefresh) {
        // Acts only on a real change: turning it on rebuilds at once, and turning it off only
        // reports a change.
        if (this.autoRefresh != autoRefresh) {
            this.autoRefresh = autoRefresh;
            autoRefresh();
        }
    }

    public void addListener(IListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void changed(IFilter filter) {
        // Invalidation comes first, so a rebuild triggered below sees the query already
        // invalidated.
        query.invalidate();
        autoRefresh();
    }

    public boolean isOpen() {
        return keyCube != null;
    }

    protected void autoRefresh() {
        // With autoRefresh off, listeners only learn of the change, and the old KeyCube stays
        // until refresh is called.
        if (isAutoRefresh()) {
            refresh();
        } else {
            fireModified();
        }
    }

    public void refresh() {
        try {
            // Any failure while building is rethrown as a BaseException naming the identifier.
            // Listeners are told only after the new KeyCube is in place.
            keyCube = new KeyCube(cache, query);
            fireRefreshed();
        } catch (Exception e) {
            throw new BaseException("Could not refresh " + identifier + "!", e);
        }
    }

    public final KeyCube getKeyCube() {
        // The first call, or the first after close, runs refresh.
        if (keyCube == null) {
            refresh();
        }
        return keyCube;
    }

    public void close() {
        this.keyCube = null;
        fireClosed();
    }

    protected void fireModified() {
        if (canFire) {
            // Notifications go out only while canFire is set, to listeners in the order added;
            // addListener keeps each listener once.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).changed(this);
            }
        }
    }

    protected void fireRefreshed() {
        if (canFire) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).refreshed(this);
            }
        }
    }

    protected void fireClosed() {
        if (canFire) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).closed(this);
            }
        }
    }

    /**
     * Callbacks matching fireModified, fireRefreshed and fireClosed.
     */
    public interface IListener {

        void changed(DataFrame arg);

        void refreshed(DataFrame arg);

        void closed(DataFrame arg);
    }
}
