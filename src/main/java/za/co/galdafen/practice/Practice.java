/*
 * Holds one practice's settings: identity, contact details, billing, printing and stock flags,
 * email and SMS settings, and its doctors. read() fills the fields lazily from a Properties file
 * named by filePattern in the application folder, decrypted through Encryptor's default cipher,
 * and from CacheManager queries for the active flag and the doctor list. writeProperties() copies
 * the fields back into the same Properties object and stores it encrypted, and write(Connection)
 * also pushes identity changes to the central server, writes the doctors and inserts or updates
 * the PRACTICEGROUP row. Setters for name, number, VAT number and type raise the upload flag that
 * drives that server call. Static getPractice caches loaded practices by id, and the remaining
 * methods hand out sequence numbers from CacheManager and validate the entered details.
 */
package za.co.galdafen.practice;

import com.jgoodies.validation.ValidationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.common.BankDetails;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.comms.old.RegisterPracticeRequest;
import za.co.galdafen.comms.old.RegisterPracticeResponse;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.ui.Parameters;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Represents a practitioner's practice. The practice class contains all the
 * practice specific information for a doctor's practice.
 * 
 */
public final class Practice
{
	public final static String META_PRACTICE = "za.co.galdafen.Practice";

	/**
	 * Practices loaded by getPractice, keyed by id. Only instances whose read() succeeded are
	 * stored, so a practice with no file is looked up again on every call. Access goes through the
	 * synchronized static getPractice.
	 */
	private static final HashMap<Long, Practice> practices = new HashMap<Long, Practice> (5);

	/**
	 * Backing store for the settings file, created by read() or createNewPractice().
	 * writeProperties only sets or removes the keys it knows, so other keys loaded from the file
	 * survive a round trip. It is null until one of those two methods has run.
	 */
	private Properties properties;

	/**
	 * MessageFormat pattern whose {0} is the practice id, e.g. id 7 gives Practice7.cfg.
	 * MessageFormat formats numbers with the default locale's grouping, so id 1234 becomes
	 * Practice1,234.cfg in an English locale.
	 */
	private static final String filePattern = "Practice{0}.cfg";

	public static final String TYPE_ANA = "10";

	/**
	 * The type code used as the default for typeCode and for a missing Type key. Comparisons
	 * against it decide isSpecialist and the anaesthetic multiplier.
	 */
	public static final String TYPE_GP = "14";

	public static final String TYPE_RADIOLOGIST = "38";

	public static final String TYPE_PHYSIOTHERAPIST = "72";

	public static final String TYPE_AUDIOLOGIST = "82";
	
	/**
	 * Medical Oncology
	 */
	public static final String TYPE_MEDICAL_ONCOLOGY = "23";
	
	/**
	 * Radiation Oncology
	 */
	public static final String TYPE_RADIATION_ONCOLOGY = "40";
	
	/**
	 * Public key for the referring-doctor flag. read() defaults it to true when the key is absent.
	 */
	public static final String KEY_REFERRING_DOCTOR_ACTIVE = "Billing.ReferringDoctorActive";

	/**
	 * The practice set through setInstance. getPractice returns it directly when the requested id
	 * matches, bypassing the practices map.
	 */
	private static Practice instance = null;

	/**
	 * Long.MIN_VALUE until read() loads it, or until setPracticeId or getPractices sets it. A
	 * negative id means the practice is not registered: write skips doctors and the group row,
	 * writeProperties skips the file, and getAddress skips the lazy read.
	 */
	private long id = Long.MIN_VALUE;
	/**
	 * Name, number, VAT number and type code are the fields sent to PRACTICEGROUP, and changes to
	 * them mark the practice for upload.
	 */
	private String number = "";
	private String name = "";
	private String vatNumber = "";
	private String typeCode = TYPE_GP;

	/**
	 * PracticeType resolved lazily from typeCode by getType. setType keeps the object and the code
	 * in step.
	 */
	private PracticeType type;

	/**
	 * Replaced by the Practice.IsActive query in read(). It stays true if that query is never
	 * reached.
	 */
	private boolean active = true;

	private BankDetails bankDetails;

	private Address address;

	private String telNumber = "";
	private String adminTelNumber = "";
	private String fax = "";
	private String email = "";
	private String website = "";

	/**
	 * Every doctor from the Practice.GetDoctors query, deleted ones included, keyed by doctor id.
	 */
	private HashMap<Long, Doctor> doctors;
	/**
	 * The subset of doctors whose isDeleted() is false. It is the same set as doctors after
	 * setDoctors.
	 */
	private HashMap<Long, Doctor> currentDoctors;

	/**
	 * Both rates are reset to "STANDARD*" on every read() and are never written to the file, so
	 * setter values last only for the session.
	 */
	private String defaultPrivateChargeRate;
	private String defaultMedAidChargeRate;

	protected String strAddr;
	/**
	 * Filled on first use from the practice type by getDefaultConsultationCode and then cached.
	 */
	private String defaultConsultationCode;

	/**
	 * Persisted inverted as Billing.Online, so true here is stored as "false".
	 */
	private boolean inBatchMode = false;

	/**
	 * Should the practice wait for responses from the medical aids?
	 */
	private boolean waitForResponses = true;

	/**
	 * Is this a dispensing practice?
	 */
	private boolean dispensingPractice = true;

	/**
	 * Create payment notifications?
	 */
	private boolean createPaymentNotifications = true;

	/**
	 * Should the practice bill capitation accounts as if they are private accounts?
	 */
	private boolean billCapitationAsPrivate = false;
	/**
	 * The flags from here down are each stored under a fixed key by writeProperties and restored
	 * by read() with their own defaults. Those defaults can differ from the initial values below,
	 * so a file lacking a key can change a flag on reload.
	 */
	private boolean patLiableOnAllRemittances = false;
	private boolean defaultFocusToFilingRef = false;
	private boolean onePatientPerAccount = false;
	private boolean scriptOnlyStockWarnings = false;
	private boolean dosageInstructionsInStock = false;
	private boolean shouldDefaultDoctor = true;
	private boolean printRegistrationForm = false;
	private boolean overrideMAPrice = true;
	private boolean isAutoGenerateAccNumbers = true;

	/**
	 * Derived from the type code in read(): 0.8 for the GP code, otherwise 1.0. The
	 * AnaestheticMultiplier key is written but not read back.
	 */
	private double anaestheticMultiplier;
	private double minimumStatementBalance;
	private boolean statementShowDiagnosis;

	private boolean overideStatementNotes = false;
	/**
	 * Null when the file has no Billing.defaultPrivatePatientOption key. writeProperties stores
	 * null as "", so after a save and reload the value is an empty string.
	 */
	private String defaultPrivatePatientOption = null;

	/**
	 * Becomes true only when read() gets through the file and the IsActive query without an
	 * exception, or when createNewPractice sets it. Lazy getters call read() while it is false.
	 */
	private boolean loaded = false;
	/**
	 * Set when a server-held field (name, number, VAT number, type) changes. Cleared by
	 * write(Connection) after a successful send, or by register().
	 */
	private boolean upload = false;
	/**
	 * The print flags from here to printInvoices, plus rateUsedAsMedicalAidPrice, come from
	 * getLocalOrGlobalFlag. A file value wins over the global Parameters value.
	 */
	private boolean dispensingPrintLabels;
	private boolean dispensingSummaryLabel;
	private boolean accountsPrintLabels;
	private boolean printJournalSlips;
	private boolean printReceipts;
	private boolean useSlipPrinter;
	private boolean printInvoices;
	private boolean rateUsedAsMedicalAidPrice = false;
	/**
	 * Filled by read(). getEmailSettings hands out copies, so changes must go back through
	 * setEmailSettings.
	 */
	private EmailSettings emailSettings;
	private SMSSettings smsSettings;
	private int warningsAtDays;
	private boolean isStockDisabled;
	private boolean isCPT4;
	private boolean referringDoctorActive;
	private String prefix;
	/**
	 * The copy counts are stored as strings. writeProperties writes "1" for a null value and
	 * read() defaults a missing key to "1".
	 */
	private String invoiceCopies = "1";
	private String statementCopies = "1";
	private String dispensingLabelCopies = "1";
	public boolean useAbbreviations = true;
	private boolean defaultLanguage = false;

	private boolean showRepeatsOnScript = false;
	/**
	 * Created by getSettings on first use, from a file named with the id at that moment. It is
	 * saved on every writeProperties call.
	 */
	private Settings settings = null;
	
	private boolean isStartPrintingWithoutPrompt;
	
	private boolean isOutstandingBillsOnly;
	
	private boolean isAllBills;
	
	private boolean isShowFullPatientDetails;
	
	private boolean isShowFullBillDetail;
	
	private boolean isPrintScript;
	
	private boolean isEmailInvoice;
	
	private boolean isBackgroundLabelPrinting;
	
	/**
	 * Interest charge gap in days
	 */
	private int interestChargeGapInDays = 28;
	
	/**
	 * WCA registration number.
	 */
	private String wcaRegNo;
	
	private boolean ignoreMAPaymentsOnInvoiceTotals;
	
	private boolean isA5Script;
	
	/**
	 * Is the practice VAT registered
	 */
	private boolean isVatRegistered;
	
	private boolean isReasonRequired;
	
	private boolean isValidOperatorRequired;
	
	/**
	 * Adapts a practice to the shared ContactDetails interface. Each getter delegates to the
	 * practice when called, so later edits to the practice show through. Tel1 maps to the admin
	 * number and Tel2 to the main number.
	 */
	public static class ContactDetails implements za.co.galdafen.common.ContactDetails
	{
		private Practice practice;
		
		/**
		 * Only getContactDetails creates instances, one per practice.
		 */
		private ContactDetails(Practice practice)
		{
			this.practice = practice;
		}
			
		
		public Address getPostalAddress()
		{			
			return practice.getAddress();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String getCellNumber()
		{
			// The practice stores no cell number, so this is always null.
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String getEmail()
		{
			return practice.getEmail();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String getFaxNumber()
		{	
			return practice.getFax();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String getTel1()
		{			
			// Tel1 is the admin line, not the main telephone number. Tel2 below returns the main
			// number.
			return practice.getAdminTelNumber();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getTel2()
		{			
			return practice.getTelNumber();
		}

	}
	
	/**
	 * Created lazily by getContactDetails and reused afterwards.
	 */
	private ContactDetails contactDetails;
	
	private boolean isClaimSubmissionDisabled;
		
	private boolean isShowZeroAmountsOnAccountStatement;

	private boolean isSinglePageRegistrationForm;
	
	private double underPaymentAutoWriteOffAmount;
	
	private double overPaymentAutoWriteOffAmount;
	
	private boolean waitForScheduledReports;
	
	/**
	 * Instances come from createNewPractice, getPractice or getPractices. Each of these sets the
	 * state the lazy getters rely on in its own way.
	 */
	protected Practice()
	{
		super();
	}



	/**
	 * Writes changes to the practice.
	 * 
	 */
	public void write()
	{
		// Opens its own connection and turns autocommit off, so the doctor rows and the
		// PRACTICEGROUP row commit or roll back together. Any failure is rolled back and shown to
		// the user through Application.showException instead of being thrown, so callers cannot
		// tell success from failure. The server update and the settings file happen outside this
		// transaction and are not undone by the rollback.
		Connection conn = null;

		try
		{
			conn = CacheManager.createConnection();
			conn.setAutoCommit(false);
			
			write(conn);
			
			conn.commit();

		}
		catch (final Exception e)
		{
			if (conn != null)
				try
				{
					conn.rollback();
				}
				catch (final SQLException e1)
				{
					LogUtils.logException(e1);
				}

			Application.showException(e);
		}
		finally
		{
			if (conn != null)
				try
				{
					// Closing happens on every path. A close failure is only logged.
					conn.close();
					conn = null;
				}
				catch (final SQLException e1)
				{
					LogUtils.logException(e1);
				}
		}
	}

	/**
	 * Writes changes to the practice.
	 */
	public void write(final Connection conn) throws ValidationException, IOException
	{
		// Order matters: the server is contacted first, and only when upload is set. A null
		// response aborts before anything local is written. After that the flag is cleared, the
		// file is saved, the doctors are written, and finally the group row.
		try
		{
			if (upload)
			{
				// The false argument is the temp flag of RegisterPracticeRequest, the same flag
				// register(boolean) passes through.
				final RegisterPracticeRequest request = new RegisterPracticeRequest(this, false);
				final RegisterPracticeResponse response = (RegisterPracticeResponse) CommsSession.getInstance().simpleSendRequest(request);

				if (response == null)
					throw new IOException("Failed to update the Central Server.");
			}

			// Cleared before the local writes, so if writeProperties or a doctor write fails, the
			// next write will not resend the server update.
			upload = false;

			writeProperties();

			// Doctors are written only for a registered practice. setPractice links each doctor to
			// this instance before it is written.
			if (id >= 0)
			{
				for (final Doctor doctor : doctors.values())
				{
					doctor.setPractice(this);
					doctor.write(conn);
				}
			}
		}
		catch (final IOException e)
		{
			// Server and file IOExceptions reach the caller as a ValidationException carrying only
			// the message. Exceptions thrown by the database commands below are not wrapped.
			throw new ValidationException(e.getLocalizedMessage());
		}

		// An unregistered practice has no PRACTICEGROUP row to maintain.
		if (id < 0)
			return;
		
		// Positional parameters for the group statements, in the order id, name, typeCode, number,
		// vatNumber. Both templates receive the same array.
		final Object[] params =
		{ SQLUtils.valueToParam(Long.valueOf(id)), SQLUtils.valueToParam(name), SQLUtils.valueToParam(typeCode), SQLUtils.valueToParam(number), SQLUtils.valueToParam(vatNumber) };

		// Insert-or-update: an existing PRACTICEGROUP row for this id is updated, otherwise one is
		// added, and both statements run on the caller's connection.
		if (!CacheManager.exists("PRACTICEGROUP", "PRACTICEID", SQLUtils.valueToParam(Long.valueOf(id))))
			CacheManager.executeCommand(conn, Strings.formatString("Practice.AddToGroup", params));
		else
			CacheManager.executeCommand(conn, Strings.formatString("Practice.UpdateGroup", params));
	}
	
	/**
	 * @throws IOException
	 */
	private CipherOutputStream writeProperties() throws IOException
	{
		// Copies every field into properties, writes the encrypted file when the id is
		// non-negative, then saves the Settings file. It returns the stream it used, already
		// closed, or null when no file was written; callers here ignore the result. properties
		// must be non-null before this is called.
		CipherOutputStream out = null;
		
		try
		{
			properties.setProperty("Number", number);
			properties.setProperty("Type", typeCode);
			properties.setProperty("Name", name);
			properties.setProperty("VATNumber", vatNumber);
			properties.setProperty("TelNumber", telNumber);
			properties.setProperty("AdminTelNumber", adminTelNumber);
			properties.setProperty("Fax", fax);
			properties.setProperty("Email", email);
			properties.setProperty("Website", website);
			properties.setProperty("Address", address.writeToString());

			// Removing the key makes the next read() set bankDetails to null rather than parse an
			// empty value.
			if (bankDetails == null)
				properties.remove("BankDetails");
			else
				properties.setProperty("BankDetails", bankDetails.writeToString());

			properties.setProperty("ID", Long.toString(id));
			properties.setProperty("Dispensing", Boolean.toString(dispensingPractice));
			properties.setProperty("MinimumStatementBalance", Double.toString(minimumStatementBalance));
			properties.setProperty("StatementShowDiagnosis", Boolean.toString(statementShowDiagnosis));
			properties.setProperty("AnaestheticMultiplier", Double.toString(anaestheticMultiplier));
			// Stored inverted: inBatchMode true is written as Billing.Online=false.
			properties.setProperty("Billing.Online", Boolean.toString(!inBatchMode));
			properties.setProperty("Billing.WaitForResponses", Boolean.toString(waitForResponses));
			properties.setProperty("Billing.RatesUsedForMAPrice", Boolean.toString(rateUsedAsMedicalAidPrice));
			
			properties.setProperty("Billing.BillCapitationAsPrivate", Boolean.toString(billCapitationAsPrivate));
			properties.setProperty("Billing.PatLiableOnAllRemittances", Boolean.toString(patLiableOnAllRemittances));
			properties.setProperty("DefaultFocusToFilingRef", Boolean.toString(defaultFocusToFilingRef()));
			properties.setProperty("OnePatientPerAccount", Boolean.toString(onePatientPerAccount));
			properties.setProperty("ScriptOnlyStockWarnings", Boolean.toString(scriptOnlyStockWarnings));
			properties.setProperty("DosageInstructionsInStock", Boolean.toString(dosageInstructionsInStock));
			properties.setProperty("DefaultDoctor", Boolean.toString(shouldDefaultDoctor));
			properties.setProperty("RegistrationForm", Boolean.toString(printRegistrationForm));

			properties.setProperty("Dispensing.PrintLabels", Boolean.toString(dispensingPrintLabels));

			properties.setProperty("Dispensing.PrintSummaryLabels", Boolean.toString(dispensingSummaryLabel));
			properties.setProperty("LabelPrinting.InBackground", Boolean.toString(isBackgroundLabelPrinting));

			properties.setProperty("Accounts.PrintLabels", Boolean.toString(accountsPrintLabels));

			properties.setProperty("Journal.PrintJournalSlips", Boolean.toString(printJournalSlips));
			properties.setProperty("Billing.PrintInvoices", Boolean.toString(printInvoices));
			properties.setProperty("Payments.PrintReceipts", Boolean.toString(printReceipts));
			properties.setProperty("Payments.UseSlipPrinter", Boolean.toString(useSlipPrinter));
			properties.setProperty("Stock.isStockDisabled", Boolean.toString(isStockDisabled));
			properties.setProperty("Billing.isClaimSubmissionDisabled", Boolean.toString(isClaimSubmissionDisabled));
			properties.setProperty("Billing.overrideMAPrice", Boolean.toString(overrideMAPrice));
			properties.setProperty("Invoice.ignoreMAPaymentsOnInvoiceTotals", Boolean.toString(ignoreMAPaymentsOnInvoiceTotals));
			properties.setProperty("Scripting.isA5Script", Boolean.toString(isA5Script));

			properties.setProperty("Billing.isCPT4", Boolean.toString(isCPT4));

			properties.setProperty(KEY_REFERRING_DOCTOR_ACTIVE, Boolean.toString(referringDoctorActive));

			// A null prefix or WCA number is written as "", which read() then returns as ""
			// instead of null.
			properties.setProperty("Registration.prefix", prefix == null ? "" : prefix);
			properties.setProperty("Registration.wcaRegNo", wcaRegNo == null ? "" : wcaRegNo);

			properties.setProperty("Statements.OverideNotes", Boolean.toString(overideStatementNotes));
			properties.setProperty("Billing.defaultPrivatePatientOption", defaultPrivatePatientOption == null ? "" : defaultPrivatePatientOption);
			
			// read() uses this exact key string, so changing it in only one place loses the
			// setting on reload.
			properties.setProperty("Jounals.isReasonRequired", Boolean.toString(isReasonRequired));
			
			properties.setProperty("Billing.isValidOperatorRequired", Boolean.toString(isValidOperatorRequired));

			properties.setProperty("WarningAtDays", Integer.toString(warningsAtDays));

			// Null copy counts are written as "1", matching the default read() uses.
			properties.setProperty("Billing.InvoiceCopies", invoiceCopies == null ? "1" : invoiceCopies);
			properties.setProperty("Billing.DispensingLabelCopies", dispensingLabelCopies == null ? "1" : dispensingLabelCopies);
			properties.setProperty("Billing.StatementCopies", statementCopies == null ? "1" : statementCopies);
			properties.setProperty("Billing.useAbbreviations", Boolean.toString(useAbbreviations));
			properties.setProperty("Registration.defaultLanguage", Boolean.toString(defaultLanguage));
			properties.setProperty("Script.showRepeatsOnScript", Boolean.toString(showRepeatsOnScript));
			
			properties.setProperty("Billing.isStartPrintingWithoutPrompt", Boolean.toString(isStartPrintingWithoutPrompt));
			
			properties.setProperty("Billing.isOutstandingBillsOnly", Boolean.toString(isOutstandingBillsOnly));
			
			properties.setProperty("Billing.isAllBills", Boolean.toString(isAllBills));
			
			properties.setProperty("Billing.isShowFullPatientDetails", Boolean.toString(isShowFullPatientDetails));
			
			properties.setProperty("Billing.isShowFullBillDetail", Boolean.toString(isShowFullBillDetail));
			
			properties.setProperty("Billing.isPrintScript", Boolean.toString(isPrintScript));
			
			properties.setProperty("Billing.isEmailInvoice", Boolean.toString(isEmailInvoice));
			
			properties.setProperty("Billing.InterestChargeGapInDays", Integer.toString(interestChargeGapInDays));

			properties.setProperty("Billing.isVatRegistered", Boolean.toString(isVatRegistered));
			
			properties.setProperty("Account.autoGenerateAccNumber", Boolean.toString(isAutoGenerateAccNumbers));
			
			properties.setProperty("Statements.isShowZeroAmountsOnAccountStatement", Boolean.toString(isShowZeroAmountsOnAccountStatement));
			
			properties.setProperty("ScheduledReports.isSetBusyUntilScheduledReportCompleted", Boolean.toString(waitForScheduledReports));
			
			properties.setProperty("RegistrationForm.isSinglePageRegistrationForm", Boolean.toString(isSinglePageRegistrationForm));
			
			properties.setProperty("Payments.underPaymentAutoWriteOffAmount", Double.toString(underPaymentAutoWriteOffAmount));
			properties.setProperty("Payments.overPaymentAutoWriteOffAmount", Double.toString(overPaymentAutoWriteOffAmount));
			
			// With no email settings the mail keys are removed, so read() falls back to its
			// defaults. When present, every field, including the user name and password, is stored
			// as a plain property value inside the encrypted file.
			if (emailSettings == null)
			{
				properties.remove("MailSettings.Sender");
				properties.remove("MailSettings.Subject");
				properties.remove("MailSettings.EmailContent");
				properties.remove("MailSettings.User");
				properties.remove("MailSettings.Password");
				properties.remove("MailSettings.Authentication");
				properties.remove("MailSettings.MailAccount");
				properties.remove("MailSettings.OutgoingMail");
				properties.remove("MailSettings.BulkEmail");
			}
			else
			{
				properties.setProperty("MailSettings.Sender", emailSettings.getDisplayName());
				properties.setProperty("MailSettings.Subject", emailSettings.getSubject());
				properties.setProperty("MailSettings.EmailContent", emailSettings.getDefaultContent());
				properties.setProperty("MailSettings.EmailStatementContent", emailSettings.getStatementContent());
				properties.setProperty("MailSettings.EmailReminderContent", emailSettings.getReminderContent());
				
				properties.setProperty("MailSettings.User", emailSettings.getUserName());
				properties.setProperty("MailSettings.Password", emailSettings.getPassword());
				properties.setProperty("MailSettings.Authentication", Boolean.toString(emailSettings.isSmtpAuthRequired()));
				properties.setProperty("MailSettings.MailAccount", emailSettings.getEmailAddress());
				properties.setProperty("MailSettings.OutgoingMail", emailSettings.getOutgoingMailServer());
				properties.setProperty("MailSettings.BulkEmail", Boolean.toString(emailSettings.isBulkEmail()));
				properties.setProperty("MailSettings.Ssl", Boolean.toString(emailSettings.isSsl()));
				properties.setProperty("MailSettings.Starttls", Boolean.toString(emailSettings.isStarttls()));
				properties.setProperty("MailSettings.Port", Integer.toString(emailSettings.getOutgoingMailPort()));
			}
			
			if (smsSettings == null)
			{
				properties.remove("SMSSettings.User");
				properties.remove("SMSSettings.Password");
			}
			else
			{
				properties.setProperty("SMSSettings.User", smsSettings.getUserName());
				// The SMS password is held as a char array and turned into a String only to be
				// stored.
				properties.setProperty("SMSSettings.Password", new String(smsSettings.getPassword()));
			}
			
			// Only a registered practice gets a file, e.g. id 3 writes Practice3.cfg in the
			// application folder. An unregistered one keeps its settings in memory only, apart
			// from the Settings save below.
			if (id >= 0)
			{
				final String fileName = MessageFormat.format(filePattern, id);

				// The file stream is wrapped in a CipherOutputStream using Encryptor's encryption
				// cipher. Closing it in the finally block finishes the cipher, so the file is
				// incomplete until that close runs.
				out = new CipherOutputStream(new FileOutputStream(new File(Utils.getApplicationFolder(), fileName)), Encryptor.getDefaultInstance().getEncryptionCipher());
				properties.store(out, "Practice Settings");
			}
			
			// Saved whether or not the settings file was written. This may create the Settings
			// object with the current id.
			getSettings().save();
		}
		finally
		{
			// Close failures are only logged, so a partly written file does not surface as an
			// error.
			try
			{
				if (out != null)
					out.close();
			}
			catch (final IOException e)
			{
				LogUtils.logException(e);
			}
		}
		
		return out;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Only getNumber triggers the lazy read here. getName and getVatNumber return whatever the
	 * fields hold.
	 */
	public String getNumber()
	{
		if (!loaded)
			read();

		return number;
	}

	public String getVatNumber()
	{
		return vatNumber;
	}

	public void setName(final String name)
	{
		// A null name is ignored, and upload is raised only when the value actually changes, so
		// resetting the same name causes no server call.
		if (name != null)
		{
			if (!name.equals(this.name))
			{
				this.name = name;
				upload = true;
			}
		}
	}

	public void setNumber(final String number)
	{
		if (number != null)
		{
			if (!number.equals(this.number))
			{
				this.number = number;
				upload = true;
			}
		}
	}

	public void setVatNumber(final String vatNumber)
	{
		// The value is stored even when null, and only a non-null value that differs from the
		// current one raises upload.
		if (vatNumber != null)
		{
			if (!vatNumber.equals(this.vatNumber))
				upload = true;
		}
		
		this.vatNumber = vatNumber;
	}

	/**
	 * @param patient
	 */
	public boolean isRegistered(final Patient patient)
	{
		try
		{
			// Looks up the patient's number in REGISTEREDPATIENT. A cache failure is logged and
			// reported as not registered.
			return CacheManager.exists("REGISTEREDPATIENT", "PATIENTID", SQLUtils.valueToParam(Long.valueOf(patient.getNumber())));
		}
		catch (final CacheException e)
		{
			LogUtils.logException(e);
			return false;
		}
	}

	public boolean configExists()
	{
		// Resolves the file name against the process working directory, while read() and
		// writeProperties use Utils.getApplicationFolder().
		final String fileName = MessageFormat.format(filePattern, id);
		return new File(fileName).getAbsoluteFile().exists();
	}

	/**
	 * Read the practice file.
	 */
	private void read()
	{
		// Fresh maps and Properties on each call, so a re-read through reset() drops previously
		// loaded doctors and keys before reloading.
		doctors = new HashMap<Long, Doctor> ();
		currentDoctors = new HashMap<Long, Doctor> ();
		
		properties = new Properties();

		final String fileName = MessageFormat.format(filePattern, id);

		CipherInputStream in = null;

		try
		{
			in = new CipherInputStream(new FileInputStream(new File(Utils.getApplicationFolder(), fileName)), Encryptor.getDefaultInstance().getDecryptionCipher());
			properties.load(in);

			number = properties.getProperty("Number", "");
			typeCode = properties.getProperty("Type", TYPE_GP);				
			name = properties.getProperty("Name", "");
			vatNumber = properties.getProperty("VATNumber", "");
			telNumber = properties.getProperty("TelNumber", "");
			adminTelNumber = properties.getProperty("AdminTelNumber", "");
			fax = properties.getProperty("Fax", "");
			email = properties.getProperty("Email", "");
			website = properties.getProperty("Website", "");

			// Both charge rates are fixed to this value on every read, overwriting anything set
			// earlier through the setters.
			defaultMedAidChargeRate = "STANDARD*";
			defaultPrivateChargeRate = defaultMedAidChargeRate;

			warningsAtDays = SQLUtils.fieldToInt(properties.getProperty("WarningAtDays", "0"));

			// The file value wins, otherwise the global parameter is used. See
			// getLocalOrGlobalFlag.
			dispensingPrintLabels = getLocalOrGlobalFlag("Dispensing.PrintLabels");
			dispensingSummaryLabel = getLocalOrGlobalFlag("Dispensing.PrintSummaryLabels");
			accountsPrintLabels = getLocalOrGlobalFlag("Accounts.PrintLabels");
			printJournalSlips = getLocalOrGlobalFlag("Journal.PrintJournalSlips");
			printInvoices = getLocalOrGlobalFlag("Billing.PrintInvoices");
			printReceipts = getLocalOrGlobalFlag("Payments.PrintReceipts");
			useSlipPrinter = getLocalOrGlobalFlag("Payments.UseSlipPrinter");
			rateUsedAsMedicalAidPrice = getLocalOrGlobalFlag("Billing.RatesUsedForMAPrice");
			
			// Created once and then updated in place on later reads, so values from a previous
			// read act as fallbacks below.
			if (emailSettings == null)
				emailSettings = new EmailSettings();

			emailSettings.setDisplayName(properties.getProperty("MailSettings.Sender", ""));
			emailSettings.setSubject(properties.getProperty("MailSettings.Subject", ""));
			emailSettings.setDefaultContent(properties.getProperty("MailSettings.EmailContent", ""));
			emailSettings.setStatementContent(properties.getProperty("MailSettings.EmailStatementContent", ""));
			emailSettings.setReminderContent(properties.getProperty("MailSettings.EmailReminderContent", ""));
			emailSettings.setUserName(properties.getProperty("MailSettings.User", ""));			
			emailSettings.setPassword(properties.getProperty("MailSettings.Password", ""));
			emailSettings.setSmtpAuthRequired(Boolean.valueOf(properties.getProperty("MailSettings.Authentication", "false")));
			emailSettings.setEmailAddress(properties.getProperty("MailSettings.MailAccount", ""));
			emailSettings.setOutgoingMailServer(properties.getProperty("MailSettings.OutgoingMail", ""));
			emailSettings.setBulkEmail(Boolean.valueOf(properties.getProperty("MailSettings.BulkEmail", "false")));
			// Three-level fallback for StartTLS, SSL and port: the file key, then the JVM system
			// property, then the current emailSettings value. A non-numeric port makes
			// Integer.valueOf throw NumberFormatException, which the IOException handlers below do
			// not catch.
			emailSettings.setStarttls(Boolean.valueOf(properties.getProperty("MailSettings.Starttls", System.getProperties().getProperty("mail.smtp.starttls.enable", Boolean.toString(emailSettings.isStarttls())))));
			emailSettings.setSsl(Boolean.valueOf(properties.getProperty("MailSettings.Ssl", System.getProperties().getProperty("mail.smtp.ssl.enable", Boolean.toString(emailSettings.isSsl())))));
			emailSettings.setOutgoingMailPort(Integer.valueOf(properties.getProperty("MailSettings.Port", System.getProperties().getProperty("mail.smtp.port", Integer.toString(emailSettings.getOutgoingMailPort())))));
			
			if (smsSettings == null)
				smsSettings = new SMSSettings();
			
			smsSettings.setUserName(properties.getProperty("SMSSettings.User", ""));
			smsSettings.setPassword(properties.getProperty("SMSSettings.Password", "").toCharArray());
			
			final String[] addressParts = properties.getProperty("Address", "").split("\\|", -1);

			int i = 0;

			address = new Address();
			address.setLine1(i < addressParts.length ? addressParts[i++] : "");
			address.setLine2(i < addressParts.length ? addressParts[i++] : "");
			address.setCity(i < addressParts.length ? addressParts[i++] : "");
			address.setPostCode(i < addressParts.length ? addressParts[i++] : "");
			
			// An absent BankDetails key means no bank details, matching the key removal in
			// writeProperties.
			final String property = properties.getProperty("BankDetails", null);
			
			if (property == null)
				bankDetails = null;
			else
			{
				bankDetails = new BankDetails();
				bankDetails.readFromString(property);
			}
	
			// The id is taken from the file, and a missing ID key gives -1. Text that is not a
			// number throws NumberFormatException.
			id = new Long(properties.getProperty("ID", "-1")).longValue();
			// Stored inverted: Billing.Online=true, the default, means not in batch mode.
			inBatchMode = !Boolean.valueOf(properties.getProperty("Billing.Online", "true"));
			waitForResponses = Boolean.valueOf(properties.getProperty("Billing.WaitForResponses", "true"));
			dispensingPractice = Boolean.valueOf(properties.getProperty("Dispensing", "true"));
			billCapitationAsPrivate = Boolean.valueOf(properties.getProperty("Billing.BillCapitationAsPrivate", "false"));
			patLiableOnAllRemittances = Boolean.valueOf(properties.getProperty("Billing.PatLiableOnAllRemittances", "false"));
			defaultFocusToFilingRef = Boolean.valueOf(properties.getProperty("DefaultFocusToFilingRef", "false"));
			onePatientPerAccount = Boolean.valueOf(properties.getProperty("OnePatientPerAccount", "false"));
			dosageInstructionsInStock = Boolean.valueOf(properties.getProperty("DosageInstructionsInStock", "false"));
			scriptOnlyStockWarnings = Boolean.valueOf(properties.getProperty("ScriptOnlyStockWarnings", "false"));
			shouldDefaultDoctor = Boolean.valueOf(properties.getProperty("DefaultDoctor", "true"));
			printRegistrationForm = Boolean.valueOf(properties.getProperty("RegistrationForm", "false"));
			isStockDisabled = Boolean.valueOf(properties.getProperty("Stock.isStockDisabled", "false"));
			isClaimSubmissionDisabled = Boolean.valueOf(properties.getProperty("Billing.isClaimSubmissionDisabled", "false"));
			isCPT4 = Boolean.valueOf(properties.getProperty("Billing.isCPT4", "false"));
			referringDoctorActive = Boolean.valueOf(properties.getProperty(KEY_REFERRING_DOCTOR_ACTIVE, "true"));
			// The default here is false, while the field starts as true, so a file without this
			// key turns the flag off.
			overrideMAPrice = Boolean.valueOf(properties.getProperty("Billing.overrideMAPrice", "false"));
			prefix = properties.getProperty("Registration.prefix", "");
			wcaRegNo = properties.getProperty("Registration.wcaRegNo", "");
			overideStatementNotes = Boolean.valueOf(properties.getProperty("Statements.OverideNotes", "false"));
			defaultPrivatePatientOption = properties.getProperty("Billing.defaultPrivatePatientOption", null);

			try
			{
				// A value Utils.stringToDecimal cannot parse falls back to 5.0 instead of failing
				// the read.
				minimumStatementBalance = Utils.stringToDecimal(properties.getProperty("MinimumStatementBalance", "5.0"));
			}
			catch (ParseException e)
			{
				minimumStatementBalance = 5.0;
			}
			statementShowDiagnosis = Boolean.valueOf(properties.getProperty("StatementShowDiagnosis", "true"));

			// Derived from the type code rather than from the stored AnaestheticMultiplier key,
			// e.g. the GP code gives 0.8 and any other code gives 1.0.
			anaestheticMultiplier = typeCode.equals(TYPE_GP) ? 0.8 : 1.0;

			// Read here, but writeProperties stores no PaymentNotifications key, so
			// setCreatePaymentNotifications affects only the running session.
			createPaymentNotifications = Boolean.valueOf(properties.getProperty("PaymentNotifications", "true"));
			invoiceCopies = properties.getProperty("Billing.InvoiceCopies", "1");
			dispensingLabelCopies = properties.getProperty("Billing.DispensingLabelCopies", "1");
			statementCopies = properties.getProperty("Billing.StatementCopies", "1");
			useAbbreviations = Boolean.valueOf(properties.getProperty("Billing.useAbbreviations", "true"));
			defaultLanguage = Boolean.valueOf(properties.getProperty("Registration.defaultLanguage", "false"));
			showRepeatsOnScript = Boolean.valueOf(properties.getProperty("Script.showRepeatsOnScript", "false"));
			
			interestChargeGapInDays = Integer.valueOf(properties.getProperty("Billing.InterestChargeGapInDays", "28"));
			
			if (interestChargeGapInDays == Integer.MIN_VALUE)
				interestChargeGapInDays = 0;
						
			// The default is true here, while the field starts as false.
			isReasonRequired = Boolean.valueOf(properties.getProperty("Jounals.isReasonRequired", "true"));
			
			isValidOperatorRequired = Boolean.valueOf(properties.getProperty("Billing.isValidOperatorRequired", "false"));
			
			isStartPrintingWithoutPrompt = Boolean.valueOf(properties.getProperty("Billing.isStartPrintingWithoutPrompt", "false"));
			
			isOutstandingBillsOnly = Boolean.valueOf(properties.getProperty("Billing.isOutstandingBillsOnly", "false"));
			isAllBills = Boolean.valueOf(properties.getProperty("Billing.isAllBills", "false"));
			
			isShowFullPatientDetails = Boolean.valueOf(properties.getProperty("Billing.isShowFullPatientDetails", "true"));
			isShowFullBillDetail = Boolean.valueOf(properties.getProperty("Billing.isShowFullBillDetail", "true"));
			
			isPrintScript = Boolean.valueOf(properties.getProperty("Billing.isPrintScript", "false"));
			
			isEmailInvoice = Boolean.valueOf(properties.getProperty("Billing.isEmailInvoice", "false"));
			
			isBackgroundLabelPrinting = Boolean.valueOf(properties.getProperty("LabelPrinting.InBackground", "false"));
			
			ignoreMAPaymentsOnInvoiceTotals = Boolean.valueOf(properties.getProperty("Invoice.ignoreMAPaymentsOnInvoiceTotals", "false"));
			
			isA5Script = Boolean.valueOf(properties.getProperty("Scripting.isA5Script", "false"));
			
			// A file without this key treats the practice as VAT registered, which makes a blank
			// VAT number an error in validate().
			isVatRegistered = Boolean.valueOf(properties.getProperty("Billing.isVatRegistered", "true"));
			isAutoGenerateAccNumbers = Boolean.valueOf(properties.getProperty("Account.autoGenerateAccNumber", "true"));
			isShowZeroAmountsOnAccountStatement = Boolean.valueOf(properties.getProperty("Statements.isShowZeroAmountsOnAccountStatement", "true"));
			waitForScheduledReports = Boolean.valueOf(properties.getProperty("ScheduledReports.isSetBusyUntilScheduledReportCompleted", "false"));
			isSinglePageRegistrationForm = Boolean.valueOf(properties.getProperty("RegistrationForm.isSinglePageRegistrationForm", "false"));
			// Both write-off amounts are parsed with Double.valueOf, and a malformed value throws
			// NumberFormatException.
			underPaymentAutoWriteOffAmount = Double.valueOf(properties.getProperty("Payments.underPaymentAutoWriteOffAmount", "0.00"));
			overPaymentAutoWriteOffAmount = Double.valueOf(properties.getProperty("Payments.overPaymentAutoWriteOffAmount", "0.00"));
			
			final String query = Strings.formatString("Practice.IsActive", SQLUtils.valueToParam(Long.valueOf(id)));
			// The active flag is the first cell of the first row. loaded is set only after this
			// query, so any failure up to here leaves loaded false and getPractice returns null.
			active = SQLUtils.fieldToBoolean(CacheManager.executeQuery(query)[0][0]);


			loaded = true;
		}
		catch (final FileNotFoundException e)
		{
			// No configuration file for this practice
		}
		catch (final IOException e)
		{
			LogUtils.logException(e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (final IOException e)
				{
					Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
					LogUtils.logException(e);
				}
			}
		}

		// Runs even when the file was missing or failed, using whatever id is current at this
		// point.
		final String doctorsQuery = Strings.formatString("Practice.GetDoctors", SQLUtils.valueToParam(Long.valueOf(id)));

		try
		{
			final Object[][] results = CacheManager.executeQuery(doctorsQuery);
			// Every row goes into doctors and only non-deleted ones into currentDoctors. A
			// repeated doctor id keeps the later row.
			for (int i = 0; i < results.length; i++)
			{
				final Doctor doctor = new Doctor();
				doctor.readFromArray(results[i]);
				doctors.put(Long.valueOf(doctor.getId()), doctor);
				
				if (!doctor.isDeleted())
					currentDoctors.put(Long.valueOf(doctor.getId()), doctor);
			}
		}
		catch (final CacheException e)
		{
			Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}
	}
	
	/**
	 * Looks in the practice file first, then Parameters.getString. Boolean.valueOf gives true only
	 * for "true", ignoring case, so a key missing from both sources yields false.
	 */
	private boolean getLocalOrGlobalFlag(final String key)
	{
		String property = properties.getProperty(key);

		if (property == null)
			property = Parameters.getString(key);
		
		return Boolean.valueOf(property);
	}


	/**
	 * Writes a patient together with the related main member, dependants and
	 * account members.
	 * 
	 * @param patient the patient to write
	 * @return always true
	 * @throws ValidationException 
	 */
	public boolean registerPatient(Connection conn, final Patient patient) throws ValidationException, IOException
	{
		// Writes the patient first, then the main member and dependants of the medical aid
		// membership, then the other account members, all on the caller's connection. equals
		// decides which entries are the patient himself and are skipped. A person who is both a
		// dependant and an account member is written twice. Failures are thrown, so the true
		// result carries no information.
		patient.write(conn);

		final MedicalAidMembership m = patient.getMedicalAidMembership();

		if (m != null)
		{
			// write the main member and the dependants
			if (m.getMainMember() != null)
				if (!m.getMainMember().equals(patient))
					m.getMainMember().write(conn);

			final Dependant[] dependants = m.getDependants();
			for (int i = 0; i < dependants.length; i++)
				if (!dependants[i].getPatient().equals(patient))
					dependants[i].getPatient().write(conn);
		}

		// write all other patients of the account
		final Account account = patient.getAccount();

		if (account != null)
		{
			final Patient[] members = account.getMembers();
			for (int i = 0; i < members.length; i++)
				if (!members[i].equals(patient))
					members[i].write(conn);
		}

		return true;
	}

	/**
	 * @param surname
	 * @param firstName
	 */
	public Patient[] getPatients(final String surname, final String firstName)
	{
		// Both values are escaped with SQLUtils.escapeString and wrapped in quotes. The first name
		// gets a trailing % so the template can match it as a prefix, while the surname is passed
		// whole.
		final String query = Strings.formatString("Practice.GetPatientsByName", "'" + SQLUtils.escapeString(surname) + "'", "'" + SQLUtils.escapeString(firstName) + "%'");

		try
		{
			final Object[][] results = CacheManager.executeQuery(query);
			final Patient[] patients = new Patient[results.length];

			for (int i = 0; i < results.length; i++)
			{
				patients[i] = Patient.createFromArray(results[i]);
			}

			return patients;
		}
		catch (final CacheException e)
		{
			LogUtils.logException(e);
		}

		// Null signals a cache failure, while no match gives an empty array.
		return null;
	}
	
	
	/**
	 * Returns all current (non-deleted) doctors for the practice.
	 */
	public Doctor[] getDoctors()
	{
		return getDoctors(true);
	}

	public Doctor[] getDoctors(boolean currentOnly)
	{
		if (!loaded)
			read();

		// When currentDoctors has not been built, the full map, deleted doctors included, is
		// returned even for currentOnly.
		if (currentOnly && (currentDoctors != null))
		{
			final Doctor[] doctors = new Doctor[currentDoctors.size()];
			currentDoctors.values().toArray(doctors);
			
			return doctors;
		}
		else
		{
			final Doctor[] doctors = new Doctor[this.doctors.size()];
			this.doctors.values().toArray(doctors);
			
			return doctors;
		}
	}

	public Doctor getDoctor(String mpNumber)
	{
		if (!loaded)
			read();

		// Scans all doctors, deleted ones included, and returns the first whose MP number equals
		// the argument. A null argument never matches.
		for (final Doctor doctor : doctors.values())
		{
			if ((doctor.getMpNumber() != null) && doctor.getMpNumber().equals(mpNumber))
				return doctor;
		}

		return null;
	}
	
	public Patient getPatient(final long patientId) throws CacheException
	{
		// Only the first row is used. No row gives null, and cache errors propagate to the caller.
		final Object[][] results = CacheManager.executeQuery(Strings.formatString("Practice.GetPatient", SQLUtils.valueToParam(Long.valueOf(patientId))));

		if (results.length > 0)
			return Patient.createFromArray(results[0]);

		return null;
	}

	public User[] getUsers()
	{
		return User.getUsers();
	}

	/**
	 * Sets the default private charge rate.
	 * 
	 * @param chargeRate the new default charge rate.
	 */
	public void setDefaultPrivateChargeRate(final String chargeRate)
	{
		defaultPrivateChargeRate = chargeRate;
	}

	public String getDefaultPrivateChargeRate()
	{
		if (!loaded)
			read();

		return defaultPrivateChargeRate;
	}

	/**
	 *
	 * The practice type
	 * 
	 */
	public PracticeType getType()
	{
		// Resolved once and cached. If PracticeType.getType returns null, the lookup is repeated
		// on the next call.
		if (type == null)
		{
			if (!loaded)
				read();

			type = PracticeType.getType(typeCode);
		}

		return type;
	}

	/**
	 * The practice type
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(final PracticeType type)
	{
		// upload is raised only for a registered practice whose current type differs from the new
		// one. The getType() call may itself trigger read() and set this.type before the
		// comparison. type must be non-null, because getTypeCode is called on it.
		if (id >= 0)
			if (getType() != null)
				if (!type.equals(this.type))
				{
					upload = true;
				}

		this.type = type;

		typeCode = type.getTypeCode();
	}

	public String getDefaultMedAidChargeRate()
	{
		if (!loaded)
			read();

		return defaultMedAidChargeRate;
	}

	public void setDefaultMedAidChargeRate(final String chargeRate)
	{
		defaultMedAidChargeRate = chargeRate;
	}

	public Address getAddress()
	{
		// Only a registered practice is lazily loaded, so a new practice returns whatever
		// setAddress stored.
		if ((id >= 0) && !loaded)
			read();

		return address;
	}

	public String getEmail()
	{
		return email;
	}

	public String getTelNumber()
	{
		return telNumber;
	}

	
	/**
	 * Sets the practice telephone number
	 * 
	 * @param telNumber
	 */
	public void setTelNumber(final String telNumber)
	{
		this.telNumber = telNumber;
	}

	public String getAdminTelNumber()
	{
		return adminTelNumber;
	}

	
	public void setAdminTelNumber(final String telNumber)
	{
		this.adminTelNumber = telNumber;
	}
	
	public String getFax()
	{
		return fax;
	}

	public void setFax(final String fax)
	{
		this.fax = fax;
	}

	public void setEmail(final String email)
	{
		this.email = email;
	}

	public String getWebsite()
	{
		return website;
	}

	/**
	 * @param website
	 */
	public void setWebsite(final String website)
	{
		this.website = website;
	}

	/**
	 * @param minutes
	 */
	public double getAnaestheticMultiplier(final int minutes)
	{
		double multiplier = 1;

		// The practice multiplier applies only above 60 minutes: 60 minutes gives 1, while 61
		// minutes gives anaestheticMultiplier, e.g. 0.8 for a GP practice.
		if (minutes > 60)
			multiplier = anaestheticMultiplier;

		return multiplier;
	}

	/**
	 * Synchronized on the class, the same lock getPractice and setInstance use.
	 */
	public static synchronized Practice getInstance()
	{
		return instance;
	}

	/**
	 * @param instance
	 */
	public static synchronized void setInstance(final Practice instance)
	{
		Practice.instance = instance;
	}

	/**
	 * @param newDoctors
	 */
	public void setDoctors(final List<?> newDoctors)
	{
		// doctors must already exist, from read() or createNewPractice. Both maps are rebuilt from
		// the same list, so every given doctor counts as current whatever its deleted state. The
		// unchecked cast means a non-Doctor element throws ClassCastException partway through,
		// leaving the maps partly filled.
		doctors.clear();
		
		if (currentDoctors == null)
			currentDoctors = new HashMap<> ();
		else
			currentDoctors.clear();
		
		for (final Doctor doctor : (List<Doctor>)newDoctors)
		{
			doctors.put(Long.valueOf(doctor.getId()), doctor);
			
			currentDoctors.put(Long.valueOf(doctor.getId()), doctor);
			
			doctor.setPractice(this);
		}
	}

	/**
	 * @param address
	 */
	public void setAddress(final Address address)
	{
		this.address = address;
	}


	

	/**
	 * Always returns null.
	 * 
	 * @param plan the medical aid plan to get the option for
	 */
	public Option getOptionForPlan(final Plan plan)
	{
		return null;
	}

	/**
	 * Does nothing.
	 * 
	 * @param option the Option for Medical Aid Plan
	 * @param mPlan the Plan
	 */
	public void setDefaultOptionForPlan(final Option option, final Plan mPlan)
	{
	}

	/**
	 * Returns the next available account number for the practice.
	 * 
	 * @throws CacheException
	 */
	public long getNextAccountNumber() throws CacheException
	{
		long number;

		do
		{
			// Draws sequence values until one is not already used as an ACCOUNTID. Values that
			// were skipped stay consumed.
			number = CacheManager.getNextNumber("NEXT_ACCNO");
		}
		while (CacheManager.exists("ACCOUNT", "ACCOUNTID", SQLUtils.valueToParam(Long.valueOf(number))));

		return number;
	}

	public boolean isDispensingPractice()
	{
		return dispensingPractice;
	}

	/**
	 * Returns the next available script number for the practice
	 * 
	 * @throws CacheException
	 */
	public String getNextScriptNumber() throws CacheException
	{
		String number;

		do
		{
			// Same loop for scripts, but the candidate is compared as a string against SCRIPTNO.
			number = Long.toString(CacheManager.getNextNumber("NEXT_SCRIPTNO"));
		}
		while (CacheManager.exists("SCRIPT", "SCRIPTNO", SQLUtils.valueToParam(number)));

		return number;
	}


	/**
	 * @param id
	 */
	public Doctor getDoctor(long id)
	{
		// Unlike getDoctor(String), this does not call read(), so the doctors must already be
		// loaded.
		for (final Doctor doctor : doctors.values())
		{
			if (doctor.getId() == id)
				return doctor;
		}

		return null;
	}

	/**
	 * @return true if bills should be sent to medical aids while in a
	 *         'disconnected' state.
	 */
	public boolean isInBatchMode()
	{
		// A global Billing.Online parameter overrides the practice setting and is inverted the
		// same way. Only when the parameter is absent does the field decide.
		final Boolean value = Parameters.getBoolean("Billing.Online");

		if (value == null)
			return inBatchMode;

		return !value;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * @param dispensingPractice
	 */
	public void setDispensingPractice(final boolean dispensingPractice)
	{
		this.dispensingPractice = dispensingPractice;
	}

	/**
	 * @param inBatchMode
	 */
	public void setInBatchMode(final boolean inBatchMode)
	{
		this.inBatchMode = inBatchMode;
	}

	/**
	 * Returns the practice with the ID from the hashmap of practices.
	 * 
	 * @param id the ID of the practice to get.
	 */
	public static synchronized Practice getPractice(final long id)
	{
		// The current instance is returned directly for a matching non-negative id. Otherwise a
		// cached entry is used, or a new practice is read. A practice whose read() fails is
		// neither cached nor returned, e.g. id 5 with no Practice5.cfg gives null on every call.
		if ((id >= 0) && (instance != null))
			if (instance.id == id)
				return instance;

		Practice practice = practices.get(Long.valueOf(id));

		if (practice == null)
		{
			practice = new Practice();
			practice.id = id;
			practice.read();

			if (practice.loaded)
				practices.put(Long.valueOf(id), practice);
		}

		return practice.loaded ? practice : null;
	}

	/**
	 * @return all practices for the network group.
	 * @throws CacheException
	 */
	public static Practice[] getPractices() throws CacheException
	{
		// Builds lightweight practices from the query columns in the order id, name, typeCode,
		// number, vatNumber. They are not read and not added to the cache, so loaded stays false
		// and the lazy getters read each file on demand.
		final Object[][] data = CacheManager.executeQuery(Strings.getString("Practice.GetPractices"));
		final Practice[] practices = new Practice[data.length];

		for (int i = 0; i < data.length; i++)
		{
			int j = 0;
			practices[i] = new Practice();
			practices[i].id = SQLUtils.fieldToLong(data[i][j++]);
			practices[i].name = SQLUtils.fieldToString(data[i][j++]);
			practices[i].typeCode = SQLUtils.fieldToString(data[i][j++]);
			practices[i].number = SQLUtils.fieldToString(data[i][j++]);
			practices[i].vatNumber = SQLUtils.fieldToString(data[i][j++]);
		}

		return practices;
	}

	public String getNextReceiptNo()
	{
		String receiptNo = null;

		try
		{
			// Returns null when the sequence cannot be drawn. The error is only logged.
			receiptNo = Long.toString(CacheManager.getNextNumber("NEXT_RCPTNO"));
		}
		catch (final CacheException e)
		{
			Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}

		return receiptNo;
	}

	public long getNextRemittanceNumber()
	{
		long reminttanceNo = Long.MIN_VALUE;

		try
		{
			// Long.MIN_VALUE marks a failed draw, because the exception is only logged.
			reminttanceNo = CacheManager.getNextNumber("NEXT_REMITNO");
		}
		catch (final CacheException e)
		{
			Logger.getLogger(this.getClass().getName()).severe(e.getLocalizedMessage());
			LogUtils.logException(e);
		}

		return reminttanceNo;
	}

	public boolean createPaymentNotifications()
	{
		return createPaymentNotifications;
	}

	public void setCreatePaymentNotifications(final boolean createPaymentNotifications)
	{
		this.createPaymentNotifications = createPaymentNotifications;
	}

	public String getDefaultConsultationCode()
	{
		// Filled from the practice type when empty, then cached, so a later type change does not
		// update it.
		if ((defaultConsultationCode == null) || (defaultConsultationCode.length() == 0))
			defaultConsultationCode = getType().getDefaultConsultationCode();

		return defaultConsultationCode;
	}

	/**
	 * Re-reads the practice settings.
	 */
	public void reset()
	{
		// Calls read() again without clearing loaded or the cached type and consultation code, so
		// those keep their earlier values.
		read();
	}

	public String getNextCreditNoteNo()
	{
		String creditNoteNo = null;

		try
		{
			creditNoteNo = Long.toString(CacheManager.getNextNumber("NEXT_CNNO"));
		}
		catch (final CacheException e)
		{
			LogUtils.logException(e);
		}

		return creditNoteNo;
	}

	/**
	 * @return true if the system should wait for the response to patient
	 *         receiving from the medical aid before continuing with other
	 *         requests.
	 */
	public boolean waitForResponses()
	{
		return waitForResponses;
	}

	/**
	 * Set whether to wait for the responses before performing additional actions
	 * while in online mode
	 * 
	 * @param b
	 */
	public void setWaitForResponses(final boolean b)
	{
		waitForResponses = b;
	}
	
	public boolean patLiableOnAllRemittances()
	{
		return patLiableOnAllRemittances;
	}
	
	public void setPatLiableOnAllRemittances(final boolean b)
	{
		patLiableOnAllRemittances = b;
	}

	public boolean defaultFocusToFilingRef()
	{
		return defaultFocusToFilingRef;
	}
	
	public void setDefaultFocusToFilingRef(final boolean b)
	{
		defaultFocusToFilingRef = b;
	}

	public boolean onePatientPerAccount()
	{
		return onePatientPerAccount;
	}

	public void setOnePatientPerAccount(final boolean b)
	{
		onePatientPerAccount = b;
	}
	
	public boolean isScriptOnlyStockWarnings()
	{
		return scriptOnlyStockWarnings;
	}

	public void setScriptOnlyStockWarnings(final boolean b)
	{
		scriptOnlyStockWarnings = b;
	}
	
	public boolean isDosageInstructionsInStock()
	{
		return dosageInstructionsInStock;
	}

	public void setDosageInstructionsInStock(final boolean b)
	{
		this.dosageInstructionsInStock = b;
	}
	
	/**
	 * @param shouldDefaultDoctor the shouldDefaultDoctor to set
	 */
	public void setShouldDefaultDoctor(final boolean shouldDefaultDoctor)
	{
		this.shouldDefaultDoctor = shouldDefaultDoctor;
	}

	/**
	 * @return the shouldDefaultDoctor
	 */
	public boolean shouldDefaultDoctor()
	{
		return shouldDefaultDoctor;
	}

	/**
	 * Should the practice print a registration form
	 */
	public void setPrintRegistrationForm(final boolean b)
	{
		printRegistrationForm = b;
	}

	public boolean isPrintRegistrationForm()
	{
		return printRegistrationForm;
	}
	
	
	
	/**
	 *
	 * Should the practice bill capitation accounts as if they are private
	 * accounts
	 * 
	 */
	public boolean billCapitationAsPrivate()
	{
		return billCapitationAsPrivate;
	}

	/**
	 *
	 * Should the practice bill capitation accounts as if they are private
	 * accounts
	 * 
	 */
	public void setBillCapitationAsPrivate(final boolean b)
	{
		billCapitationAsPrivate = b;
	}

	public BankDetails getBankDetails()
	{
		return bankDetails;
	}

	/**
	 * @param details
	 */
	public void setBankDetails(final BankDetails details)
	{
		bankDetails = details;
	}

	/**
	 * Retrieve a string from the practice message collection.
	 * 
	 * @param key the key
	 * @return the string
	 */
	public String getMessage(final String key)
	{
		return Messages.getMessage(key);
	}

	/**
	 * Retrieve a string from the practice message collection.
	 * 
	 * @param key the key
	 * @param defaultValue the default value to return if the key is not found
	 * @return the string
	 */
	public String getMessage(final String key, final String defaultValue)
	{
		return Messages.getMessage(key, defaultValue);
	}

	/**
	 * Sets a message for the practice.
	 * 
	 * @param key the key to set the message for
	 * @param msg the message to set
	 */
	public void setMessage(final String key, final String msg)
	{
		Messages.putMessage(key, msg);
	}

	/**
	 * Stores the practice messages
	 * 
	 * @throws IOException
	 */
	public boolean storeMessages() throws IOException
	{
		return Messages.store();
	}

	/**
	 * @throws CacheException
	 */
	public static PracticeType[] getAvailablePracticeTypes() throws CacheException
	{
		return PracticeType.getAvailableTypes();
	}

	public final boolean isSpecialist()
	{
		return !typeCode.equals(TYPE_GP);
	}

	public double getMinimumStatementBalance()
	{
		return minimumStatementBalance;
	}

	public void setMinimumStatementBalance(final double minimumStatementBalance)
	{
		this.minimumStatementBalance = minimumStatementBalance;
	}

	public boolean getInvoiceShowDiagnosisDescription()
	{
		return statementShowDiagnosis;
	}

	public void setStatementShowDiagnosis(final boolean statementShowDiagnosis)
	{
		this.statementShowDiagnosis = statementShowDiagnosis;
	}
	
	public void writeSettings() throws IOException
	{
		writeProperties();
	}

	/**
	 * @return the default charge rate
	 */
	public String getDefaultChargeRate()
	{
		// The same constant read() assigns to both charge rates.
		return "STANDARD*";
	}

	public boolean isAccountsPrintLabels()
	{
		// This group of printing getters loads the practice lazily. Most other getters return the
		// field as it stands.
		if (!loaded)
			read();

		return accountsPrintLabels;
	}

	public boolean isDispensingPrintLabels()
	{
		if (!loaded)
			read();

		return dispensingPrintLabels;
	}
	
	public boolean isDispensingSummaryLabel()
	{
		if (!loaded)
			read();

		return dispensingSummaryLabel;
	}

	public boolean isPrintInvoices()
	{
		if (!loaded)
			read();

		return printInvoices;
	}

	public boolean isPrintReceipts()
	{
		if (!loaded)
			read();

		return printReceipts;
	}

	public boolean isUseSlipPrinter()
	{
		if (!loaded)
			read();

		return useSlipPrinter;
	}
	
	public boolean isDefaultLanguage()
	{
		if (!loaded)
			read();

		return defaultLanguage;
	}

	public void setAccountsPrintLabels(final boolean accountsPrintLabels)
	{
		this.accountsPrintLabels = accountsPrintLabels;
	}

	public void setPrintJournalSlips(final boolean printJournalSlips)
	{
		this.printJournalSlips = printJournalSlips;
	}

	public boolean isPrintJournalSlips()
	{
		return printJournalSlips;
	}
	
	public void setDispensingPrintLabels(final boolean dispensingPrintLabels)
	{
		this.dispensingPrintLabels = dispensingPrintLabels;
	}
	
	public void setDispensingSummaryLabel(final boolean dispensingSummaryLabel)
	{
		this.dispensingSummaryLabel = dispensingSummaryLabel;
	}

	public void setPrintInvoices(final boolean printInvoices)
	{
		this.printInvoices = printInvoices;
	}

	public void setPrintReceipts(final boolean printReceipts)
	{
		this.printReceipts = printReceipts;
	}

	public void setUseSlipPrinter(final boolean useSlipPrinter)
	{
		this.useSlipPrinter = useSlipPrinter;
	}

	public boolean isReferralRequired()
	{
		// Uses the type field directly rather than getType(), so the type must already be resolved
		// by getType or setType.
		return type.isReferralRequired();
	}

	/**
	 * Sets the number of days at which a warning is shown.
	 * 
	 * @param days the number of days at which a warning is shown
	 */
	public void setWarningAtDays(final int days)
	{
		warningsAtDays = days;
	}
	
	/**
	 * @return the number of days at which a warning is shown.
	 */
	public int getWarningAtDays()
	{
		return warningsAtDays;
	}

	/**
	 * @return response from the server or null if it failed
	 * @throws IOException 
	 */
	public RegisterPracticeResponse register(final boolean temp) throws IOException
	{
		// temp is passed to the request unchanged. upload is cleared when the server returned a
		// non-negative practice id or the request was temporary. The returned id is not copied
		// into this practice; setPracticeId does that.
		final RegisterPracticeRequest request = new RegisterPracticeRequest(this, temp);
		final RegisterPracticeResponse response = (RegisterPracticeResponse) CommsSession.getInstance().simpleSendRequest(request);

		if (response != null)
			if ((response.getPracticeId() >= 0) || temp)
			{
				upload = false;
			}

		return response;

	}

	/**
	 * Sets the practice ID.
	 * 
	 * @param practiceID
	 */
	public void setPracticeId(long practiceID)
	{
		this.id = practiceID;
	}

	public EmailSettings getEmailSettings()
	{
		// Returns a copy, so edits to the result have no effect until passed to setEmailSettings.
		return emailSettings == null ? null : emailSettings.copy();
	}

	public void setEmailSettings(final EmailSettings emailSettings)
	{
		this.emailSettings = emailSettings;
	}

	/**
	 * @return the smsSettings
	 */
	public SMSSettings getSMSSettings()
	{
		// Returns a copy, like getEmailSettings.
		return smsSettings == null ? null : smsSettings.copy();
	}

	/**
	 * @param smsSettings the smsSettings to set
	 */
	public void setSMSSettings(final SMSSettings smsSettings)
	{
		this.smsSettings = smsSettings;
	}

	/**
	 * @return the invoiceCopies
	 */
	public String getInvoiceCopies()
	{
		return invoiceCopies;
	}

	/**
	 * @return the statementCopies
	 */
	public String getStatementCopies()
	{
		return statementCopies;
	}

	/**
	 * @return the dispensingLabelCopies
	 */
	public String getDispensingLabelCopies()
	{
		return dispensingLabelCopies;
	}

	/**
	 * @param invoiceCopies the invoiceCopies to set
	 */
	public void setInvoiceCopies(final String invoiceCopies)
	{
		this.invoiceCopies = invoiceCopies;
	}

	/**
	 * @param statementCopies the statementCopies to set
	 */
	public void setStatementCopies(final String statementCopies)
	{
		this.statementCopies = statementCopies;
	}

	/**
	 * @param dispensingLabelCopies the dispensingLabelCopies to set
	 */
	public void setDispensingLabelCopies(final String dispensingLabelCopies)
	{
		this.dispensingLabelCopies = dispensingLabelCopies;
	}
	
	public static Practice createNewPractice()
	{
		// A blank practice: doctors and properties are created and loaded is set, so lazy getters
		// never try to read a file. The id stays Long.MIN_VALUE, so nothing is written to a file
		// until a non-negative id is set. currentDoctors stays null until setDoctors, so
		// getDoctors(true) falls back to all doctors.
		final Practice practice = new Practice();
		practice.doctors = new HashMap<>();
		practice.properties = new Properties();
		practice.loaded = true;
		
		return practice;
	}

	/**
	 * @return whether the practice should use the rates from the meta data as the medical aid price, rather than calculating the price
	 */
	public boolean isRateUsedAsMedicalAidPrice()
	{
		return rateUsedAsMedicalAidPrice;
	}
	
	/**
	 * Sets whether the rates from the meta data are used as the medical aid price, rather than calculating the price
	 */
	public void setRateUsedAsMedicalAidPrice(final boolean rateUsedAsMedicalAidPrice)
	{
		this.rateUsedAsMedicalAidPrice = rateUsedAsMedicalAidPrice;
	}

	/**
	 * Indicates whether the practice has disabled stock.
	 */
	public boolean isStockDisabled()
	{		
		return isStockDisabled;
	}
	
	/**
	 * Sets whether the practice has disabled stock.
	 * 
	 * @param isStockDisabled
	 */
	public void setDisableStock(final boolean isStockDisabled)
	{
		this.isStockDisabled = isStockDisabled;
	}
	
	/**
	 * @return the overrideMAPrice
	 */
	public boolean overrideMAPrice()
	{
		return overrideMAPrice;
	}

	/**
	 * @param overrideMAPrice the overrideMAPrice to set
	 */
	public void setOverrideMAPrice(final boolean overrideMAPrice)
	{
		this.overrideMAPrice = overrideMAPrice;
	}
	
	public boolean isAutoGenerateAccNumbers()
	{
	   return isAutoGenerateAccNumbers;
	}

	public void setIsAutoGenerateAccountNumbers(final boolean isAutoGenerateAccNumbers)
	{
     this.isAutoGenerateAccNumbers = isAutoGenerateAccNumbers;
  }

	public int getLinePrinterEncoding()
	{
		// The encoding comes from the global parameters, with 0 when unset.
		return Parameters.getInt("LinePrinter.Encoding", 0);
	}
	
	/**
	 * @return whether the additional bill fields should be shown
	 */
	public boolean showAdditionalBillFields()
	{
		return Parameters.getBoolean("Billing.ShowAdditionalFields", Boolean.valueOf(false));
	}

	public boolean isCPT4()
	{
		return isCPT4;
	}

	/**
	 * @param isCPT4
	 *            the flag to set
	 */
	public void setCPT4(final boolean isCPT4)
	{
		this.isCPT4 = isCPT4;
	}
	
	public boolean isReferringDoctorActive()
	{
		return referringDoctorActive;
	}
	
	public void setReferringDoctorActive(final boolean referringDoctorActive)
	{
		this.referringDoctorActive = referringDoctorActive;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hash and equality use only the id. Two unregistered practices, both Long.MIN_VALUE, are
		// therefore equal and share a hash.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}



	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		// Exact class comparison, so only other Practice instances can be equal.
		if (getClass() != obj.getClass())
			return false;

		Practice other = (Practice) obj;
		if (id != other.id)
			return false;
		return true;
	}



	/**
	 * Returns the registration prefix of the practice.
	 * 
	 * @return the registration prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Sets the registration prefix of the practice.
	 * 
	 * @param prefix the registration prefix
	 */
	public void setPrefix(final String prefix)
	{
		this.prefix = prefix;
	}

	public String getWCARegNo()
	{
		return wcaRegNo;
	}

	public void setWCARegNo(final String wcaRegNo)
	{
		this.wcaRegNo = wcaRegNo;
	}

	/**
	 * @return the useAbbreviations
	 */
	public boolean isUseAbbreviations()
	{
		return useAbbreviations;
	}

	/**
	 * @param useAbbreviations the useAbbreviations to set
	 */
	public void setUseAbbreviations(boolean useAbbreviations)
	{
		this.useAbbreviations = useAbbreviations;
	}

	/**
	 * @param defaultLanguage the defaultLanguage to set
	 */
	public void setDefaultLanguage(boolean defaultLanguage)
	{
		this.defaultLanguage = defaultLanguage;
	}

	
	public void setOverrideStatementNotes(boolean b)
	{
		this.overideStatementNotes = b;
	}
	
	public boolean isOverrideStetementNotes()
	{
		return overideStatementNotes;
	}
	
	public void setDefaultPrivatePatientOption(String option)
	{
		this.defaultPrivatePatientOption = option;
	}
	
	public String getDefaultPrivatePatientOptionCode()
	{
		return defaultPrivatePatientOption;
	}
	
	public Settings getSettings()
	{
		if (settings == null)
		{
			// The id is concatenated without grouping, e.g. 1234 gives practice1234_settings.cfg.
			// The name is fixed at first use and does not follow a later id change.
			settings = new Settings("practice" + id + "_settings.cfg");
			
			try
			{
				settings.load();
			}
			catch (IOException e)
			{
				LogUtils.logException(e);
			}
		}
			
		return settings;
	}

	/**
	 * @return the showRepeatsOnScript
	 */
	public boolean isShowRepeatsOnScript()
	{
		return showRepeatsOnScript;
	}

	/**
	 * @param showRepeatsOnScript the showRepeatsOnScript to set
	 */
	public void setShowRepeatsOnScript(boolean showRepeatsOnScript)
	{
		this.showRepeatsOnScript = showRepeatsOnScript;
	}
	
	public void setStartPrintingWithoutPrompt(final boolean value)
	{
		isStartPrintingWithoutPrompt = value;
	}

	public void setOutstandingBillsOnly(final boolean value)
	{
		isOutstandingBillsOnly = value;
	}
	
	public void setAllBills(final boolean value)
	{
		isAllBills = value;
	}
	
	public void setShowFullPatientDetails(final boolean value)
	{
		isShowFullPatientDetails = value;
	}

	public void setShowFullBillDetail(final boolean value)
	{
		isShowFullBillDetail = value;
	}

	public void setPrintScript(final boolean value)
	{
		isPrintScript = value;
	}

	public void setEmailInvoice(final boolean value)
	{
		isEmailInvoice = value;
	}
	
	public boolean isStartPrintingWithoutPrompt()
	{
		return isStartPrintingWithoutPrompt;
	}
	
	public boolean isOutstandingBillsOnly()
	{
		return isOutstandingBillsOnly;
	}
	
	public boolean isAllBills()
	{
		return isAllBills;
	}
	
	public boolean isShowFullPatientDetails()
	{
		return isShowFullPatientDetails;
	}
	
	public boolean isShowFullBillDetail()
	{
		return isShowFullBillDetail;
	}
	
	public boolean isPrintScript()
	{
		return isPrintScript;
	}
	
	public boolean isEmailInvoice()
	{
		return isEmailInvoice;
	}

	/**
	 * @param interestChargeTreatmentDateVariance the interestChargeGapInDays
	 */
	public void setInterestChargeGapInDays(final int interestChargeTreatmentDateVariance)
	{
		this.interestChargeGapInDays = interestChargeTreatmentDateVariance;
	}

	/**
	 * @return the interest charge gap
	 */
	public int getInterestChargeGapInDays()
	{
		return interestChargeGapInDays;
	}
	
	/**
	 * @param background whether or not the practice should print labels in the background
	 */
	public void setBackgroundLabelPrinting(final boolean background)
	{
		this.isBackgroundLabelPrinting = background;
	}
	
	/**
	 * @return whether or not labels should be printed in the background.
	 */
	public boolean isBackgroundLabelPrinting()
	{
		return isBackgroundLabelPrinting;
	}


	/**
	 * @param ignoreMAPaymentsOnInvoiceTotals Whether the system should ignore payments attributable to medical aid accounts when determining invoices totals and allocations while processing
	 * invoices.
	 */
	public void setIgnoreMAPaymentsOnInvoiceTotals(final boolean ignoreMAPaymentsOnInvoiceTotals)
	{
		this.ignoreMAPaymentsOnInvoiceTotals = ignoreMAPaymentsOnInvoiceTotals;
	}
	
	/**
	 * @return Whether the system should ignore payments attributable to medical aid accounts when determining invoices totals and allocations while processing
	 * invoices.
	 */
	public boolean isIgnoreMAPaymentsOnInvoiceTotals()
	{
		return ignoreMAPaymentsOnInvoiceTotals;
	}
	
	public void setIsA5Script(final boolean isA5Script)
	{
		this.isA5Script = isA5Script;
	}
	
	public boolean isA5Script()
	{
		return isA5Script;
	}

	/**
	 * @param isVatRegistered Is the company vat registered.
	 */
	public void setVATRegistered(final boolean isVatRegistered)
	{
		this.isVatRegistered = isVatRegistered;
	}
	
	/**
	 * @return Is the company vat registered.
	 */
	public boolean isVATRegistered()
	{
		return isVatRegistered;
	}
	
	public Double getVat(final double value)
	{
		// No VAT amount is reported for a practice that is not VAT registered. Otherwise
		// Utils.getVAT works it out with 3 as its second argument.
		if (this.isVatRegistered)
			return Utils.getVAT(value, 3);
		else
			return null;
	}

	public void setReasonRequired(final boolean isReasonRequired)
	{
		this.isReasonRequired = isReasonRequired;
	}
	
	public boolean isReasonRequired()
	{
		return isReasonRequired;
	}

	public boolean isValidOperatorRequired()
	{
		return isValidOperatorRequired;
	}

	public void setValidOperatorRequired(boolean isValidOperatorRequired)
	{
		this.isValidOperatorRequired = isValidOperatorRequired;
	}
	
	/**
	 * @return Is claim submission disabled
	 */
	public boolean isClaimSubmissionDisabled()
	{
		return isClaimSubmissionDisabled;
	}
	
	/**
	 * Sets whether the practice has disabled claim submission.
	 * 
	 * @param isClaimSubmissionDisabled
	 */
	public void setDisableClaimSubmission(final boolean isClaimSubmissionDisabled)
	{
		this.isClaimSubmissionDisabled = isClaimSubmissionDisabled;
	}
	
	public void setIsShowZeroAmountsOnAccountStatement(final boolean isShowZeroAmountsOnAccountStatement)
	{
		this.isShowZeroAmountsOnAccountStatement = isShowZeroAmountsOnAccountStatement;
	}
	
	public boolean isShowZeroAmountsOnAccountStatement()
	{
		return isShowZeroAmountsOnAccountStatement;
	}
	
	/**
	 * Indicates whether the practice registration form should be printed on one page.
	 * 
	 * @param isSinglePageRegistrationForm
	 */
	public void setIsSinglePageRegistrationForm(final boolean isSinglePageRegistrationForm)
	{
		this.isSinglePageRegistrationForm = isSinglePageRegistrationForm;		
	}
	
	public boolean isSinglePageRegistrationForm()
	{
		return isSinglePageRegistrationForm;
	}
	
	/**
	 * Sets the under payment write off amount.
	 * 
	 * @param underPaymentAutoWriteOffAmount the under payment write off amount
	 */
	public void setUnderPaymentAutoWriteOffAmount(final double underPaymentAutoWriteOffAmount)
	{
		this.underPaymentAutoWriteOffAmount = underPaymentAutoWriteOffAmount;
	}
	
	public double getUnderPaymentAutoWriteOffAmount()
	{
		return underPaymentAutoWriteOffAmount;
	}
	
	/**
	 * Sets the over payment write off amount.
	 * 
	 * @param overPaymentAutoWriteOffAmount the over payment write off amount
	 */
	public void setOverPaymentAutoWriteOffAmount(final double overPaymentAutoWriteOffAmount)
	{
		this.overPaymentAutoWriteOffAmount = overPaymentAutoWriteOffAmount;
	}
	
	public double getOverPaymentAutoWriteOffAmount()
	{
		return overPaymentAutoWriteOffAmount;
	}
	
	public void setWaitForScheduledReports(final boolean enabled)
	{
		this.waitForScheduledReports = enabled;
	}

	public boolean isWaitForScheduledReports()
	{
		return waitForScheduledReports;
	}	
	
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * @return Are the practice details valid
	 */
	public ValidationResult validate()
	{
		// Collects errors and warnings under the field keys type, number, name, vat, email, tel,
		// adminTel and fax. Tel is required; admin tel, fax and email are optional and produce
		// warnings when empty. number, telNumber, adminTelNumber and fax must be non-null, because
		// their length is taken directly.
		EntityValidationSupport support = new EntityValidationSupport(this, "practice"); //NON-NLS
		
		if (getType() == null)
		{
			support.addError("type", "Practice <b>Type</b> must be selected"); //NON-NLS
		}
				
		if (number.length() == 0)
		{
			support.addError("number", "Please enter the <b>BHF number</b>"); //NON-NLS
		}
		else if ((number.length() != 7) && (number.length() != 13))
		{
			support.addError("number", "Invalid Practice BHF entered. <b>Practice Number</b> must be <b>7</b> or <b>13</b> digits."); //NON-NLS
		}
		
		if (ValidationUtils.isBlank(name))
		{
			support.addError("name", "Please enter the <b>Practice Name</b>");
		}
		
		// A blank VAT number is an error for a VAT-registered practice and only a warning
		// otherwise.
		if (ValidationUtils.isBlank(vatNumber))
		{
			if (isVATRegistered())
				support.addError("vat", "If this practice is <b>VAT registered</b> you must enter the <b>VAT number</b>"); //NON-NLS
			else
				support.addWarning("vat", "If this practice is <b>VAT registered</b> you must enter the <b>VAT number</b>"); //NON-NLS
		}
		
		if (ValidationUtils.isBlank(email))
		{
			support.addWarning("email", "If the practice has an <b>Email Address</b> please add it here"); //NON-NLS
		}
		else if (!EmailValidator.getInstance().isValid(email))
		{
			support.addError("email", "Please enter a valid <b>Email Address</b>");
		}
			
		if (telNumber.length() > 0)
		{
			try
			{
				TelNumber.validate(telNumber);				
			}
			catch (ValidationException e)
			{
				support.addError("tel", "Please enter a valid <b>Phone Number</b>"); //NON-NLS
			}
		}
		else
		{
			support.addError("tel", "The <b>Tel No</b> is a required field");
		}
		
		if (adminTelNumber.length() > 0)
		{
			try
			{
				TelNumber.validate(adminTelNumber);				
			}
			catch (ValidationException e)
			{
				support.addError("adminTel", "Please enter a valid <b>Admin Tel</b> number"); //NON-NLS
			}
		}
		else
		{
			support.addWarning("adminTel", "If the practice has an <b>Admin Tel</b> please add it here"); //NON-NLS
		}
	
		if (fax.length() > 0)
		{
			try
			{
				TelNumber.validate(fax);
			}
			catch (ValidationException e)
			{
				support.addError("fax", "Please enter a valid <b>Fax Number</b>");
			}
		}
		else
		{
			support.addWarning("fax", "If the practice has a <b>Fax Number</b> please add it here");
		}
	
		return support.getResult();
	}
	
	@Deprecated
	public long getPracticeID()
	{
		// Same value as getPracticeId, kept under the older name.
		return getId();
	}
	
	public long getPracticeId()
	{
		return getId();
	}

	public ContactDetails getContactDetails()
	{
		// Created on first request and reused, since it reads through to the practice.
		if (contactDetails == null)
			contactDetails = new ContactDetails(this);
		
		return contactDetails;
	}
}
