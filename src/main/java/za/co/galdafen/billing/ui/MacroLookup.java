/*
 * Attaches a type-ahead popup of macro names to a text component. The private inner model loads
 * macros whose names match the typed filter and asks the LookupController to show the popup, while
 * TableLookupAdaptor ties the popup table to the text field. The model reads the outer adaptor and
 * controller fields, which the constructor assigns after creating the model, so filtering works
 * only once construction has finished.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;

import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.lookup.LookupAdaptor;
import za.co.galdafen.oaf.lookup.LookupController;
import za.co.galdafen.oaf.lookup.LookupTable;
import za.co.galdafen.oaf.lookup.LookupTableModel;
import za.co.galdafen.oaf.lookup.TableLookupAdaptor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Health Software")
public class MacroLookup 
{
	private LookupController controller;
	private MacroLookupTableModel tableModel;
	private LookupAdaptor adaptor;
	
	private final class MacroLookupTableModel extends AbstractTableModel implements LookupTableModel {
		private Macro[] macros;
		private Macro selectedItem;

		public MacroLookupTableModel() {
		}

		public void setFilter(String filter) {
			// A null or empty filter clears the rows without querying or opening the popup.
			if ((filter == null) || (filter.length() == 0)) {
				this.macros = null;
				fireTableDataChanged();
				return;
			}
			try {
				macros = Macro.getMacrosByName(filter);
				fireTableDataChanged();
				// The popup is opened only when it is not already showing, so later keystrokes
				// refresh the rows without reopening it.
				if (!adaptor.isPopupShowing())
					controller.showPopup();
			} catch (CacheException e) {
				GaldaFen.showException(e);
			}
		}
		
		/**
		 * Returns the name of the macro last passed to setSelectedItem, so that call must come
		 * first.
		 */
		public String getSelectedItem() {
			return selectedItem.getName();
		}

		public void setSelectedItem(Object obj) {
			selectedItem = (Macro)obj;
		}

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return macros == null ? 0 : macros.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// columnIndex is ignored because the model has a single column of names.
			if (rowIndex < 0)
				return null;
			return macros[rowIndex].getName();
		}

		public int getIndexOf(Object item) {
			for (int i=0; macros != null && i < macros.length; i++) {
				if (macros[i].equals(item))
					return i;
			}
			return -1;
		}

		public Object getItemAt(int index) {
			if ((index < 0) || (macros == null) || (index >= macros.length))
				return null;
			return macros[index];
		}
		
	}

	private MacroLookup(JTextComponent textComp, boolean lookupEnabled, int x, int y) {
		tableModel = new MacroLookupTableModel();
		LookupTable lookupTable = new LookupTable(tableModel);
		lookupTable.setTableHeader(null);
		lookupTable.setPreferredScrollableViewportSize(new Dimension(x, y));

		adaptor = new TableLookupAdaptor(lookupTable, textComp);

		controller = new LookupController(textComp, adaptor, lookupEnabled);
		controller.setPopupOnFocus(false);
	}

	/**
	 * Always passes false as lookupEnabled to the LookupController; x and y become the popup
	 * table's preferred viewport size.
	 */
	public static MacroLookup createLookup(JTextComponent cmp, int x, int y) {
		return new MacroLookup(cmp, false, x, y);
	}
}
