/*
 * Static registry of listeners for model changes, with integer operation codes that describe what
 * changed. AddListener ignores listeners that are already registered. FireModelChanged builds one
 * Event and delivers it to each listener in the order they were registered. All state is static,
 * so every caller in the process shares the same listener list.
 */
package za.co.pelvito.model;

import java.util.ArrayList;
import java.util.Hashtable;

import za.co.pelvito.INode;
import za.co.pelvito.util.Log;

public class Modeller {

    /**
     * These operation codes travel in Event.operation; OP_NULL is the default value of that field.
     */
    public static final int OP_NULL = 0;
    public static final int OP_BATCH = 1;
    public static final int OP_ADD_Z = 2;
    public static final int OP_DEL_Z = 3;       // z-axis    branching == containment
    public static final int OP_ADD_X = 4;
    public static final int OP_SET_X = 5;
    public static final int OP_DEL_X = 6;       // x-axis    linking   == referencing
    public static final int OP_CLEAR = 7;
    public static final int OP_RLOAD = 8;
    public static final int OP_PROP = 9;
    public static final int OP_REMOV = 10;
    
    public static interface IListener {
        public void modelChanged( Event event);
    }
    
    public static class Event {

        public IModel model = null;
        public INode node = null;
        public int operation = OP_NULL;

        public Event( IModel model, INode node, int operation) {
            this.model = model;
            this.node = node;
            this.operation = operation;
        }
    }
    
    protected static Hashtable<Object, IModel> Models = new Hashtable<Object, IModel>();
    protected static ArrayList<IListener> Listeners = new ArrayList<IListener>();
    
    public static void AddListener( IListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added a
        // second time.
        if (!Listeners.contains(listener))
            Listeners.add(listener);
    }
    
    public static void RemoveListener( IListener listener) {
        Listeners.remove(listener);
    }
    
    public static void FireModelChanged( IModel model, INode node, int operation) {        
        Event event = new Event( model, node, operation);
        // The size is read on every pass, so a listener added during delivery is also notified of
        // this event.
        for ( int i = 0; i < Listeners.size(); i++) {
            try {
                 Listeners.get(i).modelChanged(event);
            } catch ( Exception error) {
                // An exception from one listener is passed to Log._HandleException, and the
                // remaining listeners still receive the event.
                Log._HandleException(error);
            }
        }
    }
}
