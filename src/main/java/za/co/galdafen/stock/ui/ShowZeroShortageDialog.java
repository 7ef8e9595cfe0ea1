/*
 * A modal dialog that asks whether to list only items under the minimum stock level, and records
 * whether the user confirmed with Ok. The caller builds it, calls setVisible(true), which blocks
 * until a button or the close box disposes it, and then reads isCancelled and
 * isDontShowZeroShortage.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;

@SuppressWarnings("serial")
public class ShowZeroShortageDialog extends JDialog {

	private JCheckBox showZeroShortageBox;
	/**
	 * Starts true so that pressing Cancel or closing the window both leave the dialog cancelled;
	 * only the Ok handler clears it.
	 */
	private boolean cancelled = true;

	public ShowZeroShortageDialog(JFrame parent) {
		// Modal, so setVisible(true) does not return to the caller until dispose runs.
		super(parent, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Show Non Zero Shortages");

		JPanel content = new JPanel();
		content.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		content.setLayout(new BorderLayout(2, 2));

		JPanel checkBoxArea = new JPanel();
		checkBoxArea.setLayout(new VerticalLayout());
		content.add(checkBoxArea, BorderLayout.CENTER);

		showZeroShortageBox = new JCheckBox(
				"Only show items that are under the Minimum Stock Level");
		checkBoxArea.add(showZeroShortageBox);

		JPanel buttonArea = new JPanel();
		buttonArea.setLayout(new ButtonAreaLayout());
		buttonArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		content.add(buttonArea, BorderLayout.SOUTH);

		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		buttonArea.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		buttonArea.add(cancelButton);

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		setContentPane(content);
		// pack fixes the dialog size from its content before centring, because
		// setLocationRelativeTo uses the current size.
		pack();

		setLocationRelativeTo(parent);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		// Cleared before dispose so the flag is already false when the blocked setVisible call
		// returns to the caller.
		cancelled = false;
		dispose();
	}

	/**
	 * Returns the checkbox state even after a cancel, so callers check isCancelled first.
	 */
	public final boolean isDontShowZeroShortage() {
		return showZeroShortageBox.isSelected();
	}

	public final boolean isCancelled() {
		return cancelled;
	}

}
