package za.co.galdafen.practice.ui;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Utils;

public class UsersTableModel extends AbstractTableModel
{
	private static final String PWD_MASK = "********";

	String columns[] =
	{
		"User Name",
		"Full Name",
		"Password",
		"Administrator",
		"Active"
	};

	private int numColumns;
	private Vector<User> users;

	public UsersTableModel(Practice practice)
	{
		numColumns = columns.length;
		users = new Vector<User>(Arrays.asList(User.getUsersForPractice
			(practice)));
	}

	public int getColumnCount()
	{
		return numColumns;
	}

	// one extra blank row for entering a new user
	public int getRowCount()
	{
		return users.size() + 1;
	}

	public Object getValueAt(int row, int column)
	{
		User user = row >= users.size() ? null : users.get(row);
		if (user != null)
			switch (column)
			{
				case 0:
					return user.getUserName();
				case 1:
					return user.getFullName();
				case 2:
					return PWD_MASK;
				case 3:
					return user.isAdministrator() ? Boolean.TRUE :
						Boolean.FALSE;
				case 4:
					return user.isActive() ? Boolean.TRUE :
						Boolean.FALSE;
			}
		return null;
	}

	public String getColumnName(int columnIndex)
	{
		return columns[columnIndex];
	}

	public void setValueAt(Object aValue, int row, int column)
	{
		User user = row >= users.size() ? null : users.get(row);
		switch (column)
		{
			case 0:
				// "User Name"
				String userName = aValue.toString().trim();
				if (userName.length() == 0)
				{
					if (user != null)
					{
						GaldaFen.showValidationError("Users cannot be deleted.\n"
							+ "If the user is not needed anymore, uncheck the "
							+ "active box");
						return;
					}
				}
				else
					if (user == null)
				{
					user = new User();
					users.add(user);
					user.setUserName(userName);
					fireTableRowsInserted(row, row);
				}
				if (user != null)
					user.setUserName(userName);
				break;
			case 1:
				// "Full Name"
				user.setFullName(SQLUtils.fieldToString(aValue));
				break;
			case 2:
				// "Password"
				char[] pwd = (char[]) aValue;
				if (!new String(pwd).equals(PWD_MASK))
				{
					byte[] data = Utils.toByteArray(pwd);
					try
					{
					 	data = Encryptor.hashBytes(data, "MD5");
					}
					catch (NoSuchAlgorithmException ex)
					{
					    GaldaFen.showException(ex);
					}
					Arrays.fill(pwd, '\u0000');
					user.setPwdBytes(data);
				}
				break;
			case 3:
				// "Administrator"
				user.setAdministrator(((Boolean) aValue)
					.booleanValue());
				break;
			case 4:
				// "Active"
				user.setActive(
					((Boolean) aValue).booleanValue());
		}
		fireTableRowsUpdated(row, row);
	}

	public boolean isCellEditable(int row, int column)
	{
		if (column == 0 || row < users.size())
			return true;
		else
			return false;
	}

	public Class<?> getColumnClass(int column)
	{
		if (column == 3 || column == 4)
			return Boolean.class;
		else
			return String.class;
	}

	public User[] getUsers()
	{
		User[] buffer = null;
		int listSize = users.size();
		buffer = new User[listSize];
		users.copyInto(buffer);
		return buffer;
	}
}
