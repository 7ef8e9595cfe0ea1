/*
 * Provides a popup lookup listing the plans of one medical-aid scheme, bound to a text field.
 * attachPlanLookup builds the popup and a LookupController that connects it to the field.
 * setScheme passes the scheme to a PlanLookupTableModel, which loads and sorts the rows. The
 * selected row then supplies the plan name as text and the plan code as key.
 */
package za.co.galdafen.patient.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

public class PlanLookup extends AbstractLookup {

	private Scheme scheme;

	public static final void attachPlanLookup(final JTextComponent field) {
		attachPlanLookup(field, 0, 0, 0, 0);
	}

	public static final PlanLookup attachPlanLookup(final JTextComponent field, int dx, int dy,
	        int width, int height) {
		PlanLookup lookup = getPlanLookup(field, dx, dy, width, height);
		new LookupController(field, lookup, dx, dy);
		return lookup;
	}

	private static final PlanLookup getPlanLookup(final JTextComponent field, int dx, int dy,
	        int width, int height) {
		Dimension dimension = null;
		// A size is built only when both width and height are non-zero; otherwise null is passed
		// to the superclass, as the one-argument overload always does.
		if (width != 0 && height != 0) {
			dimension = new Dimension(width, height);
		}
		return new PlanLookup(dimension);
	}

	public PlanLookup(Dimension dimension) {
		super(dimension);
		setTableModel(new PlanLookupTableModel());
	}

	
	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedText()
	 */
	public String getSelectedText() {
		// Returns an empty string rather than null when no row is selected.
		final int row = lookupTable.getSelectedRow();
		if (row < 0)
			return "";
		return ((PlanLookupTableModel) tableModel).getPlan(row).getName();
	}

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#find(java.lang.String)
	 */
	public void find(String text) {
		// find() can return -1, which clears the selection.
		int idx = ((PlanLookupTableModel) tableModel).find(text);
		// Selecting the single matched row highlights the first plan whose name begins with the
		// typed text.
		if (idx == -1)
			lookupTable.getSelectionModel().clearSelection();
		else
			lookupTable.getSelectionModel().setSelectionInterval(idx, idx);
	}	

	/*
	 * (non-Javadoc)
	 * @see za.co.galdafen.ui.AbstractLookup#getSelectedObjectKey()
	 */
	public Object getSelectedObjectKey() {
		// With no selection the key is an empty string, not null.
		if (lookupTable.getSelectedRow() < 0)
			return "";
		return tableModel.getKey(lookupTable.getSelectedRow());
	}

	public Scheme getScheme() {
		return scheme;
	}

	/**
	 * Keeps its own reference and forwards the scheme to the model, which reloads its rows and
	 * fires a data change.
	 */
	public void setScheme(Scheme scheme) {
		this.scheme = scheme;
		((PlanLookupTableModel)this.tableModel).setScheme(scheme);
	}

}
