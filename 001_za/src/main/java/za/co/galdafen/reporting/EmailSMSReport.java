package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.reports.JasperDocument;

/**
 * The e-mails and SMS messages sent between two dates; the options say which ("Email", "SMS" or
 * both).
 */
public class EmailSMSReport extends JasperDocument {

	private static final String[] FIELDS = { "sentDate", "type", "accNo", "recipient", "address", "subject", "status" };

	public EmailSMSReport(Date from, Date to, Map<String, Object> parms, String[] options) {
		super("Email / SMS Report", "reports/EmailSMSReport.jasper");
		this.parms = parms;
		boolean email = false;
		boolean sms = false;
		for (String option : options) {
			email |= "Email".equals(option);
			sms |= "SMS".equals(option);
		}
		dataSource = new QueryDataSource(parms, "EmailSMSReport.GetQueryString", FIELDS, from, to,
				Integer.valueOf(email ? 1 : 0), Integer.valueOf(sms ? 1 : 0))
				.heading("Email / SMS Report for ", "\n E-pos / SMS Verslag vir ", from, to);
	}
}
