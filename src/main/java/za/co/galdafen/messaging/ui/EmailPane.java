/*
 * Swing panel for composing one email, shown modally through showDialog. A prototype Message
 * prefills the subject, the HTML body, the attachments and the recipient fields. Ok turns the
 * fields back into a new Message through MessageBuilder. The result is published through the bound
 * "message" property, which both a successful Ok and Cancel set; the dialog's listener hides the
 * dialog on that event, so the caller reads getMessage once showDialog returns. Whether the To
 * field may be edited is decided in setPrototype, and that flag then governs both
 * okButtonActionPerformed and validateModel.
 */
package za.co.galdafen.messaging.ui;

import static za.co.galdafen.utils.validation.ValidationUtils.isBlank;
import static za.co.galdafen.utils.validation.ValidationUtils.isNotBlank;
import static za.co.galdafen.utils.validation.ValidationUtils.isValidEmailAddress;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.validation.ValidationResult;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeBodyPart;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.oaf.components.NotesEditor;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessageBuilder;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.pelvito.IReactor;

@SuppressWarnings("serial")
public class EmailPane extends DefaultValidatingPanel {

	private static final long serialVersionUID = 1L;
	private final static Logger LOG = Logger.getLogger(EmailPane.class.getName());
	/**
	 * Contact type strings. setPrototype compares each prototype contact's type against CC and
	 * BCC, and TO is the recipient type that the four-argument showDialog passes on.
	 */
	private static final String BCC = "bcc";
	private static final String CC = "cc";
	private static final String TO = "to";

	private JTextField fromField;
	private JTextField toField;
	private JTextField ccField;
	private JTextField bccField;
	private JTextField subjectField;
	private JTextPane contentField;

	/**
	 * Result of the pane, null until Ok succeeds or after Cancel. It is changed only through
	 * setMessage, so listeners always get the "message" event.
	 */
	private Message message;

	/**
	 * Attachments taken from the prototype in setPrototype and added again unchanged on Ok. The
	 * field is null when no prototype was set, and the Ok loop checks for that.
	 */
	private MimeBodyPart[] attachments;

	private VariableSelector variableSelector;

	/**
	 * The Message given to setPrototype. Ok reads it only when recipientsChangeable is true, and
	 * only setPrototype sets that flag after storing a non-null prototype.
	 */
	private Message prototype;

	/**
	 * True only when the prototype has exactly one contact whose type is neither cc nor bcc. Only
	 * then is the To field editable, read on Ok and validated.
	 */
	private boolean recipientsChangeable = false;

	/**
	 * Contact type given to every To address built on Ok. It is also used to look up the
	 * prototype's existing contacts of that type.
	 */
	private String contactType;

	/**
	 * Create the panel
	 */
	public EmailPane() {
		super();
		initialize();
	}

	private void initialize() {
		setBorder(new EmptyBorder(10, 10, 10, 10));
		// Field rows sit on odd rows 1 to 9 with gap rows between them. Row 11 holds the formatter
		// tools, row 12 the variable toolbar and row 13 the editor. Rows 12 and 13 take the extra
		// height, and row 15 holds the Ok and Cancel buttons.
		setLayout(new FormLayout(new ColumnSpec[] { FormFactory.PREF_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("pref:grow"),}, new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.RELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				RowSpec.decode("default:grow"),
				RowSpec.decode("default:grow"),
				FormFactory.UNRELATED_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,}));

		JLabel label = new JLabel("From");
		add(label, "1, 1, right, default");

		fromField = new JTextField();
		fromField.setColumns(10);
		add(fromField, "3, 1, fill, default");

		label = new JLabel("To");

		add(label, "1, 3, right, default");

		toField = new JTextField();
		add(toField, "3, 3, fill, default");
		toField.setColumns(10);

		label = new JLabel("CC");

		add(label, "1, 5, right, default");

		ccField = new JTextField();
		add(ccField, "3, 5, fill, default");
		ccField.setColumns(10);

		label = new JLabel("BCC");

		add(label, "1, 7, right, default");

		bccField = new JTextField();
		add(bccField, "3, 7, fill, default");
		bccField.setColumns(10);

		label = new JLabel("Subject");

		add(label, "1, 9, right, default");

		subjectField = new JTextField();
		subjectField.setColumns(10);
		add(subjectField, "3, 9, fill, default");

		FormatterToolsPanel formatterToolsPanel = new FormatterToolsPanel();
		add(formatterToolsPanel, "1, 11, 3, 1, fill, fill");

		final JPanel panel_2 = new JPanel();
		panel_2.setBackground(UIManager.getColor("ToolBar.background"));
		final FlowLayout flowLayout_2 = (FlowLayout) panel_2.getLayout();
		flowLayout_2.setAlignment(FlowLayout.LEADING);
		flowLayout_2.setVgap(0);
		flowLayout_2.setHgap(0);
		add(panel_2, "1, 12, 3, 1, fill, fill");

		JToolBar toolBar = new JToolBar();
		panel_2.add(toolBar);
		toolBar.setFloatable(false);
		toolBar.setRollover(true);

		variableSelector = new VariableSelector();
		variableSelector.setOpaque(false);
		toolBar.add(variableSelector);

		JButton button = new JButton("Insert");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertButtonActionPerformed(e);
			}
		});
		toolBar.add(button);

		final JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, "1, 13, 3, 1, fill, fill");

		contentField = new NotesEditor();
		// With an HTML content type, getText returns HTML markup, and Ok stores that markup as the
		// message content.
		contentField.setContentType("text/html");
		scrollPane.setViewportView(contentField);
		// The small preferred width lets the grow column decide the width, while the 200 sets the
		// initial editor height.
		scrollPane.setPreferredSize(new Dimension(6, 200));

		// Points the formatting toolbar at the body editor so its actions apply there.
		formatterToolsPanel.setPanes(new JTextPane[] { contentField });

		JPanel panel = new JPanel();
		add(panel, "1, 15, 3, 1, fill, fill");
		panel.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("default:grow"),
				FormFactory.BUTTON_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.BUTTON_COLSPEC,}, new RowSpec[] { RowSpec
				.decode("26px"),}));

		JButton btnNewButton_1 = new JButton("Cancel");
		btnNewButton_1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButtonActionPerformed(e);
			}
		});
		panel.add(btnNewButton_1, "4, 1");

		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		panel.add(okButton, "2, 1, fill, fill");
		// Keys follow the form email.<field>, matching the "email" name and the keys ("to",
		// "from", "cc", "bcc", "subject", "body") that validateModel passes to
		// EntityValidationSupport.
		initializeValidatingComponent(toField, "email.to", false);
		initializeValidatingComponent(fromField, "email.from", false);
		initializeValidatingComponent(ccField, "email.cc", false);
		initializeValidatingComponent(bccField, "email.bcc", false);
		initializeValidatingComponent(subjectField, "email.subject", false);
		initializeValidatingComponent(contentField, "email.body", false);
	}

	/**
	 * Inserts the name chosen in the variable selector at the caret as plain text, with null
	 * attributes, so it becomes part of the body Ok sends. A BadLocationException is only logged.
	 */
	protected void insertButtonActionPerformed(ActionEvent e) {

		try {
			contentField.getDocument().insertString(
					contentField.getCaretPosition(),
					variableSelector.getSelectedVariableName(), null);
		} catch (BadLocationException e1) {
			LogUtils.logThrowable(Level.WARNING, e1);
		}
	}

	protected void cancelButtonActionPerformed(ActionEvent e) {
		// The event still fires when message was already null, because Component suppresses it
		// only for equal non-null values. This is what lets Cancel close the dialog.
		setMessage(null);
	}

	/**
	 * The message is built before validation runs, so a failed validation simply discards it and
	 * the dialog stays open. Only the "message" event from setMessage ends the dialog.
	 */
	protected void okButtonActionPerformed(ActionEvent e) {
		try {
			MessageBuilder builder = new MessageBuilder();
			builder.setContent(contentField.getContentType(),
					contentField.getText());
			builder.addAllowedServices("email");
			builder.setSummary(subjectField.getText());
			String[] toAddresses = null;
			// split drops trailing empty strings, so "a@x; b@y;" gives ["a@x", " b@y"]. An empty
			// field gives [""], which the blank checks below skip.
			String[] ccAddresses = ccField.getText().split(";");

			String[] bccAddresses = bccField.getText().split(";");
			if (recipientsChangeable) {

				toAddresses = toField.getText().split(";");
				// Safe only because recipientsChangeable implies setPrototype stored a non-null
				// prototype.
				List<Contact> contacts = prototype.getContacts(contactType);

				for (String emailAddress : toAddresses) {
					Contact contact = null;
					// The existing key is reused only when the prototype holds exactly one contact
					// of contactType; every typed To address then gets that same id. Otherwise the
					// new contacts carry no id.
					if (contacts.size() == 1) {
						contact = contacts.get(0);
					}
					addContact(builder, emailAddress, contactType, contact);
				}

			}

			for (String emailAddress : ccAddresses) {
				if (isNotBlank(emailAddress)) {
					addContact(builder, emailAddress, "cc");
				}
			}

			for (String emailAddress : bccAddresses) {
				if (isNotBlank(emailAddress)) {
					addContact(builder, emailAddress, "bcc");
				}
			}

			if (attachments != null) {
				for (MimeBodyPart att : attachments) {
					builder.addAttachment(att);
				}
			}

			Message builtMessage = builder.toMessage();
			// Validation reads the form fields, not builtMessage.
			ValidationResult vr = validateModel();

			int proceed = JOptionPane.YES_OPTION;
			// Errors or warnings are shown to the user. Any error, or a NO answer, returns without
			// setting message. Warnings alone, such as a blank body, let the user go on.
			if (vr.hasMessages()) {
				proceed = Application.showValidationMessages(vr, true);
			}
			if (proceed == JOptionPane.NO_OPTION || vr.hasErrors()) {
				return;
			}

			setMessage(builtMessage);
		} catch (Exception e1) {
			// Any failure while building is shown, and message is left unchanged, so the dialog
			// stays open.
			Application.showException(this, e1);
		}
	}

	private static void addContact(MessageBuilder builder, String emailAddress,
			String contactType) {
		addContact(builder, emailAddress, contactType, null);

	}

	/**
	 * Builds a contact of the given type holding the address under "email". When an existing
	 * contact is given, its key becomes the new contact's id.
	 */
	private static void addContact(MessageBuilder builder, String emailAddress,
			String contactType, Contact contact) {

		ContactBuilder cb = new ContactBuilder();
		cb.setType(contactType);

		cb.addValue("email", emailAddress);

		if (contact != null) {
			cb.setId(contact.getKey());
		}

		builder.addContacts(cb.toContact());
	}

	/**
	 * Stores the result and fires "message" with the old and new values. showDialog's listener
	 * depends on this event.
	 */
	private void setMessage(Message message) {
		Message old = this.message;
		this.message = message;
		firePropertyChange("message", old, message);

	}

	/**
	 * Convenience method to show an Dialog with an {@code EmailPane}
	 * 
	 * @param parentComponent
	 * @param viewKey
	 * @param emailFrom
	 * @param message
	 * @return
	 * 
	 */
	public static EmailPane showDialog(Component parentComponent,
			String viewKey, String emailFrom, Message message) {
		// Uses TO as the type for recipients typed into the To field.
		return showDialog(parentComponent, viewKey, emailFrom, message, TO);
	}

	/**
	 * Convenience method to show an Dialog with an {@code EmailPane}
	 * 
	 * @param parentComponent
	 * @param viewKey
	 * @param emailFrom
	 * @param message
	 * @param recipientType
	 *            one of {@link EmailPane#TO} {@link EmailPane#CC} or {@link EmailPane#BCC}
	 * @return
	 * 
	 */
	public static EmailPane showDialog(Component parentComponent,
			String viewKey, String emailFrom, Message message,
			String recipientType) {
		try {

			EmailPane emailPane = new EmailPane();
			if (message != null) {
				emailPane.setPrototype(message);
			}
			emailPane.setFrom(emailFrom);
			emailPane.setViewKey(viewKey);
			emailPane.setContactType(recipientType);
			// The owning window is looked up only when a parent is given; otherwise the dialog has
			// no owner.
			final JDialog dlg = new JDialog(
					parentComponent == null ? null
							: Application.getWindowForComponent(parentComponent));
			// React to OK and Cancel buttons
			dlg.setContentPane(emailPane);
			dlg.setModal(true);
			dlg.setTitle("Email");
			// Packing first gives the dialog its size before it is centred on the parent.
			dlg.pack();
			dlg.setLocationRelativeTo(parentComponent);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// The listener must be added before setVisible, because a modal setVisible(true)
			// blocks until this listener hides the dialog. Closing with the window frame disposes
			// the dialog without the event and leaves message as it was.
			emailPane.addPropertyChangeListener("message",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							dlg.setVisible(false);

						}
					});
			dlg.setVisible(true);

			// Reached only after the dialog is hidden. The caller then gets the built message, or
			// null after Cancel, from getMessage.
			return emailPane;
		} catch (Exception e) {
			Application.showException(e);
		}
		// Returned only when setting up or showing the dialog threw; the exception has already
		// been shown.
		return null;
	}

	/**
	 * The contactType property.
	 * 
	 * @param contactType
	 *            the new value
	 */
	public void setContactType(String contactType) {
		this.contactType = contactType;

	}

	/**
	 * Returns the value of the contactType property.
	 * 
	 * @return the property value
	 */
	public String getContactType() {
		return contactType;
	}

	private void setFrom(String emailFrom) {
		fromField.setText(emailFrom);

	}

	/**
	 * Points the variable selector at the metadata node for viewKey, found through the IReactor
	 * registered as "galdafen". When there is no Application instance or no container, this does
	 * nothing, and lookup failures are only logged.
	 */
	private void setViewKey(String viewKey) {
		if (Application.getInstance() != null) {
			IObjectContainer container = Application.getInstance().getManager(
					IObjectContainer.class);
			try {

				if (container != null) {

					IReactor reactor = container.resolve(IReactor.class,
							"galdafen");
					if (reactor != null) {
						variableSelector.setViewNode(reactor.meta().getMetaNode(viewKey));
					}
				}

			} catch (Exception e) {
				LogUtils.logException(LOG, e);
			}
		}

	}

	/**
	 * The prototype property.
	 * 
	 * @param prototype
	 *            the new value
	 * @throws Exception
	 */
	public void setPrototype(Message prototype) throws Exception {
		// A null prototype is ignored and the current field values are kept.
		if (prototype == null) {
			return;
		}
		this.prototype = prototype;

		subjectField.setText(prototype.getSummary());
		MimeBodyPart content = this.prototype.getContent();
		attachments = this.prototype.getAttachments();

		if (content != null) {
			contentField.setContentType(content.getContentType());
			// Reads the body stream through the editor kit into the document at offset 0, after
			// switching the editor to the part's content type.
			contentField.getEditorKit().read(content.getInputStream(),
					contentField.getDocument(), 0);
		}

		List<Contact> contacts = prototype.getContacts();

		StringBuilder ccBuilder = new StringBuilder();
		StringBuilder bccBuilder = new StringBuilder();
		StringBuilder toBuilder = new StringBuilder();
		int size = 0;
		// Sorts contacts into cc, bcc or To by type; any type other than cc and bcc counts as To.
		for (Contact contact : contacts) {
			StringBuilder builder;
			if (CC.equals(contact.getType())) {
				builder = ccBuilder;
			} else if (BCC.equals(contact.getType())) {
				builder = bccBuilder;
			} else {
				// Counts every To contact, even one whose email is blank, so size decides
				// editability and the summary text.
				size++;
				builder = toBuilder;
			}

			String email = (String) contact.getValue("email");
			if (!isBlank(email)) {
				// Joins entries with a space after each ";", so two addresses give "a@x; b@y;".
				if (builder.length() > 0) {
					builder.append(" ");
				}
				builder.append(email).append(";");
			}
		}

		// For example, one To contact makes the field editable, while two make it read-only and
		// leave it out of Ok and validation.
		recipientsChangeable = size == 1;
		toField.setEditable(recipientsChangeable);
		toField.setFocusable(recipientsChangeable);
		// With four or more To contacts, the field shows a count such as "4 contacts..." instead
		// of the addresses.
		toField
				.setText(size > 3 ? String.format("%d contacts...", size)
						: toBuilder.toString());
		ccField.setText(ccBuilder.toString());
		bccField.setText(bccBuilder.toString());

	}

	/**
	 * Returns the value of the message property.
	 * 
	 * @return the property value
	 */
	public Message getMessage() {
		return message;
	}

	/**
	 * From is required, To is required only when editable, and cc and bcc may be blank. A blank
	 * subject is an error, while a blank body is only a warning.
	 */
	@Override
	public ValidationResult validateModel() {
		EntityValidationSupport validationSupport = new EntityValidationSupport(
				null, "email");

		validationSupport.addAll(valdiateEmailField("from", "From", fromField
				.getText(), false));
		if (recipientsChangeable) {
			validationSupport.addAll(valdiateEmailField("to", "To", toField
					.getText(), false));
		}
		validationSupport.addAll(valdiateEmailField("cc", "cc", ccField
				.getText(), true));
		validationSupport.addAll(valdiateEmailField("bcc", "bcc", bccField
				.getText(), true));
		if (isBlank(subjectField.getText())) {
			validationSupport.addError("subject", "The " + "subject"
					+ " field is blank");
		}
		try {
			if (isBlank(contentField.getDocument().getText(0,
					contentField.getDocument().getLength()))) {
				validationSupport.addWarning("body", "The " + "email body"
						+ " is blank");
			}
		} catch (BadLocationException e) {
			LogUtils.logThrowable(Level.WARNING, e);
		}

		// Outside "Email" test mode, sending is blocked by an error when the practice has no
		// outgoing mail server set.
		if (!Utils.isTestMode("Email")
				&& isBlank(Practice.getInstance().getEmailSettings()
						.getOutgoingMailServer())) {
			validationSupport
					.addError("Cannot send email. Please check your email settings");
		}

		return validationSupport.getResult();
	}

	/**
	 * Splits on ";" with StringTokenizer, which skips empty tokens, and checks each non-blank
	 * address. For example, "a@x; ;" yields "a@x" and " ", the blank token is skipped, and size
	 * becomes 1.
	 */
	private static ValidationResult valdiateEmailField(String key,
			String fieldName, String text, boolean optional) {
		EntityValidationSupport validationSupport = new EntityValidationSupport(
				null, "email");
		if (isBlank(text)) {
			if (!optional) {
				validationSupport.addError(key, "The " + fieldName
						+ " field is blank");
			}
		} else {
			StringTokenizer st = new StringTokenizer(text, ";");
			int size = 0;
			while (st.hasMoreTokens()) {
				String emailAddress = st.nextToken();
				if (isNotBlank(emailAddress)) {
					if (!isValidEmailAddress(emailAddress)) {
						validationSupport.addError(key, emailAddress
								+ " is not a valid email address for "
								+ fieldName + " field");
					}
					size++;
				}
			}
			// Catches text such as ";;" or " ; ", which is not blank as a whole but holds no
			// address.
			if (!optional && size == 0) {

				validationSupport.addError(key, "The " + fieldName
						+ " field is blank");

			}
		}

		return validationSupport.getResult();
	}

	/**
	 * Opens the dialog under MesLookAndFeel with a sample HTML message.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new MesLookAndFeel());
			MessageBuilder builder = new MessageBuilder();
			builder
					.setContent("text/html",
							"<html><body><b>Hello</b> <i>World!</i></body></html>");
			builder.addAllowedServices("email");
			builder.setSummary("Howdy there!");

			EmailPane.showDialog(null, "me@example.com",
					"za.co.galdafen.account_view", builder.toMessage());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
