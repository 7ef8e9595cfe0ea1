/*
 * Table model that keeps the user admin fees loaded at construction in a list and shows them as
 * code, description, amount and Y/N active columns, plus one blank trailing row where a new fee
 * starts once a code is typed. Edits arrive through setCellValue, which dispatches by column; the
 * code column checks length and uniqueness and creates, removes or guards fees.
 */
package za.co.galdafen.practice.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import za.co.galdafen.billing.UserAdminFee;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.ui.GaldaFen;

public class UserAdminFeesTableModel extends ValidatingTableModel
{
	private ArrayList<UserAdminFee> userAdminFees;

	public UserAdminFeesTableModel()
	{
		try
		{
			UserAdminFee[] fees = UserAdminFee.getUserAdminFees();
			userAdminFees = new ArrayList<UserAdminFee>(fees.length);
			for (int i = 0; i < fees.length; i++)
				userAdminFees.add(fees[i]);
		}
		catch (IOException ex)
		{
			GaldaFen.showException(ex);
		}
	}

	private static final String colNames[] =
		{ "Admin Fee Code", "Description", "Amount", "Active" };

	public int getColumnCount()
	{
		return colNames.length;
	}

	// one extra blank row for entering a new fee
	public int getRowCount()
	{
		return userAdminFees.size() + 1;
	}

	public Class<?> getColumnClass(int col)
	{
		switch (col)
		{
			case 2:
				return Double.class;
			default:
				return String.class;
		}
	}

	public Object getValueAt(int row, int column)
	{
		if (row >= userAdminFees.size())
			return null;

		UserAdminFee fee = userAdminFees.get(row);
		switch (column)
		{
			case 0:
				return fee.getCode();
			case 1:
				return fee.getDescription();
			case 2:
				return fee.getAmount();
			case 3:
				// Shown as the strings Y and N, which setActive maps back to the flag.
				return fee.getActive() ? "Y" : "N";
		}
		return null;
	}

	protected UserAdminFee getUserAdminFee(int row)
	{
		return (userAdminFees == null || row < 0 || row >= userAdminFees
			.size()) ? null : userAdminFees.get(row);
	}

	public boolean isCellEditable(int row, int column)
	{
		UserAdminFee fee = getUserAdminFee(row);
		switch (column)
		{
			case 0:
				return true;
			case 1:
			case 2:
			case 3:
				// For example, the blank trailing row has no fee, so only its code cell can be
				// edited.
				return fee != null && fee.getCode() != null;
			default:
				return true;
		}
	}

	public boolean setCellValue(Object aValue, int row, int col)
	{
	 	UserAdminFee fee = row < userAdminFees.size()
		? userAdminFees.get(row) : null;
		try
		{
			switch (col)
			{
				case 0:
					return setAdminFeeCode(aValue.toString(), row, fee);
				case 1:
					return setDescription(aValue.toString(), fee);
				case 2:
					return setAmount((aValue == null) ? 0.0
						: ((Double) aValue).doubleValue(), fee);
				case 3:
					return setActive(aValue.toString(), fee);
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			GaldaFen.showException(ex);
		 	return false;
		}
		// Each known column returns from its own case, so this update is reached only for column
		// indexes outside 0 to 3.
		fireTableCellUpdated(row, col);
		return true;
	}

	final void refresh()
	{
		fireTableDataChanged();
	}

	public String getColumnName(int col)
	{
		return colNames[col];
	}

	/**
	 * The checks run in order: trimmed length over 6, then a different fee already holding the
	 * code, then a blank code. For example, "ABCDEFG" fails the first check and nothing changes.
	 * The duplicate check is skipped when the text equals this fee's own code.
	 */
	private boolean setAdminFeeCode(String strCode, int row, UserAdminFee fee)
	{
		// reject codes longer than 6 characters
		if (strCode.trim().length() > 6)
		{
			GaldaFen.showValidationError("The admin fee code must not exceed "
				+ "6 characters in length");
			return false;
		}
		else
			if ((fee == null || !strCode.equals(fee.getCode()))
			&& codeExists(strCode, row))
			{
				GaldaFen.showValidationError("Another Fee already exists with " +
					"this code.");
				return false;
			}
		else
			if (strCode.trim().length() == 0)
			{
				// A blank code on a fee that is not yet saved drops its row. On a saved fee, the
				// code is kept by recording it in oldValue and setting resetValue.
				if (fee != null)
					if (fee.isNew())
					{
						userAdminFees.remove(fee);
						fireTableDataChanged();
					}
					else
					{
						GaldaFen
							.showValidationError(
								"Cannot delete an existing code.\n"
								+ "Mark the Fee as inactive if it is no " +
								"longer in use.");
						oldValue = fee.getCode();
						resetValue = true;
				}
				return true;
		}
		// No fee means the blank trailing row, so a new fee is appended and the whole table is
		// refreshed, which moves the blank row down.
		if (fee == null)
		{
			fee = new UserAdminFee();
			fee.setCode(strCode);
			userAdminFees.add(fee);
			fireTableDataChanged();
		}
		else
		{
			oldValue = fee.getCode();
			if (!fee.isNew() && !fee.getCode().equals(strCode))
			{
				GaldaFen.showValidationError("Cannot change an existing "
					+ "code.\nMark the Fee as inactive if it is no longer "
					+ "in use.");
				resetValue = true;
			}
			else
				fee.setCode(strCode);
		}
		return true;
	}

	public boolean setDescription(String desc, UserAdminFee fee)
	{
		if (fee == null)
			fee = new UserAdminFee();
		fee.setDescription(desc);
		return true;
	}

	private boolean setAmount(double amount, UserAdminFee fee)
	{
		if (fee == null)
			fee = new UserAdminFee();
		fee.setAmount(amount);
		return true;
	}

	public boolean setActive(String activeFlag, UserAdminFee fee)
	{
		if (fee == null)
			fee = new UserAdminFee();
		// Any other text, such as a lowercase y, leaves the flag as it was.
		if (activeFlag.equals("Y"))
			fee.setActive(true);
		if (activeFlag.equals("N"))
			fee.setActive(false);
		return true;
	}

	public boolean codeExists(String code, int row)
	{
		// Linear scan that ignores the edited row, so retyping a fee's own code is not a
		// duplicate. With codes A and B in rows 0 and 1, codeExists("A", 1) is true.
		for (int i = 0; i < userAdminFees.size(); i++)
			if (getUserAdminFee(i).getCode().equals(code) && i != row)
			return true;
		return false;
	}

	public int getColumnIndex(String sfield)
	{
		if (sfield.equals("adminfeecode"))
			return 0;
		if (sfield.equals("description"))
			return 1;
		if (sfield.equals("amount"))
			return 2;
		if (sfield.equals("active"))
			return 3;
		return -1;
	}

	public int getIndexOf(Object obj)
	{
		// Returns the list position of the first fee equal to obj, or -1 when obj is null or
		// absent.
		if (obj == null)
			return -1;
		int index = 0;
		Iterator<UserAdminFee> it = userAdminFees.iterator();
		while (it.hasNext())
			if (obj.equals(it.next()))
			return index;
		else
			index++;
		return -1;
	}
}
