package za.co.galdafen.reporting;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * The e-mails and SMS messages sent between two dates; the options say which ("Email", "SMS" or
 * both) and the order (the dialog's order choices, else the date).
 */
public class EmailSMSReport extends JasperDocument {

	private static final String[] FIELDS = { "sentDate", "type", "accNo", "recipient", "address", "subject", "status" };
	// the order choices, each at the place of the column of FIELDS it orders by
	private static final List<String> ORDERS = Arrays.asList("Date", null, "Order by Account No", "Account Name", "Email Address / Cell No");

	public EmailSMSReport(Date from, Date to, Map<String, Object> parms, String[] options) {
		super("Email / SMS Report", "reports/EmailSMSReport.jasper");
		this.parms = parms;
		boolean email = false;
		boolean sms = false;
		// Order 1 is "Date", used when no option names an order. When several order options are
		// given, the last one wins.
		int order = 1;
		for (String option : options) {
			email |= "Email".equals(option);
			sms |= "SMS".equals(option);
			// The order is the option's place in ORDERS plus one, so "Account Name" gives 4.
			order = ORDERS.contains(option) ? ORDERS.indexOf(option) + 1 : order;
		}
		// The two choices reach the query as 1 or 0, and with neither option both are 0.
		dataSource = new QueryDataSource(parms, "EmailSMSReport.GetQueryString", FIELDS, from, to,
				Integer.valueOf(email ? 1 : 0), Integer.valueOf(sms ? 1 : 0), Integer.valueOf(order))
				.heading("Email / SMS Report for ", "\n E-pos / SMS Verslag vir ", from, to);
	}
}
