/*
 * Builds the report document that summarises a statement run. It keeps the accounts processed, the
 * emailed accounts, the query conditions and the errors collected, and takes its header parameters
 * from the current practice. buildReport creates and fills the data source lazily, just before the
 * Jasper report itself is built.
 */
package za.co.galdafen.reporting.accounts;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.QueryCondition;
import za.co.galdafen.reporting.StatementRunSummaryDataSource;
import za.co.galdafen.reports.JasperDocument;

public class AccountStatementRunSummary extends JasperDocument {
    private ArrayList<Account> accounts;

    private ArrayList<Account> emailedAccounts;

    private ArrayList<QueryCondition> conditions;

    private ArrayList<Throwable> exceptionList;

    public AccountStatementRunSummary(ArrayList<Account> accounts, ArrayList<Account> emailedAccounts,
            ArrayList<QueryCondition> conditions, ArrayList<Throwable> exceptionList) {
        super("Account Statement Run Summary", "reports/StatementSummary.jasper");
        this.accounts = accounts;
        this.emailedAccounts = emailedAccounts;
        this.conditions = conditions;
        this.exceptionList = exceptionList;
        // The title is bilingual, and reportDate is taken when the document is constructed, not
        // when it is built.
        parms = new HashMap<String, Object>(5);

        Practice practice = Practice.getInstance();
        parms.put("title", "Statement Run Summary \n Rekeningstate Opsomming");
        parms.put("practiceNo", practice.getNumber());
        parms.put("practiceName", practice.getName());
        parms.put("reportDate", new Date());
    }

    /**
     * @see za.co.galdafen.reports.JasperDocument#buildReport()
     */
    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        // Creates and builds the data source only once, so a second call reuses the first rows. A
        // data source assigned beforehand is used as it is.
        if (dataSource == null) {
            dataSource = new StatementRunSummaryDataSource(accounts, emailedAccounts, conditions, exceptionList);
            ((StatementRunSummaryDataSource) dataSource).build();
        }
        super.buildReport();
    }
}
