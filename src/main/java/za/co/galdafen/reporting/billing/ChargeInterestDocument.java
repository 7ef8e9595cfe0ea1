/*
 * Builds the monthly interest-charged report. On the first build it fills the report parameters
 * with the practice name, a title in English and Afrikaans giving the current month and year, and
 * the run time. It then wraps the given items and interest percentage in a
 * LatestInterestChargedDataSource and hands off to JasperDocument.buildReport. Any parms or
 * dataSource already set are kept as they are.
 */
package za.co.galdafen.reporting.billing;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.billing.ChargeInterestTableItem;
import za.co.galdafen.common.AfrikaansMonths;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.LatestInterestChargedDataSource;
import za.co.galdafen.reports.JasperDocument;

public class ChargeInterestDocument extends JasperDocument {
    /**
     * SimpleDateFormat is not thread-safe, and these instances are shared by every document.
     * Formatting with either of them is therefore done while holding a lock on monthYearFormat.
     */
    private static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy"); //$NON-NLS-1$
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy"); //$NON-NLS-1$
    private ChargeInterestTableItem[] items;
    private double interestPct;

    public ChargeInterestDocument(ChargeInterestTableItem items[], double interestPct) {
        super("Interest Charged", "reports/InterestChargedReport.jasper");
        this.items = items;
        this.interestPct = interestPct;
    }

    @Override
    public void buildReport() throws JRException, java.io.FileNotFoundException {

        Date reportDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(reportDate);
        // Moves the calendar to midnight on the first day of the current month. Only its month is
        // read afterwards, to pick the Afrikaans month name.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String afMonth = AfrikaansMonths.getMonth(cal.get(Calendar.MONTH));
        if (dataSource == null) {
            // Parameters are filled only when none were supplied, so a caller's own parms map is
            // used unchanged.
            if (parms == null) {
                parms = new HashMap<String, Object>(5);
                Practice practice = Practice.getInstance();
                parms.put("practiceName", practice.getName());
                synchronized (monthYearFormat) {
                    parms.put("title", "Interest Charged for " + monthYearFormat.format(reportDate) + "\n Rente Gehef vir "
                            + afMonth + " " + yearFormat.format(reportDate));
                }
                parms.put("reportDate", new java.util.Date());
            }
            dataSource = new LatestInterestChargedDataSource(items, interestPct);
        }
        super.buildReport();
    }
}
