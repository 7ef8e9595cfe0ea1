/*
 * Feeds a JasperReports report of billed items. build() runs one query for the practice and date
 * range and turns each row into a Bill plus a type label. It then flattens every bill into an
 * ordered list of rows: the bill itself, its current claim and member details, then its items,
 * each procedure's price modifiers and each script's medicines. next() walks that list, building
 * it on first use, and getFieldValue answers each report field from the current row. Bill rows
 * publish their doctor and type through static fields that the rows beneath them reuse, so a bill
 * row's drName, drId and type must be read before its child rows. Reading amount, onClaim and due
 * also adds to running totals per doctor and type.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class BilledItemsReportDataSource extends ReportDataSource {
    
    /**
     * Report range taken from the "reportDate" and "reportEndDate" parameters and passed to the
     * query.
     */
    private Date startDate;
    private Date endDate;
    // Set by the most recent BillEntry and reused by the entries listed beneath it
    private static String drName;
    /**
     * Written only when BillEntry.getDrId runs, which happens when the report reads the drId field
     * of a bill row; the fields are static, so every instance of this class shares them.
     */
    private static Long drId;
    /**
     * Incremented each time the "row" field is read for a row with a non-null due, which in
     * practice means bill rows, so a bill and the rows under it share one number: bill, item,
     * item, bill gives 1, 1, 1, 2.
     */
    private int shade = 0;
    /**
     * Written by BillEntry.getType, so child rows report the type of the last bill row whose type
     * was read.
     */
    private static String typeDesc;
    /**
     * Bills from the last build, in query order, parallel to the records.
     */
    private Bill[] bills;
    /**
     * Current row, set by next() and read by every getFieldValue branch.
     */
    private ReportEntry entry;
    
    /**
     * Flat report rows in print order; index row points into it.
     */
    private ArrayList<ReportEntry> entries;
    
    /**
     * Reset to zero by build; getFieldValue returns it negated.
     */
    private double unallocated;
    
    /**
     * Totals keyed "doctor|type", for example "Practice|Invoice", each mapping "amount", "onClaim"
     * and "due" to a running sum; the TreeMap keeps the keys sorted.
     */
    private TreeMap<String, HashMap<String, Double>> summaryTotals;
    /**
     * Map for the current doctor and type group; a new map is created whenever the group changes,
     * and the map is stored in summaryTotals by reference, so later additions show there too.
     */
    private HashMap<String, Double> amounts;
    /**
     * Running sums for the current group only; addToSummary zeroes all three on a group change.
     */
    private double amountTotal;
    private double onClaimTotal;
    private double dueTotal;
    
    /**
     * One printed line of the report. Defaults return null, or "" for the file reference, so each
     * subclass overrides only the columns it fills; getFieldValue relies on a null code or amount
     * to decide what goes into the totals.
     */
    private abstract static class ReportEntry {
        public abstract Long getBillNo();
        public abstract Date getDate();
        public abstract String getDescription();
        public String getCode() {
            return null;
        }
        public Long getAccountNo() {
            return null;
        }
        public String getFileRef() {
            return "";
        }
        public abstract String getType();
        public abstract  String getDrName();
        public abstract Long getDrId();
        public String getNappi() {
            return null;
        }
        public abstract Double getAmount();
        public Double getPaid() {
            return null;
        }
        public Double getQty() {
            return null;
        }
        public abstract Double getDue();
        public Double getOnClaim() {
            return null;
        }
        public String getDiagnosis() {
            return null;
        }
        public String getNotes() {
            return null;
        }
        public abstract Date getDos();
        public abstract String getRate();
        public abstract Double getOutstanding();
    }
    
    /**
     * Header row for a bill. Its drName, drId and type getters also write the shared static fields
     * that the claim, item, modifier and script rows after it read back. Money columns are negated
     * when the bill status is -1 and the type starts with "Reversed".
     */
    private final class BillEntry extends ReportEntry {
        
        private Bill bill;
        private String billType;
        
        public BillEntry(Bill bill, String billType) {
            this.bill = bill;
            this.billType = billType;
        }
        
        public Long getBillNo() {
            return bill.getBillNumber();
        }       
        
        /**
         * Side effect: sets the shared drName; a bill without a doctor is filed under "Practice".
         */
        public String getDrName() {
            Doctor d = bill.getDoctor();
            if (d != null) {
                drName = d.getName();
            } else {
                drName = "Practice";
            }
            return drName;
        }
        
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof BillEntry)
                    && bill.equals(((BillEntry) obj).bill);
        }
        
        @Override
        public int hashCode() {
            // Uses only the low 32 bits of the bill number.
            return (int) bill.getBillNumber();
        }
        
        public Long getAccountNo() {
            return bill.getAccount().getNumber();
        }
        
        @Override
        public String getFileRef() {
            return bill.getAccount().getFilingReference();
        }
        
        public Date getDate() {
            return bill.getDateOfService();
        }
        
        public Date getDos() {
            return bill.getDateOfService();
        }
        
        /**
         * A bill whose debit note item is priced at the full total prints as that note;
         * buildBillEntries then lists no items for it, so the same test must stay in both places.
         */
        public String getDescription() {
            if (bill.getDebitNoteItem() != null
                    && bill.getDebitNoteItem().getPrice() == bill.getTotalPrice()) {
                return bill.getDebitNoteItem().getDescription();
            } else {
                return getPatientName(bill);
            }
        }
        
        /**
         * Rounded through Utils.roundDecimalValue. Example: total 150.0, status -1, type starting
         * "Reversed" gives -150.0; any other status or type gives 150.0.
         */
        public Double getAmount() {
            return Utils.roundDecimalValue(bill.getStatus() == -1
                    && billType.startsWith("Reversed") ? -bill.getTotalPrice() : bill.getTotalPrice());
        }
        
        public Double getDue() {
            Double patientDue = null;
            patientDue = bill.getTotalPatientDue();
            return (bill.getStatus() == -1) && (billType.startsWith("Reversed")) ? -patientDue : patientDue;
        }
        
        /**
         * Builds a leading space, the primary code, up to three secondary codes (indexes 0 to 2)
         * joined by ", ", then the authorisation number after a space. For example " A, B X1".
         * With no primary code, the result starts " , " before the first secondary code.
         */
        public String getDiagnosis() {
            String diagnosis = " ";
            Diagnosis d = bill.getPrimaryDiagnosis();
            if (d != null) {
                diagnosis += d.getFullCode();
            }
            d = bill.getSecondaryDiagnosis(0);
            if (d != null) {
                diagnosis += ", " + d.getFullCode();
            }
            d = bill.getSecondaryDiagnosis(1);
            if (d != null) {
                diagnosis += ", " + d.getFullCode();
            }
            d = bill.getSecondaryDiagnosis(2);
            if (d != null) {
                diagnosis += ", " + d.getFullCode();
            }
            if (bill.getAuthorisationNumber() != null) {
                diagnosis += " " + bill.getAuthorisationNumber();
            }
            return diagnosis;
        }
        
        public Double getOnClaim() {
            Double onClaimDue = null;
            onClaimDue = bill.getTotalOnClaim();
            return (bill.getStatus() == -1) && (billType.startsWith("Reversed")) ? -onClaimDue : onClaimDue;
        }
        
        /**
         * A CacheException is logged and the notes column is left empty.
         */
        public String getNotes() {
            try {
                return bill.getBillTransaction().getNotes();
            } catch (CacheException ex) {
                Logger.getLogger(this.getClass().getName()).severe(ex.getLocalizedMessage());
                LogUtils.logException(ex);
                return null;
            }
        }
        
        public Long getDrId() {
            Doctor d = bill.getDoctor();
            if (d != null) {
                // With no doctor, drId is cleared while drName is reset to "Practice", so a
                // doctorless bill does not carry an earlier doctor's id.
                drId = d.getId();
            } else {
                drId = null;
            }
            return drId;
        }
        
        /**
         * Side effect: publishes this bill's type to the rows listed beneath it.
         */
        public String getType() {
            typeDesc = billType;
            return billType;
        }
        
        public String getRate() {
            return bill.getChargeRate();
        }
        
        public Double getOutstanding() {
            return (bill.getStatus() == -1) && (billType.startsWith("Reversed")) ? -bill.getTotalOutstanding() : bill.getTotalOutstanding();
        }
    }
    
    /**
     * Row for one bill item. The sign of its amount follows its own bill and type, while its
     * doctor and type columns come from the shared fields set by the bill row above it.
     */
    private static class BillItemEntry extends ReportEntry {
        
        protected BillItem billItem;
        protected String type;
        
        public BillItemEntry(BillItem billItem, String billType) {
            this.billItem = billItem;
            this.type = billType;
        }
        
        public Long getBillNo() {
            return billItem.getBill().getBillNumber();
        }
        
        public Date getDate() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDescription() {
            return billItem.getDescription();
        }
        
        public Double getAmount() {
            // Script items print no amount here; the price appears on each ScriptItemEntry beneath
            // them, so the totals do not count it twice.
            if (billItem.getType() == BillItem.TYPE_CHRONIC_SCRIPT || billItem.getType() == BillItem.TYPE_ACUTE_SCRIPT) {
                return null;
            } else {
                return billItem.getBill().getStatus() == -1 && type.startsWith("Reversed") ? -billItem.getPrice() : billItem.getPrice();
            }
        }
        
        /**
         * Medical aid payments for the item; NaN from the item means no payment and gives null,
         * and a CacheException is logged and also gives null.
         */
        public Double getPaid() {
            Double paid = null;
            try {
                double medicalAidPaymentTotal = billItem.getMedicalAidPaymentTotal();
                paid = (Double.isNaN(medicalAidPaymentTotal)) ? null : medicalAidPaymentTotal;
            } catch (CacheException ex) {
                Logger.getLogger(this.getClass().getName()).severe(ex.getLocalizedMessage());
                LogUtils.logException(ex);
            }
            return paid;
        }
        
        public Double getQty() {
            return billItem.getQuantity();
        }
        
        public Double getDue() {
            return null;
        }
        
        public String getCode() {
            return billItem.getCode();
        }
        
        public String getNappi() {
            // Only material items carry a NAPPI code; the cast relies on the type constant
            // matching MaterialBillItem.
            if (billItem.getType() == BillItem.TYPE_MATERIAL) {
                return ((MaterialBillItem) billItem).getMaterial().getNappiCode();
            } else {
                return null;
            }
        }
        
        public Date getDos() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDrName() {
            return drName;
        }
        
        public Long getDrId() {
            return drId;
        }
        
        public String getType() {
            return typeDesc;
        }
        
        public String getRate() {
            return null;
        }
        
        public Double getOutstanding() {
            return null;
        }
    }
    
    /**
     * Row after a bill that has a current medical aid claim. It names the scheme and puts the
     * member number in the diagnosis column, and it has no date, amount or due.
     */
    private static final class ClaimEntry extends ReportEntry {
        
        private MedicalAidClaim claim;
        private Bill bill;
        
        public ClaimEntry(MedicalAidClaim claim) {
            this.claim = claim;
            this.bill = claim.getBill();
        }
        
        public Long getBillNo() {
            return bill.getBillNumber();
        }
        
        public Date getDate() {
            return null;
        }
        
        public String getDescription() {
            // Walks option, plan, scheme; each link must be present for bills that have a claim.
            return "Claimed From " + bill.getMedicalAidOption().getPlan().getScheme().getName();
        }
        
        public Double getAmount() {
            return null;
        }
        
        public Double getDue() {
            return null;
        }
        
        public String getDiagnosis() {
            return "Member No : " + claim.getMedicalAidNumber();
        }
        
        public Date getDos() {
            return null;
        }
        
        public String getDrName() {
            return drName;
        }
        
        @Override
        public Long getDrId() {
            return drId;
        }
        
        public String getType() {
            return typeDesc;
        }
        
        public String getRate() {
            return bill.getChargeRate();
        }
        
        public Double getOutstanding() {
            return null;
        }
    }
    
    /**
     * Second claim row, giving the main member and the dependant number.
     */
    private static final class MADetailsEntry extends ReportEntry {
        
        private MedicalAidClaim claim;
        private Bill bill;
        
        public MADetailsEntry(MedicalAidClaim claim) {
            this.claim = claim;
            this.bill = claim.getBill();
        }
        
        public Long getBillNo() {
            return bill.getBillNumber();
        }
        
        public Date getDate() {
            return null;
        }
        
        public String getDescription() {
            MedicalAidMembership maMembership = bill.getPatient().getMedicalAidMembership();
            // The main member is shown only when the patient's membership has the bill's option
            // and the claim's member number; otherwise the description is blank.
            if (maMembership != null && claim != null 
                    && maMembership.getOption().equals(bill.getMedicalAidOption()) 
                    && maMembership.getNumber().equals(claim.getMedicalAidNumber())) {
                return "Main Member : " + maMembership.getMainMember().getShortDisplayName();
            } else {
                return "";
            }
        }
        
        public Double getAmount() {
            return null;
        }
        
        public Double getDue() {
            return null;
        }
        
        public String getDiagnosis() {
            return "Dep No : " + claim.getDependantNumber();
        }
        
        public Date getDos() {
            return null;
        }
        
        public String getDrName() {
            return drName;
        }
        
        @Override
        public Long getDrId() {
            return drId;
        }
        
        public String getType() {
            return typeDesc;
        }
        
        public String getRate() {
            return bill.getChargeRate();
        }
        
        public Double getOutstanding() {
            return null;
        }
    }
    
    /**
     * One medicine line of a script item, priced per medicine.
     */
    private static final class ScriptItemEntry extends ReportEntry {
        
        private ScriptBillItem billItem;
        private ScriptItem scriptItem;
        
        public ScriptItemEntry(ScriptBillItem billItem, ScriptItem scriptItem) {
            this.billItem = billItem;
            this.scriptItem = scriptItem;
        }
        
        public Long getBillNo() {
            return billItem.getBill().getBillNumber();
        }
        
        public Date getDate() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDescription() {
            // Leading space, medicine description, two spaces, then "x" and the quantity as
            // formatted by Utils.doubleToString.
            return  " " + scriptItem.getDescription() + "  x" + Utils.doubleToString(scriptItem.getQuantity());
        }
        
        public Double getAmount() {
            // As in BillItemEntry, the price is negated for reversed bills, using the type this row reports.
            return billItem.getBill().getStatus() == -1 && typeDesc != null && typeDesc.startsWith("Reversed")
                    ? -scriptItem.getPrice() : scriptItem.getPrice();
        }
        
        public Double getQty() {
            return scriptItem.getQuantity();
        }
        
        public Double getDue() {
            return null;
        }
        
        public String getCode() {
            // Empty rather than null, so getFieldValue adds these amounts to the "amount" total.
            return "";
        }
        
        public String getNappi() {
            return scriptItem.getMedicine().getNappiCode();
        }
        
        public Date getDos() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDrName() {
            return drName;
        }
        
        public Long getDrId() {
            return drId;
        }
        
        public String getType() {
            return typeDesc;
        }
        
        public String getRate() {
            return null;
        }
        
        public Double getOutstanding() {
            return null;
        }
    }
    
    /**
     * Row for one price modifier of a procedure. Its amount is null, so it never reaches the
     * totals.
     */
    private static final class PriceModifierEntry extends ReportEntry {
        
        private BillItem billItem;
        private ModifierBillItem modifier;
        
        public PriceModifierEntry(BillItem billItem, ModifierBillItem modifier) {
            this.billItem = billItem;
            this.modifier = modifier;
        }
        
        public Long getBillNo() {
            return billItem.getBill().getBillNumber();
        }
        
        public Date getDate() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDescription() {
            return modifier.getDescription();
        }
        
        public Double getAmount() {
            return null;
        }
        
        public Double getDue() {
            return null;
        }
        
        public String getCode() {
            return modifier.getCode();
        }
        
        public Date getDos() {
            return billItem.getBill().getDateOfService();
        }
        
        public String getDrName() {
            return drName;
        }
        
        public Long getDrId() {
            return drId;
        }
        
        public String getType() {
            return typeDesc;
        }
        
        public String getRate() {
            return null;
        }
        
        public Double getOutstanding() {
            return null;
        }
    }
    
    /**
     * Holds the last "doctor|type" key seen by addToSummary, not just a doctor. The initial ""
     * never equals a key, because keys always contain "|", so the first call starts fresh totals.
     */
    private String previousDr = "";
    private String currentDr;
    private String type;
    
    /**
     * fromDate and toDate only shape the heading; the query range comes from the parameters map.
     * The title, Incomplete, practiceName and vatRegistered entries are written into the same map
     * the caller passed in.
     */
    public BilledItemsReportDataSource(Date fromDate, Date toDate, Map<String, Object> parameters) {
        super(parameters);
        this.parameters = parameters;
        startDate = (Date) this.parameters.get("reportDate");
        endDate = (Date) this.parameters.get("reportEndDate");
        FormatReportHeading frh = new FormatReportHeading("Billed Items by Account for ", "\n Faktuur Besonderhede Vir Rekening Vir ",
                (Integer) parameters.get("period"), fromDate, toDate);
        this.parameters.put("title", frh.getTitle());
        this.parameters.put("Incomplete", frh.getIncomplete());
        this.parameters.put("practiceName", Practice.getInstance().getName());
        this.parameters.put("vatRegistered", Practice.getInstance().isVATRegistered());
        if (amounts == null) {
            amounts = new HashMap<String, Double>();
        }
        if (summaryTotals == null) {
            summaryTotals = new TreeMap<String, HashMap<String, Double>>();
        }
    }

    /**
     * Maps report field names to the current row's getters. Some branches have side effects. "row"
     * advances the shade counter. "amount", "onClaim" and "due" add to the totals on every read.
     * "drName", "drId" and "type" on a bill row update the shared static fields.
     */
    @Override
    public Object getFieldValue(JRField field) throws JRException {
        if (field.getName().equals("drName")) {
            return entry.getDrName();
        } else if (field.getName().equals("row")) {

            if (entry.getDue() != null) {
                shade++;
            }
            return shade;
        } else if (field.getName().equals("tranNo")) {
            return entry.getBillNo();
        } else if (field.getName().equals("tranDate")) {
            return entry.getDate();
        } else if (field.getName().equals("accountNo")) {
            // The account is looked up again by number. Rows without an account number, or with an
            // unknown one, print "", and system accounts print "SUSPENSE".
            Long acctNo = entry.getAccountNo();
            String number = "";
            if (acctNo != null) {
                Account account = Account.getAccount(acctNo);
                if(account != null) {
                    number = account.getNumber() + "";
                    if(account.isSystemAccount()) {
                        number = "SUSPENSE";
                    }
                }
            }
            return number;
        } else if (field.getName().equals("fileRef")) {
            return entry.getFileRef();
        } else if (field.getName().equals("code")) {
            return entry.getCode();
        } else if (field.getName().equals("description")) {
            return entry.getDescription();
        } else if (field.getName().equals("diagnosis")) {
            return entry.getDiagnosis();
        } else if (field.getName().equals("nappi")) {
            return entry.getNappi();
        } else if (field.getName().equals("amount")) {
            // Only rows with a code are summed, which excludes bill rows. Bill amounts equal the
            // sum of their items, so counting both would double the total.
            if (entry.getAmount() != null) {
                if (entry.getCode() != null) {
                    addToSummary("amount", entry.getAmount());
                }
            }
            return entry.getAmount();
        } else if (field.getName().equals("amountAlt")) {
            return entry.getAmount();
        } else if (field.getName().equals("paid")) {
            return entry.getPaid();
        } else if (field.getName().equals("qty")) {
            return entry.getQty();
        } else if (field.getName().equals("onClaim")) {
            // On-claim values are summed only for rows without a code, meaning bill rows.
            if (entry.getOnClaim() != null) {
                if (entry.getCode() == null) {
                    addToSummary("onClaim", entry.getOnClaim());
                }
            }
            return entry.getOnClaim();
        } else if (field.getName().equals("due")) {
            if (entry.getDue() != null) {
                addToSummary("due", entry.getDue());
            }
            return entry.getDue();
        } else if (field.getName().equals("outstanding")) {
            // Null and NaN outstanding values both print as empty.
            if (entry.getOutstanding() == null) {
                return null;
            } else {
                if (Double.isNaN(entry.getOutstanding())) {
                    return null;
                } else {
                    return entry.getOutstanding();
                }
            }
        } else if (field.getName().equals("unallocated")) {
            return -unallocated;
        } else if (field.getName().equals("notes")) {
            return entry.getNotes();
        } else if (field.getName().equals("dos")) {
            return entry.getDos();
        } else if (field.getName().equals("drId")) {
            return entry.getDrId();
        } else if (field.getName().equals("type")) {
            return entry.getType();
        } else if (field.getName().equals("rate")) {
            return entry.getRate();
        }
        return null;
    }
    
    /**
     * Adds one value to the running total of the current row's doctor and type group. Totals
     * accumulate only across consecutive rows of one group. A key seen again after another group
     * restarts from zero, and its new map replaces the earlier one. Example: two "Dr A|Invoice"
     * rows with amounts 100 and 50 leave amount 150; a following "Dr B|Invoice" row starts a new
     * map.
     */
    private void addToSummary(String item, double amount) {
        // Calling these getters on a bill row also refreshes the shared doctor and type fields.
        currentDr = entry.getDrName();
        type = entry.getType();
        String drPlusType = currentDr + "|" + type;
        if (!drPlusType.equals(previousDr)) {
            amounts = new HashMap<String, Double>();
            amountTotal = 0;
            onClaimTotal = 0;
            dueTotal = 0;
        }
        previousDr = drPlusType;
        
        if (item.equals("amount")) {
            amountTotal += amount;
            amounts.put("amount", amountTotal);
        } else if (item.equals("onClaim")) {
            onClaimTotal += amount;
            amounts.put("onClaim", onClaimTotal);
        } else if (item.equals("due")) {
            dueTotal += amount;
            amounts.put("due", dueTotal);
        }
        // A null doctor name, possible before any bill row was read, still forms a key, but
        // nothing is stored under it.
        if (currentDr != null) {
            summaryTotals.put(drPlusType, amounts);
        }
    }
    
    /**
     *
     * @return if has next
     * @throws JRException
     *
     */
    @Override
    public boolean next() throws JRException {
        if (records == null) {
            build();
        }
        if (++row < entries.size()) {
            entry = entries.get(row);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void build() {
        row = -1;
        
        entries = new ArrayList<ReportEntry>();
        
        unallocated = 0;
        
        try {
            // Each record must hold the bill's columns followed by its type label as the last
            // column.
            records = CacheManager.executeQuery(getQueryString());
            bills = new Bill[records.length];
            String[] billTypes = new String[records.length];
            int col = 0;
            for (int rec = 0; rec < records.length; rec++) {
                col = 0;
                // The last column holds the bill type, the rest build the bill
                Object[] billArgs = new Object[records[rec].length - 1];
                for (col = 0; col < records[rec].length - 1; col++) {
                    billArgs[col] = records[rec][col];
                }
                bills[rec] = Bill.createFromArray(billArgs);
                billTypes[rec] = records[rec][records[rec].length - 1].toString();
            }
            buildBillEntries(bills, billTypes);
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }
    
    /**
     * Order matters for the shared fields: the bill row comes first, then claim and member rows
     * when a current claim exists, then the items. Items are skipped when the whole bill is one
     * debit note, matching BillEntry.getDescription.
     */
    private void buildBillEntries(Bill bills[], String billTypes[]) throws CacheException {
        for (int b = 0; b < bills.length; b++) {
            BillEntry billEntry = new BillEntry(bills[b], billTypes[b]);
            entries.add(billEntry);
            MedicalAidClaim claim = bills[b].getCurrentMedicalAidClaim();
            if (claim != null) {
                entries.add(new ClaimEntry(claim));
                entries.add(new MADetailsEntry(claim));
            }
            if (bills[b].getDebitNoteItem() == null || bills[b].getTotalPrice() != bills[b].getDebitNoteItem().getPrice()) {
                buildBillItemEntries(bills[b], billTypes[b]);
            }
        }
    }
    
    /**
     * Every item gets its own row. Procedures are followed by their modifiers and scripts by their
     * medicines, and the casts rely on the type constants matching those classes.
     */
    private void buildBillItemEntries(Bill bill, String billType) {
        for (BillItem billItem : bill.getAllBillItems()) {
            switch (billItem.getType()) {
                case BillItem.TYPE_PROCEDURE:
                case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
                    entries.add(new BillItemEntry(billItem, billType));
                    buildPriceModifierEntries((ProcedureBillItem) billItem);
                    break;
                case BillItem.TYPE_ACUTE_SCRIPT:
                case BillItem.TYPE_CHRONIC_SCRIPT:
                    entries.add(new BillItemEntry(billItem, billType));
                    buildScriptItemEntries((ScriptBillItem) billItem);
                    break;
                default:
                    entries.add(new BillItemEntry(billItem, billType));
            }
        }
    }
    
    private void buildPriceModifierEntries(ProcedureBillItem billItem) {
        ModifierBillItem[] modifiers = billItem.getPriceModifiers();
        for (int m = 0; m < modifiers.length; m++) {
            entries.add(new PriceModifierEntry(billItem, modifiers[m]));
        }
    }
    
    private void buildScriptItemEntries(ScriptBillItem billItem) {
        Enumeration<ScriptItem> items = billItem.getScript().getItems();
        while (items.hasMoreElements()) {
            ScriptItem scriptItem = items.nextElement();
            entries.add(new ScriptItemEntry(billItem, scriptItem));
        }
    }
    
    @Override
    protected String getQueryString() {
        // Fills the named query text with the practice id and the start and end dates, each
        // converted by SQLUtils.valueToParam.
        return za.co.galdafen.data.Strings.formatString("BilledItemsReport.GetQueryString",
                SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
                SQLUtils.valueToParam(startDate),
                SQLUtils.valueToParam(endDate));
    }
    
    /**
     * Prefers the patient name stored in the bill's additional details. If they are missing, or
     * reading them throws an IOException, which is logged, it falls back to the patient's display
     * name, or to the account name when the bill has no patient. A null bill gives null.
     */
    private static String getPatientName(Bill bill) {
        String name = null;
        if (bill != null) {
            AdditionalBillDetails details = null;
            try {
                details = bill.getAdditionalDetails();
            } catch (IOException ex) {
                LogUtils.logException(ex);
            }
            if (details == null) {
                name = bill.getPatient() == null ? bill.getAccount().getName() : bill.getPatient().getDisplayName();
            } else {
                name = details.getPatientName();
            }
        }
        return name;
    }
    
    /**
     * Returns the array itself, null before the first build.
     */
    public Bill[] getBills() {
        return bills;
    }
    
    /**
     * Filled only as the report reads amount, onClaim and due fields, so the totals are complete
     * only after every row has been read.
     */
    public TreeMap<String,HashMap<String,Double>>getTotals() {
        return summaryTotals;
    }
}
