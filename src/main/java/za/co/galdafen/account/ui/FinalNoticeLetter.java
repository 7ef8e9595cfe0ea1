package za.co.galdafen.account.ui;

import java.util.Date;
import java.util.HashMap;

import za.co.galdafen.account.Account;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Final notice letter for an account: the amount due (the liable balance, or the amount overdue up
 * to the period date) and the date by which it must be paid. A blank letter fills in nothing.
 */
public class FinalNoticeLetter extends JasperDocument {

	public FinalNoticeLetter(Account account, Date paidByDate, Date periodDate) {
		this(account, paidByDate, periodDate, false);
	}

	public FinalNoticeLetter(Account account, Date paidByDate, Date periodDate, boolean blank) {
		super("Final Notice", "reports/FinalNoticeLetter.jasper");
		FinalNoticeLetterDataSource source = new FinalNoticeLetterDataSource(account, periodDate, blank);
		// The amount must be worked out before the report reads the source. Without build it stays
		// 0.0.
		source.build();
		dataSource = source;
		// Keeps any parameters already set and adds these three.
		if (parms == null) {
			parms = new HashMap<String, Object>(5);
		}
		parms.put("practiceName", Practice.getInstance().getName());
		// A blank letter leaves the dates empty as well as the fields.
		parms.put("reportDate", blank ? null : new Date());
		parms.put("paidByDate", blank ? null : paidByDate);
	}
}
