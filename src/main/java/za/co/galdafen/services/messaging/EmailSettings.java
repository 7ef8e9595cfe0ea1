/*
 * Holds the SMTP account, message-template and transport-security settings for outgoing mail.
 * create fills an instance from a Settings source, and for the port, SSL and STARTTLS it falls
 * back to JVM system properties. copy makes an independent duplicate. EmailUtils.createSmtpSession
 * turns an instance into a JavaMail session, and createMimeMessage takes the sender address and
 * display name from it.
 */
package za.co.galdafen.services.messaging;

import za.co.galdafen.utils.Settings;

/**
 * Encapsulation class for all E-mail settings
 * 
 */
public class EmailSettings {
	private String displayName = "";
	private String subject = "";
	private String defaultContent = "";
	private String statementContent = "";
	private String reminderContent = "";
	private String emailAddress = "";
	private String outgoingMailServer = "";
	/**
	 * Defaults to 25 and is boxed, so setOutgoingMailPort accepts null. Both
	 * EmailUtils.createSmtpSession and create pass this value to Integer.toString, which unboxes
	 * it.
	 */
	private Integer outgoingMailPort = 25;
	private boolean ssl = false;
	private boolean starttls = false; 
	private String userName = "";
	private String password = "";
	private boolean bulkEmail = false;
	/**
	 * Has no initializer, so it starts as false like the other flags.
	 */
	private boolean smtpAuthRequired;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getDefaultContent() {
		return defaultContent;
	}

	public void setDefaultContent(String defaultContent) {
		this.defaultContent = defaultContent;
	}

	public String getStatementContent() {
		return statementContent;
	}

	public void setStatementContent(String statementContent) {
		this.statementContent = statementContent;
	}

	public String getReminderContent() {
		return reminderContent;
	}

	public void setReminderContent(String reminderContent) {
		this.reminderContent = reminderContent;
	}

	public String getOutgoingMailServer() {
		return outgoingMailServer;
	}

	public void setOutgoingMailServer(String outgoingMailServer) {
		this.outgoingMailServer = outgoingMailServer;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSmtpAuthRequired() {
		return smtpAuthRequired;
	}

	public void setSmtpAuthRequired(boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBulkEmail() {
		return bulkEmail;
	}

	public void setBulkEmail(boolean bulkEmail) {
		this.bulkEmail = bulkEmail;
	}
	
	/**
	 * Assigns every one of the fourteen fields, so the result can be changed without affecting
	 * this instance. The String and Integer values are immutable, so sharing their references is
	 * enough. Any new field must be added here as well, or copies will silently carry its default.
	 */
	public EmailSettings copy() {
		EmailSettings copy = new EmailSettings();
		
		copy.defaultContent = this.defaultContent;
		copy.statementContent = this.statementContent;
		copy.reminderContent = this.reminderContent;
		copy.displayName = this.displayName;
		copy.emailAddress = this.emailAddress;
		copy.outgoingMailServer = this.outgoingMailServer;
		copy.password = this.password;
		copy.smtpAuthRequired = this.smtpAuthRequired;
		copy.subject = this.subject;
		copy.userName = this.userName;
		copy.bulkEmail = this.bulkEmail;
		copy.outgoingMailPort = this.outgoingMailPort;
		copy.ssl = this.ssl;
		copy.starttls = this.starttls;
		
		return copy;
	}

	public Integer getOutgoingMailPort() {
		return outgoingMailPort;
	}

	public void setOutgoingMailPort(Integer outgoingMailPort) {
		this.outgoingMailPort = outgoingMailPort;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isStarttls() {
		return starttls;
	}

	public void setStarttls(boolean starttls) {
		this.starttls = starttls;
	}

	/**
	 * Each value is looked up under a MailSettings.* key with an empty string or false as the
	 * fallback. The last three lookups take a different fallback. For example, with no
	 * MailSettings.Port entry and no mail.smtp.port system property, the port fallback is built
	 * from the field default: "25" is parsed back to 25.
	 */
	public static EmailSettings create(Settings settings) {
		final EmailSettings emailSettings = new EmailSettings();
		emailSettings.setDisplayName(settings.getString("MailSettings.Sender",""));
		emailSettings.setSubject(settings.getString("MailSettings.Subject",""));
		emailSettings.setDefaultContent(settings.getString("MailSettings.EmailContent",""));
		emailSettings.setStatementContent(settings.getString("MailSettings.EmailStatementContent",""));
		emailSettings.setReminderContent(settings.getString("MailSettings.EmailReminderContent",""));
		emailSettings.setUserName(settings.getString("MailSettings.User",""));
		emailSettings.setPassword(settings.getString("MailSettings.Password",""));
		emailSettings.setSmtpAuthRequired(settings.getBoolean("MailSettings.Authentication",false));
		emailSettings.setEmailAddress(settings.getString("MailSettings.MailAccount",""));
		emailSettings.setOutgoingMailServer(settings.getString("MailSettings.OutgoingMail",""));
		emailSettings.setBulkEmail(settings.getBoolean("MailSettings.BulkEmail", false));

		// The fallback is the mail.smtp.starttls.enable system property, which itself defaults to
		// the current field value (false). A configured MailSettings.Starttls entry is passed
		// ahead of both. The SSL line below follows the same chain with mail.smtp.ssl.enable.
		emailSettings.setStarttls(settings.getBoolean("MailSettings.Starttls",Boolean.valueOf(System.getProperties().getProperty("mail.smtp.starttls.enable", Boolean.toString(emailSettings.isStarttls())))));
		emailSettings.setSsl(settings.getBoolean("MailSettings.Ssl",Boolean.valueOf(System.getProperties().getProperty("mail.smtp.ssl.enable", Boolean.toString(emailSettings.isSsl())))));
		// Java evaluates the Integer.valueOf argument before getInt is called. A non-numeric
		// mail.smtp.port system property therefore throws NumberFormatException even when
		// MailSettings.Port is set.
		emailSettings.setOutgoingMailPort(settings.getInt("MailSettings.Port",Integer.valueOf(System.getProperties().getProperty("mail.smtp.port", Integer.toString(emailSettings.getOutgoingMailPort())))));
		
		return emailSettings;
	}
	
}
