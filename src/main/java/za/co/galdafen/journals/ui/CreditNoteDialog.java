package za.co.galdafen.journals.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

/**
 * Title: CreditNoteDialog
 * Description: The dialog that gets the reference number for a credit note
 * 
 */

public class CreditNoteDialog extends JDialog
{
	/**
	 * Return code that indicates that the OK/Submit option was chosen
	 */
	public static final int OK_OPTION = 0;
	
	/**
	 * Return code that indicates that the CANCEL option was chosen
	 */
	public static final int CANCEL_OPTION = 2;

	/**
	 * The result code.
	 */
	private int result = CANCEL_OPTION;

	/**
	 * The reference number of the credit note
	 */
	private String referenceNo;

	/**
	 * The reference number text field
	 */
	private JTextField receiptNoText;

	public CreditNoteDialog(Account account, double amount)
	{
		// The dialog is modal over the main frame, so setVisible(true) blocks until OK or Cancel
		// disposes it.
		super(GaldaFen.getMainFrame(), "Credit Note", true);
		getContentPane().setLayout(new java.awt.BorderLayout());
		JPanel cpanel = new JPanel();
		cpanel.setLayout(new VerticalLayout(1));
		cpanel.setBorder(new EmptyBorder(3, 5, 3, 5));
		getContentPane().add(cpanel, java.awt.BorderLayout.CENTER);

		TitledPanel detailPanel = new TitledPanel("Credit Note");
		detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		detailPanel.add(new FieldLabel("Reference No."));
		detailPanel.add(receiptNoText = new JTextField(10));
		receiptNoText.setDocument(new UppercaseDocument(25));
		// Focus cannot leave the reference field while it is blank.
		receiptNoText.setInputVerifier(new InputVerifier()
		{
			public boolean verify(JComponent component)
			{
				return validateReferenceNo();
			}
		});
		cpanel.add(detailPanel);
		cpanel.add(new JPanel());

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new ButtonAreaLayout());
		btnPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		JButton btnOk = new JButton(Strings.getString("Ok"));
		btnOk.setMnemonic('O');
		btnOk.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});

		btnPanel.add(btnOk);

		JButton btnCancel = new JButton(Strings.getString("Cancel"));
		btnCancel.setMnemonic('C');
		btnCancel.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		btnPanel.add(btnCancel);

		getContentPane().add(btnPanel, java.awt.BorderLayout.SOUTH);
		
		// The field is pre-filled with the practice's next credit note number when one is
		// available; the user may change it. If the dialog is cancelled before validation,
		// referenceNo still holds this suggested value.
		referenceNo = Practice.getInstance().getNextCreditNoteNo();
		if (referenceNo != null)
		{
			receiptNoText.setText(referenceNo);
		}
		
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The method that responds to the cancel button being pressed
	 * @param evt The event object
	 */
	protected void cancelButtonActionPerformed(ActionEvent evt)
	{
		// result already starts as CANCEL_OPTION, so closing the window any other way also counts
		// as a cancel.
		result = CANCEL_OPTION;
		dispose();
	}

	/**
	 * The method that responds to the OK button being pressed
	 * @param evt The event object
	 */
	protected void okButtonActionPerformed(ActionEvent evt)
	{
		// The dialog stays open until the reference is non-empty.
		if (validateAll())
		{
			result = OK_OPTION;
			dispose();
		}
	}

	/**
	 * The validation method for the reference number field
	 * @return <code>true</code> if the reference number entered is valid
	 */
	private boolean validateReferenceNo()
	{
		// Stores the trimmed text, so getReferenceNo() returns the value that was last validated.
		referenceNo = receiptNoText.getText().trim();
		if (referenceNo.length() == 0)
		{
			GaldaFen.showValidationError(Strings.formatString("RequiredField", 
					Strings.getString("ReceiptNumber"))
					);
			return false;
		}
		return true;
	}

	/**
	 * Utility method to perform validation of all fields in the dialog 
	 * @return <code>true</code> if all validation passes
	 */
	private boolean validateAll()
	{
		if (!validateReferenceNo())
		{
			return false;
		}
		return true;
	}

	/**
	 * Result getter
	 * @return The entered reference number as a String
	 * @see #getResult()
	 */
	public String getReferenceNo()
	{
		return referenceNo;
	}

	/**
	 * Result getter
	 * @return Either {@link #OK_OPTION} or {@link #CANCEL_OPTION}
	 */
	public int getResult()
	{
		return result;
	}
}
