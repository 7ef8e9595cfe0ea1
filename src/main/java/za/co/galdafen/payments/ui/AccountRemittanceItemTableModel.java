/*
 * Backs a Swing table where a user spreads a remittance's available funds over an account's
 * payment batch items, one row per item. Rows are loaded by setRemittanceItems. The allocation
 * ceiling comes from setAvailableFunds, which also recomputes totalAllocated from the loaded rows,
 * so it should follow any reload. Every amount change goes through setAmount, whether from cell
 * editing or from the bulk fill and allocate actions; it keeps totalAllocated in step and refuses
 * totals above availableFunds. Write-offs and patient or medical-aid split choices are pushed into
 * each item, which then recalculates its own allocations.
 */
package za.co.galdafen.payments.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

final class AccountRemittanceItemTableModel extends ValidatingTableModel implements TotallingTableModel
{
	/**
	 * Header order must match the COLUMN_ indices below, since getColumnName indexes this array
	 * directly.
	 */
	private static final String[] colNames = { "Date", "Inv No", "Desc", "Pat", "Chg", "Outst.", "Amount", "WO", "Med Aid", "Pat Due", "Bal." };
	static final int COLUMN_DATE = 0;
	static final int COLUMN_INVOICE_NO = 1;
	static final int COLUMN_DESCRIPTION = 2;
	static final int COLUMN_PATIENT = 3;
	static final int COLUMN_CHARGED = 4;
	static final int COLUMN_OUTSTANDING = 5;
	static final int COLUMN_AMOUNT = 6;
	static final int COLUMN_WRITE_OFF = 7;
	static final int COLUMN_MED_AID = 8;
	static final int COLUMN_PATIENT_DUE = 9;
	static final int COLUMN_BALANCE = 10;
	
	// remittance items shown in the table
	private ArrayList<PaymentBatchItem> entries = new ArrayList<PaymentBatchItem>();
	
	/**
	 * NaN means no ceiling: setAmount then skips the funds check, and the fill methods allocate
	 * each outstanding amount uncapped.
	 */
	private double availableFunds = Double.NaN;
	/**
	 * Rounded sum of the non-null, non-NaN row amounts. It is NaN whenever availableFunds is NaN,
	 * and setAmount adjusts it one change at a time.
	 */
	private double totalAllocated = Double.NaN;
	private PaymentBatch remittance;
	private Account account;
	
	public AccountRemittanceItemTableModel()
	{
	}
	
	/**
	 * Clears every row, then walks the rows in order, giving each debit row its medical-aid
	 * outstanding capped by what remains of availableFunds. The budget is the full availableFunds,
	 * not reduced by totalAllocated. With 100 available and outstanding 60, 70 and 20, the rows
	 * get 60, then 40 (balance -30 is cut to 0), and the third yields 0, becomes NaN and is left
	 * blank. The counter counts each debit row once, and again when that row gets nothing or when
	 * there is no ceiling.
	 */
	int fillDefaultAmountAll(int column)
	{
		int counter = 0;
		try
		{
			double balance = availableFunds;
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				// Passing null lets setAmount subtract the old amount from totalAllocated and
				// clear the write-off before reallocating.
				setAmount(item, x, null);
			}
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				if (item.getDebitItem() == null)
					continue;
				double amount = item.getDebitItem().getMedicalAidOutstanding();
				if (!Double.isNaN(balance))
				{
					balance = balance - amount;
					if (balance < 0)
					{
						amount = amount + balance;
						balance = 0.0d;
					}
					if (amount <= 0)
					{
						amount = Double.NaN;
						counter++;
					}
				}
				else
					counter++;
				counter++;
				if (!Double.isNaN(amount) && amount > 0.0d)
					setAmount(item, x, amount);
			}
		}
		catch (Exception e)
		{
			LogUtils.logException(e);
		}
		return counter;
	}
	
	/**
	 * Same clearing and in-order fill as fillDefaultAmountAll, but it uses each debit's whole
	 * balance outstanding and rounds the running balance after every step so cents do not drift.
	 * Only rows that get nothing add to the returned count, or every debit row when there is no
	 * ceiling.
	 */
	int fillOutstandingAmountAll(int column)
	{
		int counter = 0;
		try
		{
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				setAmount(item, x, null);
			}
			// This is captured after the clearing loop, so the cleared amounts are free to
			// allocate again.
			double balance = availableFunds - totalAllocated;
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				if (item.getDebitItem() == null)
					continue;
				double amount = item.getDebitItem().getBalanceOutstanding();
				if (!Double.isNaN(balance))
				{
					balance = balance - amount;
					balance = Utils.roundDecimalValue(balance);
					if (balance < 0)
					{
						// With 25 left and 40 outstanding: balance is -15, amount is 40 + -15 =
						// 25, and balance becomes 0.
						amount = Utils.roundDecimalValue(amount + balance);
						balance = 0.0d;
					}
					if (amount <= 0)
					{
						amount = Double.NaN;
						counter++;
					}
				}
				else
					counter++;
				if (!Double.isNaN(amount))
					setAmount(item, x, amount);
			}
		}
		catch (Exception e)
		{
			LogUtils.logException(e);
		}
		return counter;
	}
	
	/**
	 * Fills every row sharing the selected row's debit with its medical-aid outstanding. Each
	 * row's current amount is added back before subtracting, because setAmount will replace it.
	 * With 100 available, 30 allocated (all on this row) and 50 outstanding, balance is 70 + 30 -
	 * 50 = 50 and the row gets 50. A negative capped amount stops the loop, leaving later rows
	 * unchanged.
	 */
	int allocateDefaultBillAmount(int row, int column)
	{
		if (row < 0)
			return 0;
		PaymentBatchItem remittanceItem = entries.get(row);
		if (remittanceItem.getDebit() == null)
			return 0;
		int counter = 0;
		try
		{
			double balance = availableFunds - totalAllocated;
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				if (Utils.equals(item.getDebit(), remittanceItem.getDebit()))
				{
					double amount = item.getDebitItem().getMedicalAidOutstanding();
					if (!Double.isNaN(balance))
					{
						balance = balance + nonNullValue(item.getAmount()) - amount;
						if (balance < 0)
						{
							amount = amount + balance;
							balance = 0.0d;
						}
						if (amount < 0)
						{
							amount = Double.NaN;
							break;
						}
					}
					else
						counter++;
					counter++;
					if (!Double.isNaN(amount))
						setAmount(item, x, amount);
				}
			}
	
		}
		catch (Exception e)
		{
			LogUtils.logException(e);
		}
		return counter;
	}
	
	/**
	 * Opens the suspense-payments step, passing the current step along, only when an account is
	 * set; the result is true either way.
	 */
	boolean createSuspenseEntry(int a, int b)
	{
		UIStep step = Application.getInstance().getCurrentStep();
		if (account != null)
		{
			GaldaFen.getMainFrame().setUiStep(new AddPaymentsForSuspenseAccountStep(step.getCurrentTask(), "Add Suspense Account Payments", step, remittance, account));
		}
		return true;
	}
	
	/**
	 * Same as createSuspenseEntry, but opens the step for adding payments to the account.
	 */
	boolean addPaymentEntry(int a, int b)
	{
		UIStep step = Application.getInstance().getCurrentStep();
		if (account != null)
		{
			GaldaFen.getMainFrame().setUiStep(new AddPaymentsToAccountStep(step.getCurrentTask(), "Add Payments To Account", step, remittance, account));
		}
		return true;
	}
	
	/**
	 * Puts the row's medical-aid outstanding into the amount, or into the write-off for any other
	 * column. setWriteOff reports true even when nothing changes, so a write-off request always
	 * fires a row update.
	 */
	boolean allocateDefaultAmount(int row, int column)
	{
		boolean changed = false;
		if (row >= 0)
		{
			try
			{
				PaymentBatchItem item = entries.get(row);
				if (item.getDebitItem() != null)
				{
					if (column == COLUMN_AMOUNT)
						changed = setAmount(item, row, item.getDebitItem().getMedicalAidOutstanding());
					else
						changed = setWriteOff(item, row, item.getDebitItem().getMedicalAidOutstanding());
					if (changed)
					{
						this.fireTableRowsUpdated(row, row);
					}
				}
			}
			catch (Exception e)
			{
				LogUtils.logException(e);
			}
		}
		return changed;
	}
	
	/**
	 * Assigns the row's unpaid balance to the patient, drops any custom split and recomputes
	 * allocations for the current amount. Does nothing for a negative row index, a row with
	 * nothing outstanding, a row without a debit item, or a row already set that way.
	 */
	void allocateToPatient(int row)
	{
		if (row < 0)
			return;
		PaymentBatchItem item = entries.get(row);
		if (item.getAmountOutstanding() <= 0.0d)
			return;
		if (item.getDebitItem() == null)
			return;
		if (item.isBalanceToPatient())
			return;
		item.setBalanceToPatient(true);
		item.setCustomSplit(false);
		item.calculateAllocations(item.getAmount());
		this.fireTableRowsUpdated(row, row);
	}
	
	/**
	 * Reverse of allocateToPatient: it hands the balance back to medical aid, and only when the
	 * row currently assigns it to the patient.
	 */
	void allocateToMedicalAid(int row)
	{
		if (row < 0)
			return;
		PaymentBatchItem item = entries.get(row);
		if (item.getAmountOutstanding() <= 0.0d)
			return;
		if (item.getDebitItem() == null)
			return;
		if (!item.isBalanceToPatient())
			return;
		item.setCustomSplit(false);
		item.setBalanceToPatient(false);
		item.calculateAllocations(item.getAmount());
		this.fireTableRowsUpdated(row, row);
	}
	
	/**
	 * Opens the custom split dialog only when a nonzero amount is entered and something would
	 * remain on the debit. The remainder is outstanding minus amount plus write-off, rounded: 500
	 * outstanding, 300 paid and 50 written off gives 250, so the dialog shows. The row refreshes
	 * unless the dialog was cancelled.
	 */
	void allocateCustomAmount(int row)
	{
		if (row < 0)
			return;
		PaymentBatchItem item = entries.get(row);
		if (item.getAmountOutstanding() <= 0.0d)
			return;
		DebitItem debitItem = item.getDebitItem();
		if (debitItem == null)
			return;
		if (item.getAmount() == null || item.getAmount() == 0.0d)
			return;
		Double wo = item.getWriteOffAmount() == null ? 0.0d : item.getWriteOffAmount();
		double amt = Utils.roundDecimalValue(debitItem.getBalanceOutstanding() - item.getAmount() + wo);
		if (amt > 0)
		{
			CustomSplitDialog dlg = new CustomSplitDialog(GaldaFen.getMainFrame(), item);
			dlg.setVisible(true);
			if (!dlg.isCancelled())
				this.fireTableRowsUpdated(row, row);
		}
	}
	
	@Override
	public Class<?> getColumnClass(int column)
	{
		switch (column)
		{
			case COLUMN_DESCRIPTION:
			case COLUMN_INVOICE_NO:
			case COLUMN_PATIENT:
				return String.class;
			case COLUMN_AMOUNT:
			case COLUMN_BALANCE:
			case COLUMN_CHARGED:
			case COLUMN_MED_AID:
			case COLUMN_OUTSTANDING:
			case COLUMN_PATIENT_DUE:
			case COLUMN_WRITE_OFF:
				return Double.class;
			case COLUMN_DATE:
				return Date.class;
		}

		return super.getColumnClass(column);
	}

	public PaymentBatchItem getEntryAt(int index)
	{
		return entries.get(index);
	}

	@Override
	public String getColumnName(int column)
	{
		return colNames[column];
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		if (column == COLUMN_AMOUNT || column == COLUMN_WRITE_OFF)
		{
			PaymentBatchItem item = entries.get(row);
			// Only rows tied to a debit item can be edited; rows without one are display-only.
			return (item == null ? null : item.getDebitItem()) != null;
		}
		return false;
	}
	
	@Override
	public int getColumnCount()
	{
		return colNames.length;
	}

	@Override
	public int getRowCount()
	{
		return entries.size();
	}

	/**
	 * Rows with a debit item show its bill data. Rows without one fall back to the item's own date
	 * and description, and leave the debit-derived columns null or empty.
	 */
	@Override
	public Object getValueAt(int row, int col)
	{
		if (row < 0)
			return null;
		PaymentBatchItem item = entries.get(row);
		DebitItem debit = item.getDebitItem();
		switch (col)
		{
			case COLUMN_DATE:
			{
				return debit == null ? item.getDateOfService() : debit.getDebit().getDateOfService();
			}
			case COLUMN_BALANCE:
			{
				return item.getAmountOutstanding();
			}
			case COLUMN_OUTSTANDING:
			{
				return debit == null ? null : new Double(debit.getBalanceOutstanding());
			}
			case COLUMN_CHARGED:
			{
				return debit == null ? null : new Double(debit.getAmount());
			}
			case COLUMN_INVOICE_NO:
			{
				return debit == null ? "" : debit.getDebit().getId(); 
			}
			case COLUMN_DESCRIPTION:
			{
				// Joins the code and the description with a single space char.
				return debit == null ? item.getDescription() : ((debit.getCode() + ' ' + debit.getDescription()));
			}
			case COLUMN_AMOUNT:
			{
				return item.getAmount();
			}
			case COLUMN_WRITE_OFF:
			{
				return item.getWriteOffAmount();
			}
			case COLUMN_MED_AID:
			{
				return item.getMedicalAidOutstanding();
			}
			case COLUMN_PATIENT:
			{
				return debit == null ? null : getPatientName(debit);
			}
			case COLUMN_PATIENT_DUE:
			{
				return item.getPatientOutstanding();
			}
		}
		return null;
	}

	/**
	 * Only bill items name a patient. The bill's additional details are preferred, with the
	 * patient's short display name as the fallback. A failed details read is logged as a warning
	 * and also falls back.
	 */
	private String getPatientName(DebitItem debit)
	{
		if (debit instanceof BillItem)
		{
			AdditionalBillDetails details = null;
			Bill bill = (Bill)debit.getDebit();
			try
			{
				details = bill.getAdditionalDetails();
			}
			catch (IOException e)
			{
				LogUtils.logThrowable(Level.WARNING, e);
			}
			return details == null ? (bill.getPatient() == null ? null : bill.getPatient().getShortDisplayName()) : details.getPatientName();
		}
		return null;
	}
	
	public void setRemittance(PaymentBatch remittance)
	{
		this.remittance = remittance;
	}
	
	public void setAccount(Account account)
	{
		this.account = account;
	}
	
	/**
	 * Replaces the rows, asking each item to recalculate first. An exception is logged and keeps
	 * the rows added so far. totalAllocated is not recomputed here; setAvailableFunds does that.
	 */
	public void setRemittanceItems(PaymentBatchItem[] entries)
	{
		this.entries.clear();
		if (entries != null)
		{
			try
			{
				this.entries.ensureCapacity(entries.length + 1);
				for (int x=0; x < entries.length; x++)
				{
					entries[x].recalculate();
					this.entries.add(entries[x]);
				}
			}
			catch (Exception e)
			{
				LogUtils.logException(e);
			}
		}
		this.fireTableDataChanged();
	}

	/**
	 * Rows past the end are refused. Columns other than amount and write-off are accepted without
	 * any change.
	 */
	public boolean setCellValue(Object value, int row, int column)
	{
		PaymentBatchItem item = row >= entries.size() ? null : entries.get(row);
		if (item == null)
			return false;
		switch (column)
		{
			case COLUMN_AMOUNT:
				return setAmount(item, row, (Double)value);
			case COLUMN_WRITE_OFF:
				return setWriteOff(item, row, (Double)value);
		}
		return true;
	}
	
	/**
	 * Single path for changing a row amount. Null clears the amount and write-off and subtracts
	 * the old amount from totalAllocated; negatives are refused. With a ceiling, the new total is
	 * the old total minus this row's old amount plus the new one, rounded. With 80 allocated and
	 * 30 on this row, entering 50 gives 100, which is allowed against 100 available; 51 gives 101
	 * and is refused. Without a ceiling, totalAllocated is left alone.
	 */
	private boolean setAmount(PaymentBatchItem item, int row, Double amount)
	{
		if (item.getDebitItem() == null)
			return false;
		if (amount != null && amount < 0)
		{
			Application.showValidationError("Cannot enter negative amounts");
			return false;
		}
		if (!Utils.equals(amount, item.getAmount()))
		{
			if (amount == null)
			{
				totalAllocated = totalAllocated - nonNullValue(item.getAmount());
				item.setWriteOffAmount(null);
			}
			else
			{
				if (!Double.isNaN(availableFunds))
				{
					if (Double.isNaN(totalAllocated))
						totalAllocated = 0.0d;
					// A NaN amount counts as zero against the ceiling.
					if (Double.isNaN(amount))
						amount = 0.0d;
					double test = totalAllocated - nonNullValue(item.getAmount()) + amount.doubleValue();
					test = Utils.roundDecimalValue(test);
					if (test > availableFunds)
					{
						Application.showValidationError("Amount allocated exceeds the amount available");
						return false;
					}
					totalAllocated = test;
				}
			}
			item.calculateAllocations(amount);
			this.fireTableRowsUpdated(row, row);
		}
		return true;
	}
	
	private boolean setWriteOff(PaymentBatchItem item, int row, Double amount)
	{
		if (writeOffChanged(item, amount))
		{
			item.setWriteOffAmount(amount);
			item.calculateAllocations(item.getAmount());
			this.fireTableRowsUpdated(row, row);
		}
		return true;
	}
	
	/**
	 * Null and zero are treated alike, so clearing a zero write-off is not a change.
	 */
	private boolean writeOffChanged(PaymentBatchItem item, Double amount)
	{
		double origAmount = item.getWriteOffAmount() == null ? 0.0d : item.getWriteOffAmount();
		double newAmount = amount == null ? 0.0d : amount;
		return !new Double(origAmount).equals(new Double(newAmount));
	}
	

	/**
	 * Each summable column returns a Double or null, so the cast holds for them.
	 */
	public Number getSummableCellValue(int row, int column)
	{
		return (Number)getValueAt(row, column);
	}

	public boolean isColumnSummable(int column)
	{
		switch (column)
		{
			case COLUMN_AMOUNT:
			case COLUMN_WRITE_OFF:
			case COLUMN_BALANCE:
			case COLUMN_CHARGED:
			case COLUMN_MED_AID:
			case COLUMN_OUTSTANDING:
			case COLUMN_PATIENT_DUE:
				return true;
		}
		return false;
	}
	
	/**
	 * Null and NaN both count as zero in running totals.
	 */
	private double nonNullValue(Double amount)
	{
		return amount == null || Double.isNaN(amount.doubleValue()) ? 0.0d : amount.doubleValue();
	}

	double getAvailableFunds()
	{
		return availableFunds;
	}

	void setAvailableFunds(double availableFunds)
	{
		this.availableFunds = availableFunds;
		updateTotals();
	}
	
	private void updateTotals()
	{
		if (Double.isNaN(availableFunds))
		{
			totalAllocated = Double.NaN;
		}
		else
		{
			totalAllocated = 0.0d;
			for (int x=0; x < entries.size(); x++)
			{
				PaymentBatchItem item = entries.get(x);
				Double amt = item.getAmount();
				if (amt != null && !Double.isNaN(amt))
					totalAllocated = totalAllocated + amt;
			}
			totalAllocated = Utils.roundDecimalValue(totalAllocated);
		}
	}
	
	/**
	 * Maps lower-case identifiers to column indices; unknown identifiers give -1.
	 */
	public int getColumnIndex(String identifier)
	{
		if (identifier.equals("date"))
			return COLUMN_DATE;
		if (identifier.equals("invoice"))
			return COLUMN_INVOICE_NO;
		if (identifier.equals("description"))
			return COLUMN_DESCRIPTION;
		if (identifier.equals("patient"))
			return COLUMN_PATIENT;
		if (identifier.equals("charged"))
			return COLUMN_CHARGED;
		if (identifier.equals("outstanding"))
			return COLUMN_OUTSTANDING;
		if (identifier.equals("amount"))
			return COLUMN_AMOUNT;
		if (identifier.equals("writeoff"))
			return COLUMN_WRITE_OFF;
		if (identifier.equals("medaid"))
			return COLUMN_MED_AID;
		if (identifier.equals("patientdue"))
			return COLUMN_PATIENT_DUE;
		if (identifier.equals("balance"))
			return COLUMN_BALANCE;
		return -1;
	}
	
	/**
	 * Linear search by equals; null or an absent element gives -1.
	 */
	public int getIndexOf(Object element)
	{
		if (element == null)
			return -1;
		int row = 0;
		Iterator<PaymentBatchItem> it = entries.iterator();
		while (it.hasNext())
		{
			PaymentBatchItem item = it.next();
			if (element.equals(item))
				return row;
			row++;
		}
		return -1;
	}
}
