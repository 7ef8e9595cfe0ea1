package za.co.galdafen.comms.udp;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * This is the general listener interface that enables remote services to be identified by a specific UUID.
 * The first 16 bytes of a received UDP Packet/Datagram hold the UUID of the service.
 * When the UUID matches a registered service, the data following the UUID is passed to
 * the listeners registered for it.
 */
public interface UdpMessageListener {
	
	/**
	 * Called on the receive thread with a new copy of the bytes after the UUID; remoteInetAdress
	 * is the sender.
	 */
	public abstract void messageReceived(UUID target, InetSocketAddress remoteInetAdress, byte[] rawdgramData);
}
