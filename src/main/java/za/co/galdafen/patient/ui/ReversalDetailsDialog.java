/*
 * Shows the outcome of a medical aid claim reversal in a modal dialog over the main frame. The
 * status and status text sit at the top, the claim's account, invoice, patient and service date
 * below them, and the response messages in a scrolling pane. Each component is built on first
 * request by its getter and cached in a field; the constructor drives this by asking for the
 * north, center and button panels in that order. Claim details are looked up through getClaim from
 * the response's claim number. When that lookup fails, the dependent cells stay blank while the
 * claim number itself still shows.
 */
package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ReversalResponseDetails;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ReversalDetailsDialog extends JDialog
{

	/**
	 * Reversal response given to the constructor. The getters read it, so it must be set before
	 * any panel is built.
	 */
	private ReversalResponseDetails details;

	private ValueLabel statusLabel;
	private JLabel statusTextLabel;

	private ValueLabel invoiceField;
	private ValueLabel claimField;
	private ValueLabel accNoField;
	private ValueLabel accountField;
	private ValueLabel patientField;
	private ValueLabel dosField;
	private ValueLabel totalField;
	private ValueLabel amountField;

	private JPanel northPanel;
	private JPanel centerPanel;
	private JScrollPane messageScroll;
	private JTextPane messagePane;
	private JPanel buttonPanel;
	private JButton okButton;

	private MedicalAidClaim claim;

	public ReversalDetailsDialog(ReversalResponseDetails responseDetails)
	{
		super(GaldaFen.getMainFrame(), "Claim Reversal Response", true);

		details = responseDetails;

		getContentPane().setLayout(new BorderLayout(3, 3));

		getContentPane().add(getNorthPanel(), BorderLayout.NORTH);
		getContentPane().add(getCenterPanel(), BorderLayout.CENTER);
		getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);

		// Packing first gives the dialog its preferred size, which the later centering needs.
		// Resizing is then switched off so the packed layout stays as built.
		pack();

		setResizable(false);

		setLocationRelativeTo(GaldaFen.getMainFrame()); // Center
	}

	/**
	 * Button row at the bottom, laid out by ButtonAreaLayout, holding the Ok button alone.
	 */
	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			buttonPanel.add(getOkButton());
		}

		return buttonPanel;
	}

	private JTextPane getMessagePane()
	{
		if (messagePane == null)
		{
			messagePane = new JTextPane();
			// Read-only and unfocusable, so the pane only displays text and keyboard focus passes
			// it by.
			messagePane.setFocusable(false);
			messagePane.setEditable(false);
			messagePane.setBorder(null);
			
			// Each message is followed by a newline, so messages show one per line with a trailing
			// break. An empty array leaves the pane blank.
			StringBuffer buffer = new StringBuffer();
			
			String[] messages = details.getMessages();
			
			for (int i = 0; i < messages.length; i++)
			{
				buffer.append(messages[i]);
				buffer.append('\n');
			}
			
			messagePane.setText(buffer.toString());
		}

		return messagePane;
	}

	private JScrollPane getMessageScroll()
	{
		if (messageScroll == null)
		{
			messageScroll = new JScrollPane(getMessagePane());
			// The 400 by 150 preferred size largely sets the dialog's width after pack. With the
			// horizontal bar disabled, long messages wrap instead of scrolling sideways.
			messageScroll.setPreferredSize(new Dimension(400, 150));
			messageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		return messageScroll;
	}

	private JPanel getNorthPanel()
	{
		if (northPanel == null)
		{
			northPanel = new JPanel();
			northPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			// Six-column grid. Rows 0 and 1 hold the two status lines across all columns, and row
			// 2 holds three label/value pairs (account number, invoice, claim). Rows 3 and 4 hold
			// the account name and the patient across columns 1 to 5. Row 5 holds date of service,
			// charged and claimed.
			GridBagLayout gb = new GridBagLayout();

			northPanel.setLayout(gb);

			GridBagConstraints status = new GridBagConstraints();

			status.gridx = 0;
			status.gridy = 0;
			status.gridwidth = 6;
			status.fill = GridBagConstraints.BOTH;
			// A bottom inset of 1 on the cells of each row leaves a one-pixel gap before the next
			// row.
			status.insets.bottom = 1;
			
			GridBagConstraints status2 = new GridBagConstraints();

			status2.gridx = 0;
			status2.gridy = 1;
			status2.gridwidth = 6;
			status2.fill = GridBagConstraints.BOTH;
			status2.insets.bottom = 1;

			GridBagConstraints accNoLabel = new GridBagConstraints();

			accNoLabel.gridx = 0;
			accNoLabel.gridy = 2;
			accNoLabel.anchor = GridBagConstraints.WEST;
			accNoLabel.insets.right = 1;

			GridBagConstraints accNo = new GridBagConstraints();

			accNo.gridx = 1;
			accNo.gridy = 2;
			accNo.anchor = GridBagConstraints.WEST;
			accNo.fill = GridBagConstraints.BOTH;
			// Right insets of 2 and 3 after value cells separate one label/value pair from the
			// next. The inset of 1 on labels keeps each label just off its value.
			accNo.insets.right = 2;
			accNo.insets.bottom = 1;
			// A weight of 1 on the value cells in columns 1, 3 and 5 shares any spare width among
			// those columns, while the label columns keep their natural width.
			accNo.weightx = 1;			

			GridBagConstraints invoiceLabel = new GridBagConstraints();

			invoiceLabel.gridx = 2;
			invoiceLabel.gridy = 2;
			invoiceLabel.anchor = GridBagConstraints.WEST;
			invoiceLabel.insets.right = 1;

			GridBagConstraints invoice = new GridBagConstraints();

			invoice.gridx = 3;
			invoice.gridy = 2;
			invoice.anchor = GridBagConstraints.WEST;
			invoice.fill = GridBagConstraints.BOTH;
			invoice.weightx = 1;			
			invoice.insets.right = 3;
			invoice.insets.bottom = 1;

			GridBagConstraints claimLabel = new GridBagConstraints();

			claimLabel.gridx = 4;
			claimLabel.gridy = 2;
			claimLabel.anchor = GridBagConstraints.WEST;
			claimLabel.insets.right = 1;

			GridBagConstraints claim = new GridBagConstraints();

			claim.gridx = 5;
			claim.gridy = 2;
			claim.anchor = GridBagConstraints.WEST;
			claim.fill = GridBagConstraints.BOTH;
			claim.weightx = 1;			
			claim.insets.bottom = 1;

			GridBagConstraints accountLabel = new GridBagConstraints();

			accountLabel.gridx = 0;
			accountLabel.gridy = 3;
			accountLabel.anchor = GridBagConstraints.WEST;
			accountLabel.insets.right = 1;

			GridBagConstraints account = new GridBagConstraints();

			account.gridx = 1;
			account.gridy = 3;
			account.gridwidth = 5;
			account.insets.bottom = 1;
			account.fill = GridBagConstraints.BOTH;

			GridBagConstraints patientLabel = new GridBagConstraints();

			patientLabel.gridx = 0;
			patientLabel.gridy = 4;
			patientLabel.anchor = GridBagConstraints.WEST;
			patientLabel.insets.right = 1;

			GridBagConstraints patient = new GridBagConstraints();

			patient.gridx = 1;
			patient.gridy = 4;
			patient.gridwidth = 5;
			patient.insets.bottom = 1;
			patient.fill = GridBagConstraints.BOTH;

			GridBagConstraints dosLabel = new GridBagConstraints();

			dosLabel.gridx = 0;
			dosLabel.gridy = 5;
			dosLabel.anchor = GridBagConstraints.WEST;
			dosLabel.insets.right = 1;

			GridBagConstraints dos = new GridBagConstraints();

			dos.gridx = 1;
			dos.gridy = 5;
			dos.anchor = GridBagConstraints.WEST;
			dos.fill = GridBagConstraints.BOTH;
			dos.insets.right = 2;
			dos.insets.bottom = 1;
			dos.weightx = 1;			

			GridBagConstraints chargedLabel = new GridBagConstraints();

			chargedLabel.gridx = 2;
			chargedLabel.gridy = 5;
			chargedLabel.anchor = GridBagConstraints.WEST;
			chargedLabel.insets.right = 1;

			GridBagConstraints total = new GridBagConstraints();

			total.gridx = 3;
			total.gridy = 5;
			total.anchor = GridBagConstraints.WEST;
			total.fill = GridBagConstraints.BOTH;
			total.insets.right = 3;
			total.insets.bottom = 1;
			
			GridBagConstraints claimedLabel = new GridBagConstraints();

			claimedLabel.gridx = 4;
			claimedLabel.gridy = 5;
			claimedLabel.anchor = GridBagConstraints.WEST;
			claimedLabel.insets.right = 1;

			GridBagConstraints amount = new GridBagConstraints();

			amount.gridx = 5;
			amount.gridy = 5;
			amount.anchor = GridBagConstraints.WEST;
			amount.fill = GridBagConstraints.BOTH;
			amount.insets.bottom = 1;
			
			// Components are added only after every constraint object is filled in. GridBagLayout
			// copies the constraints on add, and each object here is used for one component.
			northPanel.add(getStatusLabel(), status);
			northPanel.add(getStatusTextLabel(), status2);
			
			northPanel.add(new FieldLabel("Acc. No."), accNoLabel);
			northPanel.add(getAccNoField(), accNo);
			
			northPanel.add(new FieldLabel("Inv. No."), invoiceLabel);
			northPanel.add(getInvoiceField(), invoice);
			
			northPanel.add(new FieldLabel("Claim. No."), claimLabel);
			northPanel.add(getClaimField(), claim);

			northPanel.add(new FieldLabel("Account"), accountLabel);
			northPanel.add(getAccountField(), account);

			northPanel.add(new FieldLabel("Patient"), patientLabel);
			northPanel.add(getPatientField(), patient);
			
			northPanel.add(new FieldLabel("D.O.S"), dosLabel);
			northPanel.add(getDosField(), dos);
			
			northPanel.add(new FieldLabel("Charged"), chargedLabel);
			northPanel.add(getTotalField(), total);

			northPanel.add(new FieldLabel("Claimed"), claimedLabel);
			northPanel.add(getAmountField(), amount);
		}

		return northPanel;
	}

	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton("Ok");

			okButton.setMnemonic('o');
			
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// Disposing hides and releases the dialog, which also ends the modal wait of
					// the code that showed it.
					dispose();
				}
			});
		}

		return okButton;
	}

	private JPanel getCenterPanel()
	{
		if (centerPanel == null)
		{
			// A 1 by 1 GridLayout makes the message scroll fill the whole center area.
			centerPanel = new JPanel();
			centerPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			centerPanel.setLayout(new GridLayout(1,1));
			
			centerPanel.add(getMessageScroll());
		}

		return centerPanel;
	}

	private ValueLabel getStatusLabel()
	{
		if (statusLabel == null)
		{
			statusLabel = new ValueLabel();
			// The html wrapper lets the label show the Status prefix in plain text and the
			// description in bold.
			statusLabel.setText("<html>Status : <b>" + details.getStatusDescription() + "</b></html>");
			statusLabel.setHighlight(2);
		}
		
		return statusLabel;
	}

	private JLabel getStatusTextLabel()
	{
		if (statusTextLabel == null)
		{
			statusTextLabel = new JLabel();
			// Second status line, spanning all six columns, showing the status text in italics.
			statusTextLabel.setText("<html><i>" + details.getStatusText() + "</i></html>");
		}
		
		return statusTextLabel;
	}

	
	private ValueLabel getInvoiceField()
	{
		if (invoiceField == null)
		{
			invoiceField = new ValueLabel();
			invoiceField.setColumns(8);
			invoiceField.setHighlight(0);
			invoiceField.setHorizontalAlignment(JTextField.CENTER);
			
			// Needs both the claim and its bill; without either, the invoice cell stays empty.
			if (getClaim() != null && getClaim().getBill() != null)
			{
				invoiceField.setText(Long.toString(getClaim().getBill().getBillNumber()));
			}
		}

		return invoiceField;
	}

	/**
	 * Looks the claim up by the response's claim number and caches it. On a CacheException the
	 * error is logged and null is returned. Because the field then stays null, each later call
	 * repeats the lookup, so every getter that asks makes its own attempt.
	 */
	private MedicalAidClaim getClaim()
	{
		if (claim == null)
		{
			try
			{
				// The cast requires the claim found for this number to be a MedicalAidClaim.
				claim = (MedicalAidClaim) MedicalAidClaim.getClaim(details.getClaimNo());
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
		
		return claim;
	}
	
	private ValueLabel getClaimField()
	{
		if (claimField == null)
		{
			claimField = new ValueLabel();
			claimField.setColumns(8);
			claimField.setHighlight(0);
			claimField.setHorizontalAlignment(JTextField.CENTER);
			// Taken straight from the response, not from the looked-up claim, so the number shows
			// even when the lookup failed.
			claimField.setText(Long.toString(details.getClaimNo()));	
		}

		return claimField;
	}
	
	private ValueLabel getAccNoField()
	{
		if (accNoField == null)
		{
			accNoField = new ValueLabel();
			accNoField.setColumns(8);
			accNoField.setHighlight(1);
			accNoField.setHorizontalAlignment(JTextField.CENTER);

			// The account number and the account name both need the claim's account; without it,
			// both cells stay blank.
			if (getClaim() != null && getClaim().getAccount() != null)
				accNoField.setText(Long.toString(getClaim().getAccount().getNumber()));
		}

		return accNoField;
	}

	private ValueLabel getAccountField()
	{
		if (accountField == null)
		{
			accountField = new ValueLabel();
			// The account and patient cells use 20 columns against 8 for the number cells, and
			// they span grid columns 1 to 5.
			accountField.setColumns(20);
			accountField.setHighlight(1);
			
			if (getClaim() != null && getClaim().getAccount() != null)
				accountField.setText(getClaim().getAccount().getName());
		}

		return accountField;
	}
	
	private ValueLabel getAmountField()
	{
		if (amountField == null)
		{
			amountField = new ValueLabel();
			amountField.setColumns(8);
			amountField.setHighlight(1);
		}

		return amountField;
	}

	private ValueLabel getDosField()
	{
		if (dosField == null)
		{
			dosField = new ValueLabel();
			dosField.setColumns(8);
			dosField.setHighlight(1);
			dosField.setHorizontalAlignment(JTextField.CENTER);

			// The date of service comes from the bill and is formatted by Utils.dateToString.
			if (getClaim() != null && getClaim().getBill() != null)
				dosField.setText(Utils.dateToString(getClaim().getBill().getDateOfService()));
		}

		return dosField;
	}

	private ValueLabel getPatientField()
	{
		if (patientField == null)
		{
			patientField = new ValueLabel();
			patientField.setColumns(20);
			patientField.setHighlight(1);

			// Claim, bill and patient are each checked, so an incomplete record leaves the cell
			// blank instead of failing.
			if (getClaim() != null && getClaim().getBill() != null && getClaim().getBill().getPatient() != null)
				patientField.setText(getClaim().getBill().getPatient().getDisplayName());
		}

		return patientField;
	}

	
	private ValueLabel getTotalField()
	{
		if (totalField == null)
		{
			totalField = new ValueLabel();
			totalField.setColumns(8);
			totalField.setHighlight(1);
		}

		return totalField;
	}
}
