/*
 * Builds a Swing form for editing one Reminder. The form covers when sending starts (a day count
 * or a date), delivery by SMS and/or email, how many repeats and how many days apart, the message
 * text with a remaining-character counter, and an internal note. A side table lists common
 * messages that are loaded from the cache store. Most fields have an InputVerifier that copies
 * their value into the reminder when focus leaves them. Because those verifiers dereference the
 * reminder, setReminder must run before the user edits anything. commitChanges reruns every
 * validator in required mode, checks the patient's contact details for non-account reminders,
 * writes the reminder, and then syncs the common-message table back to the store.
 */
package za.co.galdafen.reminders.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractSpinnerModel;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.TelNumber;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.LimitedPlainDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChangePersonalDetailsStep;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

public class RecordReminderPanel extends JPanel {

	/**
	 * Day-count model with no upper bound that also allows null, which the editor shows as an
	 * empty field meaning no day count is set.
	 */
	private static final class DaysSpinnerModel extends AbstractSpinnerModel {

		private Integer value = null;

		/**
		 * With a null value the up arrow steps to zero days.
		 */
		@Override
		public Object getNextValue() {
			return value == null ? Integer.valueOf(0) : value + 1;
		}

		@Override
		public Object getPreviousValue() {
			// By the SpinnerModel contract, a null previous value means there is nothing below.
			// The down arrow therefore stops at 0 and does nothing while the value is null.
			if (value != null && !value.equals(0))
				return value - 1;
			else
				return null;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public void setValue(Object obj) {
			// Accepts null or any Number and stores it as an int, so a Long 3 becomes 3 and a
			// Double 2.7 becomes 2.
			if (obj != null && !(obj instanceof Number))
				throw new IllegalArgumentException("illegal value");

			// Listeners are notified only when Utils.equals reports a difference, so setting the
			// same value again fires nothing.
			if (!Utils.equals(value, obj)) {
				value = obj == null ? null : ((Number) obj).intValue();
				fireStateChanged();
			}
		}
	}

	/**
	 * The text field of JSpinner.DefaultEditor is read-only by default. This editor makes it
	 * editable, accepts only whole numbers, and right-aligns them in four columns.
	 */
	private static class DaysEditor extends JSpinner.DefaultEditor {

		public DaysEditor(JSpinner spinner) {
			// The "#" pattern has no grouping or decimals, so 12 is shown and parsed as "12".
			this(spinner, new DecimalFormat("#"));
		}

		private DaysEditor(JSpinner spinner, DecimalFormat format) {
			super(spinner);
			JFormattedTextField ftf = getTextField();
			ftf.setEditable(true);
			ftf.setFormatterFactory(new DefaultFormatterFactory(
					new NumberFormatter(format)));
			ftf.setHorizontalAlignment(JTextField.RIGHT);
			ftf.setColumns(4);
		}
	}

	/**
	 * Action-map key for the action that copies the selected common message into the message text.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	private JTable table;
	private CommonMessagesTableModel tableModel;

	private JPanel commonMessagesPanel;
	private JPanel buttonsPanel;
	private TitledPanel timeSettingsPanel;
	private JPanel messageSettingsPanel;

	private JTextArea messageText;
	private DateTextField messageDateText;
	private JTextArea internalNoteText;
	private JSpinner intervalField;
	private JSpinner reminderCountField;
	private JTextField counterText;
	private JCheckBox smsCheck;
	private JCheckBox emailCheck;

	/**
	 * Last values parsed by the validators. Each one is also pushed into the reminder.
	 */
	private Date messageDate;
	private int repeats;
	private int interval;
	/**
	 * Starts at 255 to match the 255-character limit on the message document.
	 */
	private int smsCharactersRemaining = 255;

	/**
	 * The reminder being edited. It is null until setReminder, and every validator except
	 * validateMessageDays dereferences it.
	 */
	private Reminder reminder;
	private JSpinner messageDaysField;
	private SpinnerModel daysSpinnerModel;
	private JPanel deliveryMethodPanel;
	private JPanel schedulePanel;
	private JPanel repeatsPanel;
	private SpinnerNumberModel repeatsSpinnerModel;

        private JPanel messagePanel;
        private ActionListener actionListener;
        private JLabel repeatLabel1;
        private JLabel repeatLabel2;
        private JLabel repeatLabel3;
        private JScrollPane messageScroll;
        private DaysEditor daysSpinnerEditor;

	public RecordReminderPanel() {
		initialize();
	}

        /**
         * Initialize the GUI
         */
	private void initialize() {
		// Stacks the schedule and delivery settings above the message settings, with a 2-pixel
		// gap.
		setLayout(new VerticalLayout(2));
		add(getTimeSettingsPanel());
		add(getMessageSettingsPanel());
	}

	/**
	 * Like most get methods here, it builds the component on the first call and caches it in its
	 * field, so later calls return the same instance.
	 */
	private TitledPanel getTimeSettingsPanel() {
		if (timeSettingsPanel == null) {
			timeSettingsPanel = new TitledPanel();
			// One column of equal-height rows, so the three sentence-like rows line up.
			timeSettingsPanel.setLayout(new GridLayout(0, 1));
			timeSettingsPanel.add(getSchedulePanel());
			timeSettingsPanel.add(getDeliveryMethodPanel());
			timeSettingsPanel.add(getRepeatsPanel());
		}
		return timeSettingsPanel;
	}

	/**
	 * The checkboxes sit inside the text so the row reads as a sentence, for example
	 * "Automatically send an SMS Email message to the Patient."
	 */
	private JPanel getDeliveryMethodPanel() {
		if (deliveryMethodPanel == null) {
			deliveryMethodPanel = new JPanel();
			deliveryMethodPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2,
					2));
			deliveryMethodPanel.add(new JLabel("Automatically send an"));
			deliveryMethodPanel.add(getSmsCheck());
			deliveryMethodPanel.add(getEmailCheck());
			deliveryMethodPanel.add(new JLabel("message to the Patient."));
		}
		return deliveryMethodPanel;
	}

	private JPanel getSchedulePanel() {
		if (schedulePanel == null) {
			schedulePanel = new JPanel();
			schedulePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
			schedulePanel.add(new JLabel("Start Reminding in"));
			schedulePanel.add(getMessageDaysField());
			schedulePanel.add(new JLabel("days, or on"));
			schedulePanel.add(getMessageDateText());
		}
		return schedulePanel;
	}

	private JPanel getRepeatsPanel() {
		if (repeatsPanel == null) {
			repeatsPanel = new JPanel();
			repeatsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
			repeatLabel1 = new JLabel("Repeat the message");
                        repeatsPanel.add(repeatLabel1);
			repeatsPanel.add(getRepeatCountField());
			repeatLabel2 = new JLabel("times with an interval of");
                        repeatsPanel.add(repeatLabel2);
			repeatsPanel.add(getIntervalField());
			repeatLabel3 = new JLabel("days between messages");
                        repeatsPanel.add(repeatLabel3);
		}
		return repeatsPanel;
	}

	private JSpinner getMessageDaysField() {
		if (messageDaysField == null) {
			messageDaysField = new JSpinner();
			messageDaysField.setModel(getDaysSpinnerModel());
			// The DaysEditor is built around messageDaysField, so this call must come after the
			// field is assigned above. Calling getDaysSpinnerEditor first would pass a null
			// spinner.
			messageDaysField.setEditor(getDaysSpinnerEditor());
			messageDaysField.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					// The model already holds the new value when this fires, so no commit is
					// needed. The date field is simply recomputed.
					validateMessageDays(false);
				}
			});
			messageDaysField.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					// Commits any half-typed text first, so leaving the field with "abc" shows an
					// error and keeps focus there.
					return validateMessageDays(true);
				}
			});
		}
		return messageDaysField;
	}

	private DaysEditor getDaysSpinnerEditor() {
		if (daysSpinnerEditor == null) {
			daysSpinnerEditor = new DaysEditor(messageDaysField);
		}
		return daysSpinnerEditor;
	}

	private SpinnerModel getDaysSpinnerModel() {
		if (daysSpinnerModel == null) {
			daysSpinnerModel = new DaysSpinnerModel();
		}
		return daysSpinnerModel;
	}

	/**
	 * Optionally commits the typed text, then sets the date field to today plus the day count. For
	 * example, 3 on the 10th gives the 13th. A null count leaves the date untouched. This only
	 * updates the date field. The reminder's send date changes when validateMessageDate runs,
	 * which in turn sets the days back through updateDaysField. The model fires only on a changed
	 * value, so the two fields settle.
	 */
	protected boolean validateMessageDays(boolean commit) {
		if (commit) {
			try {
				messageDaysField.commitEdit();
			} catch (ParseException e) {
				GaldaFen.showValidationError("Please enter a valid number");
				messageDaysField.requestFocus();
				return false;
			}
		}
		Integer value = (Integer) messageDaysField.getValue();
                if (value != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, value);
                    messageDateText.setDate(Utils.getDatePortion(cal.getTime()));
                }
		return true;
	}

	private DateTextField getMessageDateText() {
		if (messageDateText == null) {
			messageDateText = new DateTextField();
			messageDateText.putClientProperty("selectOnFocus", Boolean.FALSE);
			messageDateText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					// Passes false so an empty date may be left while tabbing. validateAll passes
					// true.
					return validateMessageDate(false);
				}
			});
		}
		return messageDateText;
	}

	/**
	 * Clears messageDate, then allows empty text unless required. Otherwise the text must be
	 * edit-valid and must parse. On success the date, which may be null, is stored in the reminder
	 * and the day spinner is resynced.
	 */
	private boolean validateMessageDate(boolean required) {
		String text = messageDateText.getText().trim();
		messageDate = null;
		if (text.length() == 0) {
			// Allowed to be null
			if (required) {
				GaldaFen.showValidationError("Message date is required");
				messageDateText.requestFocus();
				return false;
			}
		} else {
			if (!messageDateText.isEditValid()) {
				GaldaFen.showValidationError("");
				messageDateText.requestFocus();
				return false;
			}

			try {
				messageDate = Utils.stringToDate(text);
			} catch (ParseException e) {
				GaldaFen.showValidationError(this, "Invalid Date entered");
				messageDateText.requestFocus();
				return false;
			}
			
			// Only new reminders are barred from past dates. For example, on the 10th the 9th is
			// rejected, while the 10th passes because compareTo returns 0.
			if (reminder.isNew()) {
				Date today = Utils.getTodaysDate();
				if (today.compareTo(messageDate) > 0) {
					GaldaFen
							.showValidationError("Only todays date or future dates are allowed");
					messageDateText.requestFocus();
					return false;
				}
			}
		}
		reminder.setSendDate(messageDate);
		updateDaysField();
		return true;
	}

	private void updateDaysField() {
		// The difference runs from today to the send date, so a date 5 days ahead gives 5 and a
		// date 5 days back gives -5.
		int diff = Utils.dateDiffInDays(Utils.getTodaysDate(), reminder.getSendDate());
		// Negative differences become null, so the spinner shows empty rather than a negative
		// count.
		getMessageDaysField().setValue(diff < 0 ? null : Integer.valueOf(diff));	
	}

	private JSpinner getRepeatCountField() {
		if (reminderCountField == null) {
			reminderCountField = new JSpinner();
			reminderCountField.setModel(getRepeatsSpinnerModel());
			((JSpinner.DefaultEditor) reminderCountField.getEditor())
					.getTextField().setColumns(2);
			reminderCountField.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateRepeats(false);
				}
			});
		}
		return reminderCountField;
	}

	private SpinnerNumberModel getRepeatsSpinnerModel() {
		if (repeatsSpinnerModel == null) {
			repeatsSpinnerModel = new SpinnerNumberModel();
			// Repeat count runs from 0 to 100. The no-argument SpinnerNumberModel starts at 0 with
			// step 1.
			repeatsSpinnerModel.setMinimum(0);
			repeatsSpinnerModel.setMaximum(100);
		}
		return repeatsSpinnerModel;
	}

	/**
	 * Commits the typed text (a parse error keeps focus and returns false), treats null as 0, and
	 * stores the count in the reminder. The required flag does not change the outcome.
	 */
	private boolean validateRepeats(boolean required) {
		try {
			reminderCountField.commitEdit();
		} catch (ParseException e1) {
			GaldaFen.showValidationError("Please enter a valid number");
			reminderCountField.requestFocus();
			return false;
		}

		repeats = 0;
		Number d = (Number) reminderCountField.getValue();
		if (d != null)
			repeats = d.intValue();
		reminder.setMaxRepeats(repeats);
		return true;
	}

	private JSpinner getIntervalField() {
		if (intervalField == null) {
			intervalField = new JSpinner();
			((JSpinner.DefaultEditor) intervalField.getEditor()).getTextField()
					.setColumns(2);
			// A JSpinner built without arguments gets a SpinnerNumberModel, so this cast holds.
			// The interval is bounded to 1 through 100 days.
			SpinnerNumberModel m = (SpinnerNumberModel) intervalField
					.getModel();
			m.setMinimum(1);
			m.setMaximum(100);
			intervalField.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateInterval(false);
				}
			});
		}
		return intervalField;
	}

	/**
	 * Same steps as validateRepeats, except the result goes to the reminder's interval.
	 */
	private boolean validateInterval(boolean required) {
		try {
			intervalField.commitEdit();
		} catch (ParseException e) {
			GaldaFen.showValidationError("Please enter a valid number");
			intervalField.requestFocus();
			return false;
		}

		interval = 0;
		Number d = (Number) intervalField.getValue();
		if (d != null)
			interval = d.intValue();
		reminder.setInterval(interval);
		return true;
	}

	private JCheckBox getSmsCheck() {
		if (smsCheck == null) {
			smsCheck = new JCheckBox("SMS");
			// SMS starts ticked, so a fresh form begins with the repeat controls enabled.
			smsCheck.setSelected(true);
			smsCheck.addActionListener(getActionListener());
		}
		return smsCheck;
	}

	/**
	 * One listener is shared by both checkboxes. Any toggle re-evaluates the repeat controls and,
	 * when delivery is on, the contact details.
	 */
	private ActionListener getActionListener() {
		if (actionListener == null) {
			actionListener = new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					updateRepeatFieldsStatus();
				}
			};
		}
		return actionListener;
	}

	private JCheckBox getEmailCheck() {
		if (emailCheck == null) {
			emailCheck = new JCheckBox("Email");
			emailCheck.addActionListener(getActionListener());
		}
		return emailCheck;
	}

	private JPanel getMessageSettingsPanel() {
		if (messageSettingsPanel == null) {
			messageSettingsPanel = new JPanel();
			messageSettingsPanel.setBorder(new CompoundBorder(new TitledBorder(
					"Message"), BorderFactory.createEmptyBorder(3, 0, 0, 0)));
			messageSettingsPanel.setLayout(new BorderLayout(3, 3));			
			// Common messages sit on the right, and the message editor takes the remaining centre
			// space.
			messageSettingsPanel.add(getCommonMessagesPanel(),
					BorderLayout.EAST);
			messageSettingsPanel.add(getMessagePanel(), BorderLayout.CENTER);		
		}
		return messageSettingsPanel;
	}

	private JPanel getMessagePanel() {
		if (messagePanel == null) {
			messagePanel = new JPanel();
			messagePanel.setLayout(new VerticalLayout(2));

			JPanel panel2 = new JPanel();
			panel2.setLayout(new BorderLayout());
			panel2.add(new FieldLabel(" Message Text"), BorderLayout.WEST);
			JPanel panel3 = new JPanel();
			panel3.setLayout(new ColumnLayout(2, 3, 1));
			panel3.add(new JLabel("chars remaining"));
			panel3.add(getCounter());
			panel2.add(panel3, BorderLayout.EAST);

			messagePanel.add(panel2, BorderLayout.NORTH);
			messagePanel.add(getMessageScroll(), BorderLayout.CENTER);
			messagePanel.add(new JLabel(" Internal Note"));
			messagePanel.add(getInternalNoteScroll());
		}
		return messagePanel;
	}

	private JScrollPane getMessageScroll() {
		if (messageScroll == null) {
			// messageText may still be null when it is passed to the constructor. The next line
			// builds it through getMessageText, so the viewport always holds the real text area.
			messageScroll = new JScrollPane(messageText);
			messageScroll.setViewportView(getMessageText());
			messageScroll
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			messageScroll
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			messageScroll
					.setBorder(MesBorders.getStandardBorder());
		}
		return messageScroll;
	}

	private JTextArea getMessageText() {
		if (messageText == null) {
			messageText = new JTextArea();
			// The document is replaced before the listener is added below. Adding the listener
			// first would attach it to the discarded default document.
			messageText.setDocument(new LimitedPlainDocument(255));
			messageText.setColumns(60);
			messageText.setRows(3);
			messageText.setLineWrap(true);
			messageText.setWrapStyleWord(true);
			messageText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateMessage(false);
				}
			});
			// Every edit updates the counter, including setText from refresh and messageChosen.
			messageText.getDocument().addDocumentListener(
					new DocumentListener() {

						public void changedUpdate(DocumentEvent e) {
							updateChrsRemaining();
						}

						public void insertUpdate(DocumentEvent e) {
							updateChrsRemaining();
						}

						public void removeUpdate(DocumentEvent e) {
							updateChrsRemaining();
						}

					});
		}
		return messageText;
	}

	private void updateChrsRemaining() {
		// For example, 40 characters gives 215.
		smsCharactersRemaining = 255 - messageText.getText().length();
		counterText.setText(Integer.toString(smsCharactersRemaining));
	}

	private JTextField getCounter() {
		if (counterText == null) {
			counterText = new JTextField();
			counterText.setDocument(new NumberDocument());
			counterText.setText(Integer.toString(smsCharactersRemaining));
			// Display only, so it cannot take focus or input.
			counterText.setFocusable(false);
			counterText.setEditable(false);
		}
		return counterText;
	}

	/**
	 * required is auto-unboxed, so passing null throws NullPointerException. When not required,
	 * even empty text is stored, trimmed.
	 */
	private boolean validateMessage(Boolean required) {
		if (required && messageText.getText().trim().length() == 0) {
			GaldaFen.showValidationError(Strings.formatString("RequiredField",
					"Message"));
			messageText.requestFocus();
			return false;
		}
		reminder.setMessage(messageText.getText().trim());
		return true;
	}

	/**
	 * Builds a new scroll pane on every call, unlike the cached getters. It wraps the cached note
	 * area and always shows the vertical bar.
	 */
	private JScrollPane getInternalNoteScroll() {
		Object o = null;
		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(getInternalNoteText());
		scroll.setBorder(MesBorders.getStandardBorder());
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		return scroll;
	}

	private JTextArea getInternalNoteText() {
		if (internalNoteText == null) {
			internalNoteText = new JTextArea();
			internalNoteText.setLineWrap(true);
			internalNoteText.setWrapStyleWord(true);
			internalNoteText.setDocument(new UppercaseDocument(1024));
			internalNoteText.setInputVerifier(new InputVerifier() {

				@Override
				public boolean verify(JComponent input) {
					return validateNote();
				}
			});
		}
		return internalNoteText;
	}

	/**
	 * Stores the trimmed note and never fails.
	 */
	private boolean validateNote() {
		reminder.setNote(internalNoteText.getText().trim());
		return true;
	}

	private JPanel getCommonMessagesPanel() {
		if (commonMessagesPanel == null) {
			commonMessagesPanel = new JPanel();
			commonMessagesPanel.setLayout(new BorderLayout(2, 2));
			commonMessagesPanel.add(getButtonsPanel(), BorderLayout.NORTH);
			commonMessagesPanel.add(getCommonMessagesTable(),
					BorderLayout.CENTER);

		}
		return commonMessagesPanel;
	}

	private JPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new BorderLayout());

			JPanel panel2 = new JPanel();
			panel2.setLayout(new GridLayout(1, 0));

			JButton addButton = new JButton();
			addButton.setMnemonic('+');
			addButton.setIcon(Application.getInstance().getTinyIcon("list-add.png"));
			addButton.setPreferredSize(new Dimension(18, 18));
			addButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Blank text is ignored. Otherwise the trimmed message text is added to the
					// table model.
					if (messageText.getText().trim().length() > 0) {
						tableModel.addMessage(messageText.getText().trim());
					}
				}
			});
			JButton deleteButton = new JButton();
			deleteButton.setMnemonic('-');
			deleteButton.setIcon(Application.getInstance().getTinyIcon("list-remove.png"));
			deleteButton.setPreferredSize(new Dimension(18, 18));
			deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeCommonMessage();
				}
			});
			panel2.add(addButton);
			panel2.add(deleteButton);

			buttonsPanel.add(new FieldLabel(" Common Messages"),
					BorderLayout.CENTER);
			buttonsPanel.add(panel2, BorderLayout.EAST);
		}
		return buttonsPanel;
	}

	/**
	 * Builds the table and assigns both table and tableModel on every call, seeding the model from
	 * the store. It is reached only once, through the cached getCommonMessagesPanel.
	 */
	private JScrollPane getCommonMessagesTable() {
		table = new JTable(tableModel = new CommonMessagesTableModel(
				getCommonMessages()));
		table.setPreferredScrollableViewportSize(new Dimension(205, 100));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setFocusable(true);
		table.setTableHeader(null);

		ActionMap am = table.getActionMap();

		am.put(CHOOSE_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				messageChosen();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double or later click copies the message. A single click just selects the
				// row.
				if (e.getClickCount() > 1)
					messageChosen();
			}
		});
		am.put("AddCommonMsg", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (messageText.getText().trim().length() > 0) {
					tableModel.addMessage(messageText.getText().trim());
				}
			}
		});

		// getInputMap() returns the WHEN_FOCUSED map, so Insert and Delete act only while the
		// table has focus.
		InputMap im = table.getInputMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "AddCommonMsg");

		am.put("DeleteCommonMsg", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				removeCommonMessage();
			}
		});
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				"DeleteCommonMsg");

		JScrollPane sp = new JScrollPane(table);
		sp
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		return sp;
	}

	/**
	 * Takes column index 1 of each result row as the message text. On a CacheException it shows
	 * the error and returns an empty array, so the table starts empty.
	 */
	private String[] getCommonMessages() {
		String[] array = new String[0];
		try {
			Object[][] data = CacheManager
					.executeQuery(za.co.galdafen.data.Strings
							.getString("RecordReminderPanel.getCommonMessages")); //$NON-NLS-1$
			if (data.length > 0) {
				array = new String[data.length];
				for (int i = 0; i < data.length; i++)
					array[i] = (String) data[i][1];
			}
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
		return array;
	}

	/**
	 * Sets both the anchor and the lead to the model's index for msg. messageChosen reads the
	 * anchor.
	 */
	public int setSelectedMessage(String msg) {
		int index = tableModel.getIndexOf(msg);
		table.getSelectionModel().setAnchorSelectionIndex(index);
		table.getSelectionModel().setLeadSelectionIndex(index);
		return index;
	}

	private final void messageChosen() {
		// Reads the anchor rather than getSelectedRow, so it uses the row last set by the mouse,
		// the keyboard or setSelectedMessage.
		int row = table.getSelectionModel().getAnchorSelectionIndex();
		messageText.setText(tableModel.getMessageAt(row));
	}

	boolean validateAll() {
		// Delivery flags are copied first because they need no validation.
		reminder.setEmail(emailCheck.isSelected());
		reminder.setSMS(smsCheck.isSelected());
		
		// The && chain stops at the first failure. Later fields are then not pushed into the
		// reminder, and the failing validator has already shown its error and taken focus.
		return validateMessageDate(true) && validateInterval(true)
				&& validateRepeats(true) && validateMessage(true)
				&& validateNote();

	}

	/**
	 * @throws ValidationException
	 * @throws IOException 
	 * @throws CacheException
	 */
	private void write() throws ValidationException, IOException {		
		// The reminder is written before the messages are synced, so if reminder.write throws, the
		// stored common messages stay unchanged.
		reminder.write();
		updateCommonMessages(tableModel.getCommonMessages());
	}

	/**
	 * @param messages
	 * @throws CacheException 	
	 */
	public void updateCommonMessages(String[] messages) throws CacheException {
		// Syncs the store by difference. Stored messages go into a set. Each table message either
		// matches and leaves the set, or is inserted. Whatever remains in the set is deleted. For
		// example, stored {A, B} and table {B, C} leave B alone, insert C and delete A. A text
		// listed twice in messages is inserted on its second occurrence, because its match was
		// already removed.
		String[] existingMsgs = getCommonMessages();
		
		HashSet<String> compareSet = new HashSet<String>();
		for (int i = 0; i < existingMsgs.length; i++) {
			compareSet.add(existingMsgs[i]);
		}
		
		for (int i = 0; i < messages.length; i++) {
			// The trimmed text is escaped and wrapped as a parameter for the command template
			// named by the resource key.
			Object[] params = new Object[] {SQLUtils
					.valueToParam(SQLUtils.escapeString(messages[i].trim()))};
			
			if (compareSet.contains(messages[i])) {
				compareSet.remove(messages[i]);
			} else {
				CacheManager.executeCommand(za.co.galdafen.data.Strings.formatString(
						"ReminderMessages.Insert", params)); 
			}
		}
		
		Iterator<String> it = compareSet.iterator();
		while (it.hasNext()) {
			CacheManager.executeCommand(za.co.galdafen.data.Strings.formatString(
					"ReminderMessages.Delete",
					SQLUtils.valueToParam(SQLUtils.escapeString(it.next()))));
		}
	}

	public void setReminder(Reminder reminder) {
		// Assign before refresh, since the queued refresh reads this field.
		this.reminder = reminder;
		refresh();
	}

	/**
	 * Field updates are queued with invokeLater, so they run later on the event dispatch thread.
	 * The synchronized modifier covers only the queuing. With a null reminder only the enabled
	 * states change.
	 */
	public synchronized final void refresh() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (reminder != null) {
					getMessageDateText().setDate(reminder.getSendDate());
					getSmsCheck().setSelected(reminder.isSMS());
					getEmailCheck().setSelected(reminder.isEmail());
					getRepeatCountField().setValue(reminder.getMaxRepeats());
					getIntervalField().setValue(reminder.getInterval());
					getMessageText().setText(reminder.getMessage());
					getInternalNoteText().setText(reminder.getNote());
					// Runs after the send date is set so the spinner matches it. Its change event
					// then rewrites the date field with the same day.
					updateDaysField();
				}
				updateScheduleFieldsStatus();
				// When a delivery box is ticked, this can run validateContactDetails and pop up
				// its dialog during the refresh.
				updateRepeatFieldsStatus();		
			}
		});
	}

	public synchronized void activate() {
		// Puts the cursor in the day-count text field.
		getDaysSpinnerEditor().getTextField().requestFocus();
	}

        /**
         * Validates the fields and writes the reminder.
         */
	public boolean commitChanges() {	
		if (!validateAll()) {
			return false;
		}
		
		// Contact details are checked only for reminders whose isAccount is false.
		if (!reminder.isAccount()) {
			if (!validateContactDetails()) {
				return false;
			}
		}
		
		try {
			// write calls updateCommonMessages without declaring CacheException, so that exception
			// is unchecked here. It is still caught so it can be shown.
			write();
			return true;
		} catch (CacheException e) {
			GaldaFen.showException(e);
		} catch (ValidationException e) {
			GaldaFen.showException(e);
		} catch (IOException e) {
			GaldaFen.showException(e);
		}
		return false;
	}

	/**
	 * Collects every problem before reporting. Checks run only when there is a patient and at
	 * least one delivery box is ticked. SMS needs a cell number that passes TelNumber.validate.
	 * Email needs non-blank text that EmailValidator accepts. Any error shows one Yes/No dialog
	 * and returns false whatever the answer is.
	 */
	private boolean validateContactDetails() {
		ValidationResult validationResult = new  ValidationResult();
		Patient patient = reminder.getPatient();
		if (patient != null && (smsCheck.isSelected() || emailCheck.isSelected())) {	
			ContactDetails cd = patient.getContactDetails();
			if (smsCheck.isSelected())  {
				if (cd == null) {
					validationResult.addError("The patients <b>Cell Number</b> is missing.");
				} else {
					String cellNo = cd.getCellNumber();
					if (cellNo.length() > 0) {
						try {
							TelNumber.validate(cellNo);
						} catch (ValidationException e) {
							validationResult.addError("The patients <b>Cell Number</b> is not valid.");
						}
					} else {
						validationResult.addError("The patients <b>Cell Number</b> is missing.");
					}
				}
			}
			if (emailCheck.isSelected()) {
				if (cd == null) {
					validationResult.addError("The patients <b>Email Address</b> is missing.");
				} else {
					String email = cd.getEmail();
					if (email == null || email.trim().length() < 1) {
						validationResult.addError("The patients <b>Email Address</b> is missing.");
					} else {
						if (!EmailValidator.getInstance().isValid(email)) {
							validationResult.addError("The patients <b>Email Address</b> is not valid.");
						}					
					}
				}
			}
		}
		
		if (validationResult.hasErrors()) {
			// Appended as an error so the question appears after the listed problems in the same
			// dialog.
			validationResult.addError("<br><br>Would you like to change patient details ?");
			int result = Application.showError(validationResult.getMessagesText(), "Validation Errors", new String[] {"Yes", "No"});
			// 0 is the "Yes" option
			if (result == 0) {
				fixNow();
			}
			return false;
		}
		return true;
	}

	private void fixNow() {
		// Replaces the main frame's current UI step with a personal-details step for the
		// reminder's patient, passing along the current task and step.
		ChangePersonalDetailsStep step = new ChangePersonalDetailsStep(
				GaldaFen.getMainFrame().getUiStep().getCurrentTask(), 
				GaldaFen.getMainFrame().getUiStep(), reminder.getPatient());		
		GaldaFen.getMainFrame().setUiStep(step);
	}

	protected void updateScheduleFieldsStatus() {
		// Enabled for new reminders, or for send dates of today or later. For example, an existing
		// reminder dated yesterday is locked, and a null reminder disables both fields.
		boolean enabled = reminder != null && (reminder.isNew() || reminder.getSendDate().compareTo(Utils.getTodaysDate()) >= 0);		
		getMessageDaysField().setEnabled(enabled);
		// The date field is made non-editable rather than disabled.
		getMessageDateText().setEditable(enabled);
	}

	protected void updateRepeatFieldsStatus() {     
                // With both boxes unticked, the repeat spinners and their three labels are greyed
                // out.
                boolean enabled = smsCheck.isSelected() || emailCheck.isSelected();
                
                getRepeatCountField().setEnabled(enabled);
                getIntervalField().setEnabled(enabled);
                
                repeatLabel1.setEnabled(enabled);
                repeatLabel2.setEnabled(enabled);
                repeatLabel3.setEnabled(enabled);
                
                if (enabled) {
                    // Runs on every toggle while delivery is on, so missing contact details show
                    // immediately. The boolean result is not used here.
                    validateContactDetails();
                }
	}

	private void removeCommonMessage() {
		Object o = null;
		int selRow = table.getSelectedRow();
		String message;
		// With no row selected, the trimmed message text is passed to removeMessage instead. Blank
		// or null text removes nothing.
		if (selRow < 0) {
			message = messageText.getText().trim();
		} else {
			message = tableModel.getMessageAt(selRow);
		}
		if (message != null && message.length() > 0) {
			tableModel.removeMessage(message);
		}
	}
}
