/*
 * Modal dialog that asks for a remittance reference. The field is prefilled from the batch's
 * generated reference, and input is checked for non-blank text both when focus leaves the field
 * and when OK is pressed. The caller reads isCancelled and getRefferenceNumber after setVisible
 * returns. Only the OK path with valid input clears cancelled, so pressing Cancel and closing the
 * window both count as cancelled.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

public class RemittanceRefDialog extends JDialog
{

	private PaymentBatch remittance;

	private JTextField receiptNoText;

	private JPanel centerPanel;

	private JPanel buttonPanel;

	private JButton okButton;

	private JButton cancelButton;

	TitledPanel titlePanel;

	private boolean cancelled = true;

	public static final int OK_OPTION = 0;
	/**
	 * These hold the same values as JOptionPane.OK_OPTION and CANCEL_OPTION, and result starts at
	 * CANCEL_OPTION.
	 */
	public static final int CANCEL_OPTION = 2;

	private int result = CANCEL_OPTION;

	/**
	 * Constructor.
	 * 
	 * @param ownerComponent the component the dialog is positioned relative to
	 * @param remittance the remittance to generate a reference for
	 */
	public RemittanceRefDialog(JComponent ownerComponent, PaymentBatch remittance)
	{
		// Owned by the main frame, yet positioned relative to ownerComponent after pack has sized
		// it.
		super(GaldaFen.getMainFrame(), "Remittance Number", true);
		this.remittance = remittance;
		init();
		refresh();
		pack();
		setLocationRelativeTo(ownerComponent);
	}

	private void refresh()
	{
		// Each call replaces whatever the user typed with a freshly generated reference from the
		// batch.
		getReceiptNoText().setText(remittance.generateRemittanceRef());
	}

	private void init()
	{
		getContentPane().add(getCenterPanel(), BorderLayout.CENTER);
		getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
	}

	private JPanel getCenterPanel()
	{
		if (centerPanel == null)
		{
			centerPanel = new JPanel();
			centerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			centerPanel.add(getTitlePanel(), BorderLayout.CENTER);
		}
		return centerPanel;
	}

	private TitledPanel getTitlePanel()
	{
		if (titlePanel == null)
		{
			titlePanel = new TitledPanel("Remittance Referrence");
			titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
			titlePanel.add(new FieldLabel("Remittance Ref"));
			titlePanel.add(getReceiptNoText());
		}
		return titlePanel;
	}

	private JTextField getReceiptNoText()
	{
		if (receiptNoText == null)
		{
			receiptNoText = new JTextField();
			receiptNoText.setColumns(25);
			// The document is given a size of 25 and a pattern matching backslash, percent,
			// underscore, slash and single quote. The verifier rejects blank text and shows an
			// error, and a false result keeps focus in the field.
			receiptNoText.setDocument(new MixedCaseRegexDocument(25, "\\\\|\\%|\\_|\\/|\\'"));
			receiptNoText.setInputVerifier(new InputVerifier()
			{

				public boolean verify(JComponent input)
				{
					return validateReceiptNo();
				}
			});
		}
		return receiptNoText;
	}

	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancellButton());
		}
		return buttonPanel;
	}

	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton(Strings.getString("Ok"));
			okButton.setMnemonic('O');
			// With verification on, clicking OK while the field has focus runs the field's
			// verifier first.
			okButton.setVerifyInputWhenFocusTarget(true);
			okButton.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					okButtonAction(e);
				}

				/**
				 * @param e the triggering event
				 */
				private void okButtonAction(ActionEvent e)
				{
					// validateAll repeats the blank check, so a blank field keeps the dialog open
					// even if focus never left the field.
					if (validateAll())
					{
						result = OK_OPTION;
						dispose();
						cancelled = false;
					}
				}
			});
		}
		return okButton;
	}

	private JButton getCancellButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton(Strings.getString("Cancel"));
			cancelButton.setMnemonic('C');
			// Verification is off for Cancel so the dialog can be dismissed while the field is
			// blank.
			cancelButton.setVerifyInputWhenFocusTarget(false);
			cancelButton.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					cancelButtonAction(e);
				}

				/**
				 * @param e the triggering event
				 */
				private void cancelButtonAction(ActionEvent e)
				{

					result = CANCEL_OPTION;
					dispose();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * @return true if all fields are valid
	 */
	private boolean validateAll()
	{
		return validateReceiptNo();
	}

	/**
	 * @return true if the reference is not blank
	 */
	private boolean validateReceiptNo()
	{
		if (receiptNoText.getText().trim().length() == 0)
		{
			Application.showValidationError(this, "Remittance Ref cannot be blank");
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * @return the result, OK_OPTION or CANCEL_OPTION
	 */
	public int getResult()
	{
		return result;
	}

	/**
	 * @return the entered reference number
	 */
	public String getRefferenceNumber()
	{
		// Returns the raw, untrimmed text: a value of " AB12 " passes the blank check and comes
		// back with its spaces.
		return getReceiptNoText().getText();
	}

	/**
	 * @return the cancelled
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}
}
