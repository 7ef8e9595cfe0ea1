/*
 * Shows one patient's reminders in a table, with the patient details above it and the selected
 * reminder's message and notes below. The constructor builds the three areas and then calls
 * refresh. refresh reloads the reminders and selects the first row, and that selection fires the
 * list listener, which fills the bottom panel through reminderChosen. A double-click or Enter on a
 * row opens an update step for that reminder on the main frame. The reminder field holds whichever
 * reminder either path last read from the table.
 */
package za.co.galdafen.reminders.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ViewRemindersPanel extends JPanel {

    private Patient patient;
    private TitledPanel messagesPanel;
    private JTextPane messageText;
    private JTextArea noteText;
    private JXTable table;
    private PatientRemindersTableModel tableModel;
    private static final String CHOOSE_ROW_ACTION = "chooseRow";
    private Reminder reminder;
    /**
     * Preferred widths for the first five view columns, in order. The loop in getRemindersPanel
     * needs the table to have at least this many columns.
     */
    private static final int[] colWidths = new int[]{30, 5, 5, 320, 90};

    public ViewRemindersPanel(Patient patient) {
        this.patient = patient;
        initialize();
        // refresh must follow initialize. The selection it sets triggers reminderChosen, which
        // writes into messagesPanel, messageText and noteText, and those exist only after
        // getMessagesPanel has run.
        refresh();
    }

    private void initialize() {
        setLayout(new BorderLayout(2, 2));
        add(getPatientDetails(), BorderLayout.NORTH);
        // The table is built before getMessagesPanel creates the text fields, which is why
        // selecting the first row is left to refresh in the constructor.
        add(getRemindersPanel(), BorderLayout.CENTER);
        add(getMessagesPanel(), BorderLayout.SOUTH);
    }

    private TitledPanel getPatientDetails() {
        PatientDetails patientDetails = new PatientDetails(patient);
        patientDetails.refresh();
        return patientDetails;
    }

    /**
     * If loading the reminders throws CacheException, the exception is only logged and the table
     * starts empty; refresh() then loads it again and shows a failure.
     */
    private JScrollPane getRemindersPanel() {
        try {
            // The model is kept in tableModel so that rows can be mapped back to Reminder objects
            // and so that refresh can replace the data in place.
            table = new JXTable(tableModel = new PatientRemindersTableModel(Reminder.getRemindersForPatient(patient)));
        } catch (CacheException ce) {
            LogUtils.logException(ce);
            table = new JXTable(tableModel = new PatientRemindersTableModel(new Reminder[0]));
        }
        table.setPreferredScrollableViewportSize(new Dimension(600, 80));
        // With single selection, getSelectedRow names the one reminder shown in the bottom panel.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Enter is bound through the table's own action and input maps. With no row selected,
        // updateReminder does nothing.
        table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateReminder();
            }
        });
        table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double (or longer) click opens the update step. A single click just
                // changes the selection, which the list listener handles.
                if (e.getClickCount()>1)
                    updateReminder();
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Runs on every selection change, including the first-row selection made by
                // refresh, and each call rebuilds the bottom panel.
                reminderChosen();
            }
        });

        for (int i = 0; i < colWidths.length; i++) {
            setColumnWidth(i, colWidths[i]);
        }
        DefaultTableCellRenderer commentRenderer = new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                setHorizontalAlignment(SwingConstants.CENTER);

                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        };
        // One renderer instance serves view columns 1, 2 and 4. It sets centre alignment on every
        // call before delegating, so the rest of the default look is kept.
        table.getColumnModel().getColumn(1).setCellRenderer(commentRenderer);
        table.getColumnModel().getColumn(2).setCellRenderer(commentRenderer);
        table.getColumnModel().getColumn(4).setCellRenderer(commentRenderer);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setViewportView(table);
        return scrollPane;
    }

    private void setColumnWidth(int col, int width) {
        table.getColumnModel().getColumn(col).setPreferredWidth(width);
    }

    private void updateReminder() {
        // No selection gives -1, so nothing opens.
        if (table.getSelectedRow() < 0)
            return;
        // The view row is converted to a model row because the JXTable view order can differ from
        // the model's order, for example after sorting by a column.
        reminder = tableModel.getReminderAt(table.convertRowIndexToModel(table.getSelectedRow()));
        if (reminder != null) {
            // The new step receives the current step as its previous step.
            GaldaFen.getMainFrame().setUiStep(new UpdateReminderStep("Update Reminder", GaldaFen.getMainFrame().getUiStep(), reminder));
        }
    }

    private void reminderChosen() {

        // These empty defaults are what a row without a reminder shows, with the fields disabled.
        String titleString = "";
        String messageString = "";
        String noteString = "";

        int selectedRow = table.getSelectedRow();
        // When the selection is cleared (row -1), nothing is reset, so the last reminder's text
        // stays on screen.
        if (selectedRow > -1) {
            reminder = tableModel.getReminderAt(table.convertRowIndexToModel(selectedRow));
            if (reminder != null) {
                StringBuilder titleBuilder = new StringBuilder();
                // Example: a reminder sent by SMS and email with 3 repeats at 7 days gets the
                // title "Start on <send date>.  Send via SMS & Email.  Repeats 3, Interval 7 days.
                // ", with closing and last-sent parts appended when they apply.
                titleBuilder.append("Start on ").append(Utils.dateToString(reminder.getSendDate())).append(".  ");
                if (reminder.isSMS() || reminder.isEmail()) {
                    titleBuilder.append("Send via ");
                    if (reminder.isSMS()) {
                        titleBuilder.append("SMS");
                    }
                    if (reminder.isEmail()) {
                        if (reminder.isSMS()) {
                            titleBuilder.append(" & ");
                        }
                        titleBuilder.append("Email");
                    }
                    titleBuilder.append(".  ");
                    // Repeat details appear only when at least one channel is set and
                    // getMaxRepeats is above zero.
                    if (reminder.getMaxRepeats() > 0) {
                        titleBuilder.append("Repeats ").append(reminder.getMaxRepeats()).append(", ");
                        titleBuilder.append("Interval ").append(reminder.getInterval()).append(" days.  ");
                    }
                }
                // The closing user is named only when the reminder is closed and has a user.
                if (reminder.getUser() != null && reminder.isClosed())
                    titleBuilder.append("Closed by ").append(reminder.getUser().getUserName()).append(".  ");
                if (reminder.getLastSentDate() != null)
                    titleBuilder.append("Last message sent on ").append(Utils.dateToString(reminder.getLastSentDate())).append(" ").append(Utils.dateToTimeString(reminder.getLastSentDate())).append(".");

                titleString = titleBuilder.toString();
                messageString = reminder.getMessage();
                noteString = reminder.getNote();
            }
            // A null reminder from the model disables the three components and blanks them.
            boolean enabled = (reminder != null);
            messagesPanel.setEnabled(enabled);
            messageText.setEnabled(enabled);
            noteText.setEnabled(enabled);
            messagesPanel.setTitle(titleString);
            messagesPanel.repaint();
            messageText.setText(messageString);
            noteText.setText(noteString);
        }
    }

    private JPanel getMessagesPanel() {
        // Built once; later calls return the same panel, so the text fields are created a single
        // time.
        if (messagesPanel == null) {
            messagesPanel = new TitledPanel();
            messagesPanel.setLayout(new VerticalLayout(1));
            messagesPanel.setHighlight(TitledPanel.HIGHLIGHT_DIM);
            messagesPanel.add(new FieldLabel("Message"));

            messageText = new JTextPane();
            messageText.setEditable(false);
            // Both text components are read-only and not focusable, so keyboard focus stays on the
            // table.
            messageText.setFocusable(false);
            JScrollPane scrollPane = new JScrollPane(messageText);
            scrollPane.setPreferredSize(new Dimension(560, 60));
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(MesBorders.getStandardBorder());
            scrollPane.setFocusable(false);
            messagesPanel.add(scrollPane);

            messagesPanel.add(new FieldLabel("Notes"));

            noteText = new JTextArea();
            noteText.setEditable(false);
            noteText.setFocusable(false);
            scrollPane = new JScrollPane(noteText);
            scrollPane.setPreferredSize(new Dimension(560, 80));
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setBorder(MesBorders.getStandardBorder());
            scrollPane.setFocusable(false);
            messagesPanel.add(scrollPane);
            messagesPanel.setFocusable(false);
        }
        return messagesPanel;
    }

    public final void refresh() {
        try {
            // Loads from Reminder.getRemindersForPatient into the existing model, then selects the
            // first row if there is one, which updates the bottom panel through the listener. With
            // no rows, the bottom panel keeps whatever it showed.
            tableModel.setReminders(Reminder.getRemindersForPatient(patient));
            if (table.getRowCount() > 0)
                table.getSelectionModel().setSelectionInterval(0, 0);
        } catch (CacheException ce) {
            // A CacheException is raised before setReminders runs, so the table keeps its previous
            // rows while the error is shown.
            GaldaFen.showException(ce);
        }
    }

    public void activate() {
    }
}
