/*
 * Provides the administration step where medical aid charge rates are edited in a panel, saved to
 * the database and imported or exported through chooser dialogs. The constructor registers an
 * accept/discard group and an import/export group. getUI creates the panel that accept, import and
 * export all read, so it must have run before any of them. accept validates the panel, writes
 * every setting on one manual-commit connection and returns to the parent step only after the
 * commit.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.MedAidChargeRateSettings;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ui.PracticeUIStep;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class MedicalAidChargeRatesStep extends PracticeUIStep {

	private MedicalAidChargeRatesPanel ui;
	
	/**
	 * Runs the importer's chooser, then refreshes the panel so the table shows whatever the import
	 * changed.
	 */
	private class ImportAction extends AbstractAction {
		public ImportAction() {
			super("<b><u>I</u>mport Settings</b>");
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_I));
		}

		public void actionPerformed(ActionEvent e) {
			MedAidChargeRateSettingsImporter importer = new MedAidChargeRateSettingsImporter();
			ImporterUI importerUI = new ImporterUI(importer);
			importerUI.choose();
			ui.refresh();
		}
	}
	
	private class ExportAction extends AbstractAction {
		public ExportAction() {
			super("<b><u>E</u>xport Settings</b>");
			this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_E));
		}
		
		public void actionPerformed(ActionEvent e) {
			MedAidChargeRateSettingsExport export = new MedAidChargeRateSettingsExport();
			// The exporter gets the panel's current settings converted to an object array, one
			// entry per setting.
			Object[][] allMoreSettings = MedAidChargeRateSettings.getAllAsArray(ui.getSettings());
			export.setData(allMoreSettings);
			ExporterUI exporter = new ExporterUI(export);
			exporter.choose();
		}
	}
	
	public MedicalAidChargeRatesStep(Task task, UIStep parent) {
		super("Medical Aid Charge Rates", task, null, parent, Practice.getInstance());
		
		ActionGroup buttons = new ActionGroup();
		buttons.addAction(new AcceptStepAction(this));
		buttons.addAction(new DiscardStepAction(this));
		addActionGroup(buttons);
		
		ActionGroup files = new ActionGroup();
		files.addAction(new ImportAction());
		files.addAction(new ExportAction());
		addActionGroup(files);
	}

	/**
	 * Returns false when panel validation fails. A database failure is shown to the user,
	 * rolled back, and returns false while staying on the step.
	 */
	public boolean accept() throws ValidationException, IOException {
		if (!ui.validateAll()) {
			return false;
		}
		
		Connection conn = null;
		try {
			conn = CacheManager.createConnection();
			// With auto-commit off, setAll's writes form one unit, so a failure partway leaves
			// nothing half-saved.
			conn.setAutoCommit(false);
			MedAidChargeRateSettings.setAll(conn, ui.getMoreSettings());
			conn.commit();
		} catch (Exception e) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					LogUtils.logException(e1);
				}
			}
			Application.showException(e);
			return false;
		} finally {
			// Runs on both the success and the failure path; a failed close is only logged.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
			}
		}
		
		// Runs only after a successful save, so the step is left once the settings are stored.
		getMainFrame().setUiStep(getParentStep());
		return true;
	}
	
	public JComponent getUI() {
		// Built once and reused, so edits survive later calls.
		if (ui == null)
			ui = new MedicalAidChargeRatesPanel();
		return ui;
	}

}
