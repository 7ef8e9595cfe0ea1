/*
 * Client connection to the server: session listeners, two ways to send a request, and extra
 * sockets; CustomMessageProcessor opens type 0 connections and locks on the session.
 */
package za.co.galdafen.comms.client;

import java.io.IOException;
import java.net.Socket;

public interface ClientCommsSession {
	void addSessionListener(CommsSessionListener l);

	void removeSessionListener(CommsSessionListener l);
	
	ServerResponse[] sendRequest(ClientRequest request) throws IOException;
	
	ServerResponse simpleSendRequest(ClientRequest request) throws IOException;
	
	Socket createMonitorConnection(int connectionType) throws IOException;
}
