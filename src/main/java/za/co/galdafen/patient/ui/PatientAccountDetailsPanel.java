/*
 * Edits the billing account of one patient: account number, name, filing reference, VAT number,
 * address, contact numbers, settings and the table of members sharing the account.
 * updateFieldsFromModel copies the Account into the widgets, and updateModelFromFields copies the
 * text fields back. Consultation code, status, print flag and default charge rate reach the
 * Account only through the code verifier or commitChanges. validateAccount runs when the account
 * number field has lost focus and may swap the patient's Account for a new or stored one.
 * commitChanges then validates, writes each member on the caller's connection and commits.
 */
package za.co.galdafen.patient.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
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

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.account.AccountTypes.Types;
import za.co.galdafen.account.ui.AccountMembersTableModel;
import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.EnumComboModel;
import za.co.galdafen.oaf.components.EnumValue;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.LimitedPlainDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.AbsoluteLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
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
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

@SuppressWarnings("serial")
public class PatientAccountDetailsPanel extends DefaultValidatingPanel
{

	/**
	 * Shown in the charge rate combo in place of a real rate code; commitChanges turns it into a
	 * null default rate, and updateFieldsFromModel selects it when the account has none.
	 */
	private static final String	DEFAULT			= "DEFAULT";
	private Patient				patient;
	private TitleBar			patientPanel;
	private TitledPanel			accInfoPanel;
	private TitledPanel			membersPanel;
	private JTextField			accNoText;
	private JTextField			accNameText;
	private JTextField			refNoText;
	private JTextField			emailText;
	private JTextField			telText;
	private JTextField			cellText;
	private JTextField			faxText;
	private JTextField			vatRegNoText;
	private JTextField			consFeeText;
	private JTextField			consCodeText;
	private AddressEntryPanel	addressPanel;
	private JPanel				settingsPanel;
	private EnumComboModel		comboModel;
	private EnumComboModel		typesComboModel;
	private JComboBox		statusCombo;
	private JComboBox		ratesCombo;
	private JComboBox		typesCombo;
	private JCheckBox			printStatementsCheck;
	private MesTable			membersTable;
	private AccountMembersTableModel	model;
	/**
	 * True until the user joins the patient to an existing account. While true, blank account
	 * e-mail and phone fields are filled from the patient's own contact details; after joining,
	 * the stored account's values are shown even when blank.
	 */
	private boolean				defaultFromPatient	= true;
	/**
	 * Guard flag so that a dialog or refresh raised inside validateAccount cannot start a second
	 * validation; it is reset in validateAccount's finally block.
	 */
	private AtomicBoolean		validatingAccount	= new AtomicBoolean(false);

	public PatientAccountDetailsPanel(Patient patient)
	{
		this.patient = patient;
		setLayout(new VerticalLayout(3));

		patientPanel = new TitleBar();
		add(patientPanel);
		// Header text joins title, full names and surname, e.g. "Mr. JOHN PETER SMITH".
		TitleLabel label = new TitleLabel(patient.getTitle() + ". " + patient.getFullNames() + " " + patient.getSurname());
		patientPanel.add(label);

		accInfoPanel = new TitledPanel("Account Details");
		// Each field is placed one pixel under its label, and each label sits a few pixels east of
		// the field before it, so moving one field shifts every field to its right.
		SpringLayout layout = new SpringLayout();
		accInfoPanel.setLayout(layout);
		accInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
		accInfoPanel.setPreferredSize(new Dimension(300, 160));

		FieldLabel lbl1 = new FieldLabel(Strings.getString("AccountNo"));
		accInfoPanel.add(lbl1);
		layout.putConstraint(SpringLayout.NORTH, lbl1, 0, SpringLayout.NORTH, accInfoPanel);
		layout.putConstraint(SpringLayout.WEST, lbl1, 0, SpringLayout.WEST, accInfoPanel);
		accNoText = new JTextField(8);
		accNoText.setDocument(new NumberDocument(8));
		// The property key given here names the field in validation messages from the base class.
		initializeValidatingComponent(accNoText, "patient.accountNo", false);
		accInfoPanel.add(accNoText);
		layout.putConstraint(SpringLayout.NORTH, accNoText, 1, SpringLayout.SOUTH, lbl1);
		layout.putConstraint(SpringLayout.WEST, accNoText, 0, SpringLayout.WEST, lbl1);

		FieldLabel lbl1a = new FieldLabel(Strings.getString("Name"));
		accInfoPanel.add(lbl1a);
		layout.putConstraint(SpringLayout.NORTH, lbl1a, 0, SpringLayout.NORTH, lbl1);
		layout.putConstraint(SpringLayout.WEST, lbl1a, 2, SpringLayout.EAST, accNoText);

		accNameText = new JTextField(40);
		accNameText.setDocument(new UppercaseDocument(55));
		initializeValidatingComponent(accNameText, "patient.accountName", false);
		accInfoPanel.add(accNameText);
		layout.putConstraint(SpringLayout.NORTH, accNameText, 0, SpringLayout.NORTH, accNoText);
		layout.putConstraint(SpringLayout.WEST, accNameText, 0, SpringLayout.WEST, lbl1a);

		FieldLabel lbl1b = new FieldLabel("Filing Reference");
		accInfoPanel.add(lbl1b);
		layout.putConstraint(SpringLayout.NORTH, lbl1b, 0, SpringLayout.NORTH, lbl1a);
		layout.putConstraint(SpringLayout.WEST, lbl1b, 2, SpringLayout.EAST, accNameText);
		refNoText = new JTextField(13);
		refNoText.setDocument(new UppercaseDocument(15));
		initializeValidatingComponent(refNoText, "patient.accountRefNo", false);
		accInfoPanel.add(refNoText);
		layout.putConstraint(SpringLayout.NORTH, refNoText, 0, SpringLayout.NORTH, accNameText);
		layout.putConstraint(SpringLayout.WEST, refNoText, 0, SpringLayout.WEST, lbl1b);

		FieldLabel lbl1c = new FieldLabel(Strings.getString("VATNumber"));
		accInfoPanel.add(lbl1c);
		layout.putConstraint(SpringLayout.NORTH, lbl1c, 0, SpringLayout.NORTH, lbl1b);
		layout.putConstraint(SpringLayout.WEST, lbl1c, 1, SpringLayout.EAST, refNoText);
		vatRegNoText = new JTextField(13);
		vatRegNoText.setDocument(new UppercaseDocument(13));
		initializeValidatingComponent(vatRegNoText, "patient.accountVatNo", false);
		accInfoPanel.add(vatRegNoText);
		layout.putConstraint(SpringLayout.NORTH, vatRegNoText, 0, SpringLayout.NORTH, refNoText);
		layout.putConstraint(SpringLayout.WEST, vatRegNoText, 1, SpringLayout.WEST, lbl1c);

		FieldLabel lbl5 = new FieldLabel(Strings.getString("Address"));
		accInfoPanel.add(lbl5);
		layout.putConstraint(SpringLayout.NORTH, lbl5, 3, SpringLayout.SOUTH, accNoText);
		layout.putConstraint(SpringLayout.WEST, lbl5, 0, SpringLayout.WEST, accNoText);

		addressPanel = new AddressEntryPanel();
		addressPanel.setAddressRequired(true);
		// The listener is registered on this panel, not on the address panel, so it fires only for
		// "addressChange" events fired on this component.
		this.addPropertyChangeListener("addressChange", new PropertyChangeListener()
		{

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				updateModelFromFields();

			}

		});
		initializeValidatingComponent(addressPanel, "address", false);
		accInfoPanel.add(addressPanel);
		layout.putConstraint(SpringLayout.NORTH, addressPanel, 1, SpringLayout.SOUTH, lbl5);
		layout.putConstraint(SpringLayout.WEST, addressPanel, 8, SpringLayout.WEST, lbl5);

		JLabel lbl6 = new JLabel(Strings.getString("e-mail"));
		accInfoPanel.add(lbl6);
		layout.putConstraint(SpringLayout.NORTH, lbl6, 0, SpringLayout.NORTH, addressPanel);
		layout.putConstraint(SpringLayout.WEST, lbl6, 20, SpringLayout.EAST, addressPanel);
		emailText = new JTextField(30);
		emailText.setDocument(new LimitedPlainDocument(255));
		initializeValidatingComponent(emailText, "patient.accountEmail", false);
		accInfoPanel.add(emailText);
		layout.putConstraint(SpringLayout.NORTH, emailText, 0, SpringLayout.NORTH, lbl6);
		layout.putConstraint(SpringLayout.WEST, emailText, 15, SpringLayout.EAST, lbl6);

		JLabel lbl7 = new JLabel(Strings.getString("TelOH"));
		accInfoPanel.add(lbl7);
		layout.putConstraint(SpringLayout.NORTH, lbl7, 1, SpringLayout.SOUTH, emailText);
		layout.putConstraint(SpringLayout.WEST, lbl7, 0, SpringLayout.WEST, lbl6);
		telText = new TelTextField();
		initializeValidatingComponent(telText, "patient.accountTel", false);
		accInfoPanel.add(telText);
		layout.putConstraint(SpringLayout.NORTH, telText, 0, SpringLayout.NORTH, lbl7);
		layout.putConstraint(SpringLayout.WEST, telText, 0, SpringLayout.WEST, emailText);

		JLabel lbl8 = new JLabel(Strings.getString("Cell"));
		accInfoPanel.add(lbl8);
		layout.putConstraint(SpringLayout.NORTH, lbl8, 1, SpringLayout.SOUTH, telText);
		layout.putConstraint(SpringLayout.WEST, lbl8, 0, SpringLayout.WEST, lbl7);
		cellText = new JTextField(10);
		cellText.setDocument(new NumberDocument(10));
		initializeValidatingComponent(cellText, "patient.accountCell", false);
		accInfoPanel.add(cellText);
		layout.putConstraint(SpringLayout.NORTH, cellText, 0, SpringLayout.NORTH, lbl8);
		layout.putConstraint(SpringLayout.WEST, cellText, 0, SpringLayout.WEST, emailText);

		JLabel lbl9 = new JLabel(Strings.getString("Fax"));
		accInfoPanel.add(lbl9);
		layout.putConstraint(SpringLayout.NORTH, lbl9, 1, SpringLayout.SOUTH, cellText);
		layout.putConstraint(SpringLayout.WEST, lbl9, 0, SpringLayout.WEST, lbl8);
		faxText = new TelTextField();
		initializeValidatingComponent(faxText, "patient.accountFax", false);
		accInfoPanel.add(faxText);
		layout.putConstraint(SpringLayout.NORTH, faxText, 0, SpringLayout.NORTH, lbl9);
		layout.putConstraint(SpringLayout.WEST, faxText, 0, SpringLayout.WEST, emailText);

		add(accInfoPanel);

		// Must run before any refresh: updateFieldsFromModel dereferences the consultation fields,
		// status combo, print check and rates combo that only getSettingsPanel creates.
		add(getSettingsPanel());

		membersPanel = new TitledPanel(Strings.getString("Members"));
		membersPanel.setLayout(new GridLayout(1, 0));
		membersPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		membersTable = new MesTable();
		// The table starts on an empty placeholder Account; updateFieldsFromModel later points the
		// model at the patient's real account.
		model = new AccountMembersTableModel(membersTable, patient, new Account());
		membersTable.setModel(model);
		membersTable.setPreferredScrollableViewportSize(new Dimension(100, 10));
		membersTable.getTableHeader().setReorderingAllowed(false);
		JScrollPane scrollPane = new JScrollPane(membersTable);
		membersPanel.add(scrollPane);

		// The first column is found by the model's own name; the others by localised header
		// strings, which must match the model's column names or getColumn throws
		// IllegalArgumentException.
		setColumnWidth(model.getColumnName(0), 40);
		setColumnWidth(Strings.getString("IDNo"), 110);
		setColumnWidth(Strings.getString("Title"), 40);
		setColumnWidth(Strings.getString("DOB"), 70);
		setColumnWidth(Strings.getString("MF"), 30);

		membersTable.setDefaultEditor(String.class, new UppercaseTextCellEditor());
		UppercaseTextCellEditor sta = new UppercaseTextCellEditor();
		sta.setDocument(new UppercaseDocument(40));
		membersTable.getColumn(Strings.getString("Surname")).setCellEditor(sta);
		UppercaseTextCellEditor fna = new UppercaseTextCellEditor();
		fna.setDocument(new UppercaseDocument(50));
		membersTable.getColumn(Strings.getString("FullNames")).setCellEditor(fna);
		membersTable.getColumn(Strings.getString("IDNo")).setCellEditor(new IDNoCellEditor());
		membersTable.getColumn(Strings.getString("MF")).setCellEditor(new GenderCellEditor());
		membersTable.getColumn(Strings.getString("DOB")).setCellEditor(new DateCellEditor());
		membersTable.getColumn(Strings.getString("Title")).setCellEditor(new TitleCellEditor());

		add(membersPanel);

		// With no account there is nothing to show yet; updateFieldsFromModel would otherwise
		// create and attach an empty Account.
		if (patient.getAccount() != null)
			refresh();

	}

	/**
	 * Locks a column to exactly the given pixel width by making min and max equal and disabling
	 * resize.
	 */
	private void setColumnWidth(String columnIdentifier, int width)
	{
		TableColumn column = membersTable.getColumn(columnIdentifier);
		column.setResizable(false);
		column.setMinWidth(width);
		column.setMaxWidth(width);
	}

	/**
	 * Created lazily on the first call; the verifier runs when focus tries to leave the field, and
	 * a false result keeps focus there.
	 */
	private JTextField getConsulatationCodeText()

	{
		if (consCodeText == null)
		{
			consCodeText = new JTextField(6);
			consCodeText.setDocument(new UppercaseDocument(6));
			consCodeText.setInputVerifier(new InputVerifier()
			{

				@Override
				public boolean verify(JComponent input)
				{
					return validateConsultationCode();
				}

			});
		}
		return consCodeText;
	}

	/**
	 * Accepts blank text, which clears the account's code, or a code for which the procedure
	 * search with the practice's default charge rate and today's date returns an exact code match
	 * flagged as a consultation. For example, "0190" is accepted only if one returned procedure
	 * has code "0190" and isConsultation() true; partial matches in the result do not count. The
	 * accepted code is written straight into the patient's Account.
	 */
	protected boolean validateConsultationCode()
	{
		String codeStr = consCodeText.getText().trim();
		if (consCodeText.getText().trim().length() > 0)
		{
			try
			{
				Procedure[] procedures = Procedure.findProcedure(codeStr, null, Practice.getInstance().getDefaultChargeRate(), new Date(), true);
				boolean invalid = true;
				// The search may return several procedures, so the loop stops at the first exact
				// consultation match.
				for (Procedure procedure : procedures)
				{
					if (procedure.getCode().equals(codeStr) && procedure.isConsultation())
					{
						invalid = false;
						break;
					}
				}
				if (invalid)
				{
					Application.showValidationError("Please enter a valid Consultation Code");
					return false;
				}
			} catch (CacheException ce)
			{
				Application.showException(ce);
			}
			this.patient.getAccount().setConsultationCode(consCodeText.getText().trim());
		}
		else
			this.patient.getAccount().setConsultationCode(null);
		return true;

	}

	private JTextField getConsulatationText()
	{
		if (consFeeText == null)
		{
			consFeeText = new JTextField(6);
			// Typed values are capped at 999999.99.
			consFeeText.setDocument(new DecimalDocument(999999.99d));
			consFeeText.setHorizontalAlignment(SwingConstants.RIGHT);
			initializeValidatingComponent(consFeeText, "patient.accountConsFee", false);
		}
		return consFeeText;
	}

	/**
	 * Postal address wins only if present and not empty; otherwise the residential address, even
	 * an empty one; with no contact details a new blank Address is returned.
	 */
	private Address defaultAddress()
	{
		ContactDetails contactDetails = patient.getContactDetails();
		if (contactDetails != null)
		{
			if (contactDetails.getPostalAddress() != null && !contactDetails.getPostalAddress().isEmpty())
			{
				return contactDetails.getPostalAddress();
			}
			else if (contactDetails.getResidentialAddress() != null)
			{
				return contactDetails.getResidentialAddress();
			}
		}
		return new Address();
	}

	/**
	 * Returns whatever e-mail the contact details hold, which may be null; "" only when the
	 * patient has no contact details.
	 */
	private String defaultEmailAddress()
	{
		if (patient.getContactDetails() != null)
		{
			return patient.getContactDetails().getEmail();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Work number is preferred over home number; "" when both are null or there are no contact
	 * details.
	 */
	private String defaultTelNumber()
	{
		if (patient.getContactDetails() != null)
		{
			if (patient.getContactDetails().getWorkTel() != null)
			{
				return patient.getContactDetails().getWorkTel();
			}
			else if (patient.getContactDetails().getHomeTel() != null)
			{
				return patient.getContactDetails().getHomeTel();
			}
		}
		return "";
	}

	private String defaultCellNumber()
	{
		if (patient.getContactDetails() != null)
		{
			return patient.getContactDetails().getCellNumber();
		}
		else
		{
			return "";
		}
	}

	private String defaultFaxNumber()
	{
		if (patient.getContactDetails() != null)
		{
			return patient.getContactDetails().getFaxNumber();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns false without saving when no account number can be found, validation has errors or
	 * unaccepted warnings, members are invalid, the duplicate dialog is cancelled, or the patient
	 * ends up outside the account. Member rows are written on the given connection and committed
	 * only after the membership check, so a false return leaves them uncommitted.
	 */
	public boolean commitChanges(Connection connection) throws ValidationException, IOException, SQLException
	{
		if (ValidationUtils.isBlank(accNoText.getText()))
		{
			validateAccount();
			if (ValidationUtils.isBlank(accNoText.getText()))
				return false;
		}
		// Warnings alone do not block the save when the user answers Yes to the confirmation.
		ValidationResult result = validateModel();
		if (result.hasErrors() || result.hasWarnings())
		{
			Application.showValidationMessages(result);
			if (result.hasErrors())
				return false;
			else if (Application.showConfirmation("Accept these warnings  ?", "Warnings") != JOptionPane.YES_OPTION)

				return false;
		}

		if (!model.validateMembers())
			return false;

		Account account = patient.getAccount();
		account.setShouldPrintStatements(printStatementsCheck.isSelected());
		// Status is stored as the selected entry's key cast to short, e.g. "Handed Over" stores 2.
		account.setStatus((short) ((EnumValue) comboModel.getSelectedItem()).getKey());
		// Null when the practice defines no account types, since the types combo is then never
		// built.
		if (typesComboModel != null)
			account.setType((typesComboModel.getSelectedItem() == null) ? null : ((EnumValue) typesComboModel.getSelectedItem()).getKey());

		// Members without a language inherit it from the main member of the first membership found
		Patient[] members = model.getMembers();
		Patient paymaster = null;
		// The language lookup only happens when the practice uses a default language; otherwise
		// paymaster stays null and no language is copied.
		if (Practice.getInstance().isDefaultLanguage())
		{
			for (int i = 0; i < members.length; i++)
			{
				MedicalAidMembership membership = members[i].getMedicalAidMembership();
				if (membership != null)
				{
					paymaster = membership.getMainMember();
					break;
				}
			}
		}
		for (int i = 0; i < members.length; i++)
		{
			// Only new members are checked against existing patients with matching details;
			// choosing an existing one replaces the new record in the array, so that patient is
			// the one written.
			if (members[i].isNew())
			{
				Patient[] sameName = members[i].getPatientsFromProperties();
				if (sameName.length > 0)
				{
					DuplicatePatientsDialog dlg = new DuplicatePatientsDialog(sameName);
					dlg.setVisible(true);
					// Results other than cancel and select fall through and keep the new patient.
					switch(dlg.getResult())
					{
						case DuplicatePatientsDialog.CANCEL_OPTION:
							return false;
						case DuplicatePatientsDialog.SELECT_OPTION:
							members[i] = dlg.getSelectedPatient();
							break;
					}
				}
			}
			if (paymaster != null)
			{
				if (members[i].getLanguage().length() < 1)
					members[i].setLanguage(paymaster.getLanguage());
			}
			// Each member is linked to the account and written on the caller's connection before
			// the membership check, so nothing is committed if that check fails.
			members[i].setAccount(account);
			members[i].write(connection);
		}
		account.setMembers(members);

		// "DEFAULT" maps to a null rate code, so the account uses the practice default rate; any
		// other entry is stored as the code itself.
		String chargeRateCode = ((String) ratesCombo.getSelectedItem());
		if (chargeRateCode != null && chargeRateCode.equals(DEFAULT))
			chargeRateCode = null;
		account.setDefaultChargeRate(chargeRateCode);
		// The patient being edited must still be among the account's members, which the user may
		// have changed through the table.
		if (!account.isMember(patient))
		{
			Application.showValidationError(Strings.getString("PatientAccountDetailsPanel.PatientNotInAccountError"));
			return false;
		}
		connection.commit();
		return true;
	}

	/**
	 * Focus goes to the filing reference when the practice prefers it; otherwise to the account
	 * number if editable, else to the name.
	 */
	public void activate()
	{
		if (Practice.getInstance().defaultFocusToFilingRef())
			refNoText.requestFocus();
		else if (accNoText.isEnabled())
			accNoText.requestFocus();
		else
			accNameText.requestFocus();
	}

	/**
	 * Null patients are ignored.
	 */
	void addMember(Patient newMember)
	{
		if (newMember != null)
		{
			model.addMember(newMember);
		}
	}

	/**
	 * Laid out in two rows at fixed pixel offsets: status, charge rate and optional type on top;
	 * print check, consultation code and fee below.
	 */
	private JPanel getSettingsPanel()
	{
		if (settingsPanel == null)
		{
			settingsPanel = new JPanel();
			settingsPanel.setBorder(new CompoundBorder(new TitledBorder("Settings"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			settingsPanel.setLayout(new AbsoluteLayout());
			settingsPanel.add(new FieldLabel("Status"), new Rectangle(0, 3, 0, 0));
			settingsPanel.add(getStatusCombo(), new Rectangle(46, 0, 0, 0));
			settingsPanel.add(new FieldLabel("Default Charge Rate"), new Rectangle(150, 3, 0, 0));
			settingsPanel.add(getRatesCombo(), new Rectangle(270, 0, 0, 0));
			Types[] types = AccountTypes.getTypes();
			// Without account types the type label and combo are never added, so typesCombo and
			// typesComboModel stay null and every later use checks for that.
			if (types != null && types.length > 0)
			{
				settingsPanel.add(new FieldLabel("Type"), new Rectangle(370, 3, 0, 0));
				settingsPanel.add(getTypesCombo(types), new Rectangle(406, 0, 0, 0));
			}
			settingsPanel.add(getPrintStatementsCheck(), new Rectangle(0, 27, 0, 0));
			settingsPanel.add(new FieldLabel("Consultation Code"), new Rectangle(150, 27, 0, 0));
			settingsPanel.add(getConsulatationCodeText(), new Rectangle(255, 27, 0, 0));
			settingsPanel.add(new FieldLabel("Consultation Fee"), new Rectangle(370, 27, 0, 0));
			settingsPanel.add(getConsulatationText(), new Rectangle(475, 27, 0, 0));
		}
		return settingsPanel;
	}

	/**
	 * Display order Normal, Suspended, Handed Over, Bad Debt carries keys 0, 3, 2, 1; the key, not
	 * the list position, is what gets stored.
	 */
	private EnumComboModel getComboModel()
	{
		if (comboModel == null)
		{
			comboModel = new EnumComboModel();
			comboModel.addValue(new EnumValue(0, "Normal"));
			comboModel.addValue(new EnumValue(3, "Suspended"));
			comboModel.addValue(new EnumValue(2, "Handed Over"));
			comboModel.addValue(new EnumValue(1, "Bad Debt"));

		}
		return comboModel;
	}

	private JComboBox getStatusCombo()
	{
		if (statusCombo == null)
		{
			statusCombo = new JComboBox();
			statusCombo.setModel(getComboModel());
		}
		return statusCombo;
	}

	private EnumComboModel getTypesComboModel(Types[] types)
	{
		if (typesComboModel == null)
		{
			typesComboModel = new EnumComboModel();
			// A blank first entry with key 0 lets the user select no type.
			typesComboModel.addValue(new EnumValue(0, ""));
			for (int i = 0; i < types.length; i++)
			{
				typesComboModel.addValue(new EnumValue(types[i].code, types[i].description));
			}
		}
		return typesComboModel;
	}

	private JComboBox getTypesCombo(Types[] types)
	{
		if (typesCombo == null)
		{
			typesCombo = new JComboBox();
			typesCombo.setModel(getTypesComboModel(types));
		}
		return typesCombo;
	}

	private JComboBox getRatesCombo()
	{
		if (ratesCombo == null)
		{
			ratesCombo = new JComboBox();
			// "DEFAULT" is always the first entry; if loading user-defined rates fails the error
			// is shown and only "DEFAULT" is offered.
			ratesCombo.addItem(DEFAULT);
			try
			{
				String[] others = ChargeRate.getUserDefinedRates();
				for (String other : others)
				{
					ratesCombo.addItem(other);
				}
			} catch (CacheException ce)
			{
				Application.showException("Failed to load user defined codes", ce);
			}
		}
		return ratesCombo;
	}

	private JCheckBox getPrintStatementsCheck()
	{
		if (printStatementsCheck == null)
		{
			printStatementsCheck = new JCheckBox();
			printStatementsCheck.setText("Print Statements");
		}
		return printStatementsCheck;
	}

	/**
	 * Attaches a new empty Account when the patient has none, so patient.getAccount() is not null
	 * for the other methods after this runs.
	 */
	protected void updateFieldsFromModel()
	{
		Account account = patient.getAccount();
		if (account == null)
		{
			account = new Account();
			patient.setAccount(account);
		}
		long accNumber = account.getNumber();
		// Writes the number only when it is positive and the field is blank, so a number the user
		// has just typed is not overwritten.
		if ((accNumber > 0) && (accNoText.getText() == null || accNoText.getText().trim().length() < 1))
			accNoText.setText(Long.toString(accNumber));

		accNameText.setText(account.getName());

		// A missing address is replaced by the patient's default and stored in the account, not
		// only shown.
		if (account.getAddress() == null)
			account.setAddress(this.defaultAddress());
		addressPanel.setAddress(account.getAddress());

		// The account's own value is used when it is non-blank, or always once defaultFromPatient
		// is false; otherwise the patient's contact value is shown.
		if ((account.getEmailAddress() != null) && (account.getEmailAddress().trim().length() >= 1) || !defaultFromPatient)
			emailText.setText(account.getEmailAddress());
		else
			emailText.setText(defaultEmailAddress());

		if ((account.getTelNumber() != null) && (account.getTelNumber().trim().length() >= 1) || !defaultFromPatient)
			telText.setText(account.getTelNumber());
		else
			telText.setText(defaultTelNumber());

		if ((account.getCellNumber() != null) && (account.getCellNumber().trim().length() >= 1) || !defaultFromPatient)
			cellText.setText(account.getCellNumber());
		else
			cellText.setText(defaultCellNumber());

		if ((account.getFaxNumber() != null) && (account.getFaxNumber().trim().length() >= 1) || !defaultFromPatient)
			faxText.setText(account.getFaxNumber());
		else
			faxText.setText(defaultFaxNumber());

		refNoText.setText(account.getFilingReference() == null ? "" : account.getFilingReference());
		vatRegNoText.setText(account.getVatRegNo());
		consFeeText.setText(Utils.doubleToDecimalString(account.getConsultationFee()));
		consCodeText.setText(account.getConsultationCode());
		// Points the members table at the current account and forces it to reload its rows.
		model.setAccount(account);
		model.fireTableDataChanged();
		// Uses the account's status to pick an item from the combo model.
		statusCombo.setSelectedItem(comboModel.getItem(account.getStatus()));
		printStatementsCheck.setSelected(account.shouldPrintStatements());
		if (account.getDefaultChargeRate() == null)
			ratesCombo.setSelectedItem(DEFAULT);
		else
			ratesCombo.setSelectedItem(account.getDefaultChargeRate());
		if (typesCombo != null)
		{
			typesCombo.setSelectedItem(typesComboModel.getItem(account.getType()));
		}
	}

	/**
	 * Copies the text fields into the account; name, reference and VAT number are trimmed, e-mail
	 * and phone fields are stored as typed.
	 */
	public void updateModelFromFields()
	{
		patient.getAccount().setName(accNameText.getText().trim());
		patient.getAccount().setFilingReference(refNoText.getText().trim());
		patient.getAccount().setVatRegNo(vatRegNoText.getText().trim());
		patient.getAccount().setEmailAddress(emailText.getText());
		patient.getAccount().setCellNumber(cellText.getText());
		patient.getAccount().setTelNumber(telText.getText());
		patient.getAccount().setFaxNumber(faxText.getText());
		try
		{
			// Text that Utils.stringToDecimal rejects with a ParseException stores NaN as the fee.
			patient.getAccount().setConsultationFee(Utils.stringToDecimal(consFeeText.getText().trim()));
		} catch (ParseException e)
		{
			patient.getAccount().setConsultationFee(Double.NaN);
		}
		// Type is taken from the combo only when the practice defines account types.
		if (typesComboModel != null)
		{
			patient.getAccount().setType((typesComboModel.getSelectedItem() == null) ? null : ((EnumValue) typesComboModel.getSelectedItem()).getKey());
		}
		refresh();
	}

	/**
	 * Collects address and patient validation results; validateAccount runs for its side effects
	 * on the account number and adds nothing to the result.
	 */
	@Override
	public ValidationResult validateModel()
	{
		EntityValidationSupport support = new EntityValidationSupport(this, "patientAccountDetails");
		if (addressPanel != null)
			support.addAll(addressPanel.validateModel());
		if (patient != null)
			support.addAll(patient.validate());
		validateAccount();
		return support.getResult();
	}

	/**
	 * On a cache failure the error is shown and the field stays blank, so commitChanges then
	 * returns false.
	 */
	private void generateNewAccNumber()
	{
		try
		{
			long newNumber = Practice.getInstance().getNextAccountNumber();
			accNoText.setText(Long.toString(newNumber));
		} catch (CacheException ce)
		{
			Application.showException(ce);
		}
	}

	private void validateAccount()
	{

		// Guard against re-entrant validation
		synchronized (validatingAccount)
		{
			// The early return sits outside the try, so a blocked call leaves the running call's
			// flag untouched.
			if (validatingAccount.get())
				return;
			else
				validatingAccount.set(true);
		}
		try
		{
			// Skipped while the user is still typing in the number field; it runs once focus has
			// left it.
			if (accNoText.hasFocus())
				return;
			Account account = patient.getAccount();
			String accNoStr = accNoText.getText().trim();
			if (accNoStr.length() == 0)
			{
				if (account.isNew())
				{
					if (account.getNumber() >= 0)
					{
						String accNo = Long.toString(account.getNumber());
						accNoText.setText(accNo);
						return;
					}
					else if (Practice.getInstance().isAutoGenerateAccNumbers())
					{
						generateNewAccNumber();
						return;
					}
					else
					{
						Application.showError("Account number required", "Account number missing");
						accNoText.requestFocus();
						return;
					}
				}
				int userchoice = JOptionPane.showConfirmDialog(this, "Do you want to create a new Account for this Patient?", "Create New Account",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (userchoice == JOptionPane.NO_OPTION)
					return;
				account = new Account();
				patient.setAccount(account);
				refresh();
				return;
			}
			// Non-numeric text throws NumberFormatException; the finally block still clears the
			// guard flag.
			long accNumber = Long.parseLong(accNoStr);
			// Negative numbers never match, so only an account that already has a number can skip
			// the lookup.
			if (account.getNumber() >= 0 && account.getNumber() == accNumber)
				return;
			Account fromDB = Account.getAccount(accNumber);
			if (fromDB == null)
			{
				if (account.isNew())
				{
					account.setNumber(accNumber);
					return;
				}
				else
				{
					int userchoice = JOptionPane.showConfirmDialog(this, "Do you want to create a new Account for this Patient?", "Create New Account",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Answering No keeps the current account, which is then reattached below.
					if (userchoice == JOptionPane.YES_OPTION)
					{
						account = new Account();
						account.setNumber(accNumber);
					}
				}
			}
			else
			{
				int userchoice = JOptionPane.showConfirmDialog(this, "An Account with this number already exists.\nDo you want to add this Patient to that Account?",
						"Add to Account", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (userchoice != JOptionPane.YES_OPTION)
				{
					accNoText.setText("");
					accNoText.requestFocus();
					return;
				}
				else
				{
					// Joining a stored account turns off contact defaults, so that account's own
					// contact values are shown after the refresh.
					account = fromDB;
					account.addMember(patient);
					defaultFromPatient = false;
				}
			}
			// Every path reaching here either keeps the current account or replaces it, and the
			// refresh then shows the account the patient now holds.
			patient.setAccount(account);
			refresh();
		} finally
		{
			validatingAccount.set(false);
		}
	}

}
