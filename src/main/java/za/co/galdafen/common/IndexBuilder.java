package za.co.galdafen.common;

import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.event.EventListenerList;

import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

/**
 * Base class for jobs that run against a JDBC Statement, optionally as a simulation, and report
 * progress to registered listeners. Subclasses supply getDescription and execute, and call
 * fireProgressUpdated as they work.
 */
public abstract class IndexBuilder
{
  protected EventListenerList listenerList = new EventListenerList();
	
  protected IndexBuilder()
  { }
  
  public abstract String getDescription();
  
  public abstract void execute( Statement sta, boolean simulate )
    throws SQLException;

  public void addProgressListener( ProgressListener listener )
  {
    listenerList.add( ProgressListener.class, listener );
  }
  public void removeProgressListener( ProgressListener listener )
  {
    listenerList.remove( ProgressListener.class, listener );
  }
  
  protected void fireProgressUpdated( Double progress, String text )
  {
    Object[] listeners = listenerList.getListenerList();
    ProgressEvent e = null;
    // EventListenerList keeps its listeners as class/listener pairs in one flat array. Stepping
    // backwards by two visits each pair, starting with the most recently added listener.
    for( int i = listeners.length - 2; i >= 0; i -= 2 )
    {
      // A single event is created lazily and shared by every listener. None is created when no
      // listener is registered.
      if( e==null )
        e = new ProgressEvent( this, progress, text );
      
      if( listeners[i]==ProgressListener.class )
        ((ProgressListener)listeners[i+1]).progressUpdated( e );
    }
  }
  
  /** Returns extra information about the builder. */
  public String getExtraInformation() {
    return "";
  }
}
