package za.co.galdafen.patient.ui;

import java.awt.Dimension;

import javax.swing.text.JTextComponent;

import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;

/**
 * Standard search and display dialog for Medical Aid Options
 */
public class OptionLookup extends AbstractLookup {
	/**
	 * Held here as well as in the table model so callers can read back the plan they set.
	 */
	private Plan plan;

	/**
	 * Link this lookup to a JTextComponent. This will add a lookup button to the text component and
	 * support auto lookup.
	 * 
	 * @param textComponent
	 *            the component to receive the selected value
	 */
	public static final void attachOptionLookup(JTextComponent textComponent) {
		attachOptionLookup(textComponent, 0, 0, 0, 0);
	}

	/**
	 * Link this lookup to a JTextComponent. This will add a lookup button to the text component and
	 * support auto lookup.
	 * 
	 * @param textComponent
	 *            the component to receive the selected value
	 * @param closeX
	 *            passed on to the lookup controller
	 * @param closeY
	 *            passed on to the lookup controller
	 * @param lookupWindowWidth
	 *            the width of the lookup window (0 to use defaults)
	 * @param lookupWindowHeight
	 *            the height of the lookup window (0 to use defaults)
	 */
	public static final OptionLookup attachOptionLookup(JTextComponent textComponent, int closeX,
			int closeY, int lookupWindowWidth, int lookupWindowHeight) {
		OptionLookup lookup = getOptionLookup(textComponent, closeX, closeY, lookupWindowWidth, lookupWindowHeight);
		// The controller ties the text component to this lookup; the instance is not kept here.
		LookupController contoller = new LookupController(textComponent, lookup, closeX, closeY);
		// Option lists come whole from the plan, so the list is fixed rather than filtered per
		// keystroke.
		contoller.setFixedList(true);
		return lookup;
	}

	/**
	 * Get the lookup.
	 * 
	 * @param textComponent
	 *            the component to receive the selected option
	 * @param closeX
	 *            not used
	 * @param closeY
	 *            not used
	 * @param lookupWindowWidth
	 *            the width of the lookup window (0 to use defaults)
	 * @param lookupWindowHeight
	 *            the height of the lookup window (0 to use defaults)
	 * @return the option lookup
	 */
	private static final OptionLookup getOptionLookup(JTextComponent textComponent, int closeX,
			int closeY, int lookupWindowWidth, int lookupWindowHeight) {
		Dimension dimension = null;
		// Both width and height must be non-zero to override the size; a single zero, such as
		// 300x0, leaves the dimension null and the defaults apply.
		if(lookupWindowWidth != 0 && lookupWindowHeight != 0) {
			dimension = new Dimension(lookupWindowWidth, lookupWindowHeight);
		}
		return new OptionLookup(dimension);
	}

	/**
	 * Constructor.
	 */
	public OptionLookup(Dimension lookupDimension) {
		super(lookupDimension);

		setTableModel(new OptionLookupTableModel());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSelectedText() {
		// With no row selected this returns an empty string rather than null.
		return lookupTable.getSelectedRow() < 0 ? "" : ((OptionLookupTableModel)tableModel).getOption(
				lookupTable.getSelectedRow()).getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void find(String text) {
		// A result of -1 (no match) is passed to the selection model unchanged.
		int index = ((OptionLookupTableModel)tableModel).find(text);

		lookupTable.getSelectionModel().setAnchorSelectionIndex(index);
		lookupTable.getSelectionModel().setLeadSelectionIndex(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getSelectedObjectKey() {
		// With no selection the key is an empty string, not null, so callers cannot rely on a null
		// check.
		return lookupTable.getSelectedRow() < 0 ? "" : tableModel.getKey(lookupTable.getSelectedRow());
	}

	/**
	 * @return the plan
	 */
	public Plan getPlan() {
		return plan;
	}

	/**
	 * @param plan
	 */
	public void setPlan(Plan plan) {
		// The table model ignores a plan equal to the current one, so an unchanged plan triggers
		// no reload.
		this.plan = plan;
		((OptionLookupTableModel)tableModel).setPlan(plan);
	}

}
