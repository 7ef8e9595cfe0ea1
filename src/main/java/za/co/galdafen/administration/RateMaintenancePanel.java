/*
 * Shows the cached unit rates in a horizontally scrolling table. Each row is one UnitRate, and
 * each column after the first two reads a named value from that rate. The nested model loads its
 * array from UnitRate.getUnitRates when it is first built and again on refresh. Edits are written
 * straight into the UnitRate objects in that array, and only the five RATE columns accept them.
 * The scroll pane, table and model are built lazily: the constructor calls getScrollPane, which
 * calls getRateTable, which calls getTableModel. getUnitRates returns a new array that holds the
 * same, possibly edited, objects.
 */
package za.co.galdafen.administration;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.UnitRate;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;

class RateMaintenancePanel extends JPanel {

	private JScrollPane scrollPane = null;
	
	private MesTable rateTable = null;
	/**
	 * Set by getTableModel while the constructor runs; refresh and getUnitRates use it without a
	 * null check, so they must only be called after construction.
	 */
	private UnitRateTableModel tableModel;
	
	private final static class UnitRateTableModel extends ValidatingTableModel {
		
		/**
		 * Column indexes must stay in the same order as colNames, because every column from SAMA
		 * onward is read and written under the key colNames[column].
		 */
		protected final static int COLUMN_CODE		= 0;
		protected final static int COLUMN_DESC		= 1;
		protected final static int COLUMN_SAMA		= 2;
		protected final static int COLUMN_COID		= 3;
		protected final static int COLUMN_DISC		= 4;
		protected final static int COLUMN_A			= 5;
		protected final static int COLUMN_B			= 6;
		protected final static int COLUMN_C			= 7;
		protected final static int COLUMN_D			= 8;
		protected final static int COLUMN_E			= 9;
		protected final static int COLUMN_F			= 10;
		protected final static int COLUMN_G			= 11;
		protected final static int COLUMN_H			= 12;
		protected final static int COLUMN_HPCMP		= 13;
		protected final static int COLUMN_BEPMED	= 14;
		protected final static int COLUMN_PREMAI	= 15;
		protected final static int COLUMN_PREMAO	= 16;
		protected final static int COLUMN_PREMBI	= 17;
		protected final static int COLUMN_PREMBO	= 18;
		protected final static int COLUMN_RATE1		= 19;
		protected final static int COLUMN_RATE2		= 20;
		protected final static int COLUMN_RATE3		= 21;
		protected final static int COLUMN_RATE4		= 22;
		protected final static int COLUMN_RATE5		= 23;

		/**
		 * These headers are also the keys passed to UnitRate.getValue and setValue, so renaming
		 * one changes which value its column shows.
		 */
		private final static String[] colNames = {
				"Code",
				"Description",
				"SAMA",
				"COID",
				"DISC",
				"A",
				"B",
				"C",
				"D",
				"E",
				"F",
				"G",
				"H",
				"HPCMP",
				"BEPMED",
				"PREMAI",
				"PREMAO",
				"PREMBI",
				"PREMBO",
				"RATE1",
				"RATE2",
				"RATE3",
				"RATE4",
		"RATE5" };
		
		/**
		 * Stays null until a refresh succeeds; getRowCount and getValueAt treat null as an empty
		 * table.
		 */
		private UnitRate[] unitRates;
		
		public UnitRateTableModel() {
		
		}
	
		/**
		 * Only columns from RATE1 (index 19) on are written. For example, column 20 stores the
		 * Double under the key "RATE2". Writes to any other column are ignored, yet true is still
		 * returned.
		 */
		public boolean setCellValue(Object value,int row,int column) {
			if(column >= COLUMN_RATE1){
				unitRates[row].setValue(colNames[column],((Double) value));
			}
			return true;
		}
		
		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			return unitRates == null ? 0 : unitRates.length;
		}
		/**
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return colNames.length;
		}
		
		/**
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int row, int column) {
			if (unitRates == null)
				return null;
			UnitRate rate = unitRates[row];
			Object val;
			switch (column) {
				case COLUMN_CODE:
					val = rate.getCode();
					break;
				case COLUMN_DESC:
					val = rate.getName();
					break;
				// Columns from SAMA onward are doubles looked up by header name. A NaN from the
				// rate is returned as null, so the cell shows blank instead of "NaN".
				default:
					double value = rate.getValue(colNames[column]);
					val = Double.isNaN(value) ? null : Double.valueOf(value);
					break;
			}
			return val;
		}
		
		/**
		 * If loading fails, the error is shown and no change event is fired, so the table keeps
		 * showing the previous array.
		 */
		protected void refresh() {
			try {
				unitRates = UnitRate.getUnitRates();
			} catch (CacheException e) {
				GaldaFen.showException(e);
				return;
			}
			fireTableDataChanged();
		}
		
		/**
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		public Class<?> getColumnClass(int columnIndex) {
			// Columns 0 and 1 report String and every other column reports Double. This is what
			// makes the Double editor installed in getRateTable apply to the rate columns.
			return columnIndex < COLUMN_SAMA ? String.class : Double.class;
		}
		
		/**
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		public String getColumnName(int column) {
			return colNames[column];
		}
		
		/**
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// A column index above PREMBO (18) means columns 19 to 23, the same columns that
			// setCellValue writes.
			return (columnIndex >  COLUMN_PREMBO);
		}
		
		/**
		 * Maps a lower-case key to its column index. Matching is case-sensitive, so "Code" or any
		 * unknown name gives -1.
		 */
		public int getColumnIndex(String name) {
			if (name.equals("code"))
				return COLUMN_CODE;
			else
			if (name.equals("desc"))
				return COLUMN_DESC;
			else
			if (name.equals("sama"))
				return COLUMN_SAMA;
			else
			if (name.equals("coid"))
				return COLUMN_COID;
			else
			if (name.equals("disc"))
				return COLUMN_DISC;
			else
			if (name.equals("a"))
				return COLUMN_A;
			else
			if (name.equals("b"))
				return COLUMN_B;
			else
			if (name.equals("c"))
				return COLUMN_C;
			else
			if (name.equals("d"))
				return COLUMN_D;
			else
			if (name.equals("e"))
				return COLUMN_E;
			else
			if (name.equals("f"))
				return COLUMN_F;
			else
			if (name.equals("g"))
				return COLUMN_G;
			else
			if (name.equals("h"))
				return COLUMN_H;
			else
			if (name.equals("hpcmp"))
				return COLUMN_HPCMP;
			else
			if (name.equals("bepmed"))
				return COLUMN_BEPMED;
			else
			if (name.equals("premai"))
				return COLUMN_PREMAI;
			else
			if (name.equals("premao"))
				return COLUMN_PREMAO;
			else
			if (name.equals("prembi"))
				return COLUMN_PREMBI;
			else
			if (name.equals("prembo"))
				return COLUMN_PREMBO;
			else
			if (name.equals("rate1"))
				return COLUMN_RATE1;
			else
			if (name.equals("rate2"))
				return COLUMN_RATE2;
			else
			if (name.equals("rate3"))
				return COLUMN_RATE3;
			else
			if (name.equals("rate4"))
				return COLUMN_RATE4;
			else
			if (name.equals("rate5"))
				return COLUMN_RATE5;
			else
				return -1;
		}
			
		/**
		 * Linear search using equals. It returns the index of the first matching rate, or -1 for
		 * null or for no match.
		 */
		public int getIndexOf(Object o) {
			if (o == null)
				return -1;
			int idx = 0;
			for (UnitRate rate : unitRates) {
				if (o.equals(rate))
					return idx;
				idx++;
			}
			return -1;
		}
			
	}
	
	
	/**
	 * This is the default constructor
	 */
	public RateMaintenancePanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// The scroll pane is the panel's only child.
		setLayout(new VerticalLayout());
		this.add(getScrollPane(), null);
	}

	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getRateTable());
			// With 24 columns and auto-resize turned off, the table is wider than the view, so the
			// horizontal bar is always shown.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}
	/**
	 * This method initializes tableModel	
	 * 	
	 * @return UnitRateTableModel	
	 */
	private UnitRateTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new UnitRateTableModel();
			// Loads the rates as soon as the model exists, so the table has rows on first display.
			tableModel.refresh();
		}
		return tableModel;
	}



	/**
	 * This method initializes rateTable	
	 * 	
	 * @return za.co.galdafen.ui.MesTable	
	 */
	private MesTable getRateTable() {
		if (rateTable == null) {
			rateTable = new MesTable();
			// Setting the model here also fills the tableModel field that the editor below reads.
			rateTable.setModel(getTableModel());
			

			// Code is narrow and Description wide; every value column is given 50.
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_CODE		,30);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_DESC		,210);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_SAMA		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_COID		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_DISC		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_A		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_B		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_C		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_D		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_E		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_F		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_G		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_H		,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_HPCMP	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_BEPMED	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_PREMAI	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_PREMAO	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_PREMBI	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_PREMBO	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_RATE1	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_RATE2	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_RATE3	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_RATE4	,50);
			rateTable.setColumnWidth(UnitRateTableModel.COLUMN_RATE5	,50);


			rateTable.setRowSelectionAllowed(false);
			rateTable.setPreferredScrollableViewportSize(new Dimension(400, 100));
			// Auto-resize is off, so the fixed widths above hold and the table scrolls sideways.
			rateTable.setAutoResizeMode(MesTable.AUTO_RESIZE_OFF);
			// Every Double column uses the inherited decimalCellEditor, built against the same
			// model that receives the edits.
			rateTable.setDefaultEditor(Double.class,new ValidatingCellEditor(tableModel){
				
				protected TableCellEditor getCellEditor(int row, int column) {
					return decimalCellEditor;
				}
			});
		}
		return rateTable;
	}

	
	/**
	 * Always returns true; no check is made on the rate values before they are saved.
	 */
	public boolean validateAll() {
		return true;
	}

	protected UnitRate[] getUnitRates() {
		// Copies the array but not its elements. The caller gets the same UnitRate objects the
		// table edited, so saving them saves those edits.
		UnitRate[] rates = new UnitRate[tableModel.unitRates.length];
		System.arraycopy(tableModel.unitRates,0,rates,0,rates.length);
		return rates;
	}

	/**
	 * Reloads from the cache and throws away any unsaved edits still held in the model.
	 */
	public void refresh() {
		tableModel.refresh();
	}
}
