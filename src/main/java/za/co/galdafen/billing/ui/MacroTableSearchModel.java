/*
 * Turns raw query rows into MacroResults records and shows them as a read-only Name, Code and
 * Description table. setMacros replaces the whole row set and marks the first occurrence of the
 * search text in the code and description with HTML. getValueAt hands those two values out wrapped
 * in JLabels. getMacro reloads a full Macro by the row's name for the caller.
 */
package za.co.galdafen.billing.ui;

import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Macro;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;

public class MacroTableSearchModel extends AbstractTableModel  {
		
	/**
	 * One result row: field 0 is the id and field 1 the name, then code, description and type when
	 * the query row has that many fields.
	 */
	protected static class MacroResults {
		protected long id;
		protected String name;
		protected String code;
		protected String description;
		protected String type;
	}
	
	public static final String[] colNames = { "Name", "Code", "Description" };
	private MacroResults[] macros;

	public void setMacros(Object[][] macros, String match) {
		// At design time, or for a null result, the current rows are left unchanged.
		if (Beans.isDesignTime())
			return;
		if (macros == null)
			return;
		ArrayList<MacroResults> res = new ArrayList<MacroResults>();
		for (int i=0; i < macros.length; ++i) {
			MacroResults pr = new MacroResults();
			res.add(pr);
			pr.id = SQLUtils.fieldToLong(macros[i][0]);
			pr.name = SQLUtils.fieldToString(macros[i][1]);
			if (macros[i].length > 2) {
				pr.code = SQLUtils.fieldToString(macros[i][2]);
				if (pr.code != null) {
					// The match is case-sensitive and only its first occurrence is marked; with
					// code "XABY" and match "AB", the result is HTML with AB in blue bold italics
					// between X and Y.
					int idx = pr.code.indexOf(match);
					if (idx > -1) 
						pr.code = "<HTML>"
							+ pr.code.substring(0,idx)
							+ "<b><i><font color=blue>"
							+ match + "</b></i></font>"
							+ pr.code.substring(idx+match.length(), pr.code.length())
							+"</HTML>";
				}
			}
			if (macros[i].length > 3) {
				pr.description = SQLUtils.fieldToString(macros[i][3]);
				if (pr.description != null) {
					int idx = pr.description.indexOf(match);
					if (idx > -1) 
						pr.description = "<HTML>"
						+ pr.description.substring(0,idx)
						+ "<b><i><font color=blue>"
						+ match + "</b></i></font>"
						+ pr.description.substring(idx+match.length(), pr.description.length())
						+"</HTML>";
				}
			}
			// type drives the dialog's ITEM highlighter; a row with four or fewer fields leaves it
			// null.
			if (macros[i].length > 4)
				pr.type = SQLUtils.fieldToString(macros[i][4]);
		}
		// The array is replaced in a single assignment, so the table never shows old and new
		// results mixed together.
		this.macros = new MacroResults[res.size()];
		res.toArray(this.macros);
		fireTableDataChanged();
	}

	/**
	 * Out-of-range rows, including -1 for no selection, return null. Otherwise the macro is looked
	 * up again by name, and a cache error is shown and also returns null.
	 */
	public Macro getMacro(int row) {
		if ((macros == null) || (row <= -1) || (row >= macros.length))
			return null;
		try {
			return Macro.getMacro(macros[row].name);
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
		return null;
	}
	
	public MacroResults getMacroResultAt(int row) {
		if ((macros == null) || (row <= -1) || (row >= macros.length))
			return null;
		return macros[row];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// The Code and Description cells are JLabels that carry the HTML marking.
		if (col == 1)
			return JLabel.class;
		else if (col == 2)
			return JLabel.class;
		return String.class;
	}
	
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}
	
	public int getRowCount() {
		return macros == null ? 0 : macros.length;
	}

	public Object getValueAt(int rowIndex, int colIndex) {
		if ((macros == null) || (rowIndex >= macros.length)) 
			return null;

		switch (colIndex) {
		case 0:
			return macros[rowIndex].name;
		case 1:
			return new JLabel(macros[rowIndex].code);
		case 2:
			return new JLabel(macros[rowIndex].description);
		default:
			break;
		}

		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int colIndex) {
	}
}
