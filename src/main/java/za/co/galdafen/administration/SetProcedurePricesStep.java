/*
 * Builds a step screen around a table of procedure prices, where getUI creates the table and its
 * model on first use from ProcedurePrice.getAll. The import, export, accept and discard actions
 * all work through that model. Import runs the chosen importer and then reloads the table from
 * storage, and export writes out the rows the model currently holds. accept first ends any open
 * cell edit and validates every row, and only then saves the whole list and returns to the parent
 * step.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import za.co.galdafen.billing.ProcedurePrice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Edits the practice's own procedure prices (per scheme, plan and option) in a table, with import
 * and export of the price list. Accepting checks every row and then stores the whole list.
 */
public class SetProcedurePricesStep extends AbstractUIStep {

	/**
	 * All three are created together on the first getUI call and stay null until then, so ui also
	 * marks whether the table exists.
	 */
	private JPanel ui;
	private MesTable pricesTable;
	private ProcedurePricesTableModel tableModel;

	private class ImportAction extends AbstractAction {
		public ImportAction() {
			super("<b><u>I</u>mport Prices</b>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_I));
		}

		public void actionPerformed(ActionEvent e) {
			new ImporterUI(new ProcedurePriceImporter()).choose();
			// Rereads the prices once choose returns, so imported prices replace the table rows.
			reload();
		}
	}

	private class ExportAction extends AbstractAction {
		public ExportAction() {
			super("<b><u>E</u>xport Prices</b>");
			putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_E));
		}

		public void actionPerformed(ActionEvent e) {
			ProcedurePriceExport export = new ProcedurePriceExport();
			// Takes the rows from the table model instead of reloading them, so the export matches
			// the table as shown.
			export.setData(ProcedurePrice.getAllAsArray(tableModel.getProcedurePrices()));
			new ExporterUI(export).choose();
		}
	}

	/**
	 * Accept and discard form one action group, and import and export a second.
	 */
	public SetProcedurePricesStep(String taskName, UIStep parentStep) {
		super("Procedure Prices", taskName, parentStep);
		ActionGroup buttons = new ActionGroup();
		buttons.addAction(new AcceptStepAction(this));
		buttons.addAction(new DiscardStepAction(this));
		addActionGroup(buttons);

		ActionGroup files = new ActionGroup();
		files.addAction(new ImportAction());
		files.addAction(new ExportAction());
		addActionGroup(files);
	}

	public boolean accept() throws ValidationException, IOException {
		// Ends an open cell edit first so the value still being typed reaches the model before
		// validation, or it would be left out.
		if (pricesTable.isEditing()) {
			pricesTable.getCellEditor().stopCellEditing();
		}
		try {
			tableModel.validateAll();
		} catch (ProcedurePricesTableModel.FieldValidationException e) {
			GaldaFen.showValidationError(e.getMessage());
			int row = e.getRow();
			int col = e.getColumn();
			pricesTable.editCellAt(row, col);
			pricesTable.getSelectionModel().setSelectionInterval(row, row);
			pricesTable.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
			pricesTable.requestFocus();
			return false;
		}
		// Stores the entire list in one call only after every row has passed, then hands control
		// back to the parent step.
		ProcedurePrice.setAll(tableModel.getProcedurePrices());
		getMainFrame().setUiStep(getParentStep());
		return true;
	}

	public JComponent getUI() {
		if (ui == null) {
			pricesTable = new MesTable();
			tableModel = new ProcedurePricesTableModel(loadPrices(), pricesTable);
			pricesTable.setModel(tableModel);
			pricesTable.setRowSelectionAllowed(false);
			pricesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scrollPane = new JScrollPane(pricesTable);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			ui = new JPanel(new BorderLayout(3, 3));
			ui.add(scrollPane, BorderLayout.CENTER);
		}
		return ui;
	}

	private void reload() {
		// Does nothing if getUI has not built the model yet, since getUI will load the current
		// list when it runs.
		if (tableModel != null) {
			tableModel.updatePrices(loadPrices());
		}
	}

	private static ProcedurePrice[] loadPrices() {
		try {
			return ProcedurePrice.getAll();
		} catch (CacheException e) {
			GaldaFen.showException(e);
			return new ProcedurePrice[0];
		}
	}
}
