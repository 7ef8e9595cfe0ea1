/*
 * Called once for each custom-message response that CustomMessageProcessor parses.
 */
package za.co.galdafen.comms.client.custom;

import java.util.EventListener;

public interface CustomMessageListener extends EventListener {

	 public void messageUpdated(CustomMessageEvent evt);
}
