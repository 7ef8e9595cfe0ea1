/*
 * Swing table model that lists payment batches, one row per batch, and lets a totalling table sum
 * the check total and batch total columns. setPaymentBatches replaces the whole list and notifies
 * listeners. getItemAt and deletePaymentBatch check the index against the list first.
 * getSummableCellValue passes cells to TotallingTableModel by way of getValueAt.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.payments.PaymentBatch;

public class PaymentBatchTableModel extends AbstractTableModel implements
		TotallingTableModel {

	/**
	 * The indicator column has an empty header, and getValueAt returns null for it.
	 */
	public static final int COLUMN_INDICATOR = 0;
	public static final int COLUMN_REF_NO = 1;
	public static final int COLUMN_CREATE_DATE = 2;
	public static final int COLUMN_REMIT_DATE = 3;
	public static final int COLUMN_DESCRIPTION = 4;
	public static final int COLUMN_CHECK_TOTAL = 5;
	public static final int COLUMN_BATCH_TOTAL = 6;
	/**
	 * Null until setPaymentBatches is called; getRowCount reports 0 rows until then.
	 */
	public ArrayList<PaymentBatch> paymentBatches = null;
	private static final String[] colNames = { "", "Ref. No.", "Created",
			"Batch Date", "Source / Description", "Check Total", "Batch Total" };

	@Override
	public int getRowCount() {
		return paymentBatches == null ? 0 : paymentBatches.size();
	}

	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		PaymentBatch paymentBatch = paymentBatches.get(row);
		switch (column) {
		case COLUMN_REF_NO:
			return paymentBatch.getReferenceNumber();
		case COLUMN_CREATE_DATE:
			return paymentBatch.getCreateDate();
		case COLUMN_REMIT_DATE:
			return paymentBatch.getPaymentDate();
		case COLUMN_DESCRIPTION:
			return paymentBatch.getDescription();
		case COLUMN_BATCH_TOTAL:
			return paymentBatch.getBatchTotal();
		case COLUMN_CHECK_TOTAL:
			return paymentBatch.getCheckTotal();
		}
		// Reached for the indicator column and for any unknown index.
		return null;
	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	/**
	 * Copies the elements into a new list, so deleting rows later leaves the caller's array as it
	 * was.
	 */
	public void setPaymentBatches(PaymentBatch[] paymentBatches) {
		this.paymentBatches = new ArrayList<PaymentBatch>();
		for (PaymentBatch billingBatch : paymentBatches) {
			this.paymentBatches.add(billingBatch);
		}
		fireTableDataChanged();
	}

	public PaymentBatch getItemAt(int index) {
		// An index out of range, such as -1 from an empty selection, returns null.
		return index < 0 || index >= paymentBatches.size() ? null
				: paymentBatches.get(index);
	}

	public void deletePaymentBatch(int index) {
		if (index < 0 || index >= paymentBatches.size()) {
			return;
		}
		paymentBatches.remove(index);
		// Fired after the removal, so listeners see the reduced row count.
		fireTableRowsDeleted(index, index);
	}

	@Override
	public boolean isColumnSummable(int column) {
		switch (column) {
		case COLUMN_BATCH_TOTAL:
		case COLUMN_CHECK_TOTAL:
			return true;
		default:
			return false;
		}
	}

	@Override
	public Number getSummableCellValue(int row, int column) {
		// The cast relies on the column holding numbers, which holds for the columns accepted by
		// isColumnSummable.
		return (Number) getValueAt(row, column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_CREATE_DATE:
		case COLUMN_REMIT_DATE:
			return Date.class;
		case COLUMN_BATCH_TOTAL:
		case COLUMN_CHECK_TOTAL:
			return Double.class;
		}
		// Other columns get AbstractTableModel's default, Object.
		return super.getColumnClass(column);
	}
}
