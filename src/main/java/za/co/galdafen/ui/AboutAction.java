/*
 * A menu action with a localized label, mnemonic A and a small help icon; performing it opens a
 * modal About dialog over the application frame.
 */
package za.co.galdafen.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import za.co.galdafen.oaf.Application;

public final class AboutAction extends AbstractAction
{
	public AboutAction()
	{
		super(Strings.getString("MainMenuStep.About"));
		putValue(Action.MNEMONIC_KEY, (int) 'A');
		putValue(Action.SMALL_ICON, Application.loadTinyIconResource("help-browser.png"));
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		new AboutDialog(Application.getInstance().getApplicationFrame()).setVisible(true);
	}
}
