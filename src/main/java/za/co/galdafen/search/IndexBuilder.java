/*
 * Base for index rebuild tasks that run against a JDBC connection. Subclasses supply a description
 * and execute, and report progress through fireProgressUpdated to listeners registered with
 * add/removeProgressListener.
 */
package za.co.galdafen.search;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import za.co.galdafen.utils.event.ProgressEvent;
import za.co.galdafen.utils.event.ProgressListener;

public abstract class IndexBuilder
{
	protected Vector<ProgressListener> listenerList;

	public abstract String getDescription();

	public String getExtraInformation() { return ""; }

	public abstract void execute(Connection connection)
		throws SQLException;

	protected IndexBuilder() { }

	public void addProgressListener(ProgressListener progressListener)
	{
		getListenerList().add(progressListener);
	}

	public void removeProgressListener(ProgressListener progressListener)
	{
		getListenerList().remove(progressListener);
	}

	protected void fireProgressUpdated(int type, String message)
	{
		ProgressEvent progressEvent = null;

		// Walks the listeners from last to first and builds the event only once there is a
		// listener, so all of them get the same ProgressEvent instance.
		for (int i = getListenerList().size() - 1; i >= 0; i--) {
			if (progressEvent == null) {
				progressEvent = new ProgressEvent(this, type, message);
			}

			getListenerList().get(i).progressUpdated(progressEvent);
		}
	}

	public Vector<ProgressListener> getListenerList()
	{
		// The list is created on first use, so a builder with no listeners never allocates one.
		if (listenerList == null) {
			listenerList = new Vector<ProgressListener>();
		}

		return listenerList;
	}
}
