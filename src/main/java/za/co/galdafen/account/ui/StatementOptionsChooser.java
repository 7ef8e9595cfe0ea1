package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;

/**
 * Asks end user for various options required for printing the statement.
 */
public class StatementOptionsChooser
	extends JDialog
{

	/**
	 * Set from the radio group on every type change and again on Ok; Standard leaves both this and
	 * allBills false.
	 */
	private boolean outstandingBillsOnly;
	private boolean allBills;
	private boolean showFullBillDetail;
	private boolean showFullPatientDetails;
	/**
	 * Starts true and is reset to true each time the dialog is shown, so closing the window counts
	 * as a cancel; only Ok clears it.
	 */
	private boolean cancelled = true;
	private JCheckBox showFullBillDetailCheck;
	private JCheckBox showFullPatientDetailCheck;
	private JCheckBox showDiagCodesCheck;
	private JRadioButton standard = null;
	private JRadioButton outstanding = null;
	private JRadioButton full = null;
	private ButtonGroup statementGroup;


	public StatementOptionsChooser(JFrame owner)
	{
		super(owner, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setResizable(false);
		setTitle("Statement Options");

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		panel.setLayout(new BorderLayout(2,2));

		// Get statement type
		JPanel statementPanel = new JPanel();
		statementPanel.setLayout(new java.awt.FlowLayout());

		statementGroup = getStatementGroup();
		statementPanel.add(getStandard());
		statementPanel.add(getOutstanding());
		statementPanel.add(getFull());

		// Get various other options
		JPanel checksPanel = new JPanel();
		checksPanel.setLayout(new VerticalLayout());
		showFullBillDetailCheck = new JCheckBox("Show Full Bill Details");
		showFullBillDetailCheck.setSelected(true);
		checksPanel.add(showFullBillDetailCheck);

		showFullPatientDetailCheck = new JCheckBox("Show Full Patient Details");
		showFullPatientDetailCheck.setSelected(true);
		checksPanel.add(showFullPatientDetailCheck);

		showDiagCodesCheck = new JCheckBox("Show Diagnosis Codes");
	  // Its default comes from the practice settings, true when unset; the other two checks always
	  // start selected.
	  showDiagCodesCheck.setSelected(Practice.getInstance().getSettings().getBoolean("statement.showDiagCodes", true)); // Default to true
		checksPanel.add(showDiagCodesCheck);

		panel.add(statementPanel, java.awt.BorderLayout.NORTH);
		panel.add(checksPanel, java.awt.BorderLayout.CENTER);

		// Ok and Cancel buttons
		JPanel buttonArea = new JPanel();
		buttonArea.setLayout(new ButtonAreaLayout());
		buttonArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		panel.add(buttonArea, java.awt.BorderLayout.SOUTH);

		JButton okButton = new JButton("Ok");
	  okButton.setMnemonic('o');
	  okButton.addActionListener(new java.awt.event.ActionListener() {
	      public void actionPerformed(java.awt.event.ActionEvent e) {
	        okButtonActionPerformed(e);
	      }
	    });
	  buttonArea.add(okButton);

	  JButton cancelButton = new JButton("Cancel");
	  cancelButton.setMnemonic('c');
	  cancelButton.addActionListener(new java.awt.event.ActionListener() {
	      public void actionPerformed(java.awt.event.ActionEvent e) {
	        cancelButtonActionPerformed(e);
	      }
	    });
	  buttonArea.add(cancelButton);

	  setContentPane(panel);
	  pack();
	  setLocationRelativeTo(owner);
	}

	/**
	 * This method initializes the standard radio button
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getStandard()
	{
		if (standard == null)
		{
			standard = new JRadioButton();
			standard.setText("Standard");
			standard.setSelected(true);
			// All three radio buttons share the same mnemonic.
			standard.setMnemonic(java.awt.event.KeyEvent.VK_PLUS);
			standard.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					statementTypeChangedActionPerformed(e);
				}
			});
		}

		return standard;
	}

	/**
	 * This method initializes the outstanding radio button
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getOutstanding()
	{
		if (outstanding == null)
		{
			outstanding = new JRadioButton();
			outstanding.setText("Outstanding Bills Only");
			outstanding.setMnemonic(java.awt.event.KeyEvent.VK_PLUS);
			outstanding.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					statementTypeChangedActionPerformed(e);
				}
			});
		}
		return outstanding;
	}

	/**
	 * This method initializes the full radio button
	 *
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getFull()
	{
		if (full == null)
		{
			full = new JRadioButton();
			full.setText("Full Statement");
			full.setMnemonic(java.awt.event.KeyEvent.VK_PLUS);
			full.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					statementTypeChangedActionPerformed(e);
				}
			});
		}

		return full;
	}

	/**
	 * This method is called when a statement type is switched.
	 * @param ignored The [unused] ActionEvent
	 */
	private void statementTypeChangedActionPerformed(
			java.awt.event.ActionEvent ignored)
	{
		// Keeps the flags in step while the dialog is open; Ok sets them again anyway, so getters
		// give the same values after Ok.
		if (standard.isSelected())
		{
			outstandingBillsOnly = false;
			allBills = false;
		}
		else if (outstanding.isSelected())
		{
			outstandingBillsOnly = true;
			allBills = false;
		}
		else if (full.isSelected())
		{
			outstandingBillsOnly = false;
			allBills = true;
		}
	}

	/**
	 * This method initializes statementGroup
	 *
	 * @return javax.swing.ButtonGroup
	 */
	private ButtonGroup getStatementGroup()
	  {
	    if (statementGroup == null)
	      {
	        statementGroup = new ButtonGroup();
	        statementGroup.add(getStandard());
	        statementGroup.add(getOutstanding());
	        statementGroup.add(getFull());
	      }
	    return statementGroup;
	  }

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent e)
	  {
	    cancelled = true;
	    dispose();
	  }

	  private void okButtonActionPerformed(java.awt.event.ActionEvent e)
	  {
	    if (standard.isSelected())
	      {
	        outstandingBillsOnly = false;
	        allBills = false;
	      }
	    else if (outstanding.isSelected())
	      {
	        outstandingBillsOnly = true;
	        allBills = false;
	      }
	    else if (full.isSelected())
	      {
	        outstandingBillsOnly = false;
	        allBills = true;
	      }

	    // The check states are copied only on Ok; after a cancel these keep their earlier values,
	    // false on first use.
	    showFullBillDetail = showFullBillDetailCheck.isSelected();
	    showFullPatientDetails = showFullPatientDetailCheck.isSelected();
	    cancelled = false;
	    dispose();
	  }

	  /**
	   * This method is just for testing in terms of look and feel.
	   *
	   * @param args CLI arguments - not used
	   */
	  public static void main(String[] args)
	  {
	    try
	      {
	        UIManager.setLookAndFeel(new MesLookAndFeel());
	      }
	    catch (UnsupportedLookAndFeelException ue)
	      { /* Ignore */ }

	    StatementOptionsChooser soo = new StatementOptionsChooser(new JFrame());
	    soo.addWindowListener(new java.awt.event.WindowAdapter()
	    {

			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}

		});
	    soo.setVisible(true);
	  }

	/**
	 * Returns the outstandingBillsOnly.
	 * @return boolean
	 */
	public final boolean isOutstandingBillsOnly()
	{
		return outstandingBillsOnly;
	}

	/**
	 * Returns the allBills.
	 * @return boolean
	 */
	public final boolean isAllBills()
	{
		return allBills;
	}

	/**
	 * Returns whether the end user cancelled out the form.
	 * @return boolean
	 */
	public final boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Returns whether or not to print a full bill as well as the statement.
	 * @return boolean
	 */
	public final boolean isShowFullBillDetail()
	{
		return showFullBillDetail;
	}

	/**
	 * Returns whether to print all details of the patients including history of bills.
	 * @return boolean
	 */
	public final boolean isShowFullPatientDetails()
	{
		return showFullPatientDetails;
	}

	/**
	 * Indicates whether to print the diagnosis codes.
	 * @return <code>true</code> if the end user would like the print the diagnosis codes on the statement.
	 */
	public final boolean isShowDiagnosisCodes()
  {
    // Read live from the checkbox instead of captured on Ok, so it reflects the box even after a
    // cancel.
    return showDiagCodesCheck.isSelected();
  }

  /* (non-Javadoc)
   * @see java.awt.Component#setVisible(boolean)
   */
  public void setVisible(boolean isVisible)
  {
    // Only the change from hidden to shown resets the flag, so a call that keeps it visible leaves
    // the result of an earlier Ok alone.
    if (!this.isVisible() && isVisible)
      {
        cancelled = true;
      }

    super.setVisible(isVisible);
  }
}
