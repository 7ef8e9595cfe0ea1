/*
 * Callbacks for connect, disconnect, state changes, text notices and received commands;
 * implementers must match the spelling notifiyMessage exactly.
 */
package za.co.galdafen.comms.client;

import java.util.EventListener;

public interface CommsSessionListener extends EventListener {

	void sessionConnected(CommsSessionEvent evt);

	void sessionDisconnected(CommsSessionEvent evt);

	void stateChanged(CommsSessionEvent evt);

	void notifiyMessage(CommsSessionEvent evt);

	void commandReceived(CommsSessionEvent evt);
}
