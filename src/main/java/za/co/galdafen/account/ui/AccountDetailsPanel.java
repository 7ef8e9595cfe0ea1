/*
 * Swing panel for viewing and editing a billing account: its number, name, filing reference, VAT
 * number, address, contact numbers, settings and member patients. Each constructor takes either a
 * given account or the account of a given patient, then initialise builds the controls and, when
 * an account is present, refresh copies the account into them. Most fields have an InputVerifier
 * that checks the text when focus leaves the field and, if the text is valid, writes it straight
 * into the shared account. The account-number verifier can also swap in a different account, new
 * or existing, and then refreshes the whole screen. commitChanges repeats the checks, writes each
 * member patient through the given connection and stores the remaining settings on the account.
 */
package za.co.galdafen.account.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableColumn;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.LimitedPlainDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.DuplicatePatientsDialog;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.DateCellEditor;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GenderCellEditor;
import za.co.galdafen.ui.IDNoCellEditor;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitleCellEditor;
import za.co.galdafen.ui.TitleLabel;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public class AccountDetailsPanel extends JPanel {
	
	//the patient we're adding to the account
	private Patient patient;
	
	//our Account
	private Account account;
	
	//a titlebar displaying the patient's names
	private TitleBar patientPanel;
	
	//titled panel for displaying account info
	private TitledPanel accInfoPanel;
	
	//panel for displaying members of account
	private TitledPanel membersPanel;

	//accountNumber text field
	private JTextField accNoText;
	
	//account name text field
	private JTextField accNameText;
	
	//filing reference text field
	private JTextField refNoText;
	
	//e-mail text field
	private JTextField emailText;
	
	//telphone text field
	private JTextField telText;
	
	//cell number text field
	private JTextField cellText;
	
	//fax text field
	private JTextField faxText;
	
	//vat registration number text field
	private JTextField vatRegNoText;
	
	//consultation fee text field
	private JTextField consFeeText;
	
	//consultation code text field
	private JTextField consCodeText;
	
	//panel for editing address
	private AddressEntryPanel addressPanel;
	
	//panel for displaying settings
	private JPanel settingsPanel;
	/**
	 * The two rows of the settings box, built lazily by their getters so that each is created
	 * once.
	 */
	private JPanel settingsPanelLine1;
	private JPanel settingsPanelLine2;
	
	//combobox for account status
	private EnumComboModel comboModel;
	/**
	 * Built only when account types exist, so this and typesCombo can stay null; refresh and
	 * commitChanges check for that.
	 */
	private EnumComboModel typesComboModel;
	private JComboBox statusCombo;
	private JComboBox ratesCombo;
	private JComboBox typesCombo;
	
	//checkbox for account statements
	private JCheckBox printStatementsCheck;
	
	//table displaying account members
	private MesTable membersTable;

	//account members table model
	private AccountMembersTableModel model;
	
	//name of default charge rate
	private static final String DEFAULT = "DEFAULT";
	
	//should we set email address and telnumber default to patients?
	private boolean defaultFromPatient = true;

	//guards against re-entrant validation of the account number
	private AtomicBoolean validatingAccount = new AtomicBoolean(false);
	
	/**
	 * Read by initialise: with no patient, a panel for an account that is not new gets a disabled
	 * account-number field.
	 */
	private boolean isNew;

	/**
	 * Constructor taking the account details to display
	 *
	 * @param acc the account
	 */
	public AccountDetailsPanel(Account acc, boolean isNew) {
		// isNew must be set before initialise runs, because initialise reads it to decide whether
		// the account number can be edited.
		super();

		this.isNew = isNew;
		this.account = acc;

		initialise();
	}

	/**
	 * Constructor taking the patient whose account details are displayed
	 */
	public AccountDetailsPanel( Patient p) {
		super();
		
		// The account comes from the patient and may be null. In that case initialise skips
		// refresh, and the account is created later by validateAccNo or refresh.
		patient = p;
		
		if( patient != null) {
			account = patient.getAccount();
		}
		
		initialise();
	}

	/**
	 * Initialse the screen
	 */
	private void initialise () {
		// Controls are stacked in this order: the optional patient title bar, account details,
		// settings, and the members table.
		setLayout( new VerticalLayout( 3));
		
		if( patient != null) {
			patientPanel = new TitleBar();
			add( patientPanel);
			
			TitleLabel titleLabel = new TitleLabel( patient.getTitle() + ". " + patient.getFullNames() + " " +
			        patient.getSurname());
			
			patientPanel.add( titleLabel);
		}
		
		// The details box uses SpringLayout. Each label is pinned relative to the previous label,
		// and each field sits one pixel below its label, so the four top fields form one row and
		// the contact fields form a column to the right of the address.
		accInfoPanel = new TitledPanel( "Account Details");
		SpringLayout layout = new SpringLayout();
		accInfoPanel.setLayout( layout);
		accInfoPanel.setBorder( BorderFactory.createEmptyBorder( 0, 3, 3, 3));
		
		accInfoPanel.setPreferredSize( new Dimension( 300, 160));
		
		FieldLabel accNoLabel = new FieldLabel( Strings.getString( "AccountNo"));
		
		accInfoPanel.add( accNoLabel);
		
		layout.putConstraint( SpringLayout.NORTH, accNoLabel, 0, SpringLayout.NORTH, accInfoPanel); 
		layout.putConstraint( SpringLayout.WEST, accNoLabel, 0, SpringLayout.WEST, accInfoPanel);
		
		accNoText = new JTextField( 8);
		
		accNoText.setDocument( new NumberDocument( 8));
		
		accNoText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateAccNo();
			}
		});
		
		// When an existing account is opened on its own, with no patient, its number is shown but
		// cannot be changed. For a patient or a new account the number can be typed or looked up.
		if( patient == null && !isNew) {
			accNoText.setEditable( false);
			accNoText.setEnabled( false);
		}
		
		accInfoPanel.add( accNoText);
		
		layout.putConstraint( SpringLayout.NORTH, accNoText, 1, SpringLayout.SOUTH, accNoLabel);
		layout.putConstraint( SpringLayout.WEST, accNoText, 0, SpringLayout.WEST, accNoLabel);

		FieldLabel nameLabel = new FieldLabel( Strings.getString( "Name"));
		
		accInfoPanel.add( nameLabel);
		
		layout.putConstraint( SpringLayout.NORTH, nameLabel, 0, SpringLayout.NORTH, accNoLabel);
		layout.putConstraint( SpringLayout.WEST, nameLabel, 2, SpringLayout.EAST, accNoText);

		accNameText = new JTextField( 40);
		
		accNameText.setDocument( new UppercaseDocument( 55));
		
		accNameText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateAccName();
			}
		});
		
		accInfoPanel.add( accNameText);
		
		layout.putConstraint( SpringLayout.NORTH, accNameText, 0, SpringLayout.NORTH, accNoText);
		layout.putConstraint( SpringLayout.WEST, accNameText, 0, SpringLayout.WEST, nameLabel);

		FieldLabel refLabel = new FieldLabel( "Filing Reference");
		
		accInfoPanel.add( refLabel);
		
		layout.putConstraint( SpringLayout.NORTH, refLabel, 0, SpringLayout.NORTH, nameLabel);
		layout.putConstraint( SpringLayout.WEST, refLabel, 2, SpringLayout.EAST, accNameText);

		refNoText = new JTextField( 13);
		
		refNoText.setDocument( new UppercaseDocument( 15));
		
		refNoText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateRefNo();
			}
		});
		
		accInfoPanel.add( refNoText);
		
		layout.putConstraint( SpringLayout.NORTH, refNoText, 0, SpringLayout.NORTH, accNameText);
		layout.putConstraint( SpringLayout.WEST, refNoText, 0, SpringLayout.WEST, refLabel);

		FieldLabel vatLabel = new FieldLabel( Strings.getString( "VATNumber"));
		
		accInfoPanel.add( vatLabel);
		
		layout.putConstraint( SpringLayout.NORTH, vatLabel, 0, SpringLayout.NORTH, refLabel);
		layout.putConstraint( SpringLayout.WEST, vatLabel, 1, SpringLayout.EAST, refNoText);
		
		vatRegNoText = new JTextField( 13);
		
		vatRegNoText.setDocument( new UppercaseDocument( 13));
		
		vatRegNoText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateVatNo();
			}
		});

		accInfoPanel.add( vatRegNoText);
		
		layout.putConstraint( SpringLayout.NORTH, vatRegNoText, 0, SpringLayout.NORTH, refNoText);
		layout.putConstraint( SpringLayout.WEST, vatRegNoText, 1, SpringLayout.WEST, vatLabel);

		FieldLabel addressLabel = new FieldLabel( Strings.getString( "Address"));
		
		accInfoPanel.add( addressLabel);
		
		layout.putConstraint( SpringLayout.NORTH, addressLabel, 3, SpringLayout.SOUTH, accNoText);
		layout.putConstraint( SpringLayout.WEST, addressLabel, 0, SpringLayout.WEST, accNoText);

		// Address checks are not done by an InputVerifier. commitChanges calls validateModel on
		// this panel before anything else is checked.
		addressPanel = new AddressEntryPanel();
		//currently always required
		addressPanel.setAddressRequired( true);
		
		accInfoPanel.add( addressPanel);
		
		layout.putConstraint( SpringLayout.NORTH, addressPanel, 1, SpringLayout.SOUTH, addressLabel);
		layout.putConstraint( SpringLayout.WEST, addressPanel, 8, SpringLayout.WEST, addressLabel);
		
		JLabel emailLabel = new JLabel( Strings.getString( "e-mail"));
		
		accInfoPanel.add( emailLabel);
		
		layout.putConstraint( SpringLayout.NORTH, emailLabel, 0, SpringLayout.NORTH, addressPanel);
		layout.putConstraint( SpringLayout.WEST, emailLabel, 20, SpringLayout.EAST, addressPanel);

		emailText = new JTextField( 30);
		
		emailText.setDocument( new LimitedPlainDocument( 255));
		
		emailText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateEmail();
			}
		});
		
		accInfoPanel.add( emailText);
		
		layout.putConstraint( SpringLayout.NORTH, emailText, 0, SpringLayout.NORTH, emailLabel);
		layout.putConstraint( SpringLayout.WEST, emailText, 15, SpringLayout.EAST, emailLabel);
		
		JLabel telLabel = new JLabel( Strings.getString( "TelOH"));
		
		accInfoPanel.add( telLabel);
		
		layout.putConstraint( SpringLayout.NORTH, telLabel, 1, SpringLayout.SOUTH, emailText);
		layout.putConstraint( SpringLayout.WEST, telLabel, 0, SpringLayout.WEST, emailLabel);

		telText = new TelTextField( );
		
		telText.setInputVerifier( new InputVerifier() {
			public boolean verify(JComponent input) {
				return AccountDetailsPanel.this.validateTel();
			}
		});
		
		accInfoPanel.add( telText);
		
		layout.putConstraint( SpringLayout.NORTH, telText, 0, SpringLayout.NORTH, telLabel);
		layout.putConstraint( SpringLayout.WEST, telText, 0, SpringLayout.WEST, emailText);
		
		JLabel cellLabel = new JLabel( Strings.getString( "Cell"));
		
		accInfoPanel.add( cellLabel);
		
		layout.putConstraint( SpringLayout.NORTH, cellLabel, 1, SpringLayout.SOUTH, telText);
		layout.putConstraint( SpringLayout.WEST, cellLabel, 0, SpringLayout.WEST, telLabel);

		cellText = new JTextField( 10);
		
		cellText.setDocument( new NumberDocument( 10));
		
		cellText.setInputVerifier( new InputVerifier() {
			public boolean verify( JComponent input) {
				return AccountDetailsPanel.this.validateCell();
			}
		});
		
		accInfoPanel.add( cellText);
		
		layout.putConstraint( SpringLayout.NORTH, cellText, 0, SpringLayout.NORTH, cellLabel);
		layout.putConstraint( SpringLayout.WEST, cellText, 0, SpringLayout.WEST, emailText);
		
		JLabel faxLabel = new JLabel( Strings.getString( "Fax"));
		
		accInfoPanel.add( faxLabel);
		
		layout.putConstraint( SpringLayout.NORTH, faxLabel, 1, SpringLayout.SOUTH, cellText);
		layout.putConstraint( SpringLayout.WEST, faxLabel, 0, SpringLayout.WEST, cellLabel);

		faxText = new TelTextField();
		
		faxText.setInputVerifier( new InputVerifier() {
			public boolean verify( JComponent input) {
				return AccountDetailsPanel.this.validateFax();
			}
		});
		
		accInfoPanel.add( faxText);
		
		layout.putConstraint( SpringLayout.NORTH, faxText, 0, SpringLayout.NORTH, faxLabel);
		layout.putConstraint( SpringLayout.WEST, faxText, 0, SpringLayout.WEST, emailText);
		
		add( accInfoPanel);
		
		// The settings panel has to be added here, before refresh runs at the end of initialise,
		// because refresh writes into the combos, check box and consultation fields that it
		// creates.
		add( getSettingsPanel());
		
		membersPanel = new TitledPanel( Strings.getString( "Members"));
		
		membersPanel.setLayout( new GridLayout( 1, 0));
		membersPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3));
		
		membersTable = new MesTable();
		
		// The model starts with a blank placeholder account. refresh later calls setAccount on it
		// with the real account, so the table only shows members after the first refresh.
		model = new AccountMembersTableModel( membersTable, patient, new Account());
		
		membersTable.setModel( model);

		membersTable.setPreferredScrollableViewportSize( new Dimension( 100, 10));
		
		membersTable.getTableHeader().setReorderingAllowed( false);

		JScrollPane pane = new JScrollPane( membersTable);
		
		membersPanel.add( pane);
		
		// Columns are looked up by their header text, so these localised strings must match the
		// names the model returns. The first column uses the model's own name for column 0.
		setColumnWidth( model.getColumnName( 0), 40);
		setColumnWidth( Strings.getString( "IDNo"), 110);
		setColumnWidth( Strings.getString( "Title"), 40);
		setColumnWidth( Strings.getString( "DOB"), 70);
		setColumnWidth( Strings.getString( "MF"), 30);
		
		// Surname and full names get their own uppercase editors with 40 and 50 character limits.
		// The remaining columns get type-specific editors.
		membersTable.setDefaultEditor( String.class, new UppercaseTextCellEditor());
		
		UppercaseTextCellEditor cellEditor = new UppercaseTextCellEditor();
		cellEditor.setDocument( new UppercaseDocument( 40));
		membersTable.getColumn(Strings.getString("Surname")).setCellEditor(cellEditor);

		cellEditor = new UppercaseTextCellEditor();
		cellEditor.setDocument( new UppercaseDocument( 50));
		membersTable.getColumn( Strings.getString( "FullNames")).setCellEditor( cellEditor);
		membersTable.getColumn( Strings.getString( "IDNo")).setCellEditor( new IDNoCellEditor());
		membersTable.getColumn( Strings.getString( "MF")).setCellEditor( new GenderCellEditor());
		membersTable.getColumn( Strings.getString( "DOB")).setCellEditor( new DateCellEditor());
		membersTable.getColumn( Strings.getString( "Title")).setCellEditor( new TitleCellEditor());
		
		add( membersPanel);
		
		if( account != null) {
			refresh();
		}
	}
	
	/**
	 * Always accepts the text. It stores the trimmed filing reference on the account when one
	 * exists.
	 */
	private boolean validateRefNo() {
		if( account != null) {
			account.setFilingReference( refNoText.getText().trim());
		}
		
		return true;
	}
	
	/**
	 * Always accepts the text and stores the trimmed VAT number. Like the other verifiers, it does
	 * nothing to the account while there is none.
	 */
	private boolean validateVatNo() {
		if( account != null) {
			account.setVatRegNo( vatRegNoText.getText().trim());
		}
		
		return true;
	}

	/**
	 * Returning false from an InputVerifier keeps focus in the field, so a blank name traps the
	 * user in the field until a name is typed. Only the trimmed name is stored.
	 */
	private boolean validateAccName() {
		String name = accNameText.getText().trim();
		
		if( name.length() == 0) {
			//account name can't be blank
			Application.showValidationError( this, "Account Name must be entered");
			accNameText.requestFocus();
			return false;
		}
		
		if( account != null) {
			account.setName( name);
		}
		
		return true;
	}
	
	/**
	 * Setting the minimum and maximum width to the same value, and disallowing resizing, fixes the
	 * column at exactly that many pixels.
	 */
	private void setColumnWidth( String columnName, int width) {
		TableColumn column = membersTable.getColumn( columnName);
		column.setResizable( false);
		column.setMinWidth( width);
		column.setMaxWidth( width);
	}
	
	/**
	 * The fax number is stored exactly as typed, untrimmed, but only after it passes the shared
	 * telephone check.
	 */
	private boolean validateFax() {
		if( !validateTelNumber( faxText.getText())) {
			return false;
		}
		
		if( account != null) {
			account.setFaxNumber( faxText.getText());
		}
		
		return true;
	}
	
	/**
	 * Shared by the telephone, cell and fax verifiers. An empty string is accepted without calling
	 * TelNumber. Otherwise the result of TelNumber.validate is returned, and a ValidationException
	 * is shown as an error and counts as invalid.
	 */
	private boolean validateTelNumber( String number) {
		if( number.length() == 0) {
			//valid for no tel number to be entered
			return true;
		}
		
		try {
			return TelNumber.validate( number);
		} catch (ValidationException e) {
			Application.showValidationError( e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Same rule as fax: empty or valid numbers are accepted and stored untrimmed.
	 */
	private boolean validateCell() {
		if( !validateTelNumber( cellText.getText())) {
			return false;
		}
		
		if( account != null) {
			account.setCellNumber( cellText.getText());
		}
		
		return true;
	}
	
	private boolean validateTel() {
		if( !validateTelNumber( telText.getText())) {
			return false;
		}
		
		if( account != null) {
			account.setTelNumber( telText.getText());
		}
		
		return true;
	}
	
	/**
	 * Blank or whitespace-only text skips the Commons Validator check and is stored as typed.
	 * Anything else must pass EmailValidator or the user is kept in the field.
	 */
	private boolean validateEmail() {
		if( emailText.getText() != null &&
			emailText.getText().trim().length() > 0 &&
			!EmailValidator.getInstance().isValid( emailText.getText())) {
			Application.showValidationError( "Please enter a valid Email Address");
			return false;
		}
		
		if( account != null) {
			account.setEmailAddress( emailText.getText());
		}
		
		return true;
	}
	
	/**
	 * Takes the next number from the practice and shows it in the field. A CacheException gives
	 * false with no message, which makes validateAccNo reject the field.
	 */
	private boolean generateNewAccNumber() {
		try {
			long next = Practice.getInstance().getNextAccountNumber();
			
			account.setNumber( next);
			
			accNoText.setText( Long.toString( next));
			
			return true;
		} catch (CacheException e) {
			return false;
		}
	}

	/**
	 * The flag is tested and set inside one synchronized block. A second call made while the first
	 * is still running, for example while one of its dialogs is open, returns false at once
	 * instead of asking again. The finally block clears the flag on every exit from the try.
	 */
	private boolean validateAccNo() {
		synchronized (validatingAccount) {
			if( validatingAccount.get()) {
				//already validating account number
				return false;
			}
			
			validatingAccount.set( true);
		}
		try {
			//remove the padding from the text
			String accNo = accNoText.getText().trim();
			
			String msg = patient == null
				? "Do you want to create a new Account?"
				: "Do you want to create a new Account for this Patient?";
	
			// An empty field on a new account shows the number it already has, if any. For
			// example, a number of 0 or more, such as 1234, is written back as "1234". Without a
			// number, one is generated if the practice auto-generates numbers; otherwise the field
			// is required.
			if( accNo.length() == 0) {
				if( account != null && account.isNew()) {
					if( account.getNumber() >= 0) {	
						String str = Long.toString( account.getNumber());
						
						accNoText.setText( str);
						
						return true;
					}
	
					if( Practice.getInstance().isAutoGenerateAccNumbers()) {
						return generateNewAccNumber();
					}
					
					Application.showError( "Account number required", "Account number missing");
					accNoText.requestFocus();
					return false;
				}
				
				//confirm creating a new account
				if( JOptionPane.showConfirmDialog( this,
								  msg,
								  "Create New Account",
								  JOptionPane.YES_NO_OPTION,
								  JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
					return false;
				}
	
				//patient doesn't have an account - create an empty one
				account = new Account();
	
				if( patient != null) {
					patient.setAccount( account);
				}
	
				refresh();
	
				return true;
			}
			
			//convert it to a long
			long accNumber = Long.parseLong( accNo);
			
			if( account != null && account.getNumber() >= 0 && account.getNumber() == accNumber) {
				//already referring to this account number
				return true;
			}
			
			//does an account already exist with this number
			Account acc = Account.getAccount( accNumber);
			
			// With no stored account of that number, a new unsaved account simply takes the
			// number. Otherwise the user is asked to start a new account; if they decline, the
			// current account stays and the refresh below puts its number back in the field.
			if( acc == null) {
				if( account != null && account.isNew()) {
					account.setNumber( accNumber);
					return true;
				}
				//no account with this number
				if( JOptionPane.showConfirmDialog( this,
								  msg,
								  "Create New Account",
								  JOptionPane.YES_NO_OPTION,
								  JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					account = new Account();
					account.setNumber( accNumber);
				}
			} 
			else if( patient != null) {
				//account exists - just add this patient
				if( JOptionPane.showConfirmDialog( this,
								  "An Account with this number already exists.\nDo you want to add this Patient to that Account?",
								  "Add to Account",
								  JOptionPane.YES_NO_OPTION,
								  JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					account = acc;
					account.addMember( patient);
					
					//don't default the contact details from the patient
					defaultFromPatient = false;
				}
			}
			else {
				//don't default the contact details from the patient
				defaultFromPatient = false;
				
				//get rid of the existing account and show the one the user selected
				account = acc;
			}
			
			// The patient is relinked whichever branch ran, so patient and panel always point at
			// the same account before the screen is redrawn.
			if( patient != null) {
				patient.setAccount( account);
			}
			
			refresh();
		} finally {
			validatingAccount.set( false);
		}

		return true;
	}

	/**
	 * Created once, on first call, by getSettingsPanelLine2. refresh and validateConsultationCode
	 * use the field directly and rely on it existing.
	 */
	private JTextField getConsulatationCodeText() {
		if( consCodeText == null) {
			consCodeText = new JTextField( 6);
			consCodeText.setDocument( new UppercaseDocument( 6));
			consCodeText.setInputVerifier( new InputVerifier() {
				public boolean verify( JComponent input) {
					return AccountDetailsPanel.this.validateConsultationCode();
				}
			});
		}
		
		return consCodeText;
	}

	/**
	 * A non-blank code must match at least one procedure, looked up with the practice's default
	 * charge rate and today's date, that is a consultation. An empty result counts as invalid. If
	 * the lookup throws a CacheException, the exception is shown and the code is still stored. A
	 * blank field clears the code to null.
	 */
	protected boolean validateConsultationCode() {
		if( consCodeText.getText().trim().length() > 0) {
			try {
				Procedure[] procedures = Procedure.findProcedure(
					consCodeText.getText(), null, Practice.getInstance().getDefaultChargeRate(),
						new Date(), true);
				boolean error = true;
				
				for( Procedure procedure : procedures) {
					if( procedure.isConsultation()) {
						error = false;
						break;
					}
				}

				if( error) {
					Application.showValidationError( "Please enter a valid Consultation Code");
					return false;
				}
			} catch (CacheException e) {
				Application.showException( e);
			}

			if( account != null) {
				account.setConsultationCode( consCodeText.getText().trim());
			}
		}
		else if( account != null) {
			account.setConsultationCode( null);
		}
		
		return true;
	}
	
	/**
	 * Right-aligned decimal field, created once and reused by refresh and validateConsultationFee.
	 */
	private JTextField getConsulatationText() {
		if( consFeeText == null) {
			consFeeText = new JTextField( 6);
			consFeeText.setDocument( new DecimalDocument( 999999.99));
			consFeeText.setHorizontalAlignment( SwingConstants.RIGHT);
			consFeeText.setInputVerifier( new InputVerifier() {
				public boolean verify( JComponent input) {
					return AccountDetailsPanel.this.validateConsultationFee();
				}
			});
		}
		
		return consFeeText;
	}
	
	/**
	 * Text is parsed with Utils.stringToDecimal; a ParseException is shown and keeps focus in the
	 * field. A blank field stores NaN, which marks the fee as cleared.
	 */
	protected boolean validateConsultationFee() {
		if( consFeeText.getText().trim().length() > 0) {
			try {
				if( account != null) {
					account.setConsultationFee( Utils.stringToDecimal(  consFeeText.getText().trim()));
				}
			} catch (ParseException e) {
				Application.showError( e.getLocalizedMessage());
				return false;
			}
		} 
		else if( account != null) {
			//clear the fee
			account.setConsultationFee( Double.NaN);
		}
		
		return true;
	}

	/**
	 * Return the address to default the account's address to.
	 * 
	 * @return Address - never null
	 */
	private Address defaultAddress() {
		// Prefers the postal address unless it is null or empty, then the residential address. For
		// example, an empty postal address with a residential one gives the residential address. A
		// new blank Address is returned when neither applies or there is no patient.
		if( patient != null) {
			ContactDetails details = patient.getContactDetails();
			
			if( details != null) {
				if( details.getPostalAddress() == null || details.getPostalAddress().isEmpty()) {
					if( details.getResidentialAddress() != null) {
						return details.getResidentialAddress();
					}
				}
				else {
					return details.getPostalAddress();
				}
			}
		}

		return new Address();
	}

	private String defaultEmailAddress() {
		if( patient != null && patient.getContactDetails() != null) {
			return patient.getContactDetails().getEmail();
		}
		
		return "";
	}

	/**
	 * The work number takes priority over the home number; if both are null the result is an empty
	 * string.
	 */
	private String defaultTelNumber() {
		if( patient != null && patient.getContactDetails() != null) {
			if( patient.getContactDetails().getWorkTel() != null) {
				return patient.getContactDetails().getWorkTel();
			}

			if( patient.getContactDetails().getHomeTel() != null) {
				return patient.getContactDetails().getHomeTel();
			}
		}
		
		return "";
	}
	
	private String defaultCellNumber() {
		if( patient != null && patient.getContactDetails() != null) {
			return patient.getContactDetails().getCellNumber();
		}
		
		return "";
	}
	
	private String defaultFaxNumber() {
		if( patient != null && patient.getContactDetails() != null) {
			return patient.getContactDetails().getFaxNumber();
		}
		
		return "";
	}

	/**
	 * Refresh the screen with the data from the account
	 */
	public final void refresh() {
		// A missing account is replaced by a new one linked to the patient, so every later line
		// can assume an account exists.
		if( account == null) {
			account = new Account();
			
			if( patient != null) {
				patient.setAccount( account);
			}
		}
		
		long no = account.getNumber();
		
		// Numbers of 0 or less are shown as a blank field.
		accNoText.setText( no > 0 ? Long.toString( no) : "");
		accNameText.setText( account.getName());
		
		// Unlike the contact fields below, a default address is stored on the account itself, not
		// just shown.
		if( account.getAddress() == null) {
			account.setAddress( defaultAddress());
		}
		
		addressPanel.setAddress( account.getAddress());
		
		// Each contact field falls back to the patient's details only while the account value is
		// blank and defaultFromPatient is still true. These defaults only fill the text fields;
		// they reach the account when the field's verifier runs or when commitChanges validates
		// it.
		if( (account.getEmailAddress() == null || account.getEmailAddress().trim().length() < 1) &&
			defaultFromPatient) {
			emailText.setText( defaultEmailAddress());
		}
		else {
			emailText.setText( account.getEmailAddress());
		}
		
		if( (account.getTelNumber() == null || account.getTelNumber().trim().length() < 1) &&
			defaultFromPatient) {
			telText.setText( defaultTelNumber());
		}
		else {
			telText.setText( account.getTelNumber());
		}
		
		if( (account.getCellNumber() == null || account.getCellNumber().trim().length() < 1) &&
			defaultFromPatient) {
			cellText.setText( defaultCellNumber());
		}
		else {
			cellText.setText( account.getCellNumber());
		}
		
		if( (account.getFaxNumber() == null || account.getFaxNumber().trim().length() < 1) &&
			defaultFromPatient) {
			faxText.setText( defaultFaxNumber());
		}
		else {
			faxText.setText( account.getFaxNumber());
		}
		
		refNoText.setText( account.getFilingReference() == null ? "" : account.getFilingReference());
		vatRegNoText.setText( account.getVatRegNo());
		consFeeText.setText( Utils.doubleToDecimalString( account.getConsultationFee()));
		consCodeText.setText( account.getConsultationCode());
		
		// The members table is pointed at the current account and told to redraw, since the
		// account may have been replaced by validateAccNo.
		model.setAccount( account);
		model.fireTableDataChanged();
		statusCombo.setSelectedItem( comboModel.getItem( account.getStatus()));
		printStatementsCheck.setSelected( account.shouldPrintStatements());
		
		// A null charge rate is shown as the DEFAULT entry; commitChanges maps DEFAULT back to
		// null.
		if( account.getDefaultChargeRate() == null) {
			ratesCombo.setSelectedItem( DEFAULT);
		}
		else {
			ratesCombo.setSelectedItem( account.getDefaultChargeRate());
		}
		
		if( typesCombo != null) {
			typesCombo.setSelectedItem( typesComboModel.getItem( account.getType()));
		}
	}
	
	/**
	 * Transfer the data from the screen to the account and its members
	 * 
	 * @return boolean - true if data transferred OK
	 */
	public boolean commitChanges( Connection connection) throws ValidationException, IOException {
		// Address errors stop the commit. Warnings alone are shown and can be accepted with Yes,
		// after which the other checks go ahead.
		ValidationResult result = addressPanel.validateModel();
		
		if( result.hasErrors() || result.hasWarnings()) {
			Application.showValidationMessages( result);
			
			if( result.hasErrors()) {
				return false;
			}
			
			if( Application.showConfirmation( "Accept these warnings  ?", "Warnings") != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		
		// The field checks run in order and stop at the first failure, so later fields are not
		// written to the account. The filing reference and consultation code are written only by
		// their own verifiers.
		if( !validateAccNo() ||
			!validateAccName() ||
			!validateEmail() ||
			!validateTel() ||
			!validateCell() ||
			!validateFax() ||
			!validateVatNo() ||
			!validateConsultationFee() ||
			!model.validateMembers()) {
			return false;
		}
		
		account.setShouldPrintStatements( printStatementsCheck.isSelected());
		// The selected status is stored as a short key. The status list holds only the keys 0 to
		// 3.
		account.setStatus( (short) ((EnumValue) comboModel.getSelectedItem()).getKey());
		
		// The first type entry has key 0 and a blank description. When no types exist this model
		// is null and the account's type is left unchanged.
		if( typesComboModel != null) {
			account.setType( typesComboModel.getSelectedItem() == null
			? null : Integer.valueOf( ((EnumValue) typesComboModel.getSelectedItem()).getKey()));
		}
		
		Patient[] members = model.getMembers();
		Patient mainMember = null;
		
		// When the practice uses the default language, the main member comes from the first member
		// that has a medical aid membership. Members with a blank language then inherit that main
		// member's language.
		if( Practice.getInstance().isDefaultLanguage()) {
			for( int i = 0; i < members.length; i++) {
				MedicalAidMembership mam = members[i].getMedicalAidMembership();
				
				if( mam != null) {
					mainMember = mam.getMainMember();
					break;
				}
			}
		}
		
		// New members are checked for duplicates before saving. Cancel ends the commit at once,
		// even though members earlier in the array have already been written. Selecting an
		// existing patient replaces the new one in the array, so the chosen patient is the one
		// that is linked and written.
		for( int i = 0; i < members.length; i++) {
			if( members[i].isNew()) {
				//check for duplicates
				Patient[] dups = members[i].getPatientsFromProperties();
				
				if( dups.length > 0) {
					DuplicatePatientsDialog dlg = new DuplicatePatientsDialog( dups);
					dlg.setVisible( true);
					
					switch( dlg.getResult()) {
					case DuplicatePatientsDialog.CANCEL_OPTION: return false;
					case DuplicatePatientsDialog.SELECT_OPTION:
						//update the patient with the item picked from the list
						members[i] = dlg.getSelectedPatient();
					default: break;
					}
				}
			}
			
			if( mainMember != null && members[i].getLanguage().length() < 1) {
				members[i].setLanguage( mainMember.getLanguage());
			}
			
			members[i].setAccount( account);
			members[i].write( connection);
		}
		
		// The member list is stored after the loop so that it includes any duplicates swapped in
		// above.
		account.setMembers( members);
		
		String rateName = (String) ratesCombo.getSelectedItem();
		
		if( rateName != null && rateName.equals( DEFAULT)) {
			rateName = null;
		}
		
		account.setDefaultChargeRate( rateName);
		
		// This check runs after the members have been written. A panel opened for a patient
		// requires that patient to still be a member of the account.
		if( patient != null && !account.isMember( patient)) {
			Application.showValidationError( Strings.getString( "PatientAccountDetailsPanel.PatientNotInAccountError"));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Return the account associated with this panel
	 *
	 * @return Account
	 */
	public Account getAccount () {
		return account;
	}
	
	/**
	 * Add a new member to the list of members displayed
	 *
	 * @param member Patient
	 */
	public void addMember( Patient member) {
		if( member != null) {
			model.addMember( member);
		}
	}
	
	/**
	 * Give the filing reference, account number or account name field keyboard focus
	 */
	public void activate() {
		// Focus goes to the filing reference if the practice prefers it, otherwise to the account
		// number while it is enabled, otherwise to the name.
		if( Practice.getInstance().defaultFocusToFilingRef()) {
			refNoText.requestFocus();
		}
		else if( accNoText.isEnabled()) {
			accNoText.requestFocus();
		}
		else {
			accNameText.requestFocus();
		}
	}
	
	/**
	 * Built once and shared. Creating it also creates the status, rate and type combos, the check
	 * box and the consultation fields that refresh and commitChanges use.
	 */
	private JPanel getSettingsPanel() {
		if( settingsPanel == null) {
			settingsPanel = new JPanel();
			settingsPanel.setBorder( new CompoundBorder( new TitledBorder( "Settings"),
				                                    BorderFactory.createEmptyBorder( 3, 3, 3, 3)));
			settingsPanel.setLayout( new VerticalLayout( 0));
			settingsPanel.add( getSettingsPanelLine1());
			settingsPanel.add( getSettingsPanelLine2());
		}
		
		return settingsPanel;
	}
	
	private JPanel getSettingsPanelLine1() {
		if( settingsPanelLine1 == null) {
			settingsPanelLine1 = new JPanel();
			settingsPanelLine1.setLayout( new FlowLayout( FlowLayout.LEFT, 4, 0));
			settingsPanelLine1.add( new FieldLabel( "Status"));
			settingsPanelLine1.add( getStatusCombo());
			settingsPanelLine1.add( new FieldLabel( "Default Charge Rate"));
			settingsPanelLine1.add( getRatesCombo());
		}
		
		return settingsPanelLine1;
	}
	
	private JPanel getSettingsPanelLine2() {
		if( settingsPanelLine2 == null) {
			settingsPanelLine2 = new JPanel();
			settingsPanelLine2.setLayout( new FlowLayout( FlowLayout.LEFT, 4, 0));
			// The type label and combo are added only when at least one account type is defined.
			AccountTypes.Types[] types = AccountTypes.getTypes();
			
			if( types != null && types.length > 0) {
				settingsPanelLine2.add( new FieldLabel( "Type"));
				settingsPanelLine2.add( getTypesCombo( types));
			}
			
			settingsPanelLine2.add( getPrintStatementsCheck());
			settingsPanelLine2.add( new FieldLabel( "Consultation Code"));
			settingsPanelLine2.add( getConsulatationCodeText());
			settingsPanelLine2.add( new FieldLabel( "Consultation Fee"));
			settingsPanelLine2.add( getConsulatationText());
		}
		
		return settingsPanelLine2;
	}

	/**
	 * The display order differs from the key order. refresh finds the entry by key through
	 * getItem, and commitChanges reads the selected entry's key.
	 */
	private EnumComboModel getComboModel() {
		if( comboModel == null) {
			comboModel = new EnumComboModel();
			comboModel.addValue( new EnumValue( 0, "Normal"));
			comboModel.addValue( new EnumValue( 3, "Suspended"));
			comboModel.addValue( new EnumValue( 2, "Handed Over"));
			comboModel.addValue( new EnumValue( 1, "Bad Debt"));
		}
		
		return comboModel;
	}
	
	private JComboBox getStatusCombo() {
		if( statusCombo == null) {
			statusCombo = new JComboBox();
			statusCombo.setModel( getComboModel());
		}
		
		return statusCombo;
	}

	/**
	 * A blank entry with key 0 comes first, followed by one entry per defined type, keyed by its
	 * code.
	 */
	private EnumComboModel getTypesComboModel( AccountTypes.Types[] types) {
		if( typesComboModel == null) {
			typesComboModel = new EnumComboModel();
			typesComboModel.addValue( new EnumValue( 0, ""));

			for( int i = 0; i < types.length; i++) {
				typesComboModel.addValue( new EnumValue( types[i].code, types[i].description));
			}
		}

		return typesComboModel;
	}

	private JComboBox getTypesCombo( AccountTypes.Types[] types) {
		if( typesCombo == null) {
			typesCombo = new JComboBox();
			typesCombo.setModel( getTypesComboModel( types));
		}

		return typesCombo;
	}

	/**
	 * DEFAULT is always the first entry. If loading the user-defined rates fails, the error is
	 * shown and only DEFAULT is offered.
	 */
	private JComboBox getRatesCombo() {
		if( ratesCombo == null) {
			ratesCombo = new JComboBox();
			ratesCombo.addItem( DEFAULT);
			
			try {
				for( String code : ChargeRate.getUserDefinedRates()) {
					ratesCombo.addItem( code);
				}
			} catch (CacheException e) {
				Application.showException( "Failed to load user defined codes", e);
			}
		}
		
		return ratesCombo;
	}
	
	private JCheckBox getPrintStatementsCheck() {
		if( printStatementsCheck == null) {
			printStatementsCheck = new JCheckBox();
			printStatementsCheck.setText( "Print Statements");
		}
		
		return printStatementsCheck;
	}
}
