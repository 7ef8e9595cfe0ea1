/*
 * Modal dialog for naming and saving report settings. In the full mode the user types a name or
 * double-clicks one of the settings stored for a report type; in save-only mode the user only
 * confirms overwriting the settings already held. Callers hand in the settings with
 * setSettingDetails and, in the full mode, the report type with setType, then show the dialog.
 * After it closes they read isCancelled and getSettings. Before closing with success, the Ok
 * handler checks that the matching setting belongs to the current user, asks before overwriting
 * one with the same name, and copies the chosen key and typed name into the held settings.
 */
package za.co.galdafen.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;

public class SaveSettingsDialog extends JDialog {

	/**
	 * One-column model of setting descriptions whose rows are replaced as a whole by setType and
	 * read by index through getDetails.
	 */
	private static final class SettingsTableModel extends AbstractTableModel {

		private static final String[] colNames = { "Existing Settings" };

		private static final int COLUMN_DESCRIPTION = 0;

		private ArrayList<ReportSettingDetails> settings = new ArrayList<ReportSettingDetails>();

		public SettingsTableModel() {
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return String.class;
		}

		@Override
		public int getRowCount() {
			return settings.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// A row past the end of the list yields null instead of an exception, so the cell is
			// drawn empty.
			ReportSettingDetails details = row < settings.size() ? settings
					.get(row) : null;

			if (details != null)
				switch (column) {
				case COLUMN_DESCRIPTION:
					return details.getDescription();
				}
			return null;
		}

		/**
		 * Unlike getValueAt there is no bounds check, so an index outside 0 to size-1 throws from
		 * the list.
		 */
		public ReportSettingDetails getDetails(int row) {
			return settings.get(row);
		}

		/**
		 * Replaces the whole list with the settings stored for the given type and tells the table
		 * the rows changed.
		 */
		public void setType(String type) {
			this.settings = new GaldaFenSettingDetailsRepository()
					.getForType(CacheManager.getConnection(), type);
			fireTableDataChanged();
		}
	}

	/**
	 * Starts true, so closing the window from its frame, which runs neither button handler, still
	 * reports the dialog as cancelled.
	 */
	private boolean cancelled = true;

	private JPanel mainPanel = null;

	private JPanel northPanel = null;

	private JPanel centerPanel = null;

	private JPanel buttonPanel = null;

	private JScrollPane scrollPane = null;

	private JTable table;

	private SettingsTableModel tableModel;

	private JTextField descriptionText;

	private JButton okButton = null;

	private JButton cancelButton = null;

	private JButton deleteButton = null;

	/**
	 * Settings supplied by the caller: Ok writes the chosen key and the typed name into this
	 * object, and getSettings returns it.
	 */
	private ReportSettingDetails settingDetails;

	/**
	 * When true, the dialog shows only an overwrite question and the buttons, with no name field
	 * or table.
	 */
	private boolean saveOnlyMode;

	public SaveSettingsDialog(JFrame parent) {
		super(parent);
		initialize();
	}

	public SaveSettingsDialog(JFrame parent, boolean saveOnlyMode) {
		super(parent);
		this.saveOnlyMode = saveOnlyMode;
		initialize();
	}

	private void initialize() {
		this.setResizable(true);
		this.setModal(true);
		this.setTitle(saveOnlyMode ? "Save" : "Save As");
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.add(getMainPanel());

		// The height is 120 in save-only mode, where only the question label and buttons appear,
		// and 200 otherwise to fit the name row and the table.
		this.setPreferredSize(new Dimension(400, saveOnlyMode ? 120 : 200));

		this.pack();

		this.setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(1, 1));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

			// The name field lives in the north panel, so in save-only mode it is never added to
			// the window.
			if (!saveOnlyMode)
				mainPanel.add(getNorthPanel(), BorderLayout.NORTH);

			mainPanel.add(getCenterPanel(), BorderLayout.CENTER);

			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private Component getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());

			northPanel.add(new FieldLabel("Name"), BorderLayout.WEST);

			northPanel.add(getDescriptionText(), BorderLayout.EAST);
		}
		return northPanel;
	}

	private JTextField getDescriptionText() {
		if (descriptionText == null) {
			descriptionText = new JTextField();
			descriptionText.setColumns(32);
			descriptionText.setDocument(new UppercaseDocument(40));
		}
		return descriptionText;
	}

	private Component getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();

			if (saveOnlyMode) {
				centerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

				JLabel label = new JLabel(
						"<HTML>Are you sure that you want to <b>overwite</b> the existing settings ?</HTML>");
				label.setIcon(Application.getInstance().getMediumIcon(
						"dialog-question.png"));
				centerPanel.add(label);
			} else {
				centerPanel.setLayout(new BorderLayout());

				centerPanel.add(getScrollPane(), BorderLayout.CENTER);
			}
		}

		return centerPanel;
	}

	JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			// The table and its model are built here, and this path is taken only outside
			// save-only mode, so tableModel stays null in save-only mode.
			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}

	private JTable getTable() {
		if (table == null) {
			table = new JTable();
			table.setModel(tableModel = new SettingsTableModel());
			table.getTableHeader().setReorderingAllowed(false);

			table.getSelectionModel().setSelectionMode(
					ListSelectionModel.SINGLE_SELECTION);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			table.setEnabled(true);

			/*
			 * Add Listener to new table
			 */
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click copies the selected setting's name into the name field,
					// subject to the ownership check.
					if (e.getClickCount() > 1)
						settingDetailsChoosen();
				}
			});
		}
		return table;
	}

	/**
	 * Fills the name field from the selected row only if the current user added that setting.
	 * Otherwise it shows an error and leaves the field unchanged. The error includes the owner's
	 * user name when that user is found and has a non-empty display name.
	 */
	private void settingDetailsChoosen() {
		// getSelectedRow gives -1 when nothing is selected, and in that case nothing happens.
		if (table.getSelectedRow() > -1) {

			ReportSettingDetails selectedDetails = tableModel
					.getDetails(table.getSelectedRow());
			if (selectedDetails.getUserId().longValue() != User
					.getCurrentUser().getId()) {
				
				User selectedUser = User.getUser(selectedDetails.getUserId());
				if (selectedUser != null
						&& selectedUser.getDisplayName().length() > 0) {
					GaldaFen
					.showValidationError("Only the user ("
							+ selectedUser.getUserName()
							+ ") who added a setting can change it.");
					
				} else {
					GaldaFen
							.showValidationError("Only the user who added a setting can change it.");					
				}
				return;
			}

			descriptionText.setText(selectedDetails.getDescription());
		}
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);

		}
		return buttonPanel;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic(java.awt.event.KeyEvent.VK_O);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okButtonActionPerformed(e);
				}
			});
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setMnemonic(java.awt.event.KeyEvent.VK_C);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelButtonActionPerformed(e);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Any early return shows an error or a declined confirmation and keeps the dialog open, so the
	 * user can try again. Only reaching the end clears cancelled and closes the dialog.
	 */
	protected void okButtonActionPerformed(ActionEvent e) {
		if (this.saveOnlyMode) {
			// Save-only mode checks nothing but ownership of the held settings, whose key and name
			// stay as they are.
			if (settingDetails.getUserId().longValue() != User
					.getCurrentUser().getId()) {

				User user = User.getUser(settingDetails.getUserId());
				if (user != null && user.getUserName().length() > 0)
					GaldaFen
							.showValidationError("<HTML>Only the user ("
									+ user.getUserName()
									+ ") who added a setting can change it.</HTML>");
				else
					GaldaFen
							.showValidationError("<HTML>Only the user who added a setting can change it.</HTML>");
				return;
			}

		} else {
			// A name of only spaces, such as "   ", trims to length 0 and is rejected.
			if (descriptionText.getText().trim().length() < 1) {
				GaldaFen
						.showValidationError("<HTML>Please enter a <i><b>meaningfull</b></i> <b>name</b> for these settings</HTML>");
				return;
			}

			ReportSettingDetails selected = getExistingDetails();

			if (selected != null) {
				// Ownership is checked on the matching setting, and only when a match was found.
				if (selected.getUserId().longValue() != User
						.getCurrentUser().getId()) {
					User user = User.getUser(selected.getUserId());
					if (user != null && user.getUserName().length() > 0)
						GaldaFen
								.showValidationError("<HTML>Settings already <b>exist</b> with this <i>name</i><br><br>Only the user ("
										+ user.getUserName()
										+ ") who added a setting can change it.</HTML>");
					else
						GaldaFen
								.showValidationError("<HTML>Settings already <b>exist</b> with this <i>name</i><br><br>Only the user who added a setting can change it.</HTML>");

					return;
				}

				if (GaldaFen
						.showConfirmation(
								"<HTML>Settings already <b>exist</b> with this <i>name</i>. Do you want to <b>overwite</b> them ?</HTML>",
								"Overwrite Settings") != JOptionPane.YES_OPTION)
					return;

				// Taking the matching setting's key makes the save replace that stored setting
				// rather than add a new one. When the match is the held settings themselves, the
				// key they already have is set again.
				settingDetails.setKey(selected.getKey());
			}

			// The stored name is the raw field text without trimming, while the lookup above
			// compared the trimmed text.
			settingDetails.setDescription(descriptionText.getText());
		}

		cancelled = false;
		setVisible(false);
		dispose();
	}

	/**
	 * Returns the first listed setting, in list order, whose description equals the trimmed name
	 * exactly, case included. If none matches, it returns the held settings when their own
	 * description already equals that name, and otherwise null. For example, typing "MONTH END "
	 * matches a row "MONTH END".
	 */
	private ReportSettingDetails getExistingDetails() {
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			ReportSettingDetails details = tableModel.getDetails(i);
			if (details.getDescription().equals(
					descriptionText.getText().trim())) {
				return details;
			}
		}

		if (descriptionText.getText().trim().equals(
				settingDetails.getDescription()))
			return settingDetails;

		return null;
	}

	void cancelButtonActionPerformed(ActionEvent e) {
		cancelled = true;
		setVisible(false);
		dispose();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public ReportSettingDetails getSettings() {
		return settingDetails;
	}

	/**
	 * Call this before Ok can be pressed, since both Ok paths read the held settings.
	 */
	public void setSettingDetails(ReportSettingDetails details) {
		settingDetails = details;
		refresh();
	}

	/**
	 * A user id of -1 leaves the name field as it is; any other id prefills it with the settings'
	 * description.
	 */
	private void refresh() {
		if (settingDetails != null
				&& settingDetails.getUserId().longValue() != -1)
			getDescriptionText().setText(settingDetails.getDescription());
	}

	/**
	 * Works only once the table model exists, which is in the full mode and not in save-only mode.
	 */
	public void setType(String type) {
		tableModel.setType(type);
	}
}
