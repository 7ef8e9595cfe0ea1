/*
 * Lists the allocations of one payment transaction as table rows. setPayment loads the allocation
 * array and a blank cache grid with nine cells per row. getValueAt fills each cell the first time
 * it is read, from the allocation, its bill, the bill's patient details or the allocated bill
 * item, then converts the result through SQLUtils. Amount cells show the stored allocation amounts
 * negated and rounded. refresh reloads the same payment, which discards every cached cell.
 */
package za.co.galdafen.payments.ui;

import java.io.IOException;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * TableModel for the allocations of a payment.
 */
final class AllocationsTableModel extends AbstractTableModel
{
	/** The col names. */
	private final static String[] colNames = 
	{
		"Date",
		"Invoice",
		"Patient",
		"Code",
		"Description",
		"MA Amount",
		"Pat Amount",
		"Amount",
		"VAT"
	};
	
	// Column indexes.
	public final static int COLUMN_DATE = 0;
	/**
	 * Each index is both the header's position in colNames and the cell's slot in a data row.
	 */
	public final static int COLUMN_INVOICE = 1;
	public final static int COLUMN_PATIENT = 2;
	public final static int COLUMN_CODE = 3;
	public final static int COLUMN_DESCRIPTION = 4;
	public final static int COLUMN_MA_PAID = 5;
	public final static int COLUMN_PA_PAID = 6;
	public final static int COLUMN_ALLOC_AMOUNT = 7;
	public final static int COLUMN_ALLOC_VAT = 8;
	
	/**
	 * items and data have the same length once loaded; data[r][c] caches the raw value for a cell
	 * until the next setPayment.
	 */
	private Allocation[] items;
	private Transaction payment;
	private Object[][] data;
	
	/**
	 * Constructor.
	 * 
	 * @param payment  The payment.
	 */
	public AllocationsTableModel(final Transaction payment)
	{
		setPayment(payment);
	}
	
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return colNames.length;
	}
	
	
	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		// With no payment, or no allocations loaded, the table has no rows.
		if (items == null) return 0;
		
		return items.length;
	}
	
	
	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(final int row, final int column)
	{
		try
		{
			// An out-of-range row throws ArrayIndexOutOfBoundsException here.
			Allocation item = items[row];
			
			switch (column)
			{
				case COLUMN_DATE:
					// A null cell means it has not been computed yet; a value that works out to
					// null is worked out again on every read.
					if (data[row][COLUMN_DATE] == null)
					{
						data[row][COLUMN_DATE] = item.getAllocationDate();
					}
					return SQLUtils.fieldToDate(data[row][COLUMN_DATE]);
				case COLUMN_INVOICE:
					if (data[row][COLUMN_INVOICE] == null)
					{
						 // Without a bill, the empty string is cached and then passed to
						 // fieldToLong.
						 data[row][COLUMN_INVOICE] = item.getBill() == null ? "" : item.getBill().getBillNumber();
					}
					return SQLUtils.fieldToLong(data[row][COLUMN_INVOICE]);
				case COLUMN_PATIENT:
					if (data [row][COLUMN_PATIENT] == null)
					{
						AdditionalBillDetails details = null;
						
						try
						{
							// An IOException while reading the extra bill details is shown to the
							// user, and the cell falls back to the patient's short display name.
							details = item.getBill() == null ? null : item.getBill().getAdditionalDetails();
						}
						catch (IOException exception)
						{
							GaldaFen.showException(exception);
						}
						
						Patient patient = item.getBill() == null ? null : item.getBill().getPatient();
						
						// The patient name from the additional details comes first, then the
						// patient's short display name, otherwise null.
						data [row][COLUMN_PATIENT] = details == null ? (patient == null ? null : patient.getShortDisplayName())
																	 : details.getPatientName();
					}
					return SQLUtils.fieldToString(data [row][COLUMN_PATIENT]);
				case COLUMN_CODE:
					if (data [row][COLUMN_CODE] == null)
					{
						// Code and description each look up the bill item on their own, using the
						// allocation's itemNo field.
						BillItem billItem = getAllocatedBillItem(item.getBill(), item.itemNo);
						data[row][COLUMN_CODE] = billItem == null ? null : billItem.getCode();
					}
					return SQLUtils.fieldToString(data[row][COLUMN_CODE]);
				case COLUMN_DESCRIPTION:
					if (data[row][COLUMN_DESCRIPTION] == null)
					{
						BillItem billItem = getAllocatedBillItem(item.getBill(), item.itemNo);
						data[row][COLUMN_DESCRIPTION] = billItem == null ? null : billItem.getDescription();
					}
					return SQLUtils.fieldToString(data[row][COLUMN_DESCRIPTION]);
				case COLUMN_MA_PAID:
					if (data[row][COLUMN_MA_PAID] == null)
					{
						// Negated and then rounded, so a stored medical aid amount of -120 shows
						// as 120; the two columns that follow do the same.
						data[row][COLUMN_MA_PAID] = Utils.roundDecimalValue(-item.getMedicalAidAmount());
					}
					return SQLUtils.fieldToDouble(data[row][COLUMN_MA_PAID]);
				case COLUMN_PA_PAID:
					if (data[row][COLUMN_PA_PAID] == null)
					{
						data[row][COLUMN_PA_PAID] = Utils.roundDecimalValue(-item.getPatientAmount());
					}
					return SQLUtils.fieldToDouble(data[row][COLUMN_PA_PAID]);
				case COLUMN_ALLOC_AMOUNT:
					if (data[row][COLUMN_ALLOC_AMOUNT] == null)
					{
						data[row][COLUMN_ALLOC_AMOUNT] = Utils.roundDecimalValue(-item.getAmount());
					}
					return SQLUtils.fieldToDouble(data[row][COLUMN_ALLOC_AMOUNT]);
				case COLUMN_ALLOC_VAT:
					// VAT is worked out only when the allocation's transaction has a VAT value;
					// otherwise the cell stays null and is checked again on the next read.
					if (data[row][COLUMN_ALLOC_VAT] == null &&
						item.getTransaction() != null &&
						item.getTransaction().getVat() != null)
					{
						// Uses the absolute amount, so the sign of the allocation does not change
						// the VAT.
						data[row][COLUMN_ALLOC_VAT] = Utils.getVAT(Math.abs(item.getAmount()));
					}
					return SQLUtils.fieldToDouble(data[row][COLUMN_ALLOC_VAT]);
			}
			
			// Reached for a column index with no case.
			return null;
		}
		catch (CacheException exception)
		{
			// A CacheException raised while reading the row is logged, and the cell shows null.
			LogUtils.logException(exception);
		}
		
		return null;
	}
	
	/**
	 * Get the allocated bill item for this bill.
	 * 
	 * @return  The allocated bill item, or null without a bill.
	 */
	private BillItem getAllocatedBillItem(final Bill bill, final int itemNo)
		throws CacheException
	{
		// A null bill gives null, leaving the code and description cells empty.
		return bill == null ? null : BillItem.getItemForBill(bill, itemNo);
	}
	
	/**
	 * Set the payment.
	 * 
	 * @param payment  The payment.
	 */
	public void setPayment(final Transaction payment)
	{
		this.payment = payment;
		
		// Clearing both arrays makes the table empty.
		if (payment == null)
		{
			items = null;
			data = null;
		}
		else
		{
			try
			{
				// If getAllocations throws, the earlier items and data are kept, while payment
				// already holds the new value.
				this.items = payment.getAllocations();
				// The fresh grid drops all cached cells; nine slots match the nine headers.
				this.data = new Object[items.length][9];
			}
			catch (CacheException exception)
			{
				GaldaFen.showException(exception);
			}
		}
		
		fireTableDataChanged();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(final int column)
	{
		switch (column)
		{
			case COLUMN_DATE:
				return Date.class;
			case COLUMN_INVOICE:
				return Long.class;
			case COLUMN_MA_PAID:
			case COLUMN_PA_PAID:
			case COLUMN_ALLOC_AMOUNT:
			case COLUMN_ALLOC_VAT:
			case 9:
			case 10:
				return Double.class;
		}
		// Patient, code and description fall through to AbstractTableModel, which reports
		// Object.class.
		return super.getColumnClass(column);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(final int column)
	{
		return colNames[column];
	}
	
	public Allocation getAllocationAt(final int index)
	{
		// Gives null for any index outside the loaded allocations, or when none are loaded.
		if (items == null || index >= items.length || index < 0)
			return null;
		
		return items[index];
	}
	
	/**
	 * Refresh the contents.
	 */
	public void refresh()
	{
		// Reloads the allocations of the current payment and clears every cached cell.
		setPayment(payment);
	}
	
}
