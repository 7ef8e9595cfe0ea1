package za.co.galdafen.launcher.interfaces;

import java.util.EventListener;

import za.co.galdafen.launcher.LauncherMessage;

/**
 * Receives the instructions that reach the launcher service.
 */
public interface InstructionListener extends EventListener {

	/**
	 * A response only reaches the sender if it is sent before this method returns.
	 */
	void messageReceived(LauncherMessage message);
}
