/*
 * Builds a Swing panel for a practice's outgoing email settings and its SMS account credentials.
 * The email settings cover the account, SMTP server and port, authentication and security flags,
 * sender, subject and three HTML message templates. Components are created lazily by getter
 * methods. initialize lays them out, and initDataBindings ties the email fields READ_WRITE to the
 * current EmailSettings bean through Beans Binding. setPractice must run before editing: it swaps
 * in the practice's EmailSettings, rebuilds the bindings against it and loads the SMS fields by
 * hand, since those have no bindings. commitChanges copies the HTML templates and SMS fields back
 * and stores both settings objects on the Practice singleton.
 */
package za.co.galdafen.practice.ui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.validator.EmailValidator;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;

import za.co.galdafen.common.ui.AddVariableAction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.FormatColorAction;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.SMSSettings;
import za.co.galdafen.services.messaging.EmailSettings;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;
import za.co.pelvito.IMeta;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

/**
 * Package-private panel, so it is built and driven only from within this UI package.
 */
final class EmailSettingsPanel extends JPanel {

	/**
	 * Root of the layout, holding the toolbar, server settings, message content and SMS sections
	 * in one column.
	 */
	private JPanel centerPanel;

	private JPanel emailPanel;

	private JPanel emailContentPanel;

	/**
	 * Holds the SMS registration label above the SMS user and password row.
	 */
	private JPanel smsPanel;

	private JTextField fromText;
	private JTextField subjectText;
	private JTextField mailAccountText;
	private JTextField outgoingMailText;
	private JTextField userText;

	/**
	 * Bound to EmailSettings.password through the "text" property in initDataBindings.
	 */
	private JPasswordField passText;
	/**
	 * The two SMS fields have no bindings; setPractice fills them and commitChanges reads them.
	 */
	private JTextField smsUserText;
	private JPasswordField smsPassText;

	private JCheckBox authenticationCheck;
	private JCheckBox bulkEmailBox;

	private JTextPane emailDefaultContentPane;
	private JScrollPane emailDefaultContentScroll;

	private JTextPane emailStatementContentPane;
	private JScrollPane emailStatementContentScroll;
	
	private JTextPane emailReminderContentPane;
	private JScrollPane emailReminderContentScroll;

	private JLabel registerLabel;

	/**
	 * Declared but given no value anywhere in this class.
	 */
	private FormatColorAction colorChooserAction;
	/**
	 * Assigned in getToolBar when the add-variable button is created.
	 */
	private AddVariableAction addVariableAction;
	/**
	 * Created in getVariableSelector and handed to AddVariableAction, so the selector must exist
	 * before that action is built.
	 */
	private VariableSelector selector;
	/**
	 * Lazily resolved cache used by getMeta; stays null until the first successful lookup.
	 */
	private IReactor reactor;

	/**
	 * Cached metadata from the reactor; left null if the lookup throws, so the next call tries
	 * again.
	 */
	private IMeta meta;

	/**
	 * Wraps the toolbar and receives the default and statement panes that its tools act on.
	 */
	private FormatterToolsPanel formatterToolsPanel;

	/**
	 * The binding group currently in force; setPractice unbinds it and replaces it with one built
	 * for the new settings bean.
	 */
	private BindingGroup bindings;

	/**
	 * Null until setPractice runs, so the bindings made in the constructor have no settings object
	 * behind them.
	 */
	private EmailSettings emailSettings;
	private FieldLabel fldlblPort;
	private JTextField smtpPort;
	private JCheckBox startTLS;
	private JCheckBox chckbxUseSSL;

	/*
	 * Creates new instance of EmailSettingsPanel
	 */
	public EmailSettingsPanel() {
		// Builds the full component tree first; initDataBindings then reaches the same instances
		// through the lazy getters instead of creating new ones.
		initialize();
		bindings = initDataBindings();
	}

	/**
	 * Set the practice
	 *
	 * @param practice
	 */

	public void setPractice(final Practice practice) {
		// The previous bean is kept only so the property change event can report the old value.
		EmailSettings old = emailSettings;
		emailSettings = practice.getEmailSettings();
		if (emailSettings == null) {
			// A practice without email settings gets a fresh bean, so the bindings and
			// commitChanges never see a null emailSettings.
			emailSettings = new EmailSettings();
		}
		// The old group must be unbound before rebinding; otherwise the fields would stay tied to
		// the previous bean as well as the new one.
		bindings.unbind();
		bindings = initDataBindings();
		// Listeners of the "emailSettings" property learn about the swap only after the new
		// bindings are in place.
		firePropertyChange("emailSettings", old, emailSettings);

		// An empty display name falls back to the practice name. Because fromText is bound
		// READ_WRITE to displayName, that text is written back into the bean. getDisplayName must
		// not return null here.
		fromText.setText(emailSettings.getDisplayName().length() == 0 ? practice.getName() : emailSettings
				.getDisplayName());

		// For each template pane that is blank after binding, the caret is put back at the start
		// of the document.
		if (ValidationUtils.isBlank(emailDefaultContentPane.getText())) {
			emailDefaultContentPane.setCaretPosition(0);
		}
		if (ValidationUtils.isBlank(emailStatementContentPane.getText())) {
			emailStatementContentPane.setCaretPosition(0);
		}
		if (ValidationUtils.isBlank(emailReminderContentPane.getText())) {
			emailReminderContentPane.setCaretPosition(0);
		}
		// SMS settings get the same fallback as email settings: a missing object is replaced by a
		// fresh one before its fields are read.
		SMSSettings smsSettings = practice.getSMSSettings();
		if (smsSettings == null) {
			smsSettings = new SMSSettings();
		}
		smsUserText.setText(smsSettings.getUserName());
		// The stored password is a char array; it is turned into a String because
		// JPasswordField.setText takes a String.
		smsPassText.setText(new String(smsSettings.getPassword()));
	}

	private void initialize() {
		// The 3-pixel horizontal and vertical gaps only matter between regions; only the center
		// region is used here.
		setLayout(new BorderLayout(3, 3));
		add(getCenterPanel(), BorderLayout.CENTER);
	}

	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	public boolean commitChanges() {
		// Writes into the Practice singleton rather than the practice last passed to setPractice,
		// so the two are expected to be the same object.
		Practice practice = Practice.getInstance();
		// For each template pane, FixNewLinesInJTextPane.fix runs before getText, so the stored
		// HTML is read after that step has changed the pane.
		FixNewLinesInJTextPane.fix(emailDefaultContentPane);
		emailSettings.setDefaultContent(emailDefaultContentPane.getText());
		FixNewLinesInJTextPane.fix(emailStatementContentPane);
		emailSettings.setStatementContent(emailStatementContentPane.getText());
		FixNewLinesInJTextPane.fix(emailReminderContentPane);
		emailSettings.setReminderContent(emailReminderContentPane.getText());
		// The bound fields have already written their values into emailSettings; this stores the
		// whole bean on the practice.
		practice.setEmailSettings(emailSettings);
		
		// SMS values have no bindings, so they are copied from the fields by hand into the
		// existing or a new SMSSettings.
		SMSSettings smsSettings = practice.getSMSSettings();
		if (smsSettings == null) {
			smsSettings = new SMSSettings();
		}
		smsSettings.setUserName(smsUserText.getText());
		smsSettings.setPassword(smsPassText.getPassword());
		practice.setSMSSettings(smsSettings);
		// Returns true on every path; nothing in the method rejects a commit.
		return true;
	}

	/**
	 * Lazily builds the root panel. Rows 1, 3, 5 and 7 hold components with narrow gaps between
	 * them, and only row 5, the message content, grows vertically.
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();

			// These three calls create the sub-panels, and with them the text panes, before
			// getToolBar runs. The toolbar hands emailDefaultContentPane and
			// emailStatementContentPane to FormatterToolsPanel, so without these calls it would
			// get null panes.
			getEmailPanel();
			getEmailContentPanel();
			getSMSPanel();
			centerPanel.setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("default:grow"), },
					new RowSpec[] {
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							RowSpec.decode("fill:default:grow"),
							FormFactory.NARROW_LINE_GAP_ROWSPEC,
							RowSpec.decode("top:default"),
					}));

			// The toolbar is created fresh on each call to getToolBar, so it is only added here,
			// inside the one-time build.
			centerPanel.add(getToolBar(), "1, 1");

			centerPanel.add(getEmailPanel(), "1, 3");

			centerPanel.add(getEmailContentPanel(), "1, 5");

			centerPanel.add(getSMSPanel(), "1, 7");

		}

		return centerPanel;
	}

	/**
	 * Indents the server settings grid by one label gap in column 1 and lets column 2 take the
	 * remaining width.
	 */
	private JPanel getEmailPanel() {
		if (emailPanel == null) {
			emailPanel = new JPanel();
			emailPanel.setLayout(new FormLayout(new ColumnSpec[] {
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					ColumnSpec.decode("default:grow"),
					},

					new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					}));
			emailPanel.add(getEmailSubPanel(), "2, 1");
		}
		return emailPanel;
	}

	/**
	 * Builds a new grid on each call, with components in odd columns and gaps in even columns.
	 * Columns 3 and 7 grow, and columns 9 and 11 hold the port label and port field.
	 */
	private JPanel getEmailSubPanel() {
		JPanel p = new JPanel();
		p.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.RELATED_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,

		},
				new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC,
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
				}));

		p.add(new FieldLabel("Email Address"), "1, 1");
		p.add(getMailAccountText(), "3, 1");

		p.add(new FieldLabel("Outgoing Mail (SMTP)"), "5, 1");
		p.add(getOutgingMailText(), "7, 1");
		p.add(getFldlblPort(), "9, 1");
		// The port field fills its column horizontally but keeps its default height.
		p.add(getSmtpPort(), "11, 1, fill, default");

		p.add(new FieldLabel("User"), "1, 3");
		p.add(getUserText(), "3, 3");
		p.add(new FieldLabel("Password"), "5, 3");
		// The password field spans five columns (7 to 11), so it ends under the port field.
		p.add(getPasswordText(), "7, 3, 5, 1");

		// Each check box spans columns 1 to 3 or 5 to 11, lining up with the field pairs above.
		p.add(getAuthenticatonCheck(), "1, 5, 3, 1");
		p.add(getStartTLS(), "5, 5, 7, 1");
		p.add(getBulkEmailBox(), "1, 7, 3, 1");
		p.add(getChckbxUseSSL(), "5, 7, 7, 1");
		return p;
	}

	/**
	 * Labels sit in column 2 and editors in the growing column 4. Each template pane spans two
	 * rows: a label row plus a growing row below it.
	 */
	private JPanel getEmailContentPanel() {
		if (emailContentPanel == null) {
			emailContentPanel = new JPanel();
			emailContentPanel.setLayout(new FormLayout(new ColumnSpec[] {
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					ColumnSpec.decode("default:grow"),
					},
					new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
							FormFactory.RELATED_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							FormFactory.RELATED_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							RowSpec.decode("default:grow"),
							FormFactory.RELATED_GAP_ROWSPEC,
							RowSpec.decode("top:default"),
							RowSpec.decode("default:grow"),
							FormFactory.RELATED_GAP_ROWSPEC,
							FormFactory.DEFAULT_ROWSPEC,
							RowSpec.decode("top:default:grow")
					}));

			emailContentPanel.add(new FieldLabel("From:"), "2, 1");
			emailContentPanel.add(getFromText(), "4, 1");
			emailContentPanel.add(new FieldLabel("Subject:"), "2, 3");
			emailContentPanel.add(getSubjectText(), "4, 3");
			emailContentPanel.add(new FieldLabel("Default"), "2, 5");
			// Rows 5 and 6: row 6 grows, so the default template takes extra vertical space.
			emailContentPanel.add(getEmailDefaultContentScroll(), "4, 5, 1, 2");
			emailContentPanel.add(new FieldLabel("Statement"), "2, 8");
			// Rows 8 and 9: the label row is top-aligned and row 9 grows.
			emailContentPanel.add(getEmailStatementContentScroll(), "4, 8, 1, 2");
			emailContentPanel.add(new FieldLabel("Reminders"), "2, 11");
			// Rows 11 and 12: row 12 is top-aligned and grows, so the reminder pane also takes a
			// share of the spare height.
			emailContentPanel.add(getEmailReminderContentScroll(), "4, 11, 1, 2");
		}
		return emailContentPanel;
	}

	private JPanel getSMSPanel() {
		if (smsPanel == null) {
			smsPanel = new JPanel();
			// Stacks the registration label and the credentials row vertically using the
			// application's own ColumnLayout.
			smsPanel.setLayout(new ColumnLayout(1, 3, 8));
			smsPanel.add(getRegisterLabel());
			smsPanel.add(getSMSSubPanel());
		}
		return smsPanel;
	}

	/**
	 * Builds a single-row grid of SMS user and password fields. Their growing columns start at
	 * fixed minimum pixel widths.
	 */
	private JPanel getSMSSubPanel() {
		JPanel p = new JPanel();
		p.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("279px:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("204px:grow"),
		},
				new RowSpec[] { 
				FormFactory.DEFAULT_ROWSPEC, }));
		
		p.add(new FieldLabel("User"), "1, 1");
		p.add(getSMSUserText(), "3, 1");
		p.add(new FieldLabel("Password"), "5, 1");
		p.add(getSMSPasswordText(), "7, 1");
		return p;
	}

	private JTextField getMailAccountText() {
		if (mailAccountText == null) {
			mailAccountText = new JTextField();
			// A column count of 0 leaves the preferred width to the layout instead of a character
			// count. The other text fields do the same.
			mailAccountText.setColumns(0);
			// Swing's default InputVerifier.shouldYieldFocus calls verify, so a false result keeps
			// focus in the field until its text passes.
			mailAccountText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateMailAccountText(Boolean.FALSE);
				}
			});
		}
		return mailAccountText;
	}

	private JTextField getOutgingMailText() {
		if (outgoingMailText == null) {
			outgoingMailText = new JTextField();
			outgoingMailText.setColumns(0);
			outgoingMailText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateOutgoingMailText(Boolean.FALSE);
				}
			});
		}
		return outgoingMailText;
	}

	private JTextField getUserText() {
		if (userText == null) {
			userText = new JTextField();
			userText.setColumns(0);
			userText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateUserText(Boolean.FALSE);
				}
			});
		}
		return userText;
	}

	private JPasswordField getPasswordText() {
		if (passText == null) {
			passText = new JPasswordField();
			passText.setColumns(0);
			passText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validatePassText(Boolean.FALSE);
				}
			});
		}
		return passText;
	}

	private JLabel getRegisterLabel() {
		if (registerLabel == null) {
			registerLabel = new JLabel();
			// The label only shows text. Clicks are handled by the mouse listener below, not by a
			// hyperlink.
			registerLabel.setText("To register for an SMS account please visit http://sms.provider.example");
			registerLabel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {

					final String Url = "http://sms.provider.example";
					// Opens the registration page in the default browser (Windows only)
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
						try {
							String osName = System.getProperty("os.name");
							// On any OS whose name does not start with "Windows" the press is
							// silently ignored.
							if (osName.startsWith("Windows"))
								Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + Url);

						} catch (IOException error) {
							// A failure to start the external process is logged as a warning and
							// otherwise ignored.
							Logger.getLogger("global").warning(error.getMessage());
						}
					}
				}
			});
		}
		return registerLabel;
	}

	private JTextField getSMSUserText() {
		if (smsUserText == null) {
			smsUserText = new JTextField();
			smsUserText.setColumns(0);
			smsUserText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateSMSUserText(Boolean.FALSE);
				}
			});
		}
		return smsUserText;
	}

	private JPasswordField getSMSPasswordText() {
		if (smsPassText == null) {
			smsPassText = new JPasswordField();
			smsPassText.setColumns(0);
			smsPassText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateSMSPassText(Boolean.FALSE);
				}
			});
		}
		return smsPassText;
	}

	private JCheckBox getAuthenticatonCheck() {
		if (authenticationCheck == null) {
			// Bound to the bean's smtpAuthRequired property in initDataBindings.
			authenticationCheck = new JCheckBox("My Outgoing server requires Authentication");
		}
		return authenticationCheck;
	}

	private JCheckBox getBulkEmailBox() {
		if (bulkEmailBox == null) {
			// Bound to the bean's bulkEmail property in initDataBindings.
			bulkEmailBox = new JCheckBox("My Internet Service Provider allows me to send Bulk Emails");
		}
		return bulkEmailBox;
	}

	private JTextField getFromText() {
		if (fromText == null) {
			fromText = new JTextField();
			fromText.setColumns(0);
			fromText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateFromText(Boolean.FALSE);
				}
			});
		}
		return fromText;
	}

	private JTextPane getEmailDefaultContent() {
		if (emailDefaultContentPane == null) {
			emailDefaultContentPane = new JTextPane();
			// The text/html content type makes getText and setText, and so the binding, work with
			// HTML markup instead of plain text.
			emailDefaultContentPane.setContentType("text/html");
			emailDefaultContentPane.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateEmailContentText(Boolean.FALSE);
				}
			});

		}
		return emailDefaultContentPane;
	}

	private JTextPane getEmailStatementContent() {
		if (emailStatementContentPane == null) {
			emailStatementContentPane = new JTextPane();
			emailStatementContentPane.setContentType("text/html");
			// Replaces the document set up by setContentType with a new HTMLDocument; the content
			// type is still text/html.
			HTMLDocument d = new HTMLDocument();
			emailStatementContentPane.setDocument(d);
			emailStatementContentPane.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateEmailContentText(Boolean.FALSE);
				}
			});
		}
		return emailStatementContentPane;
	}

	private JTextPane getEmailReminderContent() {
		if (emailReminderContentPane == null) {
			emailReminderContentPane = new JTextPane();
			HTMLDocument d = new HTMLDocument();
			emailReminderContentPane.setDocument(d);
			emailReminderContentPane.setContentType("text/html");
			emailReminderContentPane.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateEmailContentText(Boolean.FALSE);
				}
			});
		}
		return emailReminderContentPane;
	}

	private JTextField getSubjectText() {
		if (subjectText == null) {
			subjectText = new JTextField();
			// Unlike the other text fields, no column count is set, so the field keeps
			// JTextField's default preferred width.
			subjectText.setInputVerifier(new InputVerifier() {

				public boolean verify(JComponent component) {
					return validateSubjectText(Boolean.FALSE);
				}
			});
		}
		return subjectText;
	}

	private JScrollPane getEmailDefaultContentScroll() {
		if (emailDefaultContentScroll == null) {
			emailDefaultContentScroll = new JScrollPane();
			// The pane is created here through its getter, so the scroll pane and the field always
			// refer to the same instance.
			emailDefaultContentScroll.setViewportView(getEmailDefaultContent());
			emailDefaultContentScroll.setBorder(MesBorders.getStandardBorder());
		}
		return emailDefaultContentScroll;
	}

	private JScrollPane getEmailStatementContentScroll() {
		if (emailStatementContentScroll == null) {
			emailStatementContentScroll = new JScrollPane();
			emailStatementContentScroll.setViewportView(getEmailStatementContent());
			emailStatementContentScroll.setBorder(MesBorders.getStandardBorder());
		}
		return emailStatementContentScroll;
	}

	private JScrollPane getEmailReminderContentScroll() {
		if (emailReminderContentScroll == null) {
			emailReminderContentScroll = new JScrollPane();
			emailReminderContentScroll.setViewportView(getEmailReminderContent());
			emailReminderContentScroll.setBorder(MesBorders.getStandardBorder());
		}
		return emailReminderContentScroll;
	}

	/**
	 * Accepts any value; the popUp argument is not read.
	 */
	private boolean validateFromText(boolean popUp) {
		return true;
	}

	private boolean validateSubjectText(boolean popUp) {
		return true;
	}

	private boolean validateEmailContentText(boolean popUp) {
		return true;
	}

	private boolean validateMailAccountText(boolean popUp) {
		boolean valid = true;
		if (mailAccountText.getText() != null && mailAccountText.getText().trim().length() > 0) {
			EmailValidator emailValidator = EmailValidator.getInstance();
			valid = emailValidator.isValid(mailAccountText.getText());
			if (!valid) {
				GaldaFen.showValidationError("Please enter a valid Email Address");
			}
		}
		return valid;
	}

	/**
	 * Like the other stub validators, this accepts any value, so its verifier never holds focus.
	 */
	private boolean validateOutgoingMailText(boolean popUp) {
		return true;
	}

	private boolean validateUserText(boolean popUp) {
		return true;
	}

	private boolean validatePassText(boolean popUp) {
		return true;
	}

	private boolean validateSMSUserText(boolean popUp) {
		return true;
	}

	private boolean validateSMSPassText(boolean popUp) {
		return true;
	}

	/**
	 * Builds a new toolbar each time it is called; getCenterPanel calls it once. Its formatting
	 * tools cover only the default and statement panes, not the reminder pane.
	 */
	private JPanel getToolBar() {
		formatterToolsPanel = new FormatterToolsPanel(new JTextPane[] { emailDefaultContentPane, emailStatementContentPane });
		JToolBar jToolBar = new JToolBar();
		jToolBar.setFloatable(false);
		// FlowLayout with zero gaps packs the selector and button flush left.
		jToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jToolBar.add(getVariableSelector());
		// JToolBar.add returns the created button. Making it unfocusable keeps keyboard focus and
		// the caret in the text pane being edited when it is clicked.
		jToolBar.add(addVariableAction = new AddVariableAction(selector, true)).setFocusable(false);
		formatterToolsPanel.add(jToolBar);
		return formatterToolsPanel;
	}

	/**
	 * Builds the selector and, outside a GUI builder's design mode, points it at the account view
	 * metadata node.
	 */
	private VariableSelector getVariableSelector() {
		selector = new VariableSelector();
		selector.setOpaque(false);
		// At design time no application or reactor exists, so the metadata lookup is skipped and
		// an empty selector is returned.
		if (!Beans.isDesignTime()) {
			try {
				IMetaNode viewNode = getMeta().getMetaNode("za.co.galdafen.account_view");
				selector.setViewNode(viewNode);
				selector.getSelectedVariableName();
			} catch (Exception ex) {
				LogUtils.logException(ex);
			}
		}
		return selector;
	}

	/**
	 * Exceptions from resolving the reactor or reading its metadata are passed to the caller, here
	 * getVariableSelector, which logs them.
	 */
	private IMeta getMeta() throws Exception {
		if (meta == null) {
			meta = getReactor().meta();
		}
		return meta;
	}

	/**
	 * Resolves the reactor named "galdafen" from the application's object container once and caches
	 * it.
	 */
	private IReactor getReactor() throws Exception {
		if (reactor == null) {
			reactor = Application.getInstance().getManager(IObjectContainer.class).resolve(
					IReactor.class, "galdafen");
		}
		return reactor;
	}

	/**
	 * Relies on the constructor having created emailDefaultContentPane; it only asks for focus,
	 * which Swing may grant later.
	 */
	public void activate() {
		emailDefaultContentPane.requestFocus();
	}
	private FieldLabel getFldlblPort() {
		if (fldlblPort == null) {
			// The text given to the constructor is replaced at once by the port caption.
			fldlblPort = new FieldLabel("Email Address");
			fldlblPort.setText("Port (Default: 25)");
		}
		return fldlblPort;
	}
	private JTextField getSmtpPort() {
		if (smtpPort == null) {
			smtpPort = new JTextField();
			// Four columns suit a port number such as 25 or 587. The field has no input verifier.
			smtpPort.setColumns(4);
		}
		return smtpPort;
	}
	private JCheckBox getStartTLS() {
		if (startTLS == null) {
			startTLS = new JCheckBox("Enable STARTTLS");
		}
		return startTLS;
	}
	private JCheckBox getChckbxUseSSL() {
		if (chckbxUseSSL == null) {
			chckbxUseSSL = new JCheckBox("Use Secure Sockets (SSL)");
		}
		return chckbxUseSSL;
	}
	/**
	 * Creates 14 READ_WRITE bindings between EmailSettings properties and component properties and
	 * returns them as one group. Each binding is bound as it is created and only then added to the
	 * group. It reads the emailSettings field at call time, so setPractice must assign the new
	 * bean before calling this.
	 */
	protected BindingGroup initDataBindings() {
		BeanProperty<EmailSettings, String> emailSettingsBeanProperty = BeanProperty.create("emailAddress");
		BeanProperty<JTextField, String> jTextFieldBeanProperty = BeanProperty.create("text");
		// The last argument only names the binding. The property on the bean is the one given to
		// BeanProperty.create.
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty, getMailAccountText(), jTextFieldBeanProperty, "emailAddress");
		autoBinding.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_1 = BeanProperty.create("outgoingMailServer");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_1 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding_1 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_1, getOutgingMailText(), jTextFieldBeanProperty_1, "outgoingMailServer");
		autoBinding_1.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_2 = BeanProperty.create("userName");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_2 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding_2 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_2, getUserText(), jTextFieldBeanProperty_2, "userName");
		autoBinding_2.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_3 = BeanProperty.create("password");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_3 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding_3 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_3, getPasswordText(), jTextFieldBeanProperty_3, "password");
		autoBinding_3.bind();

		BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_13 = BeanProperty.create("smtpAuthRequired");
		// This "selected" property is reused for all four check box bindings; only the bean side
		// changes.
		BeanProperty<JCheckBox, Boolean> jCheckBoxBeanProperty = BeanProperty.create("selected");
		AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_4 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_13, getAuthenticatonCheck(), jCheckBoxBeanProperty, "authRequired");
		autoBinding_4.bind();

		BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_4 = BeanProperty.create("bulkEmail");
		AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_5 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_4, getBulkEmailBox(), jCheckBoxBeanProperty, "allowBulk");
		autoBinding_5.bind();

		BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_5 = BeanProperty.create("starttls");
		AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_6 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_5, getStartTLS(), jCheckBoxBeanProperty, "startTLS");
		autoBinding_6.bind();

		BeanProperty<EmailSettings, Boolean> emailSettingsBeanProperty_6 = BeanProperty.create("ssl");
		AutoBinding<EmailSettings, Boolean, JCheckBox, Boolean> autoBinding_7 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_6, getChckbxUseSSL(), jCheckBoxBeanProperty, "useSSL");
		autoBinding_7.bind();

		BeanProperty<EmailSettings, Integer> emailSettingsBeanProperty_7 = BeanProperty.create("outgoingMailPort");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_4 = BeanProperty.create("text");
		// Binds an Integer bean property to the String text of the port field, so the value must
		// convert between the two types in both directions.
		AutoBinding<EmailSettings, Integer, JTextField, String> autoBinding_8 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_7, getSmtpPort(), jTextFieldBeanProperty_4, "smtpPort");
		autoBinding_8.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_8 = BeanProperty.create("displayName");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_5 = BeanProperty.create("text");
		// This binding lets setPractice's fallback text in fromText flow back into displayName.
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding_9 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_8, getFromText(), jTextFieldBeanProperty_5, "displayName");
		autoBinding_9.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_9 = BeanProperty.create("subject");
		BeanProperty<JTextField, String> jTextFieldBeanProperty_6 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextField, String> autoBinding_10 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_9, getSubjectText(), jTextFieldBeanProperty_6, "subject");
		autoBinding_10.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_10 = BeanProperty.create("defaultContent");
		BeanProperty<JTextPane, String> jTextPaneBeanProperty = BeanProperty.create("text");
		// Template panes are bound too, but commitChanges still copies their text by hand after
		// the fix step so that the stored value comes from the adjusted pane.
		AutoBinding<EmailSettings, String, JTextPane, String> autoBinding_11 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_10, getEmailDefaultContent(), jTextPaneBeanProperty, "defaultContent");
		autoBinding_11.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_11 = BeanProperty.create("statementContent");
		BeanProperty<JTextPane, String> jTextPaneBeanProperty_1 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextPane, String> autoBinding_12 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_11, getEmailStatementContent(), jTextPaneBeanProperty_1, "statementContent");
		autoBinding_12.bind();

		BeanProperty<EmailSettings, String> emailSettingsBeanProperty_12 = BeanProperty.create("reminderContent");
		BeanProperty<JTextPane, String> jTextPaneBeanProperty_2 = BeanProperty.create("text");
		AutoBinding<EmailSettings, String, JTextPane, String> autoBinding_13 = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, emailSettings, emailSettingsBeanProperty_12, getEmailReminderContent(), jTextPaneBeanProperty_2, "reminderContent");
		autoBinding_13.bind();

		// Grouping lets setPractice remove every binding with one unbind call.
		BindingGroup bindingGroup = new BindingGroup();
		bindingGroup.addBinding(autoBinding);
		bindingGroup.addBinding(autoBinding_1);
		bindingGroup.addBinding(autoBinding_2);
		bindingGroup.addBinding(autoBinding_3);
		bindingGroup.addBinding(autoBinding_4);
		bindingGroup.addBinding(autoBinding_5);
		bindingGroup.addBinding(autoBinding_6);
		bindingGroup.addBinding(autoBinding_7);
		bindingGroup.addBinding(autoBinding_8);
		bindingGroup.addBinding(autoBinding_9);
		bindingGroup.addBinding(autoBinding_10);
		bindingGroup.addBinding(autoBinding_11);
		bindingGroup.addBinding(autoBinding_12);
		bindingGroup.addBinding(autoBinding_13);
		return bindingGroup;
	}
}
