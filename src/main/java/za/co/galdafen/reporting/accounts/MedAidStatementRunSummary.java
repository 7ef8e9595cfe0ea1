/*
 * Builds the report document that summarises a medical aid statement run from the accounts and
 * schemes processed and the query conditions used. Header parameters come from the current
 * practice at construction, and the data source is created and built on the first buildReport
 * call.
 */
package za.co.galdafen.reporting.accounts;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.MedAidStatementRunSummaryDataSource;
import za.co.galdafen.reporting.QueryCondition;
import za.co.galdafen.reports.JasperDocument;

public class MedAidStatementRunSummary extends JasperDocument {
    private ArrayList<Account> accounts;
	
    private ArrayList<Scheme> schemes;

    private ArrayList<QueryCondition> conditions;

    public MedAidStatementRunSummary(ArrayList<Account> accounts, ArrayList<Scheme> schemes, ArrayList<QueryCondition> conditions) {
        super("Medical Aid Statement Run Summary", "reports/MedAidStatementSummary.jasper");
        this.accounts = accounts;
        this.schemes = schemes;
        this.conditions = conditions;
        // Holds the bilingual title, the practice number and name, and the construction time as
        // reportDate.
        parms = new HashMap<String, Object>(5);

        Practice practice = Practice.getInstance();
        parms.put("title", "Medical Aid Statement Run Summary \n Rekeningstate Opsomming");
        parms.put("practiceNo", practice.getNumber());
        parms.put("practiceName", practice.getName());
        parms.put("reportDate", new Date());
    }

    /**
     * @see za.co.galdafen.reports.JasperDocument#buildReport()
     */
    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        // A data source set beforehand is kept; otherwise one is built once and reused by later
        // calls.
        if (dataSource == null) {
            dataSource = new MedAidStatementRunSummaryDataSource(accounts, schemes, conditions);
            ((MedAidStatementRunSummaryDataSource) dataSource).build();
        }
        super.buildReport();
    }
}
