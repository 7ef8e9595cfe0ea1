/*
 * Shows one reminder for editing above a table of its past events, and writes an audit event when
 * edits are saved. setReminder stores the reminder plus a copy taken at that moment, then refresh
 * hands the reminder to the edit panel and reloads the history rows. Double-clicking a history row
 * shows that entry's recipients in a message box. commitChanges lets the edit panel accept or
 * reject the edits and, on success, records the copy's old values as an event.
 */
package za.co.galdafen.reminders.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.reminders.Reminder;
import za.co.galdafen.reporting.ClientEventHistory;
import za.co.galdafen.services.history.EventHistory;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.utils.Utils;

/**
 * Will display and update a reminder and it's completion history.
 * 
 */
public class UpdateReminderPanel extends JPanel {

	/**
	 * Edit form, created lazily by getReminderPanel so every method works on the same instance.
	 */
	private RecordReminderPanel reminderPanel = null;
	private JPanel historyPanel;
	private JTable historyTable;
	/**
	 * Copy taken in setReminder; its values form the "Old" part of the audit text, and null means
	 * no audit event is written.
	 */
	private Reminder original;
	/**
	 * Live reminder shared with the edit panel; commitChanges reads its owner and id after the
	 * panel has committed.
	 */
	private Reminder reminder;
	private ReminderHistoryTableModel historyTableModel;
	
	private final static String CHOOSE_ROW_ACTION = "chooseRow";

	public UpdateReminderPanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout(2,2));
		add(getReminderPanel(), BorderLayout.CENTER);
		add(getHistoryPanel(), BorderLayout.SOUTH);
	}
	
	private RecordReminderPanel getReminderPanel() {
		if (reminderPanel == null) {
			reminderPanel = new RecordReminderPanel();
		}
		return reminderPanel;
	}
	
	private JPanel getHistoryPanel() {
		if (historyPanel == null) {
			historyPanel = new JPanel();
			historyPanel.setBorder(new CompoundBorder(
					new TitledBorder("Reminder History"), BorderFactory.createEmptyBorder(3, 0, 0, 0)));
			historyPanel.setLayout(new GridLayout(1,1));
			historyPanel.add(getReminderHistoryTable());
		}
		return historyPanel;
	}
	
	/**
	 * Builds the history table on the shared model and returns it inside a scroll pane, which is
	 * what the history panel adds. A new table is made on each call, so this relies on
	 * getHistoryPanel calling it only once.
	 */
	private JScrollPane getReminderHistoryTable() {
		historyTable = new JTable();
		historyTable.setModel(getHistoryTableModel());
		historyTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
		historyTable.setColumnSelectionAllowed(false);
		historyTable.setRowSelectionAllowed(true);
		TableColumnModel columnModel = historyTable.getColumnModel();
		
		// With horizontal scrolling turned off, these minimums keep the date column at 100 px and
		// the description at 500 px.
		columnModel.getColumn(ReminderHistoryTableModel.COLUMN_DATE_TIME).setPreferredWidth(100);
		columnModel.getColumn(ReminderHistoryTableModel.COLUMN_DATE_TIME).setMinWidth(100);
		columnModel.getColumn(ReminderHistoryTableModel.COLUMN_DESCRIPTION).setPreferredWidth(500);
		columnModel.getColumn(ReminderHistoryTableModel.COLUMN_DESCRIPTION).setMinWidth(500);
		
		columnModel.getColumn(ReminderHistoryTableModel.COLUMN_DATE_TIME).setCellRenderer(new DateCellRenderer("dd/MM/yy HH:mm:ss"));
		
		JScrollPane pane = new JScrollPane(historyTable);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		historyTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {	
			public void actionPerformed(ActionEvent ae) {
				messageChosen();
			}
		});
		
		// A single click only selects the row; a click count above one opens the details.
		historyTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if(event.getClickCount() > 1) {
					messageChosen();			
				}
			}
		});
		
		return pane;
	}
	
	/**
	 * getSelectedRow gives -1 when nothing is selected, so the dialog is skipped then.
	 */
	private final void messageChosen() {
		int selectedRow = historyTable.getSelectedRow();
		if(selectedRow >= 0) {
			GaldaFen.showMessage(historyTableModel.getEntryAt(selectedRow).getRecipients(), "History Item Details", JOptionPane.PLAIN_MESSAGE);
		}
	}
	
	private ReminderHistoryTableModel getHistoryTableModel() {
		if(historyTableModel == null) {
			historyTableModel = new ReminderHistoryTableModel();
		}
		return historyTableModel;
	}
	
	public void setReminder(Reminder reminder) {
		this.reminder = reminder;
		// A null reminder leaves no snapshot, which later stops commitChanges from writing an
		// audit event.
		original = reminder == null ? null: reminder.copy();
		refresh();
	}
	
	/**
	 * The edit panel is updated first; a cache failure while loading history is shown to the user
	 * rather than thrown.
	 */
	public final void refresh() {
		getReminderPanel().setReminder(reminder);
		try {
			getHistoryTableModel().setReminderHistory(ClientEventHistory.getReminderHistory(reminder));
		} catch (CacheException e) {
			GaldaFen.showException(e);
		}
	}
	
	public void activate() {
		getReminderPanel().activate();
	}

	/**
	 * Returns false when the edit panel rejects the commit. A history event is written
	 * only when the panel commits and a snapshot exists.
	 */
	public boolean commitChanges() {
		if(getReminderPanel().commitChanges()) {
			// Example: a snapshot sent by email only, with 3 repeats every 7, gives "Old: Send
			// <date>, email=yes, sms=no, repeats=3, interval=7".
			if(original != null) {
				String info = String.format("Reminder details changed by %s. Old: " 
						+ "Send %s, email=%s, sms=%s, repeats=%d, interval=%d",
						User.getCurrentUser().getUserName(),
						Utils.dateToShortString(original.getSendDate()), 
						original.isEmail() ? "yes": "no", original.isSMS() ? "yes": "no", 
						original.getMaxRepeats(), original.getInterval());
				// Owner defaults to the patient; account reminders switch both the label and the
				// number, and the id stays null when the matching patient or account is missing.
				String owner = "patient";
				Long id = reminder.getPatient() == null ? null: reminder.getPatient().getNumber();
				if(reminder.isAccount()) {
					owner = "account";
					id = reminder.getAccount() == null ? null: reminder.getAccount().getNumber();
				}
				// The event carries the reminder's id, the practice id and the current user's id.
				EventHistory history = new ClientEventHistory();
				history.addEventHistory(CacheManager.getConnection(), "reminder", "patient.reminder", 
						owner, id, info, null, reminder.getId(), Practice.getInstance().getId(),
						User.getCurrentUser().getId(), null);
			}
			return true;
		}
		return false;
	}
}
