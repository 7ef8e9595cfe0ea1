/*
 * Plain mutable holder for one row of a mailbox list: the MailboxEntry, a recipients string, a
 * JLabel for its result and a selection flag. It has no logic beyond getters and setters.
 */
package za.co.galdafen.messaging.ui;

import javax.swing.JLabel;

import za.co.galdafen.services.messaging.MailboxEntry;

public class MailBoxItemViewModel {
	private MailboxEntry mailboxEntry;
	private String recipients;
	private JLabel result;
	private boolean selected;

	public void setMailboxEntry(MailboxEntry mailboxEntry) {
		this.mailboxEntry = mailboxEntry;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setResult(JLabel result) {
		this.result = result;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getRecipients() {
		return recipients;
	}

	public MailboxEntry getMailboxEntry() {
		return mailboxEntry;
	}

	public JLabel getResult() {
		return result;
	}

}
