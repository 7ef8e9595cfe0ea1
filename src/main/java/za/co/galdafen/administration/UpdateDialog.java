package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

/**
 * Modal prompt shown when an imported record already exists. The caller reads the choice through
 * the getters after setVisible returns; every button sets all three flags, and closing the window
 * leaves update false.
 */
public class UpdateDialog extends JDialog {

	private JPanel dataPanel;
	private JPanel buttonPanel;
	private JButton ignoreButton;
	private JButton ignoreAllButton;
	private JButton updateButton;
	private JButton updateAllButton;
	private boolean update = false;
	private boolean updateAll = false;
	private boolean ignoreAll = false;
	private JLabel dataLabel = new JLabel("Duplicate Records");
	private JLabel keyLabel = new JLabel("Key");

	/**
	 *
	 * @param owner
	 *            parent frame
	 */
	public UpdateDialog(final JFrame owner) {
		// Modal, so setVisible(true) blocks the caller until a button or the close box disposes
		// the dialog.
		super(owner, true);
		
		// setData clears the update flag for each record, so closing the window counts as Ignore.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setResizable(false);
		setLayout(new BorderLayout(3, 3));
		
		setTitle("Record Already Exists");
		
		// Both panels are created lazily on first call, so the layout is built once even if the
		// dialog is reused.
		add(getDataPanel(), BorderLayout.CENTER);
		add(getButtonPanel(), BorderLayout.SOUTH);

		invalidate();
		pack();
		// Centred on the main frame rather than the owner passed in, which may differ.
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	/**
     * Create the data panel
     * 
     * @return JPanel
     */
    private JPanel getDataPanel() {
		if (dataPanel == null) {
			dataPanel = new JPanel();
			dataPanel.setLayout(new BorderLayout());
			dataPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			dataPanel.add(keyLabel, BorderLayout.NORTH);
			// The right-aligned line breaks in this label are meant to line up with the
			// existing-record and new-values rows of the table in dataLabel.
			dataPanel.add(
					new JLabel(
							"<html><p align=right><br><br><br><b>Replace &nbsp;<br><br><p align=right>With this ? &nbsp;</b></html>"),
					BorderLayout.WEST);
			dataPanel.add(dataLabel, BorderLayout.CENTER);
			pack();
		}
		return dataPanel;
	}

	/**
	 * This method initializes buttonPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			buttonPanel.add(getUpdateButton());
			buttonPanel.add(getIgnoreButton());
			buttonPanel.add(getUpdateAllButton());
			buttonPanel.add(getIgnoreAllButton());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes updateButton
	 * 
	 * @return JButton
	 */
	private JButton getUpdateButton() {
		if (updateButton == null) {
			updateButton = new JButton("Update this record");
			updateButton.setMnemonic(KeyEvent.VK_U);
			updateButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					update = true;
					updateAll = false;
					ignoreAll = false;
					UpdateDialog.this.dispose();
				}
			});
		}
		return updateButton;
	}

	/**
	 * This method initializes ignoreButton
	 * 
	 * @return JButton
	 */
	private JButton getIgnoreButton() {
		if (ignoreButton == null) {
			ignoreButton = new JButton("Ignore this record");
			// The Ignore buttons request input verification when focused; the Update buttons leave
			// the Swing default.
			ignoreButton.setVerifyInputWhenFocusTarget(true);
			ignoreButton.setMnemonic(KeyEvent.VK_I);
			ignoreButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					update = false;
					updateAll = false;
					ignoreAll = false;
					UpdateDialog.this.dispose();
				}
			});
		}
		return ignoreButton;
	}

	/**
	 * This method initializes updateAllButton
	 * 
	 * @return JButton
	 */
	private JButton getUpdateAllButton() {
		if (updateAllButton == null) {
			updateAllButton = new JButton("Update All Duplicate record");
			// D, not U, because U is already taken by the single Update button.
			updateAllButton.setMnemonic(KeyEvent.VK_D);
			updateAllButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					update = true;
					updateAll = true;
					ignoreAll = false;
					UpdateDialog.this.dispose();
				}
			});
		}
		return updateAllButton;
	}

	/**
	 * This method initializes ignoreAllButton
	 * 
	 * @return JButton
	 */
	private JButton getIgnoreAllButton() {
		if (ignoreAllButton == null) {
			ignoreAllButton = new JButton("Ignore All Duplicate records");
			ignoreAllButton.setVerifyInputWhenFocusTarget(true);
			ignoreAllButton.setMnemonic(KeyEvent.VK_G);
			ignoreAllButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					update = false;
					updateAll = false;
					ignoreAll = true;
					UpdateDialog.this.dispose();
				}
			});
		}
		return ignoreAllButton;
	}

	/**
	 * This method sets the key for the dialog
	 * 
	 * @param key
	 *            the key text to display
	 */
	public void setKey(final String key) {
		// A null key keeps the previous text, so a reused dialog can show a stale key.
		if (key != null) {
			keyLabel.setText("<html><font size=+1>" + key + "</font><br><br><br></html>");
			keyLabel.repaint();
		}
	}

	/**
	 * This method sets the data for the dialog
	 * 
	 * @param data
	 *            the existing record
	 * @param values
	 *            the new values
	 * @param headers
	 *            the column headers
	 */
	public void setData(final Object[][] data, final String values[], final String headers[]) {
		// Builds a three-row HTML table: headers, the existing record, then the new values. data
		// must hold at least one row and values must have no null entries. Rows are not padded, so
		// differing lengths give ragged rows. A new record starts with no update chosen.
		update = false;
		String message = "<html><table border=1><tr>";
		for ( int i = 0; i < headers.length; i++) {
			message = message + "<td>" + headers[i] + "</td>";
		}
		message = message + "</tr><tr>";

		for ( int i = 0; i < data[0].length; i++) {
			String s = SQLUtils.fieldToString(data[0][i]);
			// The text "NaN" is shown as an empty cell in both the existing and the new row.
			if (s.equals("NaN")) {
				s = "";
			}
			message = message + "<td>" + s + "</td>";
		}
		message = message + "</tr><tr>";
		for ( int i = 0; i < values.length; i++) {
			String s = "";
			if (!values[i].equals("NaN")) {
				s = values[i];
			}
			message = message + "<td>" + s + "</td>";
		}
		message = message + "</tr></table></html>";
		dataLabel.setText(message);
		dataLabel.repaint();
		// Repack so the dialog resizes to fit the new table width.
		pack();
	}

	/**
	 * Get the updateAll flag
	 * 
	 * @return boolean 'true' if the user has requested that all data be updated
	 */
	public boolean getUpdateAll() {
		return updateAll;
	}

	/**
	 * Get the ignoreAll flag
	 * 
	 * @return boolean 'true' if the user has requested that all data be ignored
	 */
	public boolean getIgnoreAll() {
		return ignoreAll;
	}

	/**
	 * Get the showDialog state
	 * 
	 * @return boolean 'true' if the dialog should still be shown
	 */
	public boolean getShowDialog() {
		// true while neither "all" choice has been made, meaning the caller should keep prompting
		// for each duplicate.
		if (updateAll == false && ignoreAll == false) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Get the update flag
	 * 
	 * @return boolean 'true' if the user has requested to update this record
	 */
	public boolean getUpdate() {
		return update;
	}

}
