/*
 * Builds and sends SMTP mail with JavaMail. createSmtpSession turns EmailSettings into session
 * properties. createMimeMessage turns an EmailMessage into a MimeMessage with a sender,
 * recipients, an optional body and file attachments. EmailSender.send then opens a transport and
 * reports connection and delivery events to an optional EmailCallback. The createSender overloads
 * chain these steps, settings to session to message to sender; nothing goes out until send is
 * called. The session is the shared state: send reads the host, user and password back from the
 * properties that createSmtpSession stored in it.
 */
package za.co.galdafen.services.messaging;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionAdapter;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * Utility class for sending out E-mails
 * 
 */
public class EmailUtils {
    private static final Logger LOG = Logger.getLogger(EmailUtils.class.getName());

    /**
     * A mutable description of one mail. createMimeMessage reads its recipients and attachments
     * fields directly instead of through the getters.
     */
    @Deprecated
    public static final class EmailMessage {

	/**
	 * Pairs an address string with its header type, which is TO unless one is given.
	 */
	public static final class Recipient {
	    private javax.mail.Message.RecipientType recipientType = javax.mail.Message.RecipientType.TO;
	    private String emailAddress;

	    public Recipient(javax.mail.Message.RecipientType recipientType, String emailAddress) {
		this.recipientType = recipientType;
		this.emailAddress = emailAddress;
	    }

	    Recipient(String emailAddress) {
		this(javax.mail.Message.RecipientType.TO, emailAddress);
	    }

	    public javax.mail.Message.RecipientType getRecipientType() {
		return recipientType;
	    }

	    public void setRecipientType(javax.mail.Message.RecipientType recipientType) {
		this.recipientType = recipientType;
	    }
	}

	/**
	 * Each constant's toString is the MIME type passed to setContent for the body part.
	 */
	public enum ContentType {
	    PLAIN_TEXT("text/plain"), HTML("text/html");
	    private String mimeType;

	    ContentType(String mimeType) {
		this.mimeType = mimeType;
	    }

	    @Override
	    public String toString() {
		return mimeType;
	    }
	}

	private String subject;
	private ContentType contentType = ContentType.PLAIN_TEXT;
	private String body;
	/**
	 * Both lists start empty. Recipients are copied in and out by the getter and setter, while
	 * attachments can only be appended.
	 */
	private Collection<Recipient> recipients = new ArrayList<Recipient>();
	private List<File> attachments = new ArrayList<File>();

	public void addAttachment(File attachments) {
	    this.attachments.add(attachments);
	}

	public void addAttachments(Collection<File> attachments) {
	    this.attachments.addAll(attachments);
	}

	public String getSubject() {
	    return subject;
	}

	public void setSubject(String subject) {
	    this.subject = subject;
	}

	public ContentType getContentType() {
	    return contentType;
	}

	public void setContentType(ContentType contentType) {
	    this.contentType = contentType;
	}

	public String getBody() {
	    return body;
	}

	public void setBody(String body) {
	    this.body = body;
	}

	public Collection<Recipient> getRecipients() {
	    return new ArrayList<Recipient>(recipients);
	}

	public void setRecipients(Collection<Recipient> recipients) {
	    this.recipients = new ArrayList<Recipient>(recipients);
	}

	public void addRecipient(Recipient recipient) {
	    this.recipients.add(recipient);
	}

	public void addRecipient(String emailAddress) {
	    this.recipients.add(new Recipient(emailAddress));
	}
    }

    @Deprecated
    public static MimeMessage createMimeMessage(EmailSettings emailSettings, Session session, EmailMessage emailMessage) throws Exception {
	MimeMessage mimeMessage = new MimeMessage(session);

	// One address fills Sender, From and Reply-To. The display name may need encoding, and that
	// can throw.
	InternetAddress internetAddress = new InternetAddress(emailSettings.getEmailAddress(), emailSettings.getDisplayName());
	mimeMessage.setSender(internetAddress);
	mimeMessage.setFrom(internetAddress);
	mimeMessage.setReplyTo(new Address[] { internetAddress });

	// MimeMessage.addRecipients parses the string as a comma-separated list, so one Recipient can
	// carry several addresses.
	for (EmailMessage.Recipient recipient : emailMessage.recipients) {
	    mimeMessage.addRecipients(recipient.recipientType, recipient.emailAddress);
	}

	mimeMessage.setSubject(emailMessage.getSubject());

	Multipart content = new MimeMultipart();

	// A blank body gets no part, leaving a mail that may hold only attachments.
	if (!ValidationUtils.isBlank(emailMessage.getBody())) {
	    BodyPart messageBodyPart = new MimeBodyPart();
	    messageBodyPart.setContent(emailMessage.getBody(), emailMessage.getContentType().toString());
	    content.addBodyPart(messageBodyPart);
	}

	// Files missing on disk are skipped without any error, so the sent mail can carry fewer
	// attachments than were added.
	for (File attachment : emailMessage.attachments) {
	    if (attachment.exists()) {
		BodyPart messageBodyPart = new MimeBodyPart();
		FileDataSource ds = new FileDataSource(attachment);
		messageBodyPart.setDataHandler(new DataHandler(ds));
		messageBodyPart.setFileName(attachment.getName());
		content.addBodyPart(messageBodyPart);
	    }
	}

	// When there is neither a body nor an existing attachment, no content is set at all.
	if (content.getCount() > 0) {
	    mimeMessage.setContent(content);
	}

	return mimeMessage;
    }

    public static Session createSmtpSession(EmailSettings settings) throws Exception {
	// The system properties serve only as defaults beneath these entries. getProperty consults
	// them, but put never writes to them.
	Properties javaMailProperties = new Properties(System.getProperties());
	javaMailProperties.put("mail.smtp.host", settings.getOutgoingMailServer());
	// A mail.smtp.port system property takes precedence over the configured port. The SSL and
	// STARTTLS flags below are resolved the same way.
	javaMailProperties.put("mail.smtp.port", javaMailProperties.getProperty("mail.smtp.port", Integer.toString(settings.getOutgoingMailPort())));
	javaMailProperties.put("mail.smtp.auth", Boolean.toString(settings.isSmtpAuthRequired()));
	javaMailProperties.put("mail.smtp.user", settings.getUserName());
	// Stored so that EmailSender.send can read it back for transport.connect.
	javaMailProperties.put("mail.smtp.password", settings.getPassword());
	// Resolving the local host name can throw, so session creation fails when that lookup fails.
	javaMailProperties.put("mail.smtp.localhost", InetAddress.getLocalHost().getHostName());
	javaMailProperties.put("mail.smtp.timeout", 60000);
	javaMailProperties.put("mail.transport.protocol", "smtp");
	javaMailProperties.put("mail.smtp.dsn.notify", "FAILURE,DELAY");
	javaMailProperties.put("mail.smtp.submitter", settings.getEmailAddress());
	javaMailProperties.put("mail.smtp.sendpartial", true);
	
	javaMailProperties.put("mail.smtp.ssl.enable", javaMailProperties.getProperty("mail.smtp.ssl.enable", Boolean.toString(settings.isSsl())));
	// Only the settings flag decides whether the SSL socket factory is installed. A
	// mail.smtp.ssl.enable system property on its own does not add it.
	if(settings.isSsl()) {
	    javaMailProperties.put("mail.smtp.socketFactory.port", settings.getOutgoingMailPort());
	    javaMailProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	}
	
	javaMailProperties.put("mail.smtp.starttls.enable", javaMailProperties.getProperty("mail.smtp.starttls.enable", Boolean.toString(settings.isStarttls())));
	// Session.getInstance returns a new session for each call, so sessions built from different
	// settings stay separate.
	return Session.getInstance(javaMailProperties);
    }

    @Deprecated
    public interface EmailCallback {
	void connected(ConnectionEvent e);

	void disconnected(ConnectionEvent e);

	void closed(ConnectionEvent e);

	void messageDelivered(Address[] validAddresses);

	void messageNotDelivered(javax.mail.Message msg);

	void messagePartiallyDelivered(javax.mail.Message msg, Address[] validSent, Address[] validUnsent, Address[] invalid);
    }

    /**
     * Supplies empty bodies for every callback, so a subclass overrides only the events it needs.
     */
    @Deprecated
    public static class EmailCallbackAdapter implements EmailCallback {

	public void connected(ConnectionEvent e) {
	}

	public void disconnected(ConnectionEvent e) {
	}

	public void closed(ConnectionEvent e) {
	}

	public void messageDelivered(Address[] validAddresses) {
	}

	public void messageNotDelivered(javax.mail.Message msg) {
	}

	public void messagePartiallyDelivered(javax.mail.Message msg, Address[] validSent, Address[] validUnsent, Address[] invalid) {
	}

    }

    /**
     * Holds one prepared message and the session whose properties supply the connection details.
     */
    @Deprecated
    public static final class EmailSender {
	private MimeMessage message;
	private Session session;

	public EmailSender(Session session, MimeMessage mimeMessage) {
	    this.message = mimeMessage;
	    this.session = session;
	}

	/**
	 * Listeners are registered before connect so that the opened event is also seen. A null
	 * callback is allowed, in which case events are only logged.
	 */
	public void send(final EmailCallback callback) throws AuthenticationFailedException, Exception {
	    Transport transport = session.getTransport("smtp");
	    transport.addConnectionListener(new ConnectionAdapter() {
		public void opened(ConnectionEvent e) {
		    LOG.fine("Connected to Mail Server");
		    if (callback != null) {
			callback.connected(e);
		    }
		}

		public void disconnected(ConnectionEvent e) {
		    LOG.fine("Disconnected from Mail Server");
		    if (callback != null) {
			callback.disconnected(e);
		    }
		}

		public void closed(ConnectionEvent e) {
		    LOG.fine("Connection to Mail Server closed");
		    if (callback != null) {
			callback.closed(e);
		    }
		}

	    });
	    transport.addTransportListener(new TransportListener() {

		@Override
		public void messageDelivered(TransportEvent e) {
		    if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("The email message has been sent to " + Arrays.toString(e.getValidSentAddresses()));
		    }
		    if (callback != null) {
			callback.messageDelivered(e.getValidSentAddresses());
		    }
		}

		@Override
		public void messageNotDelivered(TransportEvent e) {
		    LOG.warning("Message has not been delivered");
		    if (callback != null) {
			callback.messageNotDelivered(e.getMessage());
		    }
		}

		@Override
		public void messagePartiallyDelivered(TransportEvent e) {
		    LOG.warning("Message only partially delivered.");
		    if (callback != null) {
			callback.messagePartiallyDelivered(e.getMessage(), e.getValidSentAddresses(), e.getValidUnsentAddresses(), e.getInvalidAddresses());
		    }
		}

	    });
	    try {
		// The host, user and password come from the session properties written by
		// createSmtpSession, not from EmailSettings.
		transport.connect(session.getProperty("mail.smtp.host"), session.getProperty("mail.smtp.user"), session.getProperty("mail.smtp.password"));
		// Updates the message headers from the current content before it is transmitted.
		message.saveChanges();
		transport.sendMessage(message, message.getAllRecipients());
	    } finally {
		// Runs whether connect or sendMessage succeeds or throws, so the connection is always
		// released.
		transport.close();
	    }
	}

    }

    /**
     * Private so the class is used only through its static members.
     */
    private EmailUtils() {
    }

    @Deprecated
    public static EmailSender createSender(Session session, MimeMessage mimeMessage) throws Exception {
	return new EmailSender(session, mimeMessage);
    }

    @Deprecated
    public static EmailSender createSender(EmailSettings emailSettings, Session session, EmailMessage emailMessage) throws Exception {
	return createSender(session, createMimeMessage(emailSettings, session, emailMessage));
    }

    /**
     * Builds a fresh session from the settings on each call, then a message, then a sender.
     */
    @Deprecated
    public static EmailSender createSender(EmailSettings emailSettings, EmailMessage emailMessage) throws Exception {
	return createSender(emailSettings, createSmtpSession(emailSettings), emailMessage);
    }

}
