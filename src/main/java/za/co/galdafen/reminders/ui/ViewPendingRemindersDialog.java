/*
 * Shows the open reminders for a date range the user types in, lets the user record how contact
 * was made for one reminder, and can save every listed reminder. The constructor builds the panels
 * lazily through getMainPanel. It then runs both date validators, which parse the From and To
 * fields and reload the table model through Reminder.getOpenRemindersForDateRange. Choosing a
 * table row puts that reminder in the reminder field, fills the title and text panes and sets the
 * radio buttons. Clicking a radio button writes the contact type onto that same in-memory
 * reminder. Nothing is stored until updateReminders is called, and cancelled() reports whether
 * Cancel closed the dialog.
 */
package za.co.galdafen.reminders.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Modal, because the super call passes true, so showing it blocks the caller until OK, Cancel or
 * the close box disposes it.
 */
public class ViewPendingRemindersDialog extends JDialog {

    private JPanel mainPanel;
    private JPanel datesPanel;
    private JPanel buttonPanel;
    private TitledPanel messagesPanel;
    private ButtonGroup buttonGroup;
    private JRadioButton noContact;
    private JRadioButton patientPhoned;
    private JRadioButton patientCameIn;
    private JRadioButton patientOther;
    private JRadioButton practicePhoned;
    private JRadioButton practiceMailed;
    private JRadioButton practiceFaxed;
    private JTextPane messageText;
    private JTextPane noteText;
    /**
     * Set only in cancelButtonActionPerformed and never reset.
     */
    private boolean cancelled = false;
    private JXTable table;
    private RemindersTableModel tableModel;
    private static final String CHOOSE_ROW_ACTION = "chooseRow";
    /**
     * The reminder shown below the table, set by reminderChosen; while it is null, contact-type
     * clicks change nothing.
     */
    private Reminder reminder;
    private DateTextField fromDateText;
    private DateTextField toDateText;
    private Date fromDate;
    private Date toDate;
    /**
     * The last dates that triggered a reload. Each validator reloads only when its parsed date
     * differs, so leaving an unchanged field does not query again. Both start null, and
     * Date.equals(null) is false, so the first validation always reloads.
     */
    private Date prevFromDate;
    private Date prevToDate;
    /**
     * Preferred widths for table columns 0 to 5, applied by index, so the table model needs at
     * least six columns or getColumn throws.
     */
    private static final int[] colWidths = {130,45,15,15,335,30};

    public ViewPendingRemindersDialog(JFrame parentFrame) {
        super(parentFrame,"Date Selected Reminders",true);
        initialize();
        pack();
        setLocationRelativeTo(parentFrame);
        // Must follow initialize, because the validators read the date fields and the table model
        // that getMainPanel creates. The From check runs first, so its reload still has toDate
        // unset; the To check then reloads with both dates.
        validateFromDate();
        validateToDate();
        refresh();
    }

    private void initialize() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        setContentPane(getMainPanel());
    }

    private void refresh() {

    }

    private void okButtonActionPerformed() {
        this.dispose();
    }

    private void cancelButtonActionPerformed() {
        cancelled = true;
        this.dispose();
    }

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new VerticalLayout());
            mainPanel.setBorder(new EmptyBorder(3,5,3,5));
            // VerticalLayout stacks these top to bottom in this order: dates, contact buttons,
            // table, message panes, OK and Cancel.
            mainPanel.add(getDatesPanel());
            mainPanel.add(getRadioButtons());
            mainPanel.add(getRemindersPanel());
            mainPanel.add(getMessagesPanel());
            mainPanel.add(getButtonPanel());
        }
        return mainPanel;
    }

    private JPanel getDatesPanel() {
        if (datesPanel == null) {
            datesPanel = new JPanel();
            datesPanel.setLayout(new FlowLayout());
            FieldLabel fldLbl;
            fldLbl = new FieldLabel("From Date");
            datesPanel.add(fldLbl);
            datesPanel.add(getFromDate());
            fldLbl = new FieldLabel("To Date");
            datesPanel.add(fldLbl);
            datesPanel.add(getToDate());
        }
        return datesPanel;
    }

    private DateTextField getFromDate() {
        if (fromDateText == null) {
            fromDateText = new DateTextField();
            Calendar cal = Calendar.getInstance();
            // Defaults to the current date; the To field defaults to one day later, so the first
            // load covers today to tomorrow.
            fromDateText.setDate(cal.getTime());
            // Runs when the field is about to lose focus; returning false keeps focus in the
            // field, so an invalid date cannot be left behind.
            fromDateText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent comp) {
                    return validateFromDate();
                }
            });
        }
        return fromDateText;
    }

    private boolean validateFromDate() {
        String txt = fromDateText.getText().trim();
        // isEditValid is false when the text does not match the field's formatter; this check
        // comes before the manual day and month checks.
        if (!fromDateText.isEditValid()) {
            GaldaFen.showValidationError(Strings.getString("BillDateInvalid"));
            fromDateText.requestFocus();
            return false;
        }
        // Rejects a zero day that the formatter lets through: text starting with 00, as in
        // 00/05/2021, or with 0 and a slash. These branches return false without requestFocus, but
        // the input verifier still holds focus.
        if (txt.length() > 2) {
            if (txt.substring(0,2).equals("00")) {
                GaldaFen.showValidationError("Invalid Day Must be between 01 and 31");
                return false;
            } else if (txt.substring(0,2).equals("0/")) {
                GaldaFen.showValidationError("Invalid Day Must be between 01 and 31");
                return false;
            }
        }
        // Characters 3 and 4 are checked for a month of 0 followed by a slash; in 12/0/2021,
        // substring(3,5) is "0/", so the text is rejected.
        if (txt.length() > 4) {
            if (txt.substring(3,5).equals("0/")) {
                GaldaFen.showValidationError("Invalid Month Must be between 01 and 12");
                return false;
            }

        }
        try {
            // A ParseException skips this assignment, so fromDate keeps its previous value.
            fromDate = Utils.stringToDate(txt);
        } catch (ParseException pe) {
            GaldaFen.showValidationError(this,"Invalid Date entered");
            fromDateText.requestFocus();
            return false;
        }
        // The reload uses both fromDate and toDate, so either field changing refreshes the whole
        // list. A cache failure is shown to the user and leaves the previous rows shown.
        if (!fromDate.equals(prevFromDate)) {
            prevFromDate = fromDate;
            try {
                tableModel.setReminders(Reminder.getOpenRemindersForDateRange(fromDate,toDate));
            } catch (CacheException ce) {
                GaldaFen.showException("Failed to load the reminders", ce);
            }
        }
        return true;
    }

    private DateTextField getToDate() {
        if (toDateText == null) {
            toDateText = new DateTextField();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE,1);
            toDateText.setDate(cal.getTime());
            toDateText.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent comp) {
                    return validateToDate();
                }
            });
        }
        return toDateText;
    }


    /**
     * Mirrors validateFromDate for the To field, with the same checks and messages, but stores
     * toDate and compares it with prevToDate.
     */
    private boolean validateToDate() {
        String txt = toDateText.getText().trim();
        if (!toDateText.isEditValid()) {
            GaldaFen.showValidationError(Strings.getString("BillDateInvalid"));
            toDateText.requestFocus();
            return false;
        }
        if (txt.length() > 2) {
            if (txt.substring(0,2).equals("00")) {
                GaldaFen.showValidationError("Invalid Day Must be between 01 and 31");
                return false;
            } else if (txt.substring(0,2).equals("0/")) {
                GaldaFen.showValidationError("Invalid Day Must be between 01 and 31");
                return false;
            }
        }
        if (txt.length() > 4) {
            if (txt.substring(3,5).equals("0/")) {
                GaldaFen.showValidationError("Invalid Month Must be between 01 and 12");
                return false;
            }

        }
        try {
            toDate = Utils.stringToDate(txt);
        } catch (ParseException pe) {
            GaldaFen.showValidationError(this,"Invalid Date entered");
            toDateText.requestFocus();
            return false;
        }
        // As in the From check, only a changed date reloads, and the reload passes both fields'
        // current values.
        if (!toDate.equals(prevToDate)) {
            prevToDate = toDate;
            try {
                tableModel.setReminders(Reminder.getOpenRemindersForDateRange(fromDate,toDate));
            } catch (CacheException ce) {
                GaldaFen.showException("Failed to load the reminders", ce);
            }
        }
        return true;
    }

    private JScrollPane getRemindersPanel() {
        try {
            // fromDate and toDate are still unset here, because the constructor validates the date
            // fields only after building the panels; the validators' first reloads replace these
            // rows.
            tableModel = new RemindersTableModel(Reminder.getOpenRemindersForDateRange(fromDate,toDate));
        } catch (CacheException ce) {
            LogUtils.logException(ce);
            // The table starts empty; the constructor's validate calls load it and show a failure.
            tableModel = new RemindersTableModel(new Reminder[0]);
        }
        table = new JXTable(tableModel);
        table.setPreferredScrollableViewportSize(new Dimension(600, 80));
        // Single selection, because reminderChosen reads only the anchor row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);

        // Registers the choose action under CHOOSE_ROW_ACTION, so any input-map binding that names
        // this key opens the selected reminder.
        table.getActionMap().put(CHOOSE_ROW_ACTION,
                                 new AbstractAction() {
                                     public void actionPerformed(ActionEvent e) {
                                         reminderChosen();
                                     }
                                 }
                );

        table.addMouseListener (new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // getClickCount is at least 1 for every click, so a single click chooses the row,
                // not only a double click.
                if(event.getClickCount()>0) {
                    reminderChosen();
                }
            }
        });
        for (int x = 0; x < colWidths.length; x++) {
            setColumnWidth(x, colWidths[x]);
        }
        // One renderer instance is shared by columns 2 and 3, and it sets centre alignment on
        // every call, so both columns show their values centred.
        DefaultTableCellRenderer r = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                setHorizontalAlignment(SwingConstants.CENTER);
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }};
        table.getColumnModel().getColumn(2).setCellRenderer(r);
        table.getColumnModel().getColumn(3).setCellRenderer(r);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setViewportView(table);
        scroll.setPreferredSize(new Dimension(700, 220));
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        return scroll;
    }

    /**
     * Sets only the preferred width, which the table's layout can still adjust.
     */
    private void setColumnWidth(int column, int width) {
        table.getColumnModel().getColumn(column).setPreferredWidth(width);

    }

    private void reminderChosen() {
        // The anchor index is in view order; convertRowIndexToModel maps it through any JXTable
        // sort or filter so the right reminder is fetched. With nothing selected the anchor is -1
        // and the method does nothing.
        int row = table.getSelectionModel().getAnchorSelectionIndex();
        if (row>-1) {
            reminder = tableModel.getReminderAt(table.convertRowIndexToModel(row));
            // Optional parts stay empty strings when unset. A reminder sent by SMS only, with
            // three repeats and interval 0, gives the patient's name, spaces, " SMS ", the send
            // date, then "    Repeats 3" and no interval text.
            String interval = "";
            String repeats = "";
            String sms = "";
            String email = "";
            if (reminder.isSMS()) {
                sms = " SMS ";
            }
            if (reminder.isEmail()) {
                email = " Email ";
            }
            if (reminder.getMaxRepeats() > 0) {
                repeats ="    Repeats " + reminder.getMaxRepeats() ;
            }

            if (reminder.getInterval() > 0) {
                interval = "Interval " +reminder.getInterval();
            }
            String mesg = reminder.getPatient().getDisplayName() +
                          "       "+sms+email+"  "+reminder.getSendDate() +
                          "   " + interval + repeats ;

            messagesPanel.setTitle(mesg);
            messagesPanel.repaint();
            // The buttons start disabled in getRadioButtons and are enabled here, so a contact
            // type cannot be picked before a reminder is chosen.
            patientPhoned.setEnabled(true);
            patientCameIn.setEnabled(true);
            patientOther.setEnabled(true);
            practicePhoned.setEnabled(true);
            practiceMailed.setEnabled(true);
            practiceFaxed.setEnabled(true);
            noContact.setEnabled(true);
            patientPhoned.setSelected(false);
            patientCameIn.setSelected(false);
            patientOther.setSelected(false);
            practicePhoned.setSelected(false);
            practiceMailed.setSelected(false);
            practiceFaxed.setSelected(false);
            // Selecting No Contact clears any choice left from the previous reminder, because all
            // seven buttons share one ButtonGroup. setSelected fires no ActionEvent, so
            // contactActionPerformed does not run while the buttons are being set, and the
            // reminder's stored contact type is not touched.
            noContact.setSelected(true);
            /*
             * Contact types: PATIENT_PHONED = 1; PATIENT_CAME_IN = 2; PATIENT_OTHER = 3;
             * PRACTICE_PHONED = 4; PRACTICE_MAILED = 5; PRACTICE_FAXED = 6;
             */

            if (reminder.getContactType()>0) {
                // Reached only for a positive contact type. A value that matches none of the six
                // constants leaves No Contact selected, as does zero or less.
                if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_PHONED) {
                    patientPhoned.setSelected(true);
                } else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_CAME_IN) {
                    patientCameIn.setSelected(true);
                } else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PATIENT_OTHER) {
                    patientOther.setSelected(true);
                } else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_PHONED) {
                    practicePhoned.setSelected(true);
                } else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_MAILED) {
                    practiceMailed.setSelected(true);
                } else if (reminder.getContactType() == Reminder.CONTACT_TYPE_PRACTICE_FAXED) {
                    practiceFaxed.setSelected(true);
                }
            }
            // Both panes are read-only, so these texts are only displayed and nothing typed here
            // can reach the reminder.
            messageText.setText(reminder.getMessage());
            noteText.setText(reminder.getNote());
        }
    }

    /**
     * Builds the titled area below the table: a short message pane above a taller note pane.
     * reminderChosen sets its title to the reminder summary.
     */
    private JPanel getMessagesPanel() {
        if (messagesPanel == null) {

            messagesPanel = new TitledPanel();
            messagesPanel.setLayout(new VerticalLayout());
            messageText = new JTextPane();
            messageText.setEditable(false);
            JScrollPane scroll = new JScrollPane(messageText);
            scroll.setPreferredSize(new Dimension(560, 40));
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.setBorder(MesBorders.getStandardBorder());
            messagesPanel.add(scroll);
            noteText = new JTextPane();
            noteText.setEditable(false);
            JScrollPane scroll2 = new JScrollPane(noteText);
            scroll2.setPreferredSize(new Dimension(560, 80));
            scroll2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll2.setBorder(MesBorders.getStandardBorder());
            messagesPanel.add(scroll2);
        }
        return messagesPanel;
    }


    private JPanel getRadioButtons() {
        // Unlike the other builders this is not lazy: each call makes new buttons and overwrites
        // the fields, so it must run only once, as it does from getMainPanel.
        JPanel radios = new JPanel();
        radios.setLayout(new FlowLayout());
        noContact = new JRadioButton("No Contact");
        noContact.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        patientPhoned = new JRadioButton("Phoned");
        patientPhoned.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        patientCameIn = new JRadioButton("Came In");
        patientCameIn.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        patientOther = new JRadioButton("Other");
        patientOther.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        practicePhoned = new JRadioButton("Phoned");
        practicePhoned.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        practiceMailed = new JRadioButton("Mailed");
        practiceMailed.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        practiceFaxed = new JRadioButton("Faxed");
        practiceFaxed.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    contactActionPerformed(ev);
                }
            }
        );
        // Disabled until reminderChosen enables them, because before then contactActionPerformed
        // has no reminder to update.
        patientPhoned.setEnabled(false);
        patientCameIn.setEnabled(false);
        patientOther.setEnabled(false);
        practicePhoned.setEnabled(false);
        practiceMailed.setEnabled(false);
        practiceFaxed.setEnabled(false);
        noContact.setEnabled(false);
        // Patient and practice buttons share one group, so at most one of the seven contact types
        // is selected at a time.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(noContact);
        buttonGroup.add(patientPhoned);
        buttonGroup.add(patientCameIn);
        buttonGroup.add(patientOther);
        buttonGroup.add(practicePhoned);
        buttonGroup.add(practiceMailed);
        buttonGroup.add(practiceFaxed);
        radios.add(noContact);
        radios.add(new FieldLabel("Patient:"));
        radios.add(patientPhoned);
        radios.add(patientCameIn);
        radios.add(patientOther);
        radios.add(new FieldLabel("Practice:"));
        radios.add(practicePhoned);
        radios.add(practiceMailed);
        radios.add(practiceFaxed);

        return radios;
    }

    private void contactActionPerformed(ActionEvent ev) {
        // Starts at No Contact and takes the first selected button in this order; with a single
        // ButtonGroup, only one can match.
        int sel = Reminder.CONTACT_TYPE_NO_CONTACT;
        if (noContact.isSelected()) {
            sel = Reminder.CONTACT_TYPE_NO_CONTACT;
        } else if (patientPhoned.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PATIENT_PHONED;
        } else if (patientCameIn.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PATIENT_CAME_IN;
        } else if (patientOther.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PATIENT_OTHER;
        } else if (practicePhoned.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PRACTICE_PHONED;
        } else if (practiceMailed.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PRACTICE_MAILED;
        } else     if (practiceFaxed.isSelected()) {
            sel = Reminder.CONTACT_TYPE_PRACTICE_FAXED;
        }
        // Changes only the in-memory reminder; updateReminders must run for the change to be
        // saved.
        if (reminder != null) {
            reminder.setContactType(sel);
        }
    }

    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            // OK only disposes and saves nothing itself; saving is left to updateReminders.
            JButton okBtn = new JButton("Ok");
            okBtn.setMnemonic('o');
            okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    okButtonActionPerformed();
                }
            });
            buttonPanel.add(okBtn);
            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.setMnemonic('c');
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    cancelButtonActionPerformed();
                }
            });
            buttonPanel.add(cancelBtn);
        }
        return buttonPanel;
    }

    /**
     * Does not use the date range or the table: it asks for all active reminders of the practice.
     * A cache failure is shown and logged, then reported as no active reminders.
     */
    public boolean noActiveReminders() {
        try {
            if (Reminder.getActiveRemindersForPractice().length>0) {
                return false;
            } else {
                return true;
            }
        } catch (CacheException ce) {
            GaldaFen.showException(ce);
            LogUtils.logException(ce);
            return true;
        }
    }

    public void updateReminders() {
        try {
            Reminder rem ;
           // Writes every row in the model, changed or not. The try surrounds the whole loop, so
           // the first ValidationException or IOException stops it: rows before it are already
           // written and rows after it are not.
           for (int x=0;x<tableModel.getRowCount();x++) {
               rem = tableModel.getReminderAt(x);
               rem.write();
           }
        } catch (ValidationException ce) {
            GaldaFen.showValidationError(ce.getMessage());
        } catch (IOException ce) {
            GaldaFen.showException(ce);
        }
    }
    /**
     * Lets a caller tell Cancel apart from OK or the close box once the modal dialog returns; OK
     * and the close box both leave this false.
     */
    public boolean cancelled() {
        return cancelled;
    }
}
