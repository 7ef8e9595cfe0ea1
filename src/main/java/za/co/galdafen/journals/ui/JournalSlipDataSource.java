package za.co.galdafen.journals.ui;

import java.sql.SQLException;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.printing.linedocument.LineDocumentDataSource;
import za.co.galdafen.utils.Utils;

/**
 * Title: JournalSlipDataSource 
 * Description: Supplies the field values for a journal slip.
 * 
 */

public final class JournalSlipDataSource implements LineDocumentDataSource
{
	/**
	 * The account in question.
	 */
	private Account account;
	
	/**
	 * The journal transaction slip to print.
	 */
	private Transaction tran; 

	/**
	 * The optional bill that the transaction is allocated to.
	 */
	private Bill bill;
	
	/**
	 * A string that is used by the alignRight function to indent padded strings.
	 */
	private final static String SPACES = "                                                                                                                                    ";
	
	/**
	 * Initializes the journal slip.
	 * 
	 * @param account The account in question.
	 * @param tran The journal transaction slip to print.
	 * @param bill The optional bill that the transaction is allocated to.
	 */
	JournalSlipDataSource(Account account, Transaction tran, Bill bill)
	{
		this.account = account;
		this.tran = tran;
		this.bill = bill;
	}

	/**
	 * Gets the field value from the journal transaction.
	 */
	public Object getFieldValue(String field) throws SQLException
	{
		// Unknown field names give null.
		if (field.equals("practice"))
		{
			return Practice.getInstance().getName();
		}
		else if (field.equals("practiceNo"))
		{
			return Practice.getInstance().getNumber();
		}
		else if (field.equals("user"))
		{
			return User.getCurrentUser().getDisplayName();
		}
		else if (field.equals("tranId"))
		{
			return tran.getId() + "";
		}
		else if (field.equals("dos"))
		{
			// The bill's date of service is used only when the bill has a debit note item;
			// otherwise the transaction date is printed.
			if (bill != null && bill.getDebitNoteItem() != null)
			{
				return Utils.dateToString(bill.getDateOfService());
			}
			return Utils.dateToString(tran.getDate());
		}
		else if (field.equals("accNo"))
		{
			// This account number is printed as the text "SUSPENSE" in place of the number.
			if (account != null && account.getNumber() == -9999999L)
			{
				return "SUSPENSE"; 
			}
			return account == null ? null : account.getNumber() + "";
		}
		else if (field.equals("accName"))
		{
			return account == null ? null : account.getName();
		}
		else if (field.equals("ref"))
		{
			return tran.getReferenceNumber();
		}
		else if (field.equals("tranType"))
		{
			return tran.getDescription();
		}
		else if (field.equals("tranDesc"))
		{
			if (bill != null && bill.getDebitNoteItem() != null)
			{
				return bill.getDebitNoteItem().getDescription(); 
			}
			return tran.getDescription();
		}
		else if (field.equals("amount"))
		{
			// The amount is padded to a 10-wide field.
			return alignRight(Utils.doubleToDecimalString(tran.getAmount()), 10);
		}
		else
			return null;
	}
	
	/**
	 * Always returns <code>false</code> as there are no rows the data recordset
	 * in this case.
	 */
	public boolean next()
	{
		return false;
	}

	/**
	 * Returns the passed in text as an indented string so that it appears
	 * right aligned when printed.
	 * 
	 * @param text The text to align.
	 * @param width The width of the field to align the item to.
	 * @return The text as a right aligned string.
	 */
	private String alignRight(String text, int width)
	{
		if (text != null)
		{
			// Only text shorter than 10 characters is padded, to width - 1 characters; e.g.
			// "-50.00" with width 10 gets three leading spaces for a total length of 9. Longer
			// text is returned unchanged.
			if (text.length() < 10)
			{
				text = SPACES.substring(0, width - text.length() - 1)
						+ text;
			}
		}
		return text;
	}
	
	/**
	 * Not implemented in this class.
	 * 
	 * @return Null
	 */
	public Object getFieldValue(String name, String parameter)
			throws SQLException
	{
		return null;
	}
	
	/**
	 * Does nothing in this data source.
	 * 
	 */
	public void reset()
	{
	}
	
}
