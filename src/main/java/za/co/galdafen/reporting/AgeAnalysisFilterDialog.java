/*
 * Adds report options as check boxes to the age filter dialog base. getCenterPanel builds the
 * panel once: it adds the payment, credit-balance and account-order boxes only when
 * showLastPayment is set, the flagged-accounts box always, and the by-doctor box only when
 * showByDoctor is set. The is… accessors report each box's selection.
 */
package za.co.galdafen.reporting;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;

public class AgeAnalysisFilterDialog extends AgeFilterDialog {

	private JPanel centerPanel;
	private JCheckBox printFlaggedCheck;
	private JCheckBox paymentDetailsCheck;
	private JCheckBox accountOrderCheck;
	private JCheckBox creditBalancesCheck;
	private JCheckBox byDoctorCheck;
	
	/**
	 * pack runs after the north panel's visibility is set, so the size fits only the panels shown.
	 */
	public AgeAnalysisFilterDialog( String title, boolean showNorthPanel, boolean showLastPayment, boolean showByDoctor ) 
	{
		super( GaldaFen.getMainFrame(), showLastPayment, showByDoctor );
		setTitle( title );
		northPanel.setVisible( showNorthPanel );
		pack();
	}

	@Override
	protected Component getCenterPanel() 
	{
		// Built on the first call only; later calls return the same panel, so showLastPayment and
		// showByDoctor are read once.
		if ( null == centerPanel ) 
		{
			centerPanel = new JPanel();
			centerPanel.setLayout( new VerticalLayout() );
			if ( showLastPayment ) 
			{
				centerPanel.add( getPaymentDetailsCheck() );
				centerPanel.add( getCreditBalancesCheck());
				centerPanel.add( getAccountOrderCheck() );
			}
			centerPanel.add( getPrintFlaggedCheck() );
			if ( showByDoctor ) 
			{
				centerPanel.add( getByDoctorCheck() );
			}
		}
		return centerPanel;
	}

	/**
	 * The accessors read the fields directly, so a box must already exist; boxes behind
	 * showLastPayment or showByDoctor stay null unless getCenterPanel added them.
	 */
	public boolean isPrintFlaggedAccounts() 
	{
		return printFlaggedCheck.isSelected();
	}
	
	public boolean isPrintPaymentDetails() 
	{
		return paymentDetailsCheck.isSelected();
	}

	public boolean isAccountNoOrder() 
	{
		return accountOrderCheck.isSelected();
	}
	
	public boolean isCreditBalancesOnly() 
	{
		return creditBalancesCheck.isSelected();
	}
	
	public boolean isByDoctor() 
	{
		return byDoctorCheck.isSelected();
	}
	
	/**
	 * Each box is created on first request and then reused; the HTML label allows line breaks, and
	 * its text is aligned to the top beside the box.
	 */
	private JCheckBox getPrintFlaggedCheck() 
	{
		if ( null == printFlaggedCheck ) 
		{
			printFlaggedCheck = new JCheckBox("<html>Print Flagged Accounts<br><i>(Handed Over, Suspended, Bad Debt)</i></html>");
			printFlaggedCheck.setVerticalTextPosition(AbstractButton.TOP);
		}
		return printFlaggedCheck;
	}
	private JCheckBox getPaymentDetailsCheck() 
	{
		if ( null == paymentDetailsCheck ) 
		{
			paymentDetailsCheck = new JCheckBox("<html>Show Last Payment Details</html>");
			paymentDetailsCheck.setVerticalTextPosition(AbstractButton.TOP);
		}
		return paymentDetailsCheck;
	}
	
	private JCheckBox getAccountOrderCheck() 
	{
		if ( null == accountOrderCheck ) 
		{
			accountOrderCheck = new JCheckBox("<html>Account Number Order</html>");
			accountOrderCheck.setVerticalTextPosition(AbstractButton.TOP);
		}
		return accountOrderCheck;
	}

	
	private JCheckBox getCreditBalancesCheck() 
	{
		if ( null == creditBalancesCheck ) 
		{
			creditBalancesCheck = new JCheckBox("<html>Credit Balances & Unapplied credits Only</html>");
			creditBalancesCheck.setVerticalTextPosition(AbstractButton.TOP);
		}
		return creditBalancesCheck;
	}
	
	private JCheckBox getByDoctorCheck() 
	{
		if ( null == byDoctorCheck ) 
		{
			byDoctorCheck = new JCheckBox("<html>by Doctor</html>");
			byDoctorCheck.setVerticalTextPosition(AbstractButton.TOP);
		}
		return byDoctorCheck;
	}

}
