/*
 * Swing dialog for confirming an error report before it is mailed. The caller fills the fields
 * with the setters and calls setVisible(true), which blocks because the dialog is
 * application-modal. After it returns, the caller reads cancelled() and the edited fields with the
 * getters. Send and Cancel each set the flag and dispose the dialog.
 */
package za.co.galdafen.tools.logmailer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal dialog in which the user confirms the sender, contact, telephone number and message of an
 * error report before it is mailed. {@link #cancelled()} tells whether the report was dropped.
 */
public class SendMailDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField senderField = new JTextField(30);
	private final JTextField contactField = new JTextField(30);
	private final JTextField telField = new JTextField(30);
	private final JTextArea messageArea = new JTextArea(12, 50);

	/**
	 * Starts as true, so closing the window with its frame button, which only disposes the dialog,
	 * counts as cancelled.
	 */
	private boolean cancelled = true;

	public SendMailDialog(Window owner) {
		super(owner, "Send Error Report", Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		addRow(fields, 0, "From:", senderField);
		addRow(fields, 1, "Contact:", contactField);
		addRow(fields, 2, "Tel:", telField);

		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		// The message area spans both columns below the three rows. With weighty 1 it takes all
		// the extra height when the dialog grows.
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(4, 0, 0, 0);
		fields.add(new JScrollPane(messageArea), c);

		JButton send = new JButton("Send");
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(send);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in a text field presses Send, which clears the cancelled flag.
		getRootPane().setDefaultButton(send);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Puts a left-aligned label in column 0 and the field in column 1, which stretches
	 * horizontally. The right inset of 6 spaces the label from the field.
	 */
	private static void addRow(JPanel panel, int row, String label, JTextField field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 6);
		panel.add(new JLabel(label), c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = row;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		panel.add(field, c);
	}

	@Override
	public void setVisible(boolean visible) {
		// Resets the flag on each showing, so a dialog reused after a Send still reports cancelled
		// if it is next closed with the frame button.
		if (visible) {
			cancelled = true;
		}
		super.setVisible(visible);
	}

	public boolean cancelled() {
		return cancelled;
	}

	public String getSender() {
		return senderField.getText();
	}

	public void setSender(String sender) {
		senderField.setText(sender);
	}

	public String getContact() {
		return contactField.getText();
	}

	public void setContact(String contact) {
		contactField.setText(contact);
	}

	public String getTel() {
		return telField.getText();
	}

	public void setTel(String tel) {
		telField.setText(tel);
	}

	public String getMessageContent() {
		return messageArea.getText();
	}

	public void setMessageContent(String content) {
		messageArea.setText(content);
		// Moves the caret to the start, so the scroll pane shows the first line of a long text
		// rather than its end.
		messageArea.setCaretPosition(0);
	}
}
