/*
 * Menu action labelled from the main-menu strings, with mnemonic S, that opens a new stock control
 * step as a child of the application's current step.
 */
package za.co.galdafen.stock.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.Application;

public class StockControlAction extends AbstractAction {

	/**
	 * Creates new StockControlAction
	 */
	public StockControlAction() {
		super(za.co.galdafen.ui.Strings.getString("MainMenuStep.StockControl"));
		this.putValue(MNEMONIC_KEY, new Integer('S'));
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		
		// The current step becomes the parent, so the new step can go back to it.
		Application.getInstance().setUiStep(new StockControlStep("StockControl", Application.getInstance().getCurrentStep()));

	}

	
}
