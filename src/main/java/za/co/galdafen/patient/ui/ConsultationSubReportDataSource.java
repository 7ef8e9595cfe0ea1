/*
 * Supplies a one-row sub-report whose only field is chronicMeds, keyed by patient number. Each
 * request for that field looks the patient up, finds the first bill for the patient that has a
 * doctor, appends that bill's chronic script items, and returns the text gathered so far. next
 * returns true once and false afterwards.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.Patient;

public class ConsultationSubReportDataSource implements JRDataSource {

    private long patientNo;
    private String chronicMeds="";
    protected int row=-1;

    public ConsultationSubReportDataSource(Long patientNo) {
        super();
        this.patientNo = patientNo;

    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
   // chronicMeds is never reset, so each request for this field appends again after the text from
   // earlier requests.
   if (field.getName().equals("chronicMeds")) {

    try {
        Patient patient = Patient.getPatient(patientNo);
        // An unknown patient number skips the lookup and returns the text as it stands, empty at
        // first.
        if (patient != null) {

            Bill[] bills = Bill.getBillsForPatient(patient);
            for (int i = 0; i < bills.length; i++) {
                Bill bill = bills[i];

                if (bill.getPatient().equals(patient) &&
                        bill.getDoctor() != null) {
                    ScriptBillItem billItem = bill.getChronicScriptItem();
                    if (billItem != null)
                        copyPreviousScript(billItem.getScript());
                    break;
                }
            }
        }
        return chronicMeds;
    } catch (CacheException ex) {
        // Cache and I/O failures both reach the report engine as a JRException carrying only the
        // message.
        throw new JRException(ex.getMessage());
    }
        catch (IOException ex) {
            throw new JRException(ex.getMessage());
        }
    }


    else
        return null;
    }

 @Override
 public boolean next() throws JRException{

      // The first call moves row from -1 to 0 and returns true; every later call returns false.
      row++;
          if (row < 1)
              return true;
          else
              return false;
    }

    /**
     * Each item becomes one line of name, quantity, dosage instructions and duration, separated by
     * spaces and ending in a newline.
     */
    protected void copyPreviousScript(Script script) throws JRException {
        if (script == null)
            return;
        for (int i = 0; i < script.getItemCount(); i++) {
            ScriptItem scriptItem = script.getItem(i);

            try {
                Medicine m = Medicine.getMedicine(scriptItem.getMedicine().getCode());
            chronicMeds += m.getName() + " ";
            chronicMeds += scriptItem.getQuantity() + " ";
            chronicMeds += scriptItem.getDosageInstructions() + " ";
            chronicMeds += scriptItem.getDosageDuration() + "\n";

            }
            catch (CacheException e) {
                throw new JRException(e.getMessage());
            }

        }
    }

}
