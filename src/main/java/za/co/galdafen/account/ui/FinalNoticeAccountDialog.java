package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.toedter.calendar.JDateChooser;

import za.co.galdafen.account.Account;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;

/**
 * Modal dialog asking, for a final notice letter, the date the patient must pay by and the period
 * the amount due covers: the whole liable balance, or what is overdue for more than 30, 60, 90 or
 * 120 days. Read the choices after it closes, unless it was cancelled.
 */
public class FinalNoticeAccountDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String[] PERIODS = { "Full liable balance", "Over 30 days", "Over 60 days", "Over 90 days", "Over 120 days" };

	private final JDateChooser paidByChooser = new JDateChooser();
	private final JComboBox periodCombo = new JComboBox(PERIODS);
	/**
	 * Starts true, so closing by the window's close button counts as cancelled. Only Ok with a
	 * date set clears it.
	 */
	private boolean cancelled = true;

	public FinalNoticeAccountDialog(Account account) {
		super(GaldaFen.getMainFrame(), true);
		setTitle(account == null ? "Final Notice" : "Final Notice - " + account.getName());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		Calendar c = Calendar.getInstance();
		// The pay-by date defaults to two weeks from today.
		c.add(Calendar.DATE, 14);
		paidByChooser.setDate(c.getTime());

		JPanel fields = new JPanel(new GridLayout(2, 2, 3, 3));
		fields.add(new FieldLabel("Pay by date:"));
		fields.add(paidByChooser);
		fields.add(new FieldLabel("Amount due:"));
		fields.add(periodCombo);

		JPanel buttonPanel = new JPanel(new ButtonAreaLayout());
		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ok with no date keeps the dialog open. A dialog that was not cancelled therefore
				// always has a pay-by date.
				if (paidByChooser.getDate() == null) {
					Application.showValidationError("Enter the date the account must be paid by");
					return;
				}
				cancelled = false;
				dispose();
			}
		});
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancelButton);

		JPanel mainPanel = new JPanel(new BorderLayout(2, 2));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.add(fields, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(mainPanel);
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(getOwner());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public Date getPaidByDate() {
		return paidByChooser.getDate();
	}

	/**
	 * The last day of the chosen period (today less 30, 60, 90 or 120 days), or null for the
	 * full liable balance.
	 */
	public Date getSelectedPeriod() {
		int index = periodCombo.getSelectedIndex();
		// Index 0 is the full liable balance. No selection (-1) is treated the same way.
		if (index <= 0) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		// The offset is the index times 30 days, in PERIODS order. For example, index 3, "Over 90
		// days", gives today less 90 days, at the current time of day.
		c.add(Calendar.DATE, -30 * index);
		return c.getTime();
	}
}
