/*
 * Feeds the medical aid statement run summary report one row per account, with the scheme at the
 * same index in a parallel list giving that row's scheme. Field values are computed on demand: the
 * account number and name, the outstanding claim total for the row's scheme, and a sentence for
 * each of five query conditions. Those sentences come from the condition actions and, for two
 * conditions, from their editor components. No query is run; build does nothing and next only
 * walks the account list.
 */
package za.co.galdafen.reporting;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Scheme;

public class MedAidStatementRunSummaryDataSource extends ReportDataSource
{
	/**
	 * Accounts and schemes are read with the same row index, so schemes needs at least as many
	 * entries as accounts.
	 */
	private ArrayList<Account> accounts;
	private ArrayList<Scheme> schemes;
	/**
	 * Read by position: entries 0 to 4 back the fields condition0 to condition4.
	 */
	private ArrayList<QueryCondition> conditions;

	public MedAidStatementRunSummaryDataSource(ArrayList<Account> accounts, ArrayList<Scheme> schemes,
		ArrayList<QueryCondition> conditions)
	{
		super();
		this.accounts = accounts;
		this.schemes = schemes;
		this.conditions = conditions;
	}

	@Override
	protected String getQueryString()
	{
		// No query is needed because the rows come from the lists given to the constructor.
		return null;
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException
	{
		Account acc = this.accounts.get(this.row);
		Scheme scheme = this.schemes.get(this.row);
		
		if(jrField.getName().equals("account"))
		{
			// A null account leaves this branch without a return, so the field falls through to
			// null.
			if(acc != null)
			{
				// The account number -9999999 is printed as SUSPENSE instead of as a number.
				if(acc.getNumber() == -9999999)
				{
					return "SUSPENSE";
				}

				return acc.getNumber() + "";
			}
		}
		else if(jrField.getName().equals("scheme"))
		{
			return scheme.getName();
		}
		else if(jrField.getName().equals("accountName"))
		{
			return acc.getName();
		}
		else if(jrField.getName().equals("amount"))
		{
			// Sums the claim totals of the account's outstanding bills whose option belongs to
			// this row's scheme, skipping bills without a medical aid option. For example, bills
			// of 100 and 40 on this scheme and 70 on another give 140.
			double total = 0;
			try
			{
				for(Bill bill : acc.getOutstandingBills())
				{
					Option medAidOption = bill.getMedicalAidOption();
					if(medAidOption != null)
					{
						if(medAidOption.getPlan().getScheme().equals(scheme))
						{
							total += bill.getTotalOnClaim();
						}
					}
				}
			}
			catch(IOException e)
			{
				// Only the message of the IOException is carried into the JRException.
				throw new JRException(e.getMessage());
			}

			return total;
		}
		else if(jrField.getName().equals("condition0"))
		{
			// Any action above ACTION_IGNORE counts as selected; a selected action that is neither
			// include nor exclude falls through to return null.
			if(this.conditions.get(0).getAction() > QueryCondition.ACTION_IGNORE)
			{
				Component[] comps = this.conditions.get(0).getEditor().getComponents();
				String value = "";
				// The value shown is the selected item of the first combo box in the editor, or
				// empty text when there is none.
				for(int i = 0; i < comps.length; i++)
				{
					if(comps[i] instanceof JComboBox)
					{
						value = ((JComboBox) comps[i]).getSelectedItem().toString();
						break;
					}
				}

				if(this.conditions.get(0).getAction() == QueryCondition.ACTION_INCLUDE)
				{
					return "Only Print Statements which have been Outstanding for more than " + value;
				}
				else if(this.conditions.get(0).getAction() == QueryCondition.ACTION_EXCLUDE)
				{
					return "Don't Print Statements which have been Outstanding for more than " + value;
				}
			}
			else
			{
				return "Outstanding for more than xxx days condition was not selected";
			}
		}
		else if(jrField.getName().equals("condition1"))
		{
			// Child components 1, 3, 5 and 7 of the first panel in the editor are taken as from
			// scheme, from account, to scheme and to account, so this depends on the editor's
			// layout order. Only the first JPanel is scanned, and the fields are read before the
			// action is checked.
			Component[] comps = this.conditions.get(1).getEditor().getComponents();
			String fromScheme = "";
			String toScheme = "";
			String fromAccount = "";
			String toAccount = "";
			for(int i = 0; i < comps.length; i++)
			{
				if(comps[i] instanceof JPanel)
				{
					Component[] ccomps = ((JPanel) comps[i]).getComponents();

					for(int x = 0; x < ccomps.length; x++)
					{
						if(ccomps[x] instanceof JTextField)
						{
							JTextField field = (JTextField) ccomps[x];

							if(x == 1)
							{
								fromScheme = field.getText();
							}

							if(x == 3)
							{
								fromAccount = field.getText();
							}

							if(x == 5)
							{
								toScheme = field.getText();
							}

							if(x == 7)
							{
								toAccount = field.getText();
								break;
							}
						}
					}
					break;
				}
			}

			if(this.conditions.get(1).getAction() > QueryCondition.ACTION_IGNORE)
			{
				if(this.conditions.get(1).getAction() == QueryCondition.ACTION_INCLUDE)
				{
					return "Only Print From Scheme " + fromScheme + " To Scheme " + toScheme + " Account "
						+ fromAccount + " to " + toAccount;
				}
				else if(this.conditions.get(1).getAction() == QueryCondition.ACTION_EXCLUDE)
				{
					return "Don't Print From Scheme " + fromScheme + " To Scheme " + toScheme + " Account "
						+ fromAccount + " to " + toAccount;
				}
			}
			else
			{
				return "From Scheme to Scheme not selected";
			}
		}
		else if(jrField.getName().equals("condition2"))
		{
			if(this.conditions.get(2).getAction() > QueryCondition.ACTION_IGNORE)
			{
				if(this.conditions.get(2).getAction() == QueryCondition.ACTION_INCLUDE)
				{
					// getDataString supplies the chosen status text.
					return "Only Print Accounts with status of " + this.conditions.get(2).getDataString();
				}
				else if(this.conditions.get(2).getAction() == QueryCondition.ACTION_EXCLUDE)
				{
					return "Don't Print Accounts with status of " + this.conditions.get(2).getDataString();
				}
			}
			else
			{
				return "Accounts with a status of not selected";
			}
		}
		else if(jrField.getName().equals("condition3"))
		{
			if(this.conditions.get(3).getAction() > QueryCondition.ACTION_IGNORE)
			{
				if(this.conditions.get(3).getAction() == QueryCondition.ACTION_INCLUDE)
				{
					return "Only Print Outstanding Bills ";
				}
				else if(this.conditions.get(3).getAction() == QueryCondition.ACTION_EXCLUDE)
				{
					return "Don't Print Outstanding Bills ";
				}
			}
			else
			{
				return "Outstanding Bills not selected";
			}
		}
		else if(jrField.getName().equals("condition4"))
		{
			if(this.conditions.get(4).getAction() > QueryCondition.ACTION_IGNORE)
			{
				if(this.conditions.get(4).getAction() == QueryCondition.ACTION_INCLUDE)
				{
					return "Only Unsupported Medical Aids ";
				}
				else if(this.conditions.get(4).getAction() == QueryCondition.ACTION_EXCLUDE)
				{
					// Exclusion yields null rather than a sentence.
					return null;
				}
			}
			else
			{
				return "Unsupported Medical Aids not selected";
			}
		}

		return null;
	}

	@Override
	public void build()
	{
		// Nothing to build; the data is passed in through the constructor
	}

	@Override
	public boolean next() throws JRException
	{
		// A null account list gives a report with no rows.
		if(this.accounts == null)
		{
			return false;
		}

		// row is advanced before the bounds check, so each true result leaves row on the account
		// to be read.
		this.row++;

		return this.row < this.accounts.size();
	}
}
