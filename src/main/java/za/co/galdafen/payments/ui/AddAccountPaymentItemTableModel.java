/*
 * Backs a two-column table for entering free-standing payment items, each a description and an
 * amount, against one account in a payment batch. The rows are the account's existing items plus a
 * trailing blank row held in newItem. Giving that row a description adds it to both the table and
 * the batch and starts a fresh blank row. Clearing an existing row's description removes that item
 * after confirmation. setAccount must come before setRemittance, since setRemittance loads rows
 * only when an account is set.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.GaldaFen;

public class AddAccountPaymentItemTableModel extends ValidatingTableModel implements TotallingTableModel
{
	private static final String[] colNames = { "Description", "Amount" };
	public static final int COLUMN_DESCRIPTION = 0;
	public static final int COLUMN_AMOUNT = 1;
	
	private ArrayList<PaymentBatchItem> entries = new ArrayList<PaymentBatchItem>();
	
	private Account account;
	private PaymentBatch remittance;
	/**
	 * Blank item behind the extra last row; it is in neither entries nor the batch until it gets a
	 * description.
	 */
	private PaymentBatchItem newItem;
	
	/**
	 * One more than the item count, for the blank entry row.
	 */
	public int getRowCount()
	{
		return entries.size() + 1;
	}
	
	public int getColumnCount()
	{
		return colNames.length;
	}
	
	public Class<?> getColumnClass(int column)
	{
		switch (column)
		{
			case COLUMN_DESCRIPTION:
			{
				return String.class;
			}
			case COLUMN_AMOUNT:
			{
				return Double.class;
			}
		}
		return super.getColumnClass(column);
	}
	
	public String getColumnName(int column)
	{
		return colNames[column];
	}
	
	/**
	 * The blank row is always editable; existing rows only when they are not tied to a debit item.
	 */
	public boolean isCellEditable(int row, int column)
	{
		PaymentBatchItem item = row >= entries.size() ? newItem : entries.get(row);
		if (item == newItem)
			return true;
		return item.getDebitItem() == null;
	}
	
	public Object getValueAt(int row, int column)
	{
		PaymentBatchItem item = row >= entries.size() ? newItem : entries.get(row);
		if (item == null)
			return null;
		switch (column)
		{
			case COLUMN_DESCRIPTION:
			{
				return item.getDescription();
			}
			case COLUMN_AMOUNT:
			{
				return item.getAmount();
			}
		}
		return null;
	}
	
	public boolean isColumnSummable(int column)
	{
		return column == COLUMN_AMOUNT;
	}
	
	public Number getSummableCellValue(int rowIndex, int columnIndex)
	{
		return (Number)getValueAt(rowIndex, columnIndex);
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		setCellValue(aValue, rowIndex, columnIndex);
	}

	public boolean setCellValue(Object aValue, int rowIndex, int columnIndex)
	{
		PaymentBatchItem item = rowIndex >= entries.size() ? newItem : entries.get(rowIndex);
		switch (columnIndex)
		{
			case COLUMN_DESCRIPTION:
			{
				return setDescription(aValue, item);
			}
			case COLUMN_AMOUNT:
			{
				return setAmount(aValue, item);
			}
		}
		return false;
	}
	
	/**
	 * An amount is refused until the row has a description, so the blank row cannot take an amount
	 * first. Setting an amount also clears any custom split.
	 */
	private boolean setAmount(Object aValue, PaymentBatchItem item)
	{
		Double newAmount = (Double)aValue;
		if (item.getDescription() == null || item.getDescription().trim().length() == 0)
			return false;
		if (newAmount == null)
		{
			Application.showError("The amount cannot be blank");
			return false;
		}
		if (newAmount.equals(item.getAmount()))
			return true;
		item.setCustomSplit(false);
		item.setAmount(newAmount);
		// suspense account
		if (account.getNumber() == -9999999L)
		{
			item.setSuspenseAmount(newAmount);
		}
		return true;
	}
	
	/**
	 * Empty text on the blank row is ignored. On an existing row it asks for confirmation; if
	 * declined, it sets resetValue and refuses. A confirmed removal takes the item out of both the
	 * table and the batch.
	 */
	private boolean setDescription(Object aValue, PaymentBatchItem item)
	{
		String newValue = aValue.toString().trim();
		if (item.getDescription() != null && item.getDescription().equals(newValue))
			return true;
		if (item == newItem && newValue.length() == 0)
			return false;
		if (newValue.length() == 0)
		{
			if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(), "Are you sure you want to remove this remittance item?", 
					"Delete remittance Item", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			{
				resetValue = true;
				return false;
			}
			if (item != newItem)
			{
				entries.remove(item);
				remittance.removeItem(item);
				fireTableDataChanged();
			}
			else
			{
				newItem = PaymentBatchItem.create(remittance);
				newItem.setAccount(account);
			}
		}
		else
		{
			item.setDescription(newValue);
			// setRemittance creates newItem without an account, so the account is attached here on
			// first naming.
			if (item.getAccount() == null)
				item.setAccount(account);
			if (item == newItem)
			{
				entries.add(item);
				remittance.addItem(item);
				newItem = PaymentBatchItem.create(remittance);
				newItem.setAccount(account);
				fireTableDataChanged();
			}
		}
		return true;
	}
	
	public void setAccount(Account account)
	{
		this.account = account;
	}
	
	/**
	 * Recreates the blank row whenever the batch is set. With no account or no batch, the previous
	 * rows stay in place.
	 */
	public void setRemittance(PaymentBatch remittance)
	{
		this.remittance = remittance;
		newItem = PaymentBatchItem.create(this.remittance);
		if (account == null || remittance == null)
			return;
		setRemittanceItems(this.remittance.getItemsForAccount(account));
	}
	
	/**
	 * Copies the batch's items for this account; an exception is shown to the user.
	 */
	private void setRemittanceItems(PaymentBatchItem[] remittanceLineItems)
	{
		entries.clear();
		if (remittanceLineItems != null)
		{
			try
			{
				entries.ensureCapacity(remittanceLineItems.length + 1);
				for (int x=0; x < remittanceLineItems.length; x++)
				{
					entries.add(remittanceLineItems[x]);
				}
			}
			catch (Exception e)
			{
				Application.showException(e);
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Any out-of-range index, including a negative one, yields the blank row.
	 */
	public PaymentBatchItem getRemittanceItemAt(int index)
	{
		if (index < 0 || index >= entries.size())
			return newItem;
		return entries.get(index);
	}
	
	public int getColumnIndex(String identifier)
	{
		if (identifier.equals("description"))
			return COLUMN_DESCRIPTION;
		if (identifier.equals("amount"))
			return COLUMN_AMOUNT;
		return -1;
	}
	
	/**
	 * The blank row is not in entries, so it reports -1.
	 */
	public int getIndexOf(Object element)
	{
		return entries.indexOf(element);
	}
}
