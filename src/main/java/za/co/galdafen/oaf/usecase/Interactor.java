/*
 * Receives actions and popup requests for an interaction node and method path; showPopup returns a
 * boolean.
 */
package za.co.galdafen.oaf.usecase;

import java.awt.Point;
import java.util.EventObject;

public interface Interactor
{
	void fireAction(InteractionNode node,  String methodPath, String action, EventObject eventObject);
	
	boolean showPopup(InteractionNode node, String methodPath, Object object, Point point);
}
