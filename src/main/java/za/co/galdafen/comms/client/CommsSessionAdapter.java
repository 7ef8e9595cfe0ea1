/*
 * Empty implementations of every CommsSessionListener callback, so a listener can extend this and
 * override only the events it needs.
 */
package za.co.galdafen.comms.client;

public class CommsSessionAdapter implements CommsSessionListener {

	public void commandReceived(CommsSessionEvent evt) {
	}

	public void notifiyMessage(CommsSessionEvent evt) {
	}

	public void sessionConnected(CommsSessionEvent evt) {
	}

	public void sessionDisconnected(CommsSessionEvent evt) {
	}

	public void stateChanged(CommsSessionEvent evt) {
	}
}
