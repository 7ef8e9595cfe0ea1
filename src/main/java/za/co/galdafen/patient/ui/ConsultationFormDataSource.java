/*
 * Supplies the fields of a one-record JasperReports consultation form for a patient. The first
 * call to next loads allergy text through a plugin extension and builds chronic-medicine text from
 * the patient's first bill that has a doctor. Every call to next then recomputes the account's
 * overdue amounts in 30-day bands. getFieldValue returns those stored values and reads every other
 * field live from the patient, the account and the medical aid membership. next returns true once
 * and false afterwards, so the report sees exactly one row.
 */
package za.co.galdafen.patient.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ConsultationFormDataSource  implements JRDataSource {


    /**
     * The constructor calls patient.getAccount, so the patient must not be null; account and med
     * may be null, and each field that depends on them then yields null.
     */
    private Patient patient;
    private Account account;
    private MedicalAidMembership med;
    private String allergyStr="";
    private String chronicMeds="";
    /**
     * Overdue amounts by age band, filled in by next: pat0 covers the 30 days up to tomorrow, each
     * following field covers the 30 days before the previous one, and pat120 covers everything
     * older.
     */
    private double pat0;
    private double pat30;
    private double pat60;
    private double pat90;
    private double pat120;
    private PatientAllergies patientAllergies;
    /**
     * Stays -1 until next first runs, and the one-time allergy and script lookups happen only
     * while it is negative.
     */
    protected int row=-1;

    public ConsultationFormDataSource(Patient patient) {
        super();
        this.patient = patient;
        this.account = patient.getAccount();
        this.med = patient.getMedicalAidMembership();

    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {

        // Field names are matched by exact string, and any name without a branch returns null.
        if (field.getName().equals("account")) {
            // the suspense account has a reserved number
            if (account != null && account.getNumber() == -9999999L)
                return "SUSPENSE";
            // Any other number is returned as text, so 1234 becomes "1234".
            return (account == null) ? null : account.getNumber()+"";
        }
        else if (field.getName().equals("mainMember")) {
            return (med == null) ? null : med.getMainMember().getFullReversedDisplayName();
        }
        else if (field.getName().equals("patName")) {
            return patient.getFullReversedDisplayName();
        }
        else if (field.getName().equals("dob")) {
             return patient.getDateOfBirth();
        }
        else if (field.getName().equals("depNo")) {
            return (med == null) ? null : med.getDependantNumber(patient);
        }
        else if (field.getName().equals("mainId")) {
            return (med == null) ? null : med.getMainMember().getIdNumber();
        }
        else if (field.getName().equals("patId")) {
            return patient.getIdNumber();
        }
        else if (field.getName().equals("medAid")) {
            return (med == null) ? null : med.getPlan().getFullDisplayName();
        }
        else if (field.getName().equals("medAidNo")) {
            return (med == null) ? null : med.getNumber();
        }
        else if (field.getName().equals("pat0")) {
            // The band amounts are returned as boxed doubles and stay 0.0 if the account is null
            // or next has not run.
            return pat0;
        }
        else if (field.getName().equals("pat30")) {
            return pat30;
        }
        else if (field.getName().equals("pat60")) {
            return pat60;
        }
        else if (field.getName().equals("pat90")) {
            return pat90;
        }
        else if (field.getName().equals("pat120")) {
            return pat120;
        }
        else if (field.getName().equals("onClaim")) {
            // Unlike the age bands, the balances are queried from the account each time the field
            // is asked for.
            return (account == null) ? null : Double.valueOf(account.getBalanceOnClaim(true));
        }
        else if (field.getName().equals("accountLiable")) {
            return (account == null) ? null : Double.valueOf(account.getBalanceLiable(true));
        }
        else if (field.getName().equals("osBal")) {
            return (account == null) ? null : Double.valueOf(account.getOutstandingBalance(true));
        }
        else if (field.getName().equals("allergies")) {
            return allergyStr;
        }
        else if (field.getName().equals("patientNo")) {
            return patient.getNumber();
        }
        else if (field.getName().equals("cell")) {
            // Returns null when the patient has no contact details.
            return (patient == null || patient.getContactDetails() == null) ? null :
                patient.getContactDetails().getCellNumber();
        }
        else if (field.getName().equals("address")) {
        return (account == null || account.getAddress() == null) ? null :
            account.getAddress().toString();
        }
        return null;
    }

    @Override
    public boolean next() throws JRException{
        // Runs once, before the first row, to fill allergyStr and chronicMeds.
        if (row < 0) {
            try {
                getAllergies();

                Bill[] bills = Bill.getBillsForPatient(patient);
                for (int i = 0; i < bills.length; i++) {
                    Bill bill = bills[i];

                    // Bills are checked in the order returned; the first one for this patient with
                    // a doctor ends the scan, whether or not it has a chronic script item.
                    if (bill.getPatient().equals(patient) &&
                            bill.getDoctor() != null) {
                        ScriptBillItem billItem = bill.getChronicScriptItem();
                        if (billItem != null)
                            copyPreviousScript(billItem.getScript());
                        break;
                    }
                }
            }
            catch (CacheException e) {
                // A cache failure reaches the report engine as a JRException carrying only the
                // message text.
                throw new JRException(e.getMessage());
            }

        }

        // The bands count back from tomorrow in 30-day steps: if tomorrow is day 200 of the year,
        // the boundaries fall on days 170, 140, 110 and 80.
        Calendar cal = Calendar.getInstance();
        Date d0 = Utils.getTomorrowsDate();
        cal.setTime(d0);

        cal.add(Calendar.DATE, -30);
        Date d30 = cal.getTime();
        cal.add(Calendar.DATE, -30);
        Date d60 = cal.getTime();
        cal.add(Calendar.DATE, -30);
        Date d90 = cal.getTime();
        cal.add(Calendar.DATE, -30);
        Date d120 = cal.getTime();
        // Calendar months start at zero, so month 1 is February; this early date is the lower
        // bound of the oldest band.
        cal.set(Calendar.YEAR, 1900);
        cal.set(Calendar.MONTH, 1);
        cal.set(Calendar.DATE, 1);
        Date dStart = cal.getTime();

		if (account != null) {
            try {
                // Each call passes the older date first and the newer second, and only the amount
                // of each result is kept; any exception, including a runtime one, is wrapped in a
                // JRException.
                pat0 = account.getOverdueBalanceForPeriod(
                        d30, d0).amount;
                pat30 = account.getOverdueBalanceForPeriod(
                        d60, d30).amount;
                pat60 = account.getOverdueBalanceForPeriod(
                        d90, d60).amount;
                pat90 = account.getOverdueBalanceForPeriod(
                        d120, d90).amount;
                pat120 = account.getOverdueBalanceForPeriod(
                        dStart, d120).amount;
            }
            catch (Exception e) {
            	throw new JRException(e);
            }
		}
		// The first call moves row from -1 to 0 and returns true; the next moves it to 1 and
		// returns false.
		row++;
		if (row < 1)
			return true;
		else
			return false;
    }

    /**
     * If no implementation can be loaded, patientAllergies stays null and allergyStr keeps its
     * empty default.
     */
    private void getAllergies() {
        if (patientAllergies == null)
            loadPatientAllergies();
        if (patientAllergies != null)
            allergyStr = patientAllergies.getAllergiesString(patient);
    }

    @SuppressWarnings("unchecked")
	private void loadPatientAllergies() {
        // Connected extensions of the core plugin's patientAllergies point are tried in order. The
        // first one whose "class" parameter loads and instantiates through its own plugin's class
        // loader is used. A failure with one extension is shown to the user and the next is tried,
        // while a failure of the registry lookup is only logged.
        PluginManager pm = GaldaFen.getInstance().getPluginManager();
        try {
            org.java.plugin.registry.ExtensionPoint
            extensionPoint = pm.getRegistry().getExtensionPoint(
                    "za.co.galdafen.plugin.core",
                    "patientAllergies");

            Iterator<Extension> it = extensionPoint.getConnectedExtensions().iterator();
            while (it.hasNext()) {
                Extension extension = it.next();

                Extension.Parameter p = extension.getParameter("class");
                if (p != null) {
                    PluginClassLoader loader =
                        pm.getPluginClassLoader(extension.
                                           getDeclaringPluginDescriptor());

                    try {
                        Class<?> classToInstantiate =
                            loader.loadClass(p.valueAsString());

                        // newInstance needs a no-argument constructor; if the class is not a
                        // PatientAllergies the cast fails and the catch below reports it.
                        patientAllergies =
                            (PatientAllergies)classToInstantiate.newInstance();
                        return;
                    }
                    catch (Exception e) {
                        Application.showException(e);
                    }
                }
            }
        }
        catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Appends one line per script item, with the medicine name looked up by code, then quantity,
     * dosage instructions and duration, separated by spaces and ending in a newline, as in "name
     * 30 instructions duration".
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
