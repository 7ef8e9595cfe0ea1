/*
 * Shows one account's number, name and filing reference in a titled grid, with an
 * AccountBalancePanel beneath it, and lets callers tint the display. setAccount stores the
 * account, hands it to the balance panel and then calls refresh. refresh copies the account's
 * values into the fields, or clears them when there is none. Subclasses get the fields and the
 * current account as protected members so they can add input handling.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

public class MiniAccountInfoPanel extends JPanel {

	protected Account account;
	private TitledPanel titledPanel;
	protected JTextField accText;
	protected ValueLabel accNameField;
	protected ValueLabel fileRefField;
	protected AccountBalancePanel balancePanel;

	public MiniAccountInfoPanel() {
		setLayout(new BorderLayout(2, 2));
		setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		titledPanel = new TitledPanel(Strings.getString("AccountDetails"));
		add(titledPanel, BorderLayout.CENTER);

		titledPanel.setLayout(new GridBagLayout());
		titledPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));

		// One constraints object is reused for every cell, so gridx, gridy and weightx must be set
		// again wherever the next cell needs a different value.
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.insets = new Insets(0, 3, 0, 0);
		gridBagConstraints3.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;

		// Account labels
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 0;
		titledPanel.add(new FieldLabel(Strings.getString("AccountInfoPanel.AccountNo")), gridBagConstraints3);

		gridBagConstraints3.gridx = 1;
		titledPanel.add(new FieldLabel(Strings.getString("Name")), gridBagConstraints3);

		gridBagConstraints3.gridx = 2;
		titledPanel.add(new FieldLabel("Filing Ref"), gridBagConstraints3);

		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.weightx = 0.0;

		// Account fields
		accText = new JTextField(13);
		titledPanel.add(accText, gridBagConstraints3);

		gridBagConstraints3.gridx = 1;
		// Only the name column has weight, so it takes all extra width while the number and
		// filing-reference columns keep their preferred size.
		gridBagConstraints3.weightx = 1.0;
		accNameField = new ValueLabel();
		accNameField.setColumns(50);
		titledPanel.add(accNameField, gridBagConstraints3);

		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.weightx = 0.0;
		fileRefField = new ValueLabel();
		fileRefField.setColumns(13);
		titledPanel.add(fileRefField, gridBagConstraints3);

		balancePanel = new AccountBalancePanel();
		add(balancePanel, BorderLayout.SOUTH);
	}

	public Account getAccount() {
		return account;
	}

	protected void clearFields() {
		accText.setText("");
		accNameField.setText("");
		fileRefField.setText("");
	}

	public final void refresh() {
		// With no account only the three text fields are cleared; the balance panel is not
		// refreshed here.
		if (account == null) {
			clearFields();
			return;
		}
		accText.setText(Long.toString(account.getNumber()));
		accNameField.setText(account.getName());
		fileRefField.setText(account.getFilingReference() == null ? "" : account.getFilingReference());
		balancePanel.refresh();
	}

	/**
	 * @param acc
	 */
	public void setAccount(Account acc) {
		// The balance panel is given the account before refresh, so the balancePanel.refresh call
		// at the end of refresh works on the new account.
		this.account = acc;
		balancePanel.setAccount(acc);
		refresh();
	}

	public void setHighlight(int highlightLevel) {
		titledPanel.setHighlight(highlightLevel);
		// Levels 0, 1 and 2 pick the inactive caption colour, the active caption colour and red.
		// Any other level still reaches the titled panel but leaves the field colours as they
		// were.
		switch (highlightLevel) {
			case 0:
				setHighlightColor(UIManager.getColor("inactiveCaption"));
				break;
			case 1:
				setHighlightColor(UIManager.getColor("activeCaption"));
				break;
			case 2:
				setHighlightColor(Color.RED);
				break;
		}
	}

	private void setHighlightColor(Color color) {
		if (accNameField != null) {
			accNameField.setHighlightColor(color);
			fileRefField.setHighlightColor(color);
		}
	}
}
