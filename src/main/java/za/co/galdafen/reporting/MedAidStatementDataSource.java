/*
 * Feeds a JasperReports medical-aid statement from a single query result, one report row per bill
 * item. build() runs the query for the scheme, account and current practice and must be called
 * before next() or getRowCount(). Each next() call moves to the next row, reloads the bill only
 * when the bill number changes, and resolves that row's bill item. getFieldValue() then turns the
 * current row and the cached bill, patient, doctor and medicine data into fixed-width text lines
 * for the report. The extras lines are gathered by a chain of helpers that share one lazily
 * created buffer.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.billing.RoadAccidentFundBillDetails;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.Utils;

public class MedAidStatementDataSource implements JRDataSource {

    /**
     * Query rows from build(), read by column index. Column 0 is the member number, 1 the bill
     * date, 2 the code, 3 the option code, 4 the amount, 5 the patient id, 7 the description
     * label, 8 the NAPPI code, 10 the doctor id, 11 to 18 the diagnoses, 19 the statement type, 20
     * the referring doctor id, 21 and 22 the auth numbers, 23 to 25 the start, end and duration,
     * 26 the bill number and 27 the item number.
     */
    private Object[][] records;

    /**
     * Starts at -1 so the first next() call lands on row 0.
     */
    private int idx = -1;

    /**
     * Per-row cache of the medicine looked up from column 8. next() clears it, and the first
     * getFieldValue() call for the row fills it.
     */
    private Medicine medicine;

    private Scheme scheme;

    private Account account;

    /**
     * Bill number of the previous row. Starting at -1 makes the first row always count as a new
     * bill.
     */
    private long lastBillNo = -1;

    private Bill bill;

    private AdditionalBillDetails additionalDetails;

    /**
     * True only on the first row of each run of rows that share a bill number. The extras field
     * uses it to print the bill's additional details once per bill, not once per item.
     */
    private boolean newBill = true;

    private BillItem billItem;

    /**
     * Set only when the patient's membership matches both the bill's option and the row's member
     * number. Otherwise it stays null and memName comes out null.
     */
    private Patient mainMember;

    private boolean outstandingFlag, onlyUnsupported;

    public MedAidStatementDataSource(Scheme scheme, Account account, boolean outstandingFlag, boolean onlyUnsupported) {
        this.scheme = scheme;
        this.account = account;
        this.outstandingFlag = outstandingFlag;
        this.onlyUnsupported = onlyUnsupported;
    }

    public boolean next() throws JRException {
        medicine = null;
        idx++;
        // Reaching the end of the records returns false, which ends the report.
        if (idx < records.length) {
            long billNo = SQLUtils.fieldToLong(records[idx][26]);

            // Rows for one bill are expected to sit next to each other. If the same bill number
            // shows up again after another bill, it is loaded again.
            newBill = (billNo != lastBillNo);
            if (newBill) {
                try {
                    bill = Bill.getBill(SQLUtils.fieldToLong(records[idx][26]));
                    additionalDetails = bill.getAdditionalDetails();
                } catch (IOException e) {
                    throw new JRException(e);
                }

                // Cleared before the match check so a main member from an earlier bill never
                // carries over to this one.
                mainMember = null;
                if (bill.getPatient() != null) {
                    MedicalAidMembership medicalAidMembership = bill.getPatient().getMedicalAidMembership();
                    if (((medicalAidMembership != null) && medicalAidMembership.getOption().equals(bill.getMedicalAidOption())) &&
                            ((medicalAidMembership.getNumber() != null) && medicalAidMembership.getNumber().equals(records[idx][0])))
                        mainMember = medicalAidMembership.getMainMember();
                }
            }
            // Runs on every row, not just new bills, because each row is a separate item of the
            // current bill.
            int itemNo = SQLUtils.fieldToInt(records[idx][27]);
            try {
                billItem = BillItem.getItemForBill(bill, itemNo);
            } catch (CacheException e1) {
                throw new JRException(e1);
            }

            // Updated only after the bill and item have loaded, so a failed load does not mark
            // this bill as already seen.
            lastBillNo = billNo;
            return true;
        }
        return false;
    }

    public Object getFieldValue(JRField field) throws JRException {
        // Looks up the medicine once per row on whichever field is asked for first, so details3
        // can use it. While the cache is null, each field call tries the lookup again.
        String nappiCode = SQLUtils.nullableFieldToString(records[idx][8]);
        if ((nappiCode != null) && (medicine == null)) {
            try {
                medicine = Medicine.getMedicine(nappiCode);
            } catch (CacheException e) {
                throw new JRException(e);
            }
        }

        if (field.getName().equals("memNo")) {
            return records[idx][0];

        } else if (field.getName().equals("memName")) {
            return ((mainMember == null) ? null : mainMember.getDisplayName());

        } else if (field.getName().equals("billDate")) {
            return records[idx][1];

        } else if (field.getName().equals("code")) {
            return records[idx][2];

        } else if (field.getName().equals("modCodes")) {
            // Modifier codes exist only on procedure items. Any other item type gives null.
            if (billItem instanceof ProcedureBillItem)
                return ((ProcedureBillItem) billItem).getPriceModifierCodes();
            else
                return null;

        } else if (field.getName().equals("optionName")) {
            Option option;
            try {
                // Looks up the option from column 3 on each call, and prints nothing if no option
                // is found.
                option = Option.getOption(SQLUtils.fieldToString(records[idx][3]));
            } catch (CacheException e) {
                throw new JRException(e);
            }
            return (option == null) ? null : option.getFullDisplayName();

        } else if (field.getName().equals("amount")) {
            return records[idx][4];

        } else if (field.getName().equals("details")) {
            Patient patient;
            try {
                patient = Patient.getPatient(SQLUtils.fieldToLong(records[idx][5]));
            } catch (IOException e) {
                throw new JRException(e);
            }
            // The format pads or truncates each part to a fixed width. For example, the name
            // "Smith" is padded to 27 characters and the description is cut at 35, which keeps the
            // report columns aligned. Patient names come from the bill's additional details when
            // the bill has them.
            return String.format("%s %-27.27s  %6.6s  %-35.35s",
                    SQLUtils.fieldToString(records[idx][6]),
                    (additionalDetails == null) ? patient.getDisplayName() : additionalDetails.getPatientName(),
                    Utils.doubleToString(SQLUtils.fieldToDouble(records[idx][9])),
                    getDescription());

        } else if (field.getName().equals("details2")) {
            Patient patient;
            try {
                patient = Patient.getPatient(SQLUtils.fieldToLong(records[idx][5]));
            } catch (IOException e) {
                throw new JRException(e);
            }
            // A bill with no place of service is printed as ROOMS.
            String pos = "";
            if (bill.getPlaceOfService() != null)
                pos = bill.getPlaceOfService().toString();
            else
                pos = PlaceOfService.ROOMS.toString();
            return String.format("D.O.B   : %-10.10s   P.O.S : %-8.8s  ID No : %-13.13s ",
                    Utils.dateToString((additionalDetails == null) ? patient.getDateOfBirth() : additionalDetails.getPatientDOB()),
                    pos,
                    getIDNumber(patient, additionalDetails));

        } else if (field.getName().equals("details3")) {
            // Lines are chosen in this order: a medicine NAPPI line if the row has medicine;
            // otherwise a BMI line if the row is a modifier item with a positive BMI, height or
            // weight; otherwise the ICD line with an empty NAPPI column.
            String nappi = "";
            if (medicine != null) {
                nappi = String.format("NAPPI: %10s", medicine.getNappiCode());
            } else if (billItem instanceof ModifierBillItem) {
                ModifierBillItem modifierBillItem = (ModifierBillItem) billItem;
                if ((modifierBillItem.getBMI() > 0) || (modifierBillItem.getHeight() > 0) || (modifierBillItem.getWeight() > 0)) {
                    String sizes = modifierBillItem.getHeight() + " M Weight: " + modifierBillItem.getWeight() + " Kgs";
                    // Returns early, so the BMI line replaces the plain ICD line for this row.
                    return String.format("ICD10   : %-10.10s   B.M.I : %-8.8s  Height: %-30.30s ",
                            getDiagnoses(), Utils.roundDecimalValue(modifierBillItem.getBMI()), sizes);
                }
            }
            return String.format("ICD 10  : %-30.30s %-30.30s", getDiagnoses(), nappi);

        } else if (field.getName().equals("details4")) {
            // The treating doctor is used only when the item is not a modifier item with a third
            // party.
            Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[idx][10]));
            String drLine = "";
            // item type 6 is a modifier item
            if ((billItem.getType() == BillItem.TYPE_MODIFIER) && (((ModifierBillItem) billItem).getThirdParty() != null)) {
                ReferringDoctor thirdParty = ((ModifierBillItem) billItem).getThirdParty();
                drLine = String.format("Ass./Dr.: %-30.30s %9.9s Pr.%-13.13s",
                        thirdParty.getName(),
                        thirdParty.getMpNumber(),
                        (thirdParty.getPracticeNo() == null) ? "" : thirdParty.getPracticeNo());
            } else if (doctor != null) {
                // If the doctor has no practice number, either null or empty, the current
                // practice's own number is printed instead.
                drLine = String.format("Trt Dr  : %-30.30s %9.9s Pr.%-13.13s",
                        doctor.getInitials() + " " + doctor.getSurname(),
                        doctor.getMpNumber(),
                        ((doctor.getPracticeNo() == null) || (doctor.getPracticeNo().length() == 0)) ? Practice.getInstance().getNumber() :
                                doctor.getPracticeNo());
            }
            return drLine;
        } else if (field.getName().equals("statementType")) {
            return SQLUtils.fieldToString(records[idx][19]);
        } else if (field.getName().equals("extras")) {
            // The buffer stays null until some helper adds a line, so a row with no extras gives
            // null rather than an empty string. Lines appear in this order: duration, referring
            // doctor, auth, bill details, comments.
            StringBuffer sb = null;
            sb = addDurationFields(sb);
            if (records[idx][20] != null) {
                sb = addRefDrDetails(sb, SQLUtils.fieldToLong(records[idx][20]));
            }

            sb = addAuthNumbers(sb);

            // Bill-level details go only on the first item row of each bill.
            if (newBill) {
                if (additionalDetails != null) {
                    sb = addAdditionalDetails(additionalDetails, sb);
                }
            }

            if (bill.getComments() != null)
                sb = addComments(sb);

            return (sb == null) ? null : sb.toString();
        } else if (field.getName().equals("vatRegistered"))
            return Practice.getInstance().isVATRegistered();

        return null;
    }

    /**
     * Prefers the ID number from insurance-medical details (type 1), then the patient's own ID.
     * Returns an empty string when neither is set, so the fixed-width format always gets a string.
     */
    private String getIDNumber(Patient patient, AdditionalBillDetails details) {
        String idNumber = null;
        // detail type 1 is insurance medical
        if ((details != null) && (details.getBillDetailType() == 1))
            idNumber = ((InsuranceMedical) details).getIdentifictionNo();

        if (idNumber == null)
            idNumber = patient.getIdNumber();

        return (idNumber == null) ? "" : idNumber;
    }

    private StringBuffer addAdditionalDetails(AdditionalBillDetails details, StringBuffer sb) {
        // Type 0 adds WCA claim lines, 1 adds insurance lines and 3 adds Road Accident Fund lines.
        // Any other type adds nothing and returns the buffer unchanged.
        switch (details.getBillDetailType()) {
            case 0:
                sb = addWCADetails((WCABillDetails) details, sb);
                break;

            case 1:
                sb = addInsDetails((InsuranceMedical) details, sb);
                break;

            case 3:
                sb = addRafDetails((RoadAccidentFundBillDetails) details, sb);
                break;

            default:
                break;
        }
        return sb;
    }

    private StringBuffer addRafDetails(RoadAccidentFundBillDetails details, StringBuffer sb) {
        sb = addExtras(sb, String.format("Ref No: %-30.30s Accident Date: %-10.10s",
                details.getClaim().getClaimRef(), Utils.dateToString(details.getClaim().getDateOfAccident())));
        sb = addExtras(sb, String.format("Police Station: %-22.22s Docket No: %-20.20s",
                details.getClaim().getPoliceStation(), details.getClaim().getDocketNo()));

        LegalRepresentative legalRepresentative = details.getClaim().getLegalRepresentative();
        if (legalRepresentative != null) {
            sb = addExtras(sb, String.format("Legal Rep     : %-25.25s",
                    legalRepresentative.getName()));
            Address address = legalRepresentative.getAddress();
            // An empty Address stands in for a missing one, so the four address lines below can
            // still call its getters.
            if (address == null)
                address = new Address();
            sb = addExtras(sb, String.format("Addr    : %-30.30s email : %-30.30s",
                    address.getLine1(),
                    legalRepresentative.getEmail()));
            sb = addExtras(sb, String.format("          %-30.30s Tel   : %-20.20s",
                    address.getLine2(),
                    legalRepresentative.getTelNumber()));
            sb = addExtras(sb, String.format("          %-30.30s Cell  : %-20.20s",
                    address.getCity(),
                    legalRepresentative.getCellNumber()));
            sb = addExtras(sb, String.format("          %-30.30s Fax   : %-20.20s",
                    address.getPostCode(),
                    legalRepresentative.getFaxNumber()));

        }
        return sb;
    }

    private StringBuffer addInsDetails(InsuranceMedical medical, StringBuffer sb) {
        return addExtras(sb, String.format("Broker  : %-30.30s Policy No: %-20.20s",
                medical.getBroker(), medical.getPolicyId()));
    }

    private StringBuffer addWCADetails(WCABillDetails details, StringBuffer sb) {
        sb = addExtras(sb, String.format("Claim No: %-30.30s Accident Date: %-10.10s",
                details.getClaim().getClaimRef(), Utils.dateToString(details.getClaim().getDateOfAccident())));
        Employer employer = details.getClaim().getEmployer();
        if (employer != null) {
            sb = addExtras(sb, String.format("Employer: %-30.30s Reg No: %-15.15s",
                    employer.getEmployerName(), employer.getRegNo()));
            sb = addExtras(sb, String.format("Emp. No : %-30.30s ", details.getClaim().getEmployeeNumber()));
            sb = addExtras(sb, String.format("Addr    : %-30.30s email : %-30.30s",
                    employer.getAddr1(), employer.getEmail()));
            sb = addExtras(sb, String.format("          %-30.30s Tel   : %-20.20s",
                    employer.getAddr2(), employer.getPhone()));
            sb = addExtras(sb, String.format("          %-30.30s Cell  : %-20.20s",
                    employer.getCity(), employer.getCell()));
            sb = addExtras(sb, String.format("          %-30.30s Fax   : %-20.20s",
                    employer.getPostCode(), employer.getFax()));
        }
        String detailsOfAccident = details.getClaim().getDetailsOfAccident();
        if (detailsOfAccident != null && detailsOfAccident.length() > 0) {
            // Each line of the free-text accident details becomes its own extras line, keeping
            // line breaks the user typed.
            String[] lines = detailsOfAccident.split("\n");
            for (int i = 0; i < lines.length; i++)
                sb = addExtras(sb, lines[i]);
        }
        return sb;
    }

    private StringBuffer addDurationFields(StringBuffer sb) {
        Date startTime = SQLUtils.fieldToDate(records[idx][23]);
        Date endTime = SQLUtils.fieldToDate(records[idx][24]);
        // A null duration column counts as 0.
        int duration = SQLUtils.fieldToInt(records[idx][25] == null ? 0 : records[idx][25]);
        // The timing line is written if there is a start time or a positive duration. For example,
        // a row with no start time and a duration of 15 still prints "Duration : 15min.".
        if ((startTime != null) || (duration > 0)) {
            sb = addExtras(sb, String.format("Start Time : %-6.6s End Time : %-6.6s  Duration : %dmin.",
                    Utils.dateToTimeString(startTime), Utils.dateToTimeString(endTime), duration));
        }
        return sb;
    }

    private StringBuffer addComments(StringBuffer sb) {
        return addExtras(sb, bill.getComments());
    }

    private StringBuffer addAuthNumbers(StringBuffer sb) {
        String authA = SQLUtils.fieldToString(records[idx][21]);
        String authB = SQLUtils.fieldToString(records[idx][22]);

        if ((authA != null) || (authB != null)) {
            // Column 22 wins when it is non-empty. Otherwise column 21 is used, and if both are
            // empty no auth line is added.
            String auth = ((authB != null) && (authB.length() != 0)) ? authB : authA;
            if ((auth != null) && (auth.length() > 0)) {
                sb = addExtras(sb, String.format("Auth    : %-30.30s", auth));
            }
        }
        return sb;
    }

    private StringBuffer addRefDrDetails(StringBuffer sb, long refDoctorId) throws JRException {
        // Negative ids are skipped without a lookup. A referring doctor not found in the cache is
        // also skipped quietly.
        if (refDoctorId >= 0) {
            ReferringDoctor referringDoctor = null;
            try {
                referringDoctor = ReferringDoctor.getReferringDoctor(refDoctorId);
            } catch (CacheException e) {
                throw new JRException(e);
            }
            if (referringDoctor != null) {
                sb = addExtras(sb, String.format("Ref Dr  : %-30.30s %9.9s Pr.%-13.13s",
                        referringDoctor.getName(),
                        referringDoctor.getMpNumber(),
                        referringDoctor.getPracticeNo()));
            }
        }
        return sb;
    }

    /**
     * Creates the shared buffer on first use and ends every line with '\n'. Callers must keep the
     * returned buffer, since the one they passed may have been null.
     */
    private StringBuffer addExtras(StringBuffer sb, String line) {
        if (sb == null)
            sb = new StringBuffer(512);
        sb.append(line);
        sb.append('\n');
        return sb;
    }

    private String getDiagnoses() {
        String allDiag = "";
        // Primary diagnoses come from columns 11 to 14. Columns 15 to 18 are used only when all
        // four primary columns are empty.
        for (int i = 11; i < 15; i++) {
            allDiag = addDiagnosis(allDiag, SQLUtils.nullableFieldToString(records[idx][i]));
        }

        if (allDiag.length() == 0) {
            for (int i = 15; i < 19; i++)
                allDiag = addDiagnosis(allDiag, SQLUtils.nullableFieldToString(records[idx][i]));
        }
        return allDiag;
    }

    private String addDiagnosis(String allDiag, String diag) {
        if ((diag != null) && (diag.length() > 0)) {
            // A trailing "null" is cut off before joining. For example, "A09null" and "J06.9"
            // become "A09,J06.9".
            if (diag.endsWith("null"))
                diag = diag.substring(0, diag.length() - 4);
            if (allDiag.length() > 0)
                allDiag = allDiag + ",";
            allDiag = allDiag + diag;
        }
        return allDiag;
    }

    private String getDescription() throws JRException {
        // Column 7 is the default label. A non-empty NAPPI code whose medicine is found replaces
        // it with the medicine's full name.
        String label = SQLUtils.fieldToString(records[idx][7]);
        String nappiCode = SQLUtils.fieldToString(records[idx][8]);
        if ((nappiCode != null) && (nappiCode.length() > 0)) {
            Medicine medicine;
            try {
                medicine = Medicine.getMedicine(nappiCode);
            } catch (CacheException e) {
                throw new JRException(e);
            }
            if (medicine != null)
                label = medicine.getFullName();
        }
        return label;
    }

    public void build() throws JRException {
        // Reset so the first row of the new result set is treated as a new bill.
        lastBillNo = -1;

        String outstandingClause = "";
        // Adds a filter that keeps only rows where the bill item or the related SI row has a
        // charged amount above zero.
        if (outstandingFlag)
            outstandingClause = "AND ((BI.CHARGED) >  ROUND(0.0, 2) OR (SI.CHARGED) >  ROUND(0.0, 2)) ";
        String unsupportedClause = "";
        // Adds a filter that keeps only rows whose C.STATUS is -4 or null.
        if (onlyUnsupported)
            unsupportedClause = " AND (C.STATUS = -4 OR C.STATUS IS NULL)";

        // The order must match the placeholders in the "MedAidStatement.GetOnClaimQuery" template:
        // scheme code, account number, practice id, then the two optional clause strings, which
        // may be empty.
        Object[] params = new Object[] {SQLUtils.valueToParam(scheme.getCode()), SQLUtils.valueToParam(Long.valueOf(account.getNumber())),
                SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), outstandingClause, unsupportedClause};
        try {
            // Errors from the cache layer are wrapped in JRException so the report engine sees a
            // failure it can handle.
            records = CacheManager.executeQuery(za.co.galdafen.data.Strings.formatString("MedAidStatement.GetOnClaimQuery", params));
        } catch (CacheException ce) {
            throw new JRException(ce);
        }
    }

    /**
     * Works only after build(), because records is null until then.
     */
    public int getRowCount() {
        return records.length;
    }
}
