/*
 * Shows a one-row strip of four labels for an account: last patient payment with its amount, last
 * medical aid remittance, last statement date and last final notice date. The constructor lays out
 * the labels and calls refresh(), which does every lookup and sets all label text. setAccount()
 * only stores the account, so refresh() must be called afterwards for the labels to change. With
 * no account the labels are disabled and every date reads "None".
 */
package za.co.galdafen.account.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public class LastPaymentsPanel extends JPanel {
	private Account account;
	private JLabel lastPatientPaymentDate;
	private JLabel lastMedAidPaymentDate;
	private JLabel statementDate;
	private JLabel finalNoticeDate;
	/**
	 * Day without a leading zero, short month name and two-digit year. dateToString uses it for
	 * every label.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("d MMM yy");
	public LastPaymentsPanel() {
		this(null);
	}
	public LastPaymentsPanel(final Account account) {
		super();
		this.account = account;
				
		setLayout(new GridBagLayout());
		final Insets insets = new Insets(1, 1, 1, 1);
		// The first three columns share spare width equally, at weight .2 each. The fourth,
		// anchored east, gets only .01.
		final GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;c1.gridy = 0;
		c1.insets = insets;
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.anchor = GridBagConstraints.WEST;
		c1.weightx = .2;
		
		final GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;c2.gridy = 0;
		c2.insets = insets;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.anchor = GridBagConstraints.WEST;
		c2.weightx = .2;
		
		final GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 2;c3.gridy = 0;
		c3.insets = insets;
		c3.fill = GridBagConstraints.HORIZONTAL;
		c3.anchor = GridBagConstraints.WEST;
		c3.weightx = .2;
		
		final GridBagConstraints c4 = new GridBagConstraints();
		c4.gridx = 3;c4.gridy = 0;
		c4.insets = insets;
		c4.fill = GridBagConstraints.HORIZONTAL;
		c4.anchor = GridBagConstraints.EAST;
		c4.weightx = .01;
		
		add(lastPatientPaymentDate = new JLabel(), c1);
		add(lastMedAidPaymentDate = new JLabel(), c2);
		add(statementDate = new JLabel(), c3);
		add(finalNoticeDate = new JLabel(), c4);
		refresh();
	}

	public final void refresh() {
		final boolean nonNull = (account != null); 
		lastPatientPaymentDate.setEnabled(nonNull);
		lastMedAidPaymentDate.setEnabled(nonNull);
		statementDate.setEnabled(nonNull);
		finalNoticeDate.setEnabled(nonNull);
		Date medAidDate = null, patientDate = null;
		double pmntAmount = 0.00f;
		try {
			if (nonNull) {
				final PaymentBatch latestRemit = PaymentBatch.getLastRemittanceForAccount(account);
				if (latestRemit!=null && latestRemit.getPaymentDate()!=null)
					medAidDate = latestRemit.getPaymentDate();
				final Receipt r = Receipt.getLastReceiptForAccount(account);
				if (r!=null && r.getReceiptDate()!=null) {
					patientDate = r.getReceiptDate();
					// The amount of the latest receipt comes from a scalar query keyed by account
					// number, practice id and the escaped receipt number.
					Object paidStr = CacheManager.executeScalar(Strings.formatString("LastPaymentPanel.GetPatientAmount", 
							new Object[] { SQLUtils.valueToParam(Long.valueOf(account.getNumber())),
													SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
													SQLUtils.valueToParam(SQLUtils.escapeString(r.getReceiptNo())) }));
					pmntAmount = SQLUtils.fieldToDecimal(paidStr);
					// Shown as a positive figure, so a stored -150.00 is displayed as 150.00.
					pmntAmount = Math.abs(pmntAmount);
				}
			}
		} catch (CacheException e) {
			// A lookup failure is reported, but the labels are still filled with whatever dates
			// were found before it.
			GaldaFen.showException(e);
		}
		lastMedAidPaymentDate.setText("<html>Last Remit: <b>" + dateToString(medAidDate) + "</b>");
		String labelTxt = "<html>Last Pat. Pmt: <b>" + dateToString(patientDate) + "</b>";
		// The amount is added only when a receipt date exists, so accounts with no receipt show no
		// figure.
		if (patientDate!=null)
			labelTxt += " (R "+ Utils.doubleToDecimalString(Double.valueOf(pmntAmount)) +")";
		lastPatientPaymentDate.setText(labelTxt  + "</html>");
		
		final String fnDateStr = dateToString(account==null? null: account.getLastFinalNoticeDate());
		finalNoticeDate.setText("<html>Final Notice: <b>" + fnDateStr + "</b>");
		final String stmtDateStr = dateToString(account==null? null: account.getLastStatementDate());
		statementDate.setText("<html>Last Stmt : <b>" + stmtDateStr + "</b>");
	}
	private String dateToString(Date d) {
		return (d == null? "None": sdf.format(d));
	}
	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
}
