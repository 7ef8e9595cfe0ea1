/*
 * Action that ActionNavigationServlet hands the current UI step and the request arguments before
 * running it.
 */
package za.co.galdafen.oaf.navserver;

import java.util.Dictionary;

import javax.swing.Action;

import za.co.galdafen.oaf.UIStep;

public interface NavigationAction extends Action {
	public void initialize(UIStep currentStep, Dictionary<String, String> args );
}
