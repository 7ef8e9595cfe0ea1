/*
 * Builds an account-details panel where a user picks an account by typing its name, through a
 * lookup attached to the name field, or its filing reference. The panel then shows the account's
 * number, status, type, address and contact details above a sub-panel of last payments and
 * balance. Both input verifiers pass the chosen account to setAccount, which hands it to the
 * balance panel and calls refresh to copy its values into the fields. fireObjectSelected then
 * notifies the registered ObjectSelectionListeners. setHighlight turns a level into a colour, and
 * setHighlightColor spreads that colour over the value fields. getSubPanel creates the balance and
 * payments panels at the end of the constructor, and setAccount and refresh depend on both
 * existing.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.Beans;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AddressPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

public class AccountNameChooserPanel extends JPanel {
	private TitledPanel titledPanel;
	/**
	 * Account currently shown; null makes refresh clear the fields. checkFileRef assigns it
	 * directly as well as through setAccount.
	 */
	protected Account account;
	protected JTextField accText,fileRefText;
	protected JTextField accNameField;
	protected AddressPanel addressPanel;
	protected ValueLabel  emailField,telField,cellField, faxField;
	private ValueLabel statusField,typeField;

	protected JPanel subPanel;


	protected AccountBalancePanel balancePanel;
	protected LastPaymentsPanel lastPaymentPanel;

	/**
	 * Last level given to setHighlight; setHighlightColor passes it to the address panel, which
	 * takes a level rather than a colour.
	 */
	private int highlight;
	/**
	 * Colour last given to setHighlightColor; clearFields reapplies it to the status and type
	 * fields.
	 */
	private Color hiliteColor;

	private ChooseAccountLookup accountLookup;

	public AccountNameChooserPanel(Account anAccount) {
		super();
		account=anAccount;

		setLayout(new BorderLayout(2,2));

		titledPanel = new TitledPanel(Strings.getString("AccountDetails"));
		titledPanel.setLayout(new GridLayout(1,1));
		add(titledPanel, BorderLayout.CENTER);

		JPanel sub = new JPanel();
		sub.setLayout(new GridBagLayout());
		sub.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
		titledPanel.add(sub);
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets.left = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		// Row 0 holds the headings: account number, then name spanning four columns, then filing
		// reference. One constraints object is changed and reused for every component, so each
		// setting carries over until it is changed again.
		FieldLabel lbl = new FieldLabel(Strings.getString("AccountInfoPanel.AccountNo"));
		sub.add(lbl, gridBagConstraints);




		gridBagConstraints.gridwidth = 4;
		lbl = new FieldLabel(Strings.getString("Name"));
		sub.add(lbl, gridBagConstraints);

		gridBagConstraints.gridwidth = 1;
		lbl = new FieldLabel("Filing Ref");
		sub.add(lbl, gridBagConstraints);



		// Row 1 holds the editable fields with the same column spans as the headings above, so
		// each field lines up under its label.
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;

		accText = new javax.swing.JTextField(13);
		sub.add(accText, gridBagConstraints);

		gridBagConstraints.gridwidth = 4;
		// Only the name field takes spare horizontal space; weightx goes back to 0 before the
		// filing reference is added.
		gridBagConstraints.weightx = 1.0D;
		accNameField = new javax.swing.JTextField();
		accNameField.setColumns(50);
		accNameField.setDocument(new UppercaseDocument());
		// Runs when focus leaves the name field. validateName always returns true, so focus is
		// never held, and it shows whichever account the lookup has selected.
		accNameField.setInputVerifier(new InputVerifier(){

			public boolean verify(JComponent input) {

				return validateName();
			}

		});
		// The lookup is attached before the field is added; accountLookup must exist before
		// validateName or refresh use it.
		createAccountLookup();
		sub.add(accNameField, gridBagConstraints);



		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.gridwidth = 2;
		fileRefText = new JTextField(10);
		fileRefText.setDocument(new UppercaseDocument(15));
		// Leaving the filing reference field loads the account for that reference; blank text
		// leaves the current account in place.
		fileRefText.setInputVerifier(new InputVerifier(){

			public boolean verify(JComponent input) {

				return checkFileRef();
			}

		});

		// Beans.isDesignTime() is true inside a GUI builder. There the Practice setting is not
		// read, and the field is only made editable and focusable.
		if (!Beans.isDesignTime() && Practice.getInstance().defaultFocusToFilingRef()){
			fileRefText.setEnabled(true);
			fileRefText.requestFocus();
		} else {
			fileRefText.setEditable(true);
			fileRefText.setFocusable(true);
		}
		sub.add(fileRefText, gridBagConstraints);

		// From row 2 on, status and type sit at gridx 0 and the address at gridx 1. A gridx of -1
		// is GridBagConstraints.RELATIVE, which places the component after the previous one in its
		// row.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets.left = 3;
		FieldLabel label = new FieldLabel("Status");
		sub.add(label,gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.insets.left = 5;
		gridBagConstraints.weightx = .5;
		lbl = new FieldLabel(Strings.getString("Address"));
		sub.add(lbl,gridBagConstraints);


		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets.left = 3;
		gridBagConstraints.weightx = .5;
		lbl = new FieldLabel(Strings.getString("Contact_Details"));
		sub.add(lbl,gridBagConstraints);



		gridBagConstraints.weightx =0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		statusField = new ValueLabel();
		statusField.setHorizontalAlignment(SwingConstants.CENTER);
		sub.add(statusField,gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.insets.left = 3;

		label = new FieldLabel("Type");
		sub.add(label,gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;


		gridBagConstraints.gridwidth = 1;
		typeField = new ValueLabel();
		typeField.setHorizontalAlignment(SwingConstants.CENTER);
		sub.add(typeField,gridBagConstraints);

		// The address panel starts at row 3 and spans four rows, 3 to 6. It sits beside the status
		// value, type label and type value in column 0, with the contact rows to its right.
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		addressPanel = new AddressPanel();
		sub.add(addressPanel, gridBagConstraints);

		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.insets.left = 3;
		JLabel l = new JLabel(Strings.getString("ChoosePatientPanel.__email"), JLabel.RIGHT);

		sub.add(l, gridBagConstraints);
		// REMAINDER makes the e-mail value the last cell of row 3; the later contact values span
		// four columns instead.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

		emailField = new ValueLabel();
		emailField.setColumns(15);
		sub.add(emailField,gridBagConstraints);

		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets.top = 2;
		l = new JLabel(Strings.getString("Tel"), JLabel.RIGHT);
		sub.add(l, gridBagConstraints);
		gridBagConstraints.gridwidth = 4;
		// The contact values fill only vertically, so they keep their preferred width instead of
		// stretching.
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		telField = new ValueLabel();
		telField.setColumns(17);
		sub.add(telField,gridBagConstraints);

		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		l = new JLabel(Strings.getString("Cell"),JLabel.RIGHT);
		sub.add(l, gridBagConstraints);
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		cellField = new ValueLabel();
		cellField.setColumns(17);
		sub.add(cellField,gridBagConstraints);

		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		l = new JLabel(Strings.getString("Fax"), JLabel.RIGHT);
		sub.add(l, gridBagConstraints);
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		faxField = new ValueLabel();
		faxField.setColumns(17);
		sub.add(faxField,gridBagConstraints);


		// Creating the sub-panel here also creates balancePanel and lastPaymentPanel, which
		// setAccount and refresh use without a null check.
		add(getSubPanel(),BorderLayout.SOUTH);


	}

	/**
	 * A lookup runs only for non-blank text, which goes to Account.getAccountFromFileRef as typed.
	 * Whatever comes back is shown and announced to listeners. The method always returns true, so
	 * focus may leave the field.
	 */
	protected boolean checkFileRef() {
		if (fileRefText.getText()!=null&&fileRefText.getText().trim().length()>0){
			account = Account.getAccountFromFileRef(fileRefText.getText());
			setAccount(account);
			fireObjectSelected(account);
		}
		return true;
	}

	/**
	 * Every verification copies the lookup's selected account into the panel and notifies
	 * listeners, even when the selection has not changed.
	 */
	protected boolean validateName(){
		setAccount(accountLookup.getSelectedAccount());
		fireObjectSelected(account);
		return true;
	}

	protected ChooseAccountLookup createAccountLookup(){
		accountLookup = ChooseAccountLookup.attachChooseAccountLookup(accNameField,0,0,360,100);

		return accountLookup;
	}

	/**
	 * Lazily builds a one-column grid with the payments panel above the balance panel, both made
	 * for the account held at that moment. Later calls return the same panel.
	 */
	protected JPanel getSubPanel(){
		if (subPanel==null){
			subPanel = new JPanel();
			subPanel.setLayout(new GridLayout(0,1,0,2));
			balancePanel = new AccountBalancePanel(account);
			lastPaymentPanel = new LastPaymentsPanel(account);
			subPanel.add(lastPaymentPanel);
			subPanel.add(balancePanel);
		}
		return subPanel;
	}
	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * Blanks every field and gives the address panel an empty Address. The status and type fields
	 * get back the last colour from setHighlightColor.
	 */
	protected void clearFields(){
		accText.setText("");
		accNameField.setText("");
		fileRefText.setText("");
		emailField.setText("");
		telField.setText("");
		faxField.setText("");
		cellField.setText("");
		statusField.setText("");
		typeField.setText("");
		statusField.setHighlightColor(hiliteColor);
		typeField.setHighlightColor(hiliteColor);
		addressPanel.setAddress(new Address());

	}


	public final void refresh(boolean async){
		// With no account the fields are cleared, but both sub-panels are still refreshed, and the
		// payments panel is handed the null account.
		if (account == null){
			clearFields();
			balancePanel.refresh();
			lastPaymentPanel.setAccount(account);
			lastPaymentPanel.refresh();
			return;
		}

		accText.setText(Long.toString(account.getNumber()));
		statusField.setText(account.getStatusDescription());
		// Type descriptions longer than 25 characters are cut to their first 24. A 30-character
		// description shows 24 characters, while one of exactly 25 is shown whole.
		String desc = AccountTypes.getType(account.getType()).description;
		if (desc!=null&&desc.length()>25){
			desc = desc.substring(0,24);
		}
		typeField.setText(desc);
		typeField.setHighlight(0);
		// Any status other than STATUS_NORMAL gives the status label highlight level 2; normal
		// accounts get level 0.
		if (account.getStatus()!=Account.STATUS_NORMAL){
			statusField.setHighlight(2);
		} else {
			statusField.setHighlight(0);
		}
		addressPanel.setAddress(account.getAddress());
		accNameField.setText(account.getName());
		// The lookup gets this name and account, so a later focus loss on the name field
		// re-selects this account.
		accountLookup.setSurname(account.getName());
		accountLookup.setSelectedAccount(account);
		fileRefText.setText((account.getFilingReference()==null)?"":account.getFilingReference());
		emailField.setText(account.getEmailAddress());
		telField.setText(account.getTelNumber());
		faxField.setText(account.getFaxNumber());
		cellField.setText(account.getCellNumber());

		balancePanel.refresh();
		lastPaymentPanel.setAccount(account);
		lastPaymentPanel.refresh();

	}

	/**
	 * The balance panel gets the account before refresh, which then refreshes it; the payments
	 * panel gets its account inside refresh.
	 */
	public void setAccount(Account anAccount) {
		account=anAccount;
		balancePanel.setAccount(account);
		refresh(true);
	}

	/**
	 * Levels 0, 1 and 2 map to the dim background, the look-and-feel "secondary" colour and red.
	 * Any other level updates the stored level and the title panel but keeps the old colour.
	 */
	public void setHighlight(int newHighlight) {
		highlight = newHighlight;
		titledPanel.setHighlight(newHighlight);
		switch (highlight){
		case 0:
			setHighlightColor(MesGraphicsUtils.getDimBackground());
			break;
		case 1:
			setHighlightColor(UIManager.getColor("secondary"));

			break;
		case 2:
			setHighlightColor(Color.RED);

		}

	}

	/**
	 * The null check on accNameField skips the field updates until the constructor has created the
	 * fields.
	 */
	public void setHighlightColor(Color color) {
		hiliteColor = color;
		if (accNameField!=null){
			// The status field is not recoloured while the account's status is anything other than
			// normal.
			if (account==null||account.getStatus()==Account.STATUS_NORMAL){
				statusField.setHighlightColor(color);
			}
			typeField.setHighlightColor(color);
			addressPanel.setHighlight(highlight);
			emailField.setHighlightColor(color);
			telField.setHighlightColor(color);
			cellField.setHighlightColor(color);
			faxField.setHighlightColor(color);
		}
	}

	/**
	 * Only the account-number field follows the flag. When Practice asks for default focus on the
	 * filing reference, that field is enabled and requests focus whatever the flag is.
	 */
	public void setEditable(boolean b) {
		accText.setEditable(b);
		accText.setFocusable(b);
		if (Practice.getInstance().defaultFocusToFilingRef()){
			fileRefText.setEnabled(true);

			fileRefText.requestFocus();


		}

	}

	/**
	 * Listeners are kept in the listenerList inherited from JComponent, keyed by
	 * ObjectSelectionListener.class.
	 */
	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}

	private void fireObjectSelected(Object selected){
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ObjectSelectionEvent e = null;
		// The array holds class/listener pairs, so i steps by two over the class entries and i+1
		// is the matching listener.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==ObjectSelectionListener.class) {
				// Lazily create the event:
				if (e == null)
					e = new ObjectSelectionEvent(this, selected);
				((ObjectSelectionListener)listeners[i+1]).objectSelected(e);
			}
		}
	}

}
