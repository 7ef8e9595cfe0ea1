/*
 * Modal yes/no confirmation dialog, owned by the application frame, with a "Don't show this
 * message again" checkbox. The constructor builds and centres the dialog but does not show it.
 * After showing it, the caller reads isCancelled and isHideThisInFuture.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public final class ConfirmDialog extends JDialog {
	/**
	 * Starts true, and only the Yes button clears it, so No and closing the window both report the
	 * dialog as cancelled.
	 */
	private boolean cancelled = true;
	private JCheckBox showThisAgain;

	public ConfirmDialog(String message) {
		super(Application.getInstance().getApplicationFrame(), true);

		setTitle("Confirm Dialog");
		setResizable(false);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		showThisAgain = new JCheckBox("Don't show this message again");

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new ButtonAreaLayout());

		// Create Yes button
		JButton button = new JButton("Yes");

		button.setMnemonic('Y');
		button.setDefaultCapable(true);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dispose();
			}
		});

		// Default the Yes button
		getRootPane().setDefaultButton(button);
		buttonsPanel.add(button);

		// Create No button
		button = new JButton("No");
		button.setMnemonic('N');

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		buttonsPanel.add(button);

		// Add objects
		JLabel label = new JLabel(message);

		label.setIcon(Application.getInstance().getMediumIcon("dialog-question.png"));

		// The question sits at the top, the buttons in the centre and the checkbox at the bottom.
		getContentPane().add(label, BorderLayout.NORTH);
		getContentPane().add(showThisAgain, BorderLayout.SOUTH);
		getContentPane().add(buttonsPanel, BorderLayout.CENTER);

		pack();

		setLocationRelativeTo(GaldaFen.getMainFrame());

	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isHideThisInFuture() {
		// Reports the checkbox's state whichever button closed the dialog.
		return showThisAgain.isSelected();
	}
}
