/*
 * Builds a detailed or summary transaction report for one account over a date range. The
 * constructor copies the dates and flags needed later. It also fills the header map with practice
 * details, the formatted account number and the account address. buildReport then creates a
 * DetailedTransactionReportDataSource once from those stored values and builds the report on top
 * of it.
 */
package za.co.galdafen.reporting.accounts;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class DetailedTransactionReport extends JasperDocument {
    private Date startDate;
    private Date endDate;
    private long accountId;
    private boolean detailed;
    private boolean byTranDate;
    private boolean showReversals;

    public DetailedTransactionReport(Date start, Date end, Account account, boolean detailed, boolean showAddress,
            boolean byTranDate, boolean showReversals) {
        super("Detailed Transaction Report", "reports/DetailedTransactionReport.jasper");

        // Copied so that later changes to the caller's Date objects cannot alter the query range.
        startDate = Utils.cloneDate(start);
        endDate = Utils.cloneDate(end);
        this.detailed = detailed;
        this.byTranDate = byTranDate;
        this.showReversals = showReversals;
        // A null account is recorded as Long.MIN_VALUE, which goes both to the "accNo" parameter
        // and to the query.
        accountId = (account == null ? Long.MIN_VALUE : account.getNumber());

        parms = new HashMap<String, Object>(25);

        Practice practice = Practice.getInstance();
        // The header end date is one day before the end given to the query. For an end of 1 March
        // the header shows the last day of February, while the data source still receives 1 March.
        Calendar cal = Calendar.getInstance();
        cal.setTime(end);
        cal.add(Calendar.DATE, -1);
        Date newEnd = cal.getTime();
        parms.put("practiceNo", practice.getNumber());
        parms.put("practiceName", practice.getName());
        parms.put("accountName", account == null ? null : account.getName());
        parms.put("accNo", accountId);
        parms.put("title", detailed ? "Detailed Transaction Report" : "Transaction Report");
        parms.put("reportDate", new Date());
        parms.put("startDate", start);
        parms.put("endDate", newEnd);
        parms.put("showAddress", Boolean.valueOf(showAddress));

        Address addr = practice.getAddress();
        parms.put("practiceAddr1", addr.getLine1());
        parms.put("practiceAddr2", addr.getLine2());
        parms.put("practiceCity", addr.getCity());
        parms.put("practicePCode", addr.getPostCode());
        parms.put("practiceVatReg", practice.getVatNumber());
        parms.put("practiceEmail", practice.getEmail());
        parms.put("practiceTel", practice.getTelNumber());
        parms.put("practiceFax", practice.getFax());
        parms.put("adminTel", practice.getAdminTelNumber());
        parms.put("account", account);
        // A missing practice prefix becomes "", so prefix is non-null from here on.
        String prefix = "";
        if (practice.getPrefix() != null) {
            prefix = practice.getPrefix();
        }
        String accNo = null;
        // Account number -9999999 prints as the prefix followed by "SUSPENSE". Otherwise the
        // prefix is joined to the number: prefix "AB" and account 1234 give "AB1234". With no
        // account, only the prefix remains.
        if ((account != null) && (account.getNumber() == -9999999)) {
            if (prefix == null)
                accNo = "SUSPENSE";
            else
                accNo = prefix + "SUSPENSE";
        } else {
            if (prefix == null)
                accNo = (account == null ? null : account.getNumber() + "");
            else
                accNo = prefix + (account == null ? "" : account.getNumber() + "");
        }
        parms.put("accountNumber", accNo);

        // The account address keys are left out of the map entirely when there is no account or
        // the account has no address.
        addr = (account == null ? null : account.getAddress());
        if (addr != null) {
            parms.put("accAddr1", addr.getLine1());
            parms.put("accAddr2", addr.getLine2());
            parms.put("accCity", addr.getCity());
            parms.put("accPCode", addr.getPostCode());
        }
    }

    /**
     * @see za.co.galdafen.reports.JasperDocument#buildReport()
     */
    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        if (dataSource == null) {
            // Passes the copied endDate, the original end, not the one-day-earlier value shown in
            // the header.
            dataSource = new DetailedTransactionReportDataSource(startDate, endDate, accountId, detailed, byTranDate,
                    showReversals);
            ((DetailedTransactionReportDataSource) dataSource).build();
        }
        super.buildReport();
    }
}
