/*
 * Table model for an account's charge history, loaded by one query keyed by account number and
 * practice id. refresh() runs the query on a background thread and swaps the result into data
 * under the semaphore lock. It then asks the event thread to redraw. getRowCount and getValueAt
 * read data under the same lock. setAccount() only stores the account, so refresh() is needed to
 * reload.
 */
package za.co.galdafen.account.ui;

import java.awt.EventQueue;
import java.sql.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

class LimitedHistoryTableModel extends AbstractTableModel {
	public static final int
		COLUMN_DATE  = 0,
		COLUMN_INV   = 1,
		COLUMN_CODE  = 2,
		COLUMN_DESC  = 3,
		COLUMN_DIAG  = 4,
		COLUMN_AMT   = 5;

	private static final String[] colNames = { "Date", "Ref", "Code", "Description", "Diagnosis", "Amount" };

	private Account account;
	private Object[][] data;
	/**
	 * Guards every read and every replacement of data across the loader thread and the event
	 * thread.
	 */
	private Object semaphore = new Object();

	public LimitedHistoryTableModel() {
		super();
	}

	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
	public void refresh() throws CacheException {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Failures are shown here rather than thrown to the caller of refresh(). The
					// redraw below still runs, keeping whatever rows were there before.
					buildData();
				} catch (CacheException e) {
					Application.showException(e);
				}
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						fireTableDataChanged();						
					}
				});
			}
		}, "History Loader").start();
	}
	@Override
	public int getRowCount() {
		synchronized (semaphore) {
			return (data == null? 0: data.length);
		}
	}
	@Override
	public int getColumnCount() {
		return colNames.length;
	}
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object[] dataRow;
		synchronized (semaphore) {
			// An empty model, or an index past the end, yields null instead of an exception.
			if (data == null || rowIndex >= data.length) return null;
			dataRow = data[rowIndex];
		}
		Object ret = null;
		// Table columns map to query columns 0, 1, 4, 5, 6 and 7. Query columns 2 and 3 are not
		// shown.
		switch (columnIndex) {
		case COLUMN_DATE:
			ret = dataRow[0];
			break;
		case COLUMN_INV:
			ret = dataRow[1];
			break;
		case COLUMN_CODE:
			ret = dataRow[4];
			break;
		case COLUMN_DESC:
			ret = dataRow[5];
			break;
		case COLUMN_DIAG:
			ret = getDiagnosis(dataRow[6]);
			break;
		case COLUMN_AMT:
			ret = dataRow[7];
			break;
		}
		return ret;
	}
	/**
	 * Turns a diagnosis code into its display name. An unknown code, or a lookup failure (which is
	 * logged), leaves the raw value.
	 */
	private static Object getDiagnosis(final Object dataValue) {
		Object diagnosis = dataValue;
		if (dataValue!=null) {
			try {
				final Diagnosis d = Diagnosis.getDiagnosis((String)dataValue);
				if (d != null)
					diagnosis = d.getDisplayName();
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return diagnosis;
	}
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_DATE:
			return Date.class; 
		case COLUMN_INV:
			return Long.class;
		case COLUMN_DIAG:
		case COLUMN_CODE:
		case COLUMN_DESC:
			return String.class;
		case COLUMN_AMT:
			return Double.class;
		}
		return super.getColumnClass(columnIndex);
	}
	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}
	private void buildData() throws CacheException {
		// With no account the model is emptied, so getRowCount() returns 0.
		if (account == null) {
			synchronized (semaphore) {
				data = null;
			}
			return;
		}
		final Object[] params = new Object[] {
				SQLUtils.valueToParam(Long.valueOf(account.getNumber())),
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()))
			};
		final Object[][] newData = CacheManager.executeQuery(Strings.formatString("LimitedHistoryTableModel.GetQueryString", params));
		synchronized (semaphore) {
			data = newData;
		}
	}
}
