package za.co.galdafen.patient.ui;

import java.sql.Date;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Table model for displaying a subset of data for given patient
 */
public class PatientHistoryTableModel extends AbstractTableModel {
	public static final int COLUMN_DATE = 0;
	public static final int COLUMN_INV = 1;
	public static final int COLUMN_CODE = 2;
	public static final int COLUMN_DESC = 3;
	public static final int COLUMN_DIAG = 4;
	public static final int COLUMN_AMT = 5;

	/**
	 * Display columns 0 to 5; the query rows are wider, and getValueAt maps the display columns
	 * onto them.
	 */
	private static final String[] colNames = { "Date", "Ref", "Code", "Description", "Diagnosis", "Amount" };

	private Patient patient;
	/**
	 * The first row of the page to fetch, passed to the query with visibleRows as the page size.
	 */
	private int startRow;
	private int visibleRows;
	private Object[][] data;

	/**
	 * Constructor.
	 * 
	 * @param patient
	 */
	public PatientHistoryTableModel(Patient patient) {
		super();

		this.patient = patient;
	}

	/**
	 * Refresh the data.
	 * 
	 * @throws CacheException
	 */
	public void refresh(int startRow) throws CacheException {
		this.startRow = startRow;

		buildData();

		this.fireTableDataChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		return data == null ? 0 : data.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Query columns 2 and 3 (event ordinal and line sequence) are used only for sorting and
		// are never shown.
		switch (columnIndex) {
			case COLUMN_DATE:
				return data[rowIndex][0];
			case COLUMN_INV:
				return data[rowIndex][1];
			case COLUMN_CODE:
				return data[rowIndex][4];
			case COLUMN_DESC:
				return data[rowIndex][5]; // desc
			case COLUMN_DIAG:
				// decode diagnosis if possible
				if(data[rowIndex][6] != null) {
					try {
						Diagnosis diagnosis = Diagnosis.getDiagnosis((String)data[rowIndex][6]);
						if(diagnosis != null) {
							return diagnosis.getDisplayName();
						}
					} catch (CacheException e) {
						LogUtils.logException(e);
					}
				}
				return data[rowIndex][6];
			case COLUMN_AMT:
				return data[rowIndex][7];
			default:
				// unknown column
				return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case COLUMN_DATE:
				// Rows are sorted by casting column 0 to java.sql.Date, so the query must return
				// that type.
				return java.sql.Date.class;
			case COLUMN_INV:
				return Long.class;
			case COLUMN_CODE:
			case COLUMN_DESC:
			case COLUMN_DIAG:
				return String.class;
			case COLUMN_AMT:
				return Double.class;
			default:
				return super.getColumnClass(column);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	/**
	 * Set the number of visible rows in the table. This is used to determine how much data to fetch
	 * for each pageDown/pageUp request.
	 * 
	 * @param visibleRows
	 *            The visibleRows to set.
	 */
	public void setVisibleRows(int visibleRows) {
		this.visibleRows = visibleRows;
	}

	/**
	 * Get the number of visible rows in the table. This is used to determine how much data to fetch
	 * for each pageDown/pageUp request.
	 * 
	 * @return Returns the visible rows.
	 */
	public int getVisibleRows() {
		return visibleRows;
	}

	/**
	 * Load the data. This method will only fetch a block at a time and this block will be large
	 * enough to accomodate the largest visible scroll.
	 * 
	 * @throws CacheException
	 */
	private void buildData() throws CacheException {

		// With no patient the table is empty and no query runs.
		if(patient == null) {
			data = null;
			return;
		}

		// The query text is looked up by key and filled in with the page start, the page size, the
		// patient number and the practice id, in that order.
		String sql = Strings.formatString("PatientHistoryTableModel.buildData", SQLUtils.valueToParam(startRow), SQLUtils.valueToParam(visibleRows), SQLUtils
				.valueToParam(patient.getNumber()), SQLUtils.valueToParam(Practice.getInstance().getId()));

		this.data = CacheManager.executeQuery(sql);
		if(data != null && data.length > 0) {
			// sort the result
			Arrays.sort(data, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] o1, Object[] o2) {
					Date date1 = (Date)o1[0];
					Date date2 = (Date)o2[0];
					Long number1 = (Long)o1[1];
					Long number2 = (Long)o2[1];
					Integer ordinal1 = (Integer)o1[2];
					Integer ordinal2 = (Integer)o2[2];
					Integer seq1 = (Integer)o1[3];
					Integer seq2 = (Integer)o2[3];

					// compare by invoice date first
					int result = date1.compareTo(date2);
					if(result == 0) {
						// equal, compare by invoice number next
						result = number1.compareTo(number2);
					}
					if(result == 0) {
						// equal, compare by event ordinal
						result = ordinal1.compareTo(ordinal2);
					}
					// When either sequence number is null, rows with equal date, invoice and
					// ordinal compare as equal.
					if(result == 0 && seq1 != null && seq2 != null) {
						// equal event ordinals, compare by line item sequence number
						result = seq1.compareTo(seq2);
					}
					return result;
				}
			});
		}
	}
}
