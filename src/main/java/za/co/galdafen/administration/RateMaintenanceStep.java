/*
 * Screen step for unit rate maintenance, hosting a RateMaintenancePanel with Accept, Import and
 * Export actions. Accept saves the panel's rows through UnitRate.setUnitRates and returns to the
 * previous step. Import runs a ChargeRatesImporter and then refreshes the panel; Export passes the
 * current rows to a ChargeRatesExport. The panel is created in getUI, and both actions and accept
 * use it, so getUI must run first.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.practice.UnitRate;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class RateMaintenanceStep extends AbstractUIStep {

	private RateMaintenancePanel ui;
	
	private class ImportAction extends AbstractAction {
		public ImportAction() {
			super("<b><u>I</u>mport Settings</b>");
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_I));
		}
		
		public void actionPerformed(ActionEvent e) {
			ChargeRatesImporter importer = new ChargeRatesImporter();
			ImporterUI iui = new ImporterUI(importer);
			iui.choose();
			// Reloads the table after the import dialog closes, so the table shows what the cache
			// now holds.
			ui.refresh();
		}
	}
	
	private class ExportAction extends AbstractAction {
		public ExportAction() {
			super("<b><u>E</u>xport Settings</b>");
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_E));
		}
		
		public void actionPerformed(ActionEvent e) {
			ChargeRatesExport exporter = new ChargeRatesExport();
			// Exports the rows as they stand in the table, including edits that have not been
			// accepted.
			exporter.setData(UnitRate.getAllAsArray(ui.getUnitRates()));
			ExporterUI eui = new ExporterUI(exporter);
			eui.choose();
		}
	}

	public RateMaintenanceStep(Task task, UIStep parent) {
		super("Unit Rate Maintenance", task, parent);
		// Creates two action groups: Accept on its own, then Import and Export together.
		ActionGroup ag = new ActionGroup();
		ag.addAction(new AcceptStepAction(this));
		addActionGroup(ag);
		
		ag = new ActionGroup();
		ag.addAction(new ImportAction());
		ag.addAction(new ExportAction());
		addActionGroup(ag);
	}

	public boolean accept() throws ValidationException, IOException {
		if(!ui.validateAll())
			return false;
		
		// Stores the edited rates before leaving, so returning false from validateAll keeps the
		// user on this step with nothing saved.
		UnitRate.setUnitRates(ui.getUnitRates());
		getMainFrame().setUiStep(getPreviousStep());
		return true;
	}

	public JComponent getUI() {
		if(ui == null){
			ui = new RateMaintenancePanel();
		}
		return ui;
	}

}
