package za.co.galdafen.core.practice;

import com.jgoodies.validation.ValidationResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.core.common.BankDetails;
import za.co.galdafen.core.data.Strings;
import za.co.galdafen.core.preferences.Preferences;
import za.co.galdafen.core.preferences.PreferencesService;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.core.session.RegisterPracticeRequest;
import za.co.galdafen.core.session.RegisterPracticeResponse;
import za.co.galdafen.core.session.RemoteSettings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.datamanager.DataSet;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A practice is kept in three stores. The SQL row holds id, BHF number, name, type code, language,
 * UUID, data set id and organisation id. The settings file Practice{id}.cfg holds contact, bank
 * and mail details. The system preferences, keyed by UUID, hold billing and printing options. The
 * dirty flag controls the SQL write, and the upload flag blocks writing until the central server
 * has the changes.
 */
public final class Practice {
	private RemoteSettings settings = null;

	private static final String filePattern = "Practice{0}.cfg";

	/**
	 * Long.MIN_VALUE means the practice has no id yet. The write method refuses to save while the
	 * id still has this value, and read then opens settings with no file name.
	 */
	private long id = Long.MIN_VALUE;

	private String bhfNumber = null;

	private String name = null;

	private PracticeType type = null;

	private String language = null;

	private String uuid = null;

	private long organisationId = Long.MIN_VALUE;

	private Organisation organisation = null;

	private String typeCode = null;

	private String vatNumber = null;

	private BankDetails bankDetails = null;

	private String telNumber = null;

	private String adminTelNumber = null;

	private String fax = null;

	private String email = null;

	private boolean inBatchMode = false;

	private boolean waitForResponses = true;

	private boolean dispensingPractice = true;

	private boolean createPaymentNotifications = true;

	private double minimumStatementBalance = Double.NaN;

	private boolean statementShowDiagnosis;

	private boolean dispensingPrintLabels;

	private boolean accountsPrintLabels;

	private boolean printReceipts;

	private boolean useSlipPrinter;

	private boolean printInvoices;

	/**
	 * This is set only when read() completes without an exception. While it stays false, the lazy
	 * getters call read() again on every access.
	 */
	private boolean loaded = false;

	private boolean upload = false;

	/**
	 * This starts as true so that the first write of a new or loaded practice always issues the
	 * insert or update.
	 */
	private boolean dirty = true;

	private EmailSettings emailSettings = null;

	private DataSet dataset = null;

	private Preferences preferences = null;

	private String datasetId = null;

	/**
	 * Get the practice associated with a data set from the SQL database.
	 * 
	 * @return The practice of the data set, or null if there is none
	 * @throws SQLException
	 */
	public static Practice getPracticeForDataSet(final DataSet dataSet) throws SQLException {
		Practice practice = null;
		Connection connection = null;
		try {
			// The connection is read-only and is always closed in the finally block. A failure
			// while closing is logged and not thrown, so it never hides the query result or the
			// query's own exception.
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			final Object[][] dataset =
					ConnectionManager.getInstance()
							.executeQuery(connection,
									Strings.formatString("Practice.GetForDataSet", SQLUtils.valueToParam(dataSet.getId())));
			// Only the first row is used, and an empty result gives null.
			if (dataset.length > 0) {
				practice = new Practice();
				practice.readFromArray(dataset[0]);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (final SQLException e) {
					LogUtils.logException(e);
				} finally {
					connection = null;
				}
			}
		}
		return practice;
	}

	/**
	 * Get all the practices.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static final Practice[] getAll() throws SQLException {
		return readPractices(Strings.getString("Practice.GetAll"));
	}

	/**
	 * Get only Practices not associated with DataSets
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static Practice[] getAllWithoutDataSet() throws SQLException {
		return readPractices(Strings.formatString("Practice.GetAllWithoutDataSets"));
	}

	/**
	 * Get all the practices for a particular organisation
	 * 
	 * @param organisation
	 * @return
	 * @throws SQLException
	 */
	public static Practice[] getForOrganisation(final Organisation organisation)
			throws SQLException {
		return readPractices(Strings.formatString("Practice.GetForOrganisation",
				organisation.getId()));
	}

	/**
	 * Read all the data from an SQL statement.
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public static Practice[] readPractices(final String sql) throws SQLException {
		Connection connection = null;
		Practice[] practices;
		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			final Object[][] dataset = ConnectionManager.getInstance().executeQuery(connection, sql);
			// The array has one practice per row, so an empty result gives an empty array, never
			// null.
			practices = new Practice[dataset.length];
			for (int i = 0; i < practices.length; i++) {
				practices[i] = new Practice();
				practices[i].readFromArray(dataset[i]);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (final SQLException e) {
					LogUtils.logException(e);
				} finally {
					connection = null;
				}
			}
		}
		return practices;
	}

	/**
	 * Get the practice with the specified id from the database.
	 * 
	 * @param id
	 * @return
	 * @throws SQLException
	 */
	public static final Practice getPractice(final long id) throws SQLException {
		Practice practice = null;
		Connection connection = null;
		try {
			connection = ConnectionManager.getInstance().createReadOnlyConnection();
			final Object[][] dataset =
					ConnectionManager.getInstance()
							.executeQuery(connection,
									Strings.formatString("Practice.Get", SQLUtils.valueToParam(id)));
			if (dataset.length > 0) {
				practice = new Practice();
				practice.readFromArray(dataset[0]);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (final SQLException e) {
					LogUtils.logException(e);
				} finally {
					connection = null;
				}
			}
		}
		return practice;
	}

	/**
	 * Create a new practice with a fresh UUID for an organisation.
	 * 
	 * @param organisiation
	 *            The organisation the practice belongs to
	 * @return The new practice
	 */
	public static Practice create(Organisation organisiation) {
		Practice practice = new Practice();
		// A new practice gets its UUID here. That UUID later keys its preferences, while the id
		// stays unset until registration.
		practice.uuid = Utils.generateUUID();
		practice.setOrganisation(organisiation);

		return practice;
	}

	/**
	 * Instances come from create() or from the static loaders, which fill them with readFromArray.
	 */
	protected Practice() {

	}

	/**
	 * Register this practice with the central server
	 * 
	 * @param newPractice
	 *            The practice is new to the Central Server when this flag is true
	 * @return A {@link RegisterPracticeResponse} or null if the registration failed
	 * @throws IOException
	 */
	public RegisterPracticeResponse register(final boolean newPractice) throws IOException {
		final RegisterPracticeRequest request = new RegisterPracticeRequest(this, newPractice);
		final ServerResponse[] response = CommsSession.getInstance().sendRequest(request);
		RegisterPracticeResponse registerResponse = null;
		if (response != null) {
			for (int i = 0; i < response.length; i++) {
				// Every response is scanned and the last one of type 12 wins. Responses of any
				// other type are ignored.
				if (response[i].getType() == ServerResponse.MSG_TYPE_REGISTER_PRACTICE) {
					registerResponse = (RegisterPracticeResponse) response[i];
				}
			}
		}
		// A missing response or a negative id leaves both id and upload unchanged, and the
		// response is still returned to the caller.
		if ((registerResponse != null) && (registerResponse.getPracticeId() >= 0)) {
			id = registerResponse.getPracticeId();
			upload = false;
		}
		return registerResponse;
	}

	/**
	 * Write this practice out
	 * 
	 * @throws ValidationException
	 * 
	 * @throws SQLException
	 */
	public void write(Connection con) throws ValidationException, SQLException {
		// The checks run in a fixed order: field validation, then pending upload, then
		// registration. A ValidationException at any step means nothing has been written.
		final ValidationResult result = validate();
		if (result.hasErrors())
			throw new ValidationException(result);
		// Should have validated with server
		if (upload) {
			throw new ValidationException("The changes to the Practice must be uploaded first");
		}
		// Should have registered with server prior to this
		if (id == Long.MIN_VALUE) {
			throw new ValidationException("Practice is not registered");
		}
		if (dirty) {
			final String exists =
					Strings.formatString("Practice.Exists", SQLUtils.valueToParam(id));
			// The existence check decides between update and insert. Both templates receive the
			// same parameters in the same order, so any change to that order must be made to both.
			final String query =
					Strings.formatString(ConnectionManager.getInstance()
							.exists(con, exists) ? "Practice.Update" : "Practice.Insert",
							SQLUtils.valueToParam(id), SQLUtils.valueToParam(bhfNumber),
							SQLUtils.valueToParam(name), SQLUtils.valueToParam(typeCode),
							SQLUtils.valueToParam(language),
							SQLUtils.valueToParam(uuid), SQLUtils.valueToParam(datasetId), 
							SQLUtils.valueToParam(getOrganisation().getId()));
			ConnectionManager.getInstance().executeCommand(con, query);
		}
		// Settings and preferences are written even when the SQL row is not dirty. An IOException
		// is rethrown as a ValidationException carrying its message.
		try {
			writeProperties(con);
		} catch (final IOException e) {
			throw new ValidationException(e.getLocalizedMessage());
		}
	}

	/**
	 * Write the properties to the settings file & the practice preferences
	 * 
	 */
	private void writeProperties(Connection con) throws IOException {
		// Load the settings first if they have not been read yet
		if (settings == null)
			read();
		settings.putLong("ID", id);
		settings.putString("Number", bhfNumber);
		settings.putString("Name", name);
		settings.putString("VATNumber", vatNumber);
		settings.putString("TelNumber", telNumber);
		settings.putString("AdminTelNumber", adminTelNumber);
		settings.putString("Fax", fax);
		settings.putString("Email", email);
		try {
			getPreferences().putBoolean("Dispensing", dispensingPractice);
			getPreferences().putDouble("MinimumStatementBalance", minimumStatementBalance);
			getPreferences().putBoolean("StatementShowDiagnosis", statementShowDiagnosis);
			// The preference stores the online flag, which is the inverse of inBatchMode, matching
			// the negation in read().
			getPreferences().putBoolean("Billing.Online", !inBatchMode);
			getPreferences().putBoolean("Billing.WaitForResponses", waitForResponses);
			getPreferences().putBoolean("Dispensing.PrintLabels", dispensingPrintLabels);
			getPreferences().putBoolean("Accounts.PrintLabels", accountsPrintLabels);
			getPreferences().putBoolean("Billing.PrintInvoices", printInvoices);
			getPreferences().putBoolean("Payments.PrintReceipts", printReceipts);
			getPreferences().putBoolean("Payments.UseSlipPrinter", useSlipPrinter);
			getPreferences().putBoolean("Payments.CreateNotifications",
					createPaymentNotifications);
			// The preference changes are synced here. An SQLException is rethrown as an
			// IOException so that write() reports it as a validation failure.
			getPreferences().sync();
		} catch (final SQLException e) {
			throw new IOException(e);
		}

		// Null bank details remove the stored keys rather than writing empty values.
		if (bankDetails == null) {
			settings.remove("BankDetails.BankName");
			settings.remove("BankDetails.BranchName");
			settings.remove("BankDetails.BranchCode");
			settings.remove("BankDetails.AccountNo");
			settings.remove("BankDetails.AccountName");
			settings.remove("BankDetails.SwiftCode");
		} else {
			settings.putString("BankDetails.BankName", bankDetails.getBankName());
			settings.putString("BankDetails.BranchName", bankDetails.getBranchName());
			settings.putString("BankDetails.BranchCode", bankDetails.getBranchCode());
			settings.putString("BankDetails.AccountNo", bankDetails.getAccountNo());
			settings.putString("BankDetails.AccountName", bankDetails.getAccountName());
			settings.putString("BankDetails.SwiftCode", bankDetails.getSwiftCode());
		}

		// Null email settings likewise remove every mail key.
		if (emailSettings == null) {
			settings.remove("MailSettings.Sender");
			settings.remove("MailSettings.Subject");
			settings.remove("MailSettings.EmailContent");
			settings.remove("MailSettings.User");
			settings.remove("MailSettings.Password");
			settings.remove("MailSettings.Authentication");
			settings.remove("MailSettings.MailAccount");
			settings.remove("MailSettings.OutgoingMail");
		} else {
			settings.putString("MailSettings.Sender", emailSettings.getDisplayName());
			settings.putString("MailSettings.Subject", emailSettings.getSubject());
			settings.putString("MailSettings.EmailContent", emailSettings.getContent());
			settings.putString("MailSettings.User", emailSettings.getUserName());
			settings.putString("MailSettings.Password", emailSettings.getPassword());
			settings.putString("MailSettings.Authentication",
					Boolean.toString(emailSettings.isAuthenticationRequired()));
			settings.putString("MailSettings.MailAccount", emailSettings.getEmailAddress());
			settings.putString("MailSettings.OutgoingMail", emailSettings.getOutgoingMailServer());
		}
		// If we do not know the id yet then there is no point trying to save
		if (id >= 0) {
			final String fileName = MessageFormat.format(filePattern, id);
			settings.save(fileName, "Practice Settings");
		}
	}

	/**
	 * Get the name of the practice
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the BHF Number of the Practice
	 * 
	 * @return
	 */
	public String getBhfNumber() {
		return bhfNumber;
	}

	/**
	 * Get the VAT Number of the Practice.
	 * 
	 * @return
	 */
	public String getVatNumber() {
		return vatNumber;
	}

	/**
	 * Set the name of the practice
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(final String name) {
		// Name, BHF number, VAT number and type changes set upload as well as dirty. The other
		// setters set only dirty, or nothing at all.
		if (!Utils.equals(this.name, name)) {
			this.name = name;
			this.upload = true;
			this.dirty = true;
		}
	}

	/**
	 * Set the BHF Number of the practice
	 * 
	 * @param number
	 *            The number of the practice
	 */
	public void setBhfNumber(final String number) {
		if (!Utils.equals(number, bhfNumber)) {
			this.bhfNumber = number;
			this.upload = true;
			this.dirty = true;
		}
	}

	/**
	 * Set the VAT Number of the Practice
	 * 
	 * @param vatNumber
	 *            The VAT Number
	 */
	public void setVatNumber(final String vatNumber) {
		if (!Utils.equals(vatNumber, this.vatNumber)) {
			this.vatNumber = vatNumber;
			this.upload = true;
			this.dirty = true;
		}
	}

	/**
	 * Read the details of this practice from the settings file and the practice preferences
	 */
	private void read() {
		String fileName = null;
		// Before registration the file name stays null.
		if (id != Long.MIN_VALUE)
			fileName = MessageFormat.format(filePattern, id);
		settings = new RemoteSettings(fileName, true);
		try {
			// A missing file leaves every field at its current value and loaded stays false. Other
			// IO or SQL errors are only logged.
			settings.load();
			vatNumber = settings.getString("VATNumber", "");
			telNumber = settings.getString("TelNumber", "");
			adminTelNumber = settings.getString("AdminTelNumber", "");
			fax = settings.getString("Fax", "");
			email = settings.getString("Email", "");

			// Settings held in the practice preferences
			this.dispensingPractice = getPreferences().getBoolean("Dispensing", true);
			this.minimumStatementBalance = getPreferences().getDouble("MinimumStatementBalance",
					0.50d);
			this.statementShowDiagnosis = getPreferences().getBoolean("StatementShowDiagnosis",
					true);
			// Online billing is the default, so batch mode defaults to false.
			this.inBatchMode = !getPreferences().getBoolean("Billing.Online", true);
			this.waitForResponses = getPreferences().getBoolean("Billing.WaitForResponses", true);
			this.dispensingPrintLabels = getPreferences().getBoolean("Dispensing.PrintLabels",
					true);
			this.accountsPrintLabels = getPreferences().getBoolean("Accounts.PrintLabels", true);
			this.printInvoices = getPreferences().getBoolean("Billing.PrintInvoices", true);
			this.printReceipts = getPreferences().getBoolean("Payments.PrintReceipts", true);
			this.useSlipPrinter = getPreferences().getBoolean("Payments.UseSlipPrinter", false);
			this.createPaymentNotifications = getPreferences().getBoolean(
					"Payments.CreateNotifications", true);

			// A successful read always replaces emailSettings and bankDetails with new objects.
			// Keys that are absent become empty strings, so neither object is null after loading.
			emailSettings = new EmailSettings();
			emailSettings.setDisplayName(settings.getString("MailSettings.Sender", ""));
			emailSettings.setSubject(settings.getString("MailSettings.Subject", ""));
			emailSettings.setContent(settings.getString("MailSettings.EmailContent", ""));
			emailSettings.setUserName(settings.getString("MailSettings.User", ""));
			emailSettings.setPassword(settings.getString("MailSettings.Password", ""));
			emailSettings.setAuthenticationRequired(settings.getBoolean(
					"MailSettings.Authentication", false));
			emailSettings.setEmailAddress(settings.getString("MailSettings.MailAccount", ""));
			emailSettings.setOutgoingMailServer(settings.getString("MailSettings.OutgoingMail", ""));

			bankDetails = new BankDetails();
			bankDetails.setBankName(settings.getString("BankDetails.BankName", ""));
			bankDetails.setBranchName(settings.getString("BankDetails.BranchName", ""));
			bankDetails.setBranchCode(settings.getString("BankDetails.BranchCode", ""));
			bankDetails.setAccountNo(settings.getString("BankDetails.AccountNo", ""));
			bankDetails.setAccountName(settings.getString("BankDetails.AccountName", ""));
			bankDetails.setSwiftCode(settings.getString("BankDetails.SwiftCode", ""));
			loaded = true;
		} catch (final FileNotFoundException e) {
			// No file to load so do nothing;
		} catch (final IOException e) {
			LogUtils.logException(e);
		} catch (final SQLException e) {
			LogUtils.logException(e);
		}
	}

	/**
	 * Get the type of practice
	 * 
	 * @return the type
	 */
	public PracticeType getType() {
		// The type is computed from typeCode on first use and cached. A null typeCode leaves the
		// type null, and lookup errors are logged and also give null.
		if (type == null) {
			if (!loaded)
				read();
			try {
				if (typeCode != null)
					type = PracticeType.getType(typeCode);
				// This is a calculated field - so if it is null it is acceptable.
			} catch (final SQLException e) {
				Logger.getLogger(getClass().getName()).severe(e.getMessage());
				LogUtils.logException(e);
			}
		}
		return type;
	}

	/**
	 * Set the type of the practice
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(final PracticeType type) {
		if (!Utils.equals(type, this.type)) {
			dirty = true;
			upload = true;
			this.type = type;
			typeCode = (type == null) ? null : type.getTypeCode();
		}
	}

	/**
	 * Get the email account for the practice
	 * 
	 * @return
	 */
	public String getEmail() {
		// These getters load from storage only for a registered practice. Otherwise they return
		// the in-memory value.
		if (id >= 0 && !loaded)
			read();
		return email;
	}

	/**
	 * Get the telephone number for the practice
	 * 
	 * @return
	 */
	public String getTelNumber() {
		if (id >= 0 && !loaded)
			read();
		return telNumber;
	}

	/**
	 * Set the telephone number for the practice
	 * 
	 * @param telNumber
	 */
	public void setTelNumber(final String telNumber) {
		// The contact setters do not mark the practice dirty or pending upload. Their values still
		// reach the settings file because writeProperties always runs.
		this.telNumber = telNumber;
	}

	/**
	 * Get the telephone number to use when offline
	 * 
	 * @return
	 */
	public String getAdminTelNumber() {
		if (id >= 0 && !loaded)
			read();
		return adminTelNumber;
	}

	/**
	 * Set the telephone number to be used when the system is offline
	 * 
	 * @param adminTelNumber
	 */
	public void setAdminTelNumber(final String adminTelNumber) {
		this.adminTelNumber = adminTelNumber;
	}

	/**
	 * Get the fax number of the the practice
	 * 
	 * @return
	 */
	public String getFax() {
		if (id >= 0 && !loaded)
			read();
		return fax;
	}

	/**
	 * Set the fax number of the practice
	 * 
	 * @param fax
	 */
	public void setFax(final String fax) {
		this.fax = fax;
	}

	/**
	 * Set the email address of the practice
	 * 
	 * @param email
	 */
	public void setEmail(final String email) {
		this.email = email;
	}

	/**
	 * Is this a dispensing
	 * 
	 * @return
	 */
	public boolean isDispensingPractice() {
		if (id >= 0 && !loaded)
			read();
		return dispensingPractice;
	}

	/**
	 * 
	 * Are claims processed in batches rather than online
	 * 
	 * @return
	 */
	public boolean isInBatchMode() {
		if (id >= 0 && !loaded)
			read();
		return inBatchMode;
	}

	/**
	 * Return the id used by the SQL database
	 * 
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set the dispensing status of the practice
	 * 
	 * @param dispensingPractice
	 *            the dispensingPractice to set
	 */
	public void setDispensingPractice(final boolean dispensingPractice) {
		this.dispensingPractice = dispensingPractice;
	}

	/**
	 * 
	 * Set whether claims are processed in batches rather than online
	 * 
	 * @param batchMode
	 *            the inBatchMode to set
	 */
	public void setInBatchMode(final boolean batchMode) {
		this.inBatchMode = batchMode;
	}

	/**
	 * The column order must match the SQL select templates: id, BHF number, name, type code,
	 * language, UUID, data set id, organisation id.
	 */
	private void readFromArray(final Object[] data) {
		int row = 0;
		id = SQLUtils.fieldToLong(data[row++]);
		bhfNumber = SQLUtils.fieldToString(data[row++]);
		name = SQLUtils.fieldToString(data[row++]);
		typeCode = SQLUtils.fieldToString(data[row++]);
		language = SQLUtils.fieldToString(data[row++]);
		uuid = SQLUtils.fieldToString(data[row++]);
		datasetId = SQLUtils.fieldToString(data[row++]);
		organisationId = SQLUtils.fieldToLong(data[row++]);
	}

	/**
	 * Should payment notifications be created
	 * 
	 * @return True if they should be created for the practice
	 */
	public boolean createPaymentNotifications() {
		return createPaymentNotifications;
	}

	/**
	 * Set whether payment notifications should be created
	 * 
	 * @param createPaymentNotifications
	 *            The value for createPaymentNotifications
	 */
	public void setCreatePaymentNotifications(final boolean createPaymentNotifications) {
		// These option setters mark the practice dirty only, so they never block write() by
		// requiring an upload.
		if (this.createPaymentNotifications == createPaymentNotifications) {
			return;
		}
		this.createPaymentNotifications = createPaymentNotifications;
		dirty = true;
	}

	/**
	 * Reload the settings of the practice from the settings file and preferences
	 */
	public void reset() {
		read();
	}

	/**
	 * Should claims processing be held up by waiting for response files from the Medical Schemes
	 * 
	 * @return true if claims processing must wait
	 */
	public boolean waitForResponses() {
		return waitForResponses;
	}

	/**
	 * Should claims processing be held up by waiting for response files from the Medical Schemes
	 * 
	 * @param waitForResponses
	 *            The value for waitForResponses
	 */
	public void setWaitForResponses(final boolean waitForResponses) {
		if (this.waitForResponses == waitForResponses) {
			return;
		}
		this.waitForResponses = waitForResponses;
		dirty = true;
	}

	/**
	 * Get the bank details of the practice
	 * 
	 * @return
	 */
	public BankDetails getBankDetails() {
		return bankDetails;
	}

	/**
	 * Set the bank details of the practice - if there is any set that the data has been changed,
	 * even if the values are the same if the object has changed
	 * 
	 * @param bankDetails
	 */
	public void setBankDetails(final BankDetails bankDetails) {
		// Passing null always marks the practice dirty. A non-null value is skipped only when it
		// equals the current details.
		if (bankDetails != null && Utils.equals(this.bankDetails, bankDetails)) {
			return;
		}
		this.bankDetails = bankDetails;
		dirty = true;
	}

	/**
	 * Get a list of the practice types that have had mappings activated
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static PracticeType[] getAvailablePracticeTypes() throws SQLException {
		return PracticeType.getAvailableTypes();
	}

	/**
	 * Does this practice use Specialist tariffs
	 * 
	 * @return True if this practice can use specialist tariffs
	 */
	public final boolean isSpecialist() {
		// This depends on getType(), which returns null when typeCode is null.
		return getType().isSpecialist();
	}

	public double getMinimumStatementBalance() {
		return minimumStatementBalance;
	}

	public void setMinimumStatementBalance(final double minimumStatementBalance) {
		// NaN never equals itself, so setting NaN always marks the practice dirty.
		if (this.minimumStatementBalance == minimumStatementBalance) {
			return;
		}
		this.minimumStatementBalance = minimumStatementBalance;
		dirty = true;
	}

	public boolean getStatementShowDiagnosis() {
		return statementShowDiagnosis;
	}

	public void setStatementShowDiagnosis(boolean statementShowDiagnosis) {
		if (this.statementShowDiagnosis == statementShowDiagnosis) {
			return;
		}
		this.statementShowDiagnosis = statementShowDiagnosis;
		dirty = true;
	}

	/**
	 * Get the default value for print labels
	 * 
	 * @return
	 */
	public boolean isAccountsPrintLabels() {
		if (!loaded)
			read();
		return accountsPrintLabels;
	}

	/**
	 * Get the default value for print labels
	 * 
	 * @return
	 */
	public boolean isDispensingPrintLabels() {
		if (!loaded)
			read();
		return dispensingPrintLabels;
	}

	/**
	 * Is the default value to print out invoices
	 * 
	 * @return
	 */
	public boolean isPrintInvoices() {
		if (!loaded)
			read();
		return printInvoices;
	}

	/**
	 * Is the default value to print out receipts
	 * 
	 * @return
	 */
	public boolean isPrintReceipts() {
		if (!loaded)
			read();
		return printReceipts;
	}

	/**
	 * Should a slip printer be used to print invoices
	 * 
	 * @return
	 */
	public boolean isUseSlipPrinter() {
		if (!loaded)
			read();
		return useSlipPrinter;
	}

	public void setAccountsPrintLabels(boolean accountsPrintLabels) {
		if (this.accountsPrintLabels == accountsPrintLabels) {
			return;
		}
		this.accountsPrintLabels = accountsPrintLabels;
		dirty = true;
	}

	public void setDispensingPrintLabels(boolean dispensingPrintLabels) {
		if (this.dispensingPrintLabels == dispensingPrintLabels) {
			return;
		}
		this.dispensingPrintLabels = dispensingPrintLabels;
		dirty = true;
	}

	public void setPrintInvoices(boolean printInvoices) {
		if (this.printInvoices == printInvoices) {
			return;
		}
		this.printInvoices = printInvoices;
		dirty = true;
	}

	public void setPrintReceipts(boolean printReceipts) {
		if (this.printReceipts == printReceipts) {
			return;
		}
		this.printReceipts = printReceipts;
		dirty = true;
	}

	public void setUseSlipPrinter(boolean useSlipPrinter) {
		if (this.useSlipPrinter == useSlipPrinter) {
			return;
		}
		this.useSlipPrinter = useSlipPrinter;
		dirty = true;
	}

	public boolean isReferralRequired() {
		if (!loaded)
			read();
		return getType().isReferralRequired();
	}

	public void setPracticeId(long id) {
		if (this.id == id) {
			return;
		}
		this.id = id;
		dirty = true;
	}

	/**
	 * Get the Email Settings that are used to send out emails to patients
	 * 
	 * @return
	 */
	public EmailSettings getEmailSettings() {
		if (!loaded)
			read();
		// A copy is returned, so changes to it have no effect until it is passed to
		// setEmailSettings.
		return emailSettings == null ? null : emailSettings.copy();
	}

	/**
	 * Set the EmailSettings that should be used by the practice to send out emails to patients
	 * 
	 * @param emailSettings
	 */
	public void setEmailSettings(EmailSettings emailSettings) {
		if (emailSettings != null && Utils.equals(this.emailSettings, emailSettings)) {
			return;
		}
		this.emailSettings = emailSettings;
		dirty = true;
	}

	/**
	 * Get the Dataset associated with the Practice
	 * 
	 * @return
	 * @throws SQLException
	 */
	public DataSet getDataset() throws SQLException {
		if (!loaded)
			read();
		if (dataset == null)
			dataset = DataSet.getDataSetForPractice(id);
		return dataset;
	}

	/**
	 * Assign a DataSet to the practice
	 * 
	 * @param dataset
	 */
	public void setDataSet(final DataSet dataset) {
		if (!loaded)
			read();
		if (dataset != null && Utils.equals(this.dataset, dataset)) {
			return;
		}
		this.dataset = dataset;
		// The data set id is the value stored in the SQL row, and null clears it.
		this.datasetId = dataset == null ? null : dataset.getId();
		dirty = true;
	}

	public double getAnaestheticMultiplier(final int duration) {
		return getType().getAnaestheticMultiplier(duration);
	}

	public String getUUID() {
		return uuid;
	}

	/**
	 * Validate the practice information
	 * 
	 * @return
	 */
	public ValidationResult validate() {
		final EntityValidationSupport result = new EntityValidationSupport(this, "Practice");
		if (!ValidationUtils.isBlank(this.bhfNumber)) {
			// A BHF number is accepted only with exactly 7 or 13 characters.
			if (this.bhfNumber.length() != 7 && this.bhfNumber.length() != 13)
				result.addError("BHF Number", "BHF Number is invalid");
		} else {
			result.addError("BHF Number", "BHF Number is a mandatory field");
		}
		if (ValidationUtils.isBlank(this.name))
			result.addError("Name", "Name is a mandatory field");
		if (ValidationUtils.isBlank(this.vatNumber))
			result.addError("VATNo", "VAT Number is a mandatory field");
		if (ValidationUtils.isBlank(this.telNumber))
			result.addError("TelNo", "Tel Number is a mandatory field");
		if (!ValidationUtils.isBlank(this.email) && !ValidationUtils.isValidEmailAddress(this.email))
			result.addWarning("Email", "Email Address is invalid");
		// Calling getType() here may trigger a read from the settings file and preferences.
		if (getType() == null || ValidationUtils.isBlank(getType().toString()))
			result.addError("Type", "Type is a mandatory field");
		// Bank details are validated only when present and not empty.
		if (this.bankDetails != null && !this.bankDetails.isEmpty())
			result.addAll(this.bankDetails.validate());

		return result.getResult();
	}

	/**
	 * Make a copy of this practice
	 * 
	 * @return
	 */
	public Practice copy() {
		final Practice copy = new Practice();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Copy the data from another practice
	 * 
	 * @param practice
	 */
	public void copyFrom(final Practice practice) {
		// This is a shallow copy. Settings, bank details, email settings and the data set are
		// shared with the source. Dirty, preferences and the organisation object are not copied,
		// so a fresh copy is dirty and loads its organisation again by id.
		accountsPrintLabels = practice.accountsPrintLabels;
		adminTelNumber = practice.adminTelNumber;
		bankDetails = practice.bankDetails;
		bhfNumber = practice.bhfNumber;
		createPaymentNotifications = practice.createPaymentNotifications;
		dataset = practice.dataset;
		dispensingPractice = practice.dispensingPractice;
		dispensingPrintLabels = practice.dispensingPrintLabels;
		email = practice.email;
		emailSettings = practice.emailSettings;
		fax = practice.fax;
		id = practice.id;
		inBatchMode = practice.inBatchMode;
		loaded = practice.loaded;
		minimumStatementBalance = practice.minimumStatementBalance;
		name = practice.name;
		printInvoices = practice.printInvoices;
		printReceipts = practice.printReceipts;
		settings = practice.settings;
		statementShowDiagnosis = practice.statementShowDiagnosis;
		telNumber = practice.telNumber;
		type = practice.type;
		typeCode = practice.typeCode;
		useSlipPrinter = practice.useSlipPrinter;
		vatNumber = practice.vatNumber;
		waitForResponses = practice.waitForResponses;
		this.organisationId = practice.organisationId;
		this.upload = practice.upload;
		this.datasetId = practice.datasetId;
		this.uuid = practice.uuid;
		this.language = practice.language;
	}

	/**
	 * Get the system preferences of the practice, keyed by its UUID.
	 * 
	 * @return The {@link Preferences} for the practice
	 */
	public Preferences getPreferences() throws SQLException {
		// The preferences are cached on first use, keyed by "UUID." plus the UUID. A null UUID
		// yields the key "UUID.null".
		if (preferences == null)
			preferences =
					PreferencesService.getInstance().getSystemPreferences("UUID." + getUUID());
		return preferences;
	}

	/**
	 * Get the Organisation
	 * 
	 * @return
	 */
	public Organisation getOrganisation() throws SQLException {
		// The organisation is loaded lazily by id and stays null while no id is known.
		if (organisation == null && organisationId != Long.MIN_VALUE) {
			organisation = Organisation.getOrganisation(organisationId);
		}
		return organisation;
	}

	/**
	 * Set the Organisation
	 * 
	 * @param organisation2
	 */
	public void setOrganisation(Organisation organisation2) {
		if (organisation2 != null && Utils.equals(organisation, organisation2)) {
			return;
		}
		organisation = organisation2;
		// Clearing the organisation resets its id to the unset marker.
		organisationId = (organisation2 == null) ? Long.MIN_VALUE : organisation2.getId();
		dirty = true;
	}

	/**
	 * Update the practice's SQL Id from the remote server when the data was uploaded to the server
	 * 
	 * @param practiceData
	 *            The data received from the central server
	 */
	public void updateFromRemoteServer(final RegisterPracticeResponse.PracticeData practiceData) {
		// This takes the server's id without checking it and clears the pending upload.
		this.id = practiceData.id;
		this.upload = false;
	}

	public boolean canDoAnaesthetics() {
		return getType().canDoAnaesthetics();
	}

	public String getLanguage() {
		// This always returns "ENGLISH" whatever the stored language field holds.
		return "ENGLISH";
	}

	/**
	 * Practices cannot do dispensing.
	 * 
	 * @return False
	 */
	public boolean canDispense() {
		return false;
	}

	/**
	 * Does the practice have changes that need to be uploaded to the Central Server
	 * 
	 * @return true if it has not been uploaded
	 */
	public boolean isUpLoadRequired() {
		return upload;
	}

	@Override
	public String toString() {
		// The result is null when no name has been set.
		return getName();
	}
}
