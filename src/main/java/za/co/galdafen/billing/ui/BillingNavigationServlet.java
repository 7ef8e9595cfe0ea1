/*
 * Turns a navigation request, given as string parameters, into a UI step and switches the main
 * window to it. A blank action leads to patient selection, preselecting the patient when
 * "patientid" resolves. "view" or "history" opens bill history for the given bill and item.
 * "create" makes a new bill through BillCreator and returns without changing the step when a
 * patient is given. A billno of "null" selects the suspense account history, which only the view
 * and history actions leave in place.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.AccountNotesDialog;
import za.co.galdafen.account.ui.SuspenseHistoryStep;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.navigation.NavigationServlet;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class BillingNavigationServlet implements NavigationServlet {
    /**
     * One task instance shared by every request handled here.
     */
    private static final SimpleTask TASK = new SimpleTask("Bill Patient");

    public void execute(Dictionary<String, String> params) throws IOException {
        AbstractUIStep nextStep = null;
        UIStep currentStep = GaldaFen.getInstance().getCurrentStep();
        String action = params.get("action");
        String billNoString = params.get("billno");
        String itemNoString = params.get("itemno");

        Bill bill = null;
        BillItem item = null;
        Account account = null;

        // The literal text "null" means the suspense account. It sets both nextStep and account,
        // and account being non-null later stops view and history from replacing the step. A
        // numeric billno is parsed with Long.valueOf, so non-numeric text throws
        // NumberFormatException out of execute.
        if (!ValidationUtils.isBlank(billNoString)) {
            if (billNoString.equals("null")) {
                nextStep = new SuspenseHistoryStep(new SimpleTask("View Suspense Account"), currentStep, account = Account.getSuspenseAccount());
            } else {
                Long billNo = Long.valueOf(billNoString);
                bill = Bill.getBill(billNo);
                if (!ValidationUtils.isBlank(itemNoString)) {
                    // The item is looked up only for a numeric bill number; the itemno text is
                    // converted with SQLUtils.fieldToInt.
                    item = BillItem.getItemForBill(bill, SQLUtils.fieldToInt(itemNoString));
                }
            }
        }
        if (ValidationUtils.isBlank(action)) {
            nextStep = new ChooseBillingPatientStep(TASK, currentStep);
            String patientIdString = params.get("patientid");
            Patient patient = null;
            if (!ValidationUtils.isBlank(patientIdString)) {
                patient = Patient.getPatient(Long.valueOf(patientIdString));
            }
            if (patient != null) {
                nextStep = new ChooseBillingPatientStep(patient, TASK, currentStep);
            }
        } else if ("view".equals(action) || "history".equals(action)) {
            // account is non-null only for the suspense case, so the suspense history step chosen
            // above is kept.
            if (account == null) {
                nextStep = BillHistoryStep.createBillHistoryStep(bill, item, currentStep.getCurrentTask(), currentStep, true);
            }
        } else if ("create".equals(action)) {
            String doctorIdString = params.get("doctorid");
            String patientIdString = params.get("patientid");
            String dosString = params.get("dos");
            String fundidString = params.get("funderid");
            String showNotesString = params.get("shownotes");
            String venueId = params.get("venueId");

            Doctor doc = null;
            Patient patient = null;
            // Date of service defaults to now; "dos" is read as milliseconds since the epoch.
            Date dos = new Date();
            Venue venue = null;

            if (!ValidationUtils.isBlank(doctorIdString)) {
                doc = Doctor.getDoctor(Long.valueOf(doctorIdString));
            }
            if (!ValidationUtils.isBlank(patientIdString)) {
                patient = Patient.getPatient(Long.valueOf(patientIdString));
            }
            if (!ValidationUtils.isBlank(dosString)) {
                dos = new Date(Long.valueOf(dosString));
            }
            if (!ValidationUtils.isBlank(venueId)) {
                venue = Venue.getUsingId(Long.valueOf(venueId));
            }
            if (patient != null) {
                // A missing funderid means no funder; any other value, even blank, is passed to
                // Option.getOption.
                Option funder = (fundidString == null) ? null : Option.getOption(fundidString);
                BillCreator creator = new BillCreator(patient, doc, dos, funder, venue);
                final boolean billCreated = creator.createBill();
                // Account notes appear only when the bill was created, "shownotes" is exactly
                // "true" and the account has auto notes on.
                if (billCreated && "true".equals(showNotesString)) {
                    if (patient.getAccount().getAutoNotes()) {
                        AccountNotesDialog.showAccountNotesDialog(patient.getAccount());
                    }
                }
                // Returns early so the current UI step is not replaced after creating a bill.
                return;
            }
            // Without a patient, creation falls back to patient selection.
            nextStep = new ChooseBillingPatientStep(TASK, currentStep);
        }

        if (nextStep != null) {
            GaldaFen.getInstance().setUiStep(nextStep);
        }
    }
}
