/*
 * Menu or toolbar action that opens the user alert settings dialog through the application's
 * AlertManager.
 */
package za.co.galdafen.oaf.components.alert;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.alerts.AlertManager;

public class ConfigureAlertsAction extends AbstractAction {

	public ConfigureAlertsAction() {
		putValue(NAME, Messages.ConfigureAlertsAction_AlertSettings);
		putValue(SHORT_DESCRIPTION, Messages.ConfigureAlertsAction_Configure);
		putValue(SMALL_ICON, Application.loadTinyIconResource("tool.png")); //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The manager is looked up on each click, so the action holds no reference to it.
		Application.getInstance().getManager(AlertManager.class).showUserAlertConfigDialog();
	}

}
