/*
 * Adapts an array of practice records to a Swing table, one row per practice plus a trailing row
 * offering registration of a new practice. A shared static set of column definitions supplies
 * widths and headings. Callers map a selected row back to its record with getPracticeData, which
 * gives null for that trailing row.
 */
package za.co.galdafen.practice.ui;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.comms.old.RegisterPracticeResponse;

class PracticeTableModel extends AbstractTableModel {

	private RegisterPracticeResponse.PracticeData[] practices;
	
	private static final int COLUMN_ID     = 0;
	private static final int COLUMN_BHF    = 1;
	private static final int COLUMN_NAME   = 2;
	private static final int COLUMN_ACTIVE = 3;
	
	static final class Column extends TableColumn {

		private String heading;
		
		public Column(int modelIndex, int width, String heading) {
			super(modelIndex, width);
			this.heading = heading;
			// Setting the inherited headerValue is what makes a table header show the heading;
			// heading keeps its own copy for getColumnName.
			this.headerValue = heading;
		}

		public String getHeading() {
			return this.heading;
		}
		
	}
	
	/**
	 * Static, so every model shares these column objects; each is built with its model index and
	 * preferred width.
	 */
	static final Column[] columns = {
		new Column(COLUMN_ID,     35, "ID"),
		new Column(COLUMN_BHF,    90, "BHF No."),
		new Column(COLUMN_NAME,  300, "Name"),
		new Column(COLUMN_ACTIVE, 30, "Active")
	};
	
	public PracticeTableModel(RegisterPracticeResponse.PracticeData[] practices) {
		this.practices = practices;
	}

	@Override
	public int getRowCount() {
		// One extra row: with 3 practices there are 4 rows, and row 3 is the registration row.
		return practices.length + 1;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (row < practices.length) {
			RegisterPracticeResponse.PracticeData data = practices[row];
			switch(column) {
			case COLUMN_ID:
				return data.id;
			case COLUMN_BHF:
				return data.number;
			case COLUMN_NAME:
				return data.name;
			case COLUMN_ACTIVE:
				// Rendered as text, matching the String class reported for this column.
				return data.active ? "Yes" : "No";
			}
		} else {
			// the last row is the option to register a new practice
			if (column == COLUMN_NAME) {
				return "Register a New Practice";
			}
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_ID:
			return Long.class;
		case COLUMN_BHF:
		case COLUMN_NAME:
		case COLUMN_ACTIVE:
			return String.class;
		default:
			return super.getColumnClass(column);
		}
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].getHeading();
	}
	
	public RegisterPracticeResponse.PracticeData getPracticeData(int row) {
		return row < practices.length ? practices[row] : null;
	}

}
