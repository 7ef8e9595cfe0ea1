/*
 * Shows one account read-only in a titled form: account number, name, filing reference, status,
 * type, address and contact details, with last-payment and balance panels below. The constructor
 * lays the form out once with a single reused GridBagConstraints. setAccount swaps the account and
 * calls refresh, which copies the values into the fields and refreshes the panels below.
 * setHighlight turns a level from 0 to 2 into a colour, and setHighlightColor spreads it over the
 * value fields. The filing reference field takes focus only when the practice setting asks for it.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.Beans;

import javax.swing.BorderFactory;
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
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AddressPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

public class AccountInfoPanel extends JPanel {

    /**
     * Account being shown; may be null, in which case refresh blanks the form. getSubPanel hands
     * it to the balance and last-payment panels.
     */
    protected Account account;

    private TitledPanel titledPanel;

    protected JTextField accText;
    protected JTextField fileRefText;
    protected ValueLabel accNameField;

    protected AddressPanel addressPanel;
    protected ValueLabel emailField;
    protected ValueLabel telField;
    protected ValueLabel cellField;
    protected ValueLabel faxField;
    protected AccountBalancePanel balancePanel;
	protected LastPaymentsPanel lastPaymentPanel;
    protected JPanel subPanel;

    /**
     * Last level passed to setHighlight; setHighlightColor passes this level, not a colour, to the
     * address panel.
     */
    private int highlight;

    private ValueLabel statusField;

    private ValueLabel typeField;

    /**
     * Colour from the latest setHighlightColor call, given back to the status and type fields by
     * clearFields.
     */
    private Color hiliteColor;

    public AccountInfoPanel(Account account) {
        this.account = account;
        setLayout(new BorderLayout(2, 2));

        titledPanel = new TitledPanel(Strings.getString("AccountDetails")); //$NON-NLS-1$
        titledPanel.setLayout(new GridLayout(1, 1));
        add(titledPanel, BorderLayout.CENTER);

        JPanel publicPanel = new JPanel();
        publicPanel.setLayout(new GridBagLayout());
        publicPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        titledPanel.add(publicPanel);

        // One constraints object is reused for every cell, so each add depends on the settings
        // left by the steps before it; changing one setting can move every later component.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.left = 3;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 0;
        c.gridwidth = 1;

        // Row 0 holds the captions; Name spans four columns so the name value below it can
        // stretch.
        publicPanel.add(new FieldLabel(Strings.getString("AccountInfoPanel.AccountNo")), c); //$NON-NLS-1$
        c.gridwidth = 4;
        publicPanel.add(new FieldLabel(Strings.getString("Name")), c); //$NON-NLS-1$
        c.gridwidth = 1;
        publicPanel.add(new FieldLabel("Filing Ref"), c); //$NON-NLS-1$
        
        c.gridy = 1; c.gridwidth = 1;
        this.accText = new JTextField(13);
        publicPanel.add(accText, c);
        
        // weightx 1 gives the name field all spare width in this row.
        c.gridwidth = 4;c.weightx = 1;
        accNameField = new ValueLabel();
        accNameField.setColumns(50);
        publicPanel.add(accNameField, c);

        c.weightx = 0;c.gridwidth = 2;
        fileRefText = new JTextField(10);
        fileRefText.setDocument(new UppercaseDocument(15));
        // In a GUI builder, or when the practice setting does not ask for focus here, the filing
        // reference is read-only and skipped by focus traversal; otherwise it is enabled and asks
        // for focus.
        if (Beans.isDesignTime() || !Practice.getInstance().defaultFocusToFilingRef()) {
            fileRefText.setEditable(false);
            fileRefText.setFocusable(false);
        }else{
            fileRefText.setEnabled(true);
            fileRefText.requestFocus();
        }
        publicPanel.add(fileRefText, c);

        
        // From row 2 down, column 0 holds Status and Type, column 1 the address, and the contact
        // rows sit to the right of it.
        c.gridx = 0; c.gridy = 2; c.gridwidth = 1; c.insets.left = 3;
        publicPanel.add(new FieldLabel("Status"), c); //$NON-NLS-1$
        
        c.gridx = 1;c.insets.left = 5; c.weightx = .5;
        publicPanel.add(new FieldLabel(Strings.getString("Address")), c); //$NON-NLS-1$
        
        c.gridx = GridBagConstraints.RELATIVE;c.gridwidth=2;c.insets.left=3;
        c.weightx = .5;
        publicPanel.add(new FieldLabel(Strings.getString("Contact_Details")),c); //$NON-NLS-1$

        c.weightx=0;c.gridx = 0; c.gridy = 3; c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        statusField = new ValueLabel();
        statusField.setHorizontalAlignment(SwingConstants.CENTER);
        publicPanel.add(statusField, c);
        
        c.gridx = 0; c.gridwidth = 1; c.gridy = 4;c.insets.left=3;
        publicPanel.add(new FieldLabel("Type"), c); //$NON-NLS-1$
      
        c.gridx = 0; c.gridy = 5;c.gridwidth=1;
        typeField = new ValueLabel();
        typeField.setHorizontalAlignment(SwingConstants.CENTER);
        publicPanel.add(typeField, c);
        
        // The address panel spans rows 3 to 6 in column 1, beside the status, type and contact
        // rows.
        c.gridy = 3;c.gridheight=4;
        c.gridx = 1;c.gridwidth=1;
        c.anchor=GridBagConstraints.NORTHWEST;
        addressPanel = new AddressPanel();
        publicPanel.add(addressPanel, c);

        // RELATIVE puts each contact caption just after the address panel; REMAINDER lets the
        // email value take the rest of its row.
        c.gridx = GridBagConstraints.RELATIVE;c.gridheight=1;c.insets.left=3;
        publicPanel.add(new JLabel(Strings.getString("ChoosePatientPanel.__email"), SwingConstants.RIGHT), c); //$NON-NLS-1$
        c.gridwidth = GridBagConstraints.REMAINDER;
        emailField = new ValueLabel();
        emailField.setColumns(15);
        publicPanel.add(emailField, c);
        
        c.gridy = 4;c.gridwidth=1;c.insets.top=2;
        publicPanel.add(new JLabel(Strings.getString("Tel"), SwingConstants.RIGHT), c); //$NON-NLS-1$
        // Phone values fill only vertically, so they keep their preferred width of 17 columns.
        c.gridwidth = 4; c.fill=GridBagConstraints.VERTICAL;
        telField = new ValueLabel();
        telField.setColumns(17);
        publicPanel.add(telField, c);
        
        c.gridy = 5;c.gridwidth=1;c.fill=GridBagConstraints.BOTH;
        publicPanel.add(new JLabel(Strings.getString("Cell"), SwingConstants.RIGHT), c); //$NON-NLS-1$
        c.gridwidth = 4; c.fill=GridBagConstraints.VERTICAL;
        cellField = new ValueLabel();
        cellField.setColumns(17);
        publicPanel.add(cellField, c);
        
        c.gridy = 6; c.gridwidth=1;c.fill=GridBagConstraints.BOTH;
        publicPanel.add(new JLabel(Strings.getString("Fax"), SwingConstants.RIGHT), c); //$NON-NLS-1$
        c.gridwidth = 4; c.fill=GridBagConstraints.VERTICAL;
        faxField = new ValueLabel();
        faxField.setColumns(17);
        publicPanel.add(faxField, c);

        JPanel subPanel = getSubPanel();
        add(subPanel, BorderLayout.SOUTH);
    }

    /**
     * Builds the south panel on the first call and returns the same one afterwards, with last
     * payments above the balance. The constructor calls it, so an override runs before any
     * subclass fields are initialised.
     */
    protected JPanel getSubPanel() {
        if (subPanel == null) {
	        subPanel = new JPanel();
	        subPanel.setLayout(new VerticalLayout(1));
	
	        balancePanel = new AccountBalancePanel(account);
	        lastPaymentPanel = new LastPaymentsPanel(account);
	
	        subPanel.add(lastPaymentPanel);
	        subPanel.add(balancePanel);
        }
        return subPanel;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Blanks every text field and gives the address panel an empty Address rather than null;
     * status and type get the current highlight colour back.
     */
    protected void clearFields() {
        accText.setText(""); //$NON-NLS-1$
        accNameField.setText(""); //$NON-NLS-1$
        fileRefText.setText(""); //$NON-NLS-1$
        emailField.setText(""); //$NON-NLS-1$
        telField.setText(""); //$NON-NLS-1$
        faxField.setText(""); //$NON-NLS-1$
        cellField.setText(""); //$NON-NLS-1$
        statusField.setText(""); //$NON-NLS-1$
        typeField.setText(""); //$NON-NLS-1$
        statusField.setHighlightColor(hiliteColor);
        typeField.setHighlightColor(hiliteColor);
        addressPanel.setAddress(new Address());
    }

    /**
     * With no account it blanks the form but still refreshes both lower panels, so they show the
     * empty state as well.
     */
    public final void refresh(boolean refreshPatientAndDiagnoses) {
        if (account == null) {
            clearFields();
            balancePanel.refresh();
            lastPaymentPanel.setAccount(account);
            lastPaymentPanel.refresh();
            return;
        }

        // System accounts show their filing reference as the account number; all others show the
        // numeric number.
        accText.setText(account.isSystemAccount() ? account.getFilingReference() : Long.toString(account.getNumber()));

        statusField.setText(account.getStatusDescription());

        // Descriptions longer than 25 characters are cut to their first 24, so a 30-character
        // description shows 24.
        String type = AccountTypes.getType(account.getType()).description;

        if (type != null && type.length() > 25) {
            type = type.substring(0, 24);
        }
        typeField.setText(type);
        typeField.setHighlight(0);
        
        // a non-zero status is shown with high priority
        if (account.getStatus() != Account.STATUS_NORMAL) {
            statusField.setHighlight(2);
        } else {
            statusField.setHighlight(0);
        }

        addressPanel.setAddress(account.getAddress());

        accNameField.setText(account.getName());
        // A missing filing reference shows as an empty field.
        fileRefText.setText(account.getFilingReference() == null ? "" : account.getFilingReference()); //$NON-NLS-1$
        emailField.setText(account.getEmailAddress());
        telField.setText(account.getTelNumber());
        faxField.setText(account.getFaxNumber());
        cellField.setText(account.getCellNumber());
                
        balancePanel.refresh();        
        lastPaymentPanel.setAccount(account);
        lastPaymentPanel.refresh();
    }

    /**
     * The balance panel must get the new account before refresh calls its refresh; the
     * last-payments panel gets it inside refresh.
     */
    public void setAccount(Account account) {
        this.account = account;
        this.balancePanel.setAccount(account);
		refresh(true);
    }

    /**
     * Level 0 maps to the dim background, 1 to the look-and-feel colour named secondary and 2 to
     * red; any other level updates only the stored level and the title panel.
     */
    public void setHighlight(int highlight) {
        this.highlight = highlight;
        titledPanel.setHighlight(highlight);
        switch (highlight) {
            case 0:
                setHighlightColor(MesGraphicsUtils.getDimBackground());
                break;
            case 1:
                setHighlightColor(UIManager.getColor("secondary"));
                break;
            case 2:
                setHighlightColor(Color.RED);
                break;
            default:
                break;
        }

    }

    /**
     * The null check lets a colour be stored before the fields exist.
     */
    public void setHighlightColor(Color highlightColor) {
        hiliteColor = highlightColor;
        if (accNameField != null) {
            accNameField.setHighlightColor(highlightColor);
            // The status field is recoloured only when there is no account or its status is
            // normal, so an abnormal status keeps its own emphasis.
            if (account == null || account.getStatus() == Account.STATUS_NORMAL) {
                statusField.setHighlightColor(highlightColor);
            }
            typeField.setHighlightColor(highlightColor);
            addressPanel.setHighlight(highlight);
            emailField.setHighlightColor(highlightColor);
            telField.setHighlightColor(highlightColor);
            cellField.setHighlightColor(highlightColor);
            faxField.setHighlightColor(highlightColor);
        }
    }

    /**
     * Switches editing and focus of the account number. When the practice setting asks for it, the
     * filing reference is enabled and asks for focus whatever the flag is.
     */
    public void setEditable(boolean editable){
    	accText.setEditable(editable);
    	accText.setFocusable(editable);
    	if (Practice.getInstance().defaultFocusToFilingRef()){
    	    fileRefText.setEnabled(true);
    	    fileRefText.requestFocus();
    	}
    }
}
