/*
 * Builds a Jasper report for a medical aid remittance batch: the constructor keeps the batch, and
 * buildReport fills in the title, practice name and report date parameters and a data source made
 * from a freshly loaded copy of that batch, then hands off to the superclass.
 */
package za.co.galdafen.payments.ui;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class MedAidRemittanceReport extends JasperDocument {

    private PaymentBatch medicalAidRemittance;

    public MedAidRemittanceReport(PaymentBatch mamedicalAidRemittance, boolean asItemised) {
        super("Med Aid Remittance Document", "reports/MedAidRemittanceDetails.jasper");
        medicalAidRemittance = mamedicalAidRemittance;
        if (medicalAidRemittance != null) {
            medicalAidRemittance.getItems(); // fetch data...
        }
    }

    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        // Parameters and data source are built only on the first call; later calls reuse them, so
        // the report date stays at that first build.
        if (dataSource == null) {
            if (parms == null) {
                parms = new HashMap<>(5);
                Practice prac = Practice.getInstance();
                parms.put("title", "Medical Aid Remittance / Mediese Fonds Betalings");
                parms.put("practiceName", prac.getName());
                parms.put("reportDate", new Date());

            }
            // reload the remittance for the report data
            PaymentBatch medicalAidRemittance1 = PaymentBatch.get(medicalAidRemittance.getId());
            // The stored batch is used only for its id here, so a null batch throws at this point.
            dataSource = new MedAidRemmitanceDataSource(medicalAidRemittance1);
        }
        super.buildReport();
    }

}
