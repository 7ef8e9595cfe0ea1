/*
 * Supplies a JasperReports invoice with one row per bill item, plus one row per sub item for fee
 * and script items. The constructor gathers the practice, patient, account, medical aid membership
 * and a map from item number to the VAT allocated on the bill's transaction. next() moves the item
 * and sub item cursors, and getFieldValue() answers each named field from the bill header or from
 * the row under the cursors. A sub index of -1 means the item's own row. next() must run before
 * the first getFieldValue(), because the item cursor starts at -1.
 */
package za.co.galdafen.billing.ui;

import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.FeeSubItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.Utils;

/**
 * This class retrieves the desired data from the bill and provides it to the iReport engine for
 * display on the invoice statement.
 */
public class InvoiceDataSource implements JRDataSource {

    private Bill bill;
    private Claim claim;
    /**
     * Starts at -1 so that the first next() lands on item 0; until then getFieldValue() would call
     * get(-1).
     */
    private int itemIndx = -1; // where we are in the Items
    /**
     * next() pre-increments this; once it reaches subCount, the cursor moves on to the next item.
     */
    private int subIndx = -1; // where we are in the sub items (-1 means the item itself)
    /**
     * A fee item with 2 sub items gives three rows: subIndx -1, 0 and 1.
     */
    private int subCount = 0; // number of SubItems for the current Item
    private List<?> billItems;
    private AdditionalBillDetails additionalDetails;
    private FeeSubItem fees[]; // the current fee item's sub items, set by next()
    private Practice prac = Practice.getInstance();
    private Address pracaddr;
    private Patient pat;
    private Account acc;
    private Address accaddr;
    private MedicalAidMembership med;
    /**
     * Keyed by bill item number and filled from the bill's allocations; if two allocations share
     * an item number, the later one replaces the earlier.
     */
    private HashMap<Integer, Double> billItemVatMap = new HashMap<Integer, Double>();
    /**
     * Read once at construction, so a later change to the practice setting does not affect an
     * invoice already being filled.
     */
    private boolean ignoreMAPayments;

    public InvoiceDataSource(Bill b, Claim c, AdditionalBillDetails details) {
        bill = b;
        claim = c;
        this.additionalDetails = details;

        billItems = b.getAllBillItems();
        // Each allocation's VAT is stored against its bill item's number, to be prorated per row
        // later by calculateVat.
        Allocation[] tran = Transaction.getBillTransaction(b).getAllocationsForBill(b.getBillNumber());
        for (Allocation a : tran) {
            billItemVatMap.put(a.getBillItem().getItemNo(), a.getVat());
        }

        pracaddr = prac.getAddress();
        pat = bill.getPatient();
        acc = bill.getAccount();
        // Without an account, accaddr stays null and the account address fields return null.
        if (acc != null) {
            accaddr = acc.getAddress();
        }
        // Without a patient, med stays null, so the membership fields return null and the main
        // member comes from the patient.
        if (pat != null) {
            med = pat.getMedicalAidMembership();
        }

        ignoreMAPayments = Practice.getInstance().isIgnoreMAPaymentsOnInvoiceTotals();
    }

    /**
     * Returns the value at the fields current location. Null when no match for the field.
     */
    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        // cache current object and start looking at the bill itself
        BillItem item = (BillItem) billItems.get(itemIndx);
        ScriptItem s = null;
        Medicine m = null;
        FeeSubItem fee = null;
        boolean script = false;
        // item types: 1 procedure, 3 material, 4/5 script, 6 modifier, 7 fee
        switch (item.getType()) {
            case BillItem.TYPE_MATERIAL:
                m = ((MaterialBillItem) item).getMaterial();
                break;
            case BillItem.TYPE_ACUTE_SCRIPT:
            case BillItem.TYPE_CHRONIC_SCRIPT:
                script = true;
                // For a script's own row (subIndx -1) s stays null, so m is also null and most
                // line fields return null for that row.
                s = (subIndx < 0) ? null : ((ScriptBillItem) item).getScriptItem(subIndx);
                break;
            case BillItem.TYPE_FEE:
                // Reads the sub item array that next() cached for this fee item.
                fee = (subIndx < 0) ? null : fees[subIndx];
                break;
        }
        // m is set for material items and for script sub rows, which is what the medicine-based
        // fields (description, nappi, qty) test.
        if (s != null) {
            m = s.getMedicine();
        }
        // Names are checked in order and the first match returns, so header fields take precedence
        // over line fields of the same name.
        if (jrf.getName().equals("billNo")) {
            return bill.getBillNumber();
        }
        if (jrf.getName().equals("dateofservice")) {
            return bill.getDateOfService();
        }

        if (jrf.getName().equals("practicename")) {
            return prac.getName();
        }
        // With the setting on, the patient owes the total less the medical aid contribution: a
        // total of 500 with a contribution of 300 gives 200.
        if (jrf.getName().equals("patDue")) {
            if (ignoreMAPayments) {
                return bill.getTotalPrice() - bill.getTotalMedAidContribution();
            }
            return bill.getTotalPatientDue();
        }
        if (jrf.getName().equals("medAidDue")) {
            if (ignoreMAPayments) {
                return bill.getTotalMedAidContribution();
            }
            return bill.getTotalOnClaim();
        }
        if (jrf.getName().equals("practiceaddr1")) {
            return pracaddr.getLine1();
        }
        if (jrf.getName().equals("practiceaddr2")) {
            return pracaddr.getLine2() + pracaddr.getCity();
        }
        if (jrf.getName().equals("practicepcode")) {
            return pracaddr.getPostCode();
        }
        if (jrf.getName().equals("practiceno")) {
            return prac.getNumber();
        }
        if (jrf.getName().equals("practicevatreg")) {
            return prac.getVatNumber();
        }
        if (jrf.getName().equals("practicetel")) {
            return prac.getTelNumber();
        }
        if (jrf.getName().equals("practicefax")) {
            return prac.getFax();
        }
        // acc and accaddr are null when the bill has no account; these account fields then
        // return null.
        if (jrf.getName().equals("memaccnum")) {
            return acc == null ? null : acc.getNumber();
        }
        if (jrf.getName().equals("accname")) {
            return acc == null ? null : acc.getName();
        }
        if (jrf.getName().equals("accaddr1")) {
            return accaddr == null ? null : accaddr.getLine1();
        }
        if (jrf.getName().equals("accaddr2")) {
            return accaddr == null ? null : accaddr.getLine2();
        }
        if (jrf.getName().equals("acccity")) {
            return accaddr == null ? null : accaddr.getCity();
        }
        if (jrf.getName().equals("accpcode")) {
            return accaddr == null ? null : accaddr.getPostCode();
        }
        if (jrf.getName().equals("compVatNo")) {
            return acc == null ? null : acc.getVatRegNo();
        }
        if (jrf.getName().equals("idNumber")) {
            // Unlike the account fields, a missing patient gives an empty string here rather than
            // null.
            return pat == null ? "" : pat.getIdNumber();
        }
        if (jrf.getName().equals("placeOfService")) {
            if (bill.getPlaceOfService() != null) {
                return bill.getPlaceOfService().toString();
            }
            // A bill with no place of service shows as rooms.
            return PlaceOfService.ROOMS.toString();
        }

        if (jrf.getName().equals("medicalaid")) {
            return bill.getMedicalAidOption() == null ? null : bill.getMedicalAidOption().getFullDisplayName();
        }
        if (jrf.getName().equals("mainmember")) {
            return getMainMember(pat, med);
        }
        if (jrf.getName().equals("membershipno")) {
            return med == null ? null : med.getNumber();
        }
        if (jrf.getName().equals("patientfullname")) {
            // Additional bill details, when supplied, override the patient's own name and date of
            // birth.
            if (additionalDetails != null) {
                return additionalDetails.getPatientName();
            }
            return pat == null ? "" : pat.getFullNames() + " " + pat.getSurname();
        }
        if (jrf.getName().equals("depno")) {
            return med == null ? null : med.getDependantNumber(pat);
        }
        if (jrf.getName().equals("patientdob")) {
            if (additionalDetails != null) {
                return additionalDetails.getPatientDOB();
            }
            return pat == null ? "" : pat.getDateOfBirth();
        }

        // The doctor fields only match when the bill has a doctor; otherwise these names fall
        // through every later check and return null.
        Doctor d = bill.getDoctor();
        if (d != null) {
            if (jrf.getName().equals("trtDrName")) {
                return d.getName();
            }
            if (jrf.getName().equals("trtDrMPNo")) {
                return d.getMpNumber();
            }
            if (jrf.getName().equals("trtDrPrNo")) {
                String practice = d.getPracticeNo();
                // fall back to the practice number when the doctor has none
                if (practice == null || practice.length() == 0) {
                    practice = Practice.getInstance().getNumber();
                }
                return practice;
            }
        }

        ReferringDoctor refDoctor = bill.getReferringDoctor();
        if (refDoctor != null) {
            if (jrf.getName().equals("refDrName")) {
                return refDoctor.getName();
            }
            if (jrf.getName().equals("refDrMPNo")) {
                return refDoctor.getMpNumber();
            }
            if (jrf.getName().equals("refDrPrNo")) {
                return refDoctor.getPracticeNo();
            }
        }

        // Else we break down into sub items

        if (jrf.getName().equals("total")) {
            // Fee sub rows show the sub item price and script sub rows the script item price; a
            // script's own row returns null; any other row shows the fee base price or the item
            // price.
            if (item.getType() == BillItem.TYPE_FEE && fee != null) {
                return fee.getPrice();
            } else if (script) {
                if (s != null) {
                    return s.getPrice();
                } else if (m == null) {
                    return null;
                }
            }

            if (item instanceof FeeBillItem) {
                return ((FeeBillItem) item).getBasePrice();
            } else {
                return item.getPrice();
            }
        }

        // Fee rows and script sub rows get the allocated VAT prorated by their share of the item
        // amount; a script's own row gets null; other items get the allocated VAT as is, or null
        // without an allocation.
        if (jrf.getName().equals("vat")) {
            if (item.getType() == BillItem.TYPE_FEE) {
                if (fee != null) {
                    return calculateVat(item.getAmount(), fee.getPrice(), billItemVatMap.get(item.getItemNo()));
                } else {
                    return calculateVat(item.getAmount(), ((FeeBillItem) item).getBasePrice(), billItemVatMap.get(item.getItemNo()));
                }
            } else if (script) {
                if (s != null) {
                    return calculateVat(item.getAmount(), s.getPrice(), billItemVatMap.get(item.getItemNo()));
                } else {
                    return null;
                }
            }
            return billItemVatMap.get(item.getItemNo());
        }

        if (jrf.getName().equals("priceExDispFee")) {
            if (item.getType() == BillItem.TYPE_FEE) {
                if (fee != null) {
                    // The row price less its prorated VAT: with an item amount of 200, a sub price
                    // of 50 and allocated VAT of 26, the VAT is 6.5 and the result is 43.5.
                    Double vat = calculateVat(item.getAmount(), fee.getPrice(), billItemVatMap.get(item.getItemNo()));
                    if (vat != null) {
                        return fee.getPrice() - vat;
                    }
                    return fee.getPrice();
                } else {
                    Double vat = calculateVat(item.getAmount(), ((FeeBillItem) item).getBasePrice(), billItemVatMap.get(item.getItemNo()));
                    if (vat != null) {
                        return ((FeeBillItem) item).getBasePrice() - vat;
                    }
                    return ((FeeBillItem) item).getBasePrice();
                }
            } else if (script) {
                if (s != null) {
                    Double vat = calculateVat(item.getAmount(), s.getPrice(), billItemVatMap.get(item.getItemNo()));
                    if (vat != null) {
                        return s.getPrice() - vat;
                    }
                    return s.getPrice();
                } else {
                    return null;
                }
            } else {
                // Non-fee, non-script items use the whole item amount less the whole allocated
                // VAT.
                Double vat = billItemVatMap.get(item.getItemNo());
                Double total = item.getAmount();
                if (total != null && vat != null) {
                    return total - vat;
                }
                return total;
            }
        }

        if (jrf.getName().equals("code")) {
            // Fee sub rows show no code, and script sub rows show an empty one.
            if (item.getType() == BillItem.TYPE_FEE && fee != null) {
                return null;
            }
            return s == null ? item.getCode() : "";
        }

        if (jrf.getName().equals("modifier")) {
            // Procedure items return their price modifier codes and fee sub rows their sub code;
            // any other row falls through and returns null.
            if (item instanceof ProcedureBillItem) {
                return ((ProcedureBillItem) item).getPriceModifierCodes();
            }
            if (item.getType() == BillItem.TYPE_FEE && fee != null) {
                return fee.getCode();
            }
        } else if (jrf.getName().equals("description")) {
            // A medicine name takes priority. Modifiers are prefixed with their duration (30 gives
            // "30 min. ...") or with BMI, height and weight. A fee item with a zero base price is
            // labelled as a service levy.
            if (m != null) {
                return m.getFullName();
            } else if (item.getType() == BillItem.TYPE_MODIFIER) {
                String prefix = item.getDescription();
                ModifierBillItem mod = (ModifierBillItem) item;
                if (mod.getDuration() > 0) {
                    return "" + mod.getDuration() + " min. " + prefix;
                } else if (mod.getBMI() > 0) {
                    return "BMI " + Utils.doubleToDecimalString(mod.getBMI()) + " Height "
                            + Utils.doubleToDecimalString(mod.getHeight()) + " Weight "
                            + Utils.doubleToDecimalString(mod.getWeight()) + " Kg "
                            + prefix;
                } else {
                    return prefix;
                }
            } else {
                if (item.getType() == BillItem.TYPE_PROCEDURE) {
                    ProcedureBillItem proc = (ProcedureBillItem) item;
                    if (proc.getProcedure() != null && proc.getStartTime() != null) {
                        return proc.getDescription();
                    }
                }

                if (item.getType() == BillItem.TYPE_FEE) {
                    if (fee != null) {
                        return fee.getDescription();
                    } else {
                        if (((FeeBillItem) item).getBasePrice() == 0.0) {
                            return "SERVICE LEVY";
                        }
                    }
                }

                return item.getDescription();
            }
        } else if (jrf.getName().equals("timeDetails")) {
            // Procedures with a start time show start, plus end and minutes when an end is set;
            // modifiers with a positive duration show all three; any other row gets null.
            if (item.getType() == BillItem.TYPE_PROCEDURE) {
                ProcedureBillItem proc = (ProcedureBillItem) item;
                if (proc.getProcedure() != null && proc.getStartTime() != null) {
                    if (proc.getEndTime() != null) {
                        return "Start: " + Utils.dateToTimeString(proc.getStartTime()) + " End: " + Utils.dateToTimeString(proc.getEndTime()) + " Mins: " + proc.getDuration();
                    } else {
                        return "Start: " + Utils.dateToTimeString(proc.getStartTime());
                    }
                }
            }
            if (item.getType() == BillItem.TYPE_MODIFIER) {
                ModifierBillItem mod = (ModifierBillItem) item;
                if (mod.getDuration() > 0) {
                    return "Start: " + Utils.dateToTimeString(mod.getStartTime()) + " End: " + Utils.dateToTimeString(mod.getEndTime()) + " Mins: " + mod.getDuration();
                }
            }
        } else if (jrf.getName().equals("PrimDiagnosis")) {
            Diagnosis diagnosis = bill.getPrimaryDiagnosis();
            return diagnosis == null ? null : diagnosis.toString();
        } else if (jrf.getName().equals("secDiagnosis1")) {
            return getDiagnosisDescription(0);
        } else if (jrf.getName().equals("secDiagnosis2")) {
            return getDiagnosisDescription(1);
        } else if (jrf.getName().equals("secDiagnosis3")) {
            return getDiagnosisDescription(2);
        } else if (jrf.getName().equals("diagnoses")) {
            // A script sub row prefers its own diagnosis code, a script's own row gets null, and
            // everything else uses the line diagnosis.
            if (item.getType() == BillItem.TYPE_ACUTE_SCRIPT || item.getType() == BillItem.TYPE_CHRONIC_SCRIPT) {
                if (s == null) {
                    return null;
                } else if (s.getDiagnosis() != null) {
                    return s.getDiagnosis().getFullCode();
                }
            }
            return getLineDiagnosis(item);
        } else if (jrf.getName().equals("nappi")) {
            return m == null ? "" : m.getNappiCode();
        } else if (jrf.getName().equals("qty")) {
            // A quantity of exactly 1 is hidden (null) on rows without a medicine; script sub rows
            // show the sub item's quantity.
            if (m == null && item.getQuantity() == 1.0) {
                return null;
            } else {
                return new Double(s == null ? item.getQuantity() : s.getQuantity());
            }
        } else if (jrf.getName().equals("claimamt")) {
            // The claim amount is shown only when there is a claim and the bill's medical aid
            // option allows patient liability.
            return claim == null ? null : (bill.getMedicalAidOption().allowPatientLiable() ? claim.getAmount() : null);
        } else if (jrf.getName().equals("discount")) {
            return new Double(bill.getTotalMedAidDiscount());
        } else if (jrf.getName().equals("lineAuth")) {
            // A blank or whitespace-only line authorisation is reported as null.
            if (item.getAuthorisationNumber() != null && item.getAuthorisationNumber().trim().length() > 0) {
                return item.getAuthorisationNumber();
            }
            return null;
        } else if (jrf.getName().equals("authNum")) {
            return bill.getAuthorisationNumber();
        }

        if (jrf.getName().equals("comments")) {
            return bill.getComments();
        }
        
        if(jrf.getName().equals("vatRegistered")) {
            String vatPracNumber = Practice.getInstance().getVatNumber();
            // A practice VAT number that is null, blank or a single "." counts as not VAT
            // registered.
            if (vatPracNumber == null || vatPracNumber.trim().length() <= 0 || vatPracNumber.equals(".")) {
                return false;
            } else {
                return true;
            }
        }

        // Unknown field: return a blank value
        return null;
    }

    /**
     * Prorates the allocated VAT by the row's share of the item amount: 50 / 200 * 26 = 6.5. A
     * null or zero VAT is returned unchanged.
     */
    private static Double calculateVat(double billItemAmount, double itemAmount, Double itemVatAmount) {
        if (itemVatAmount == null || itemVatAmount == 0) {
            return itemVatAmount;
        }

        return (itemAmount / billItemAmount) * itemVatAmount;
    }

    /**
     * Without a membership the patient is shown as their own main member; with one, a missing main
     * member gives null.
     */
    private Object getMainMember(Patient pat, MedicalAidMembership med) {
        if (med == null) {
            if (pat == null) {
                return null;
            }
            return pat.getShortDisplayName();
        }
        return med.getMainMember() == null ? null : med.getMainMember().getShortDisplayName();
    }

    /**
     * An item without a diagnosis shows all bill diagnoses. A code ending in "+" is paired with
     * the first secondary code ending in "*" (e.g. "A+ / B*"), and a "*" code follows the first
     * "+" code; only secondary slots 0 to 2 are searched.
     */
    private String getLineDiagnosis(BillItem item) {
        if (item == null || item.getDiagnosis() == null) {
            return getAllDiagnosis();
        }
        String s = item.getDiagnosis().getFullCode();
        if (s.endsWith("+")) { // only show the matching * code
            for (int i = 0; i < 3; i++) {
                if (bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith("*")) {
                    return s + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
                }
            }
        } else if (s.endsWith("*")) {
            for (int i = 0; i < 3; i++) { // only show the matching + code
                if (bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith("+")) {
                    return bill.getSecondaryDiagnosis(i).getFullCode() + " / " + s;
                }
            }
        }
        return s;
    }

    /**
     * Joins the primary code and each non-null secondary code with " / ", and gives an empty
     * string when there is no primary diagnosis.
     */
    private String getAllDiagnosis() {
        if (bill == null || bill.getPrimaryDiagnosis() == null) {
            return "";
        }
        String s = bill.getPrimaryDiagnosis().getFullCode();
        for (int i = 0; i < 3; i++) {
            if (bill.getSecondaryDiagnosis(i) != null) {
                s += " / " + bill.getSecondaryDiagnosis(i).getFullCode();
            }
        }
        return s;
    }

    /**
     * Gives the secondary diagnosis code and description separated by a space, or null when that
     * slot is empty.
     */
    private Object getDiagnosisDescription(int index) {
        return bill.getSecondaryDiagnosis(index) == null ? null
                : bill.getSecondaryDiagnosis(index).getFullCode() + " " + bill.getSecondaryDiagnosis(index).getDescription();
    }

    /**
     * Jumps to the next item/sub item as appropriate. When slipping into the sub items (fees and
     * prescriptions), get ready for iteration.
     */
    @Override
    public boolean next() throws JRException {
        // On the first call subIndx becomes 0, which is not less than subCount 0, so the cursor
        // moves to item 0 with subIndx reset to -1.
        if (++subIndx >= subCount) {
            subIndx = -1;
            itemIndx++;
            subCount = 0;
            if (itemIndx < billItems.size()) {
                BillItem item = (BillItem) billItems.get(itemIndx);
                // Cleared so that a non-fee item never sees the previous fee item's sub items.
                fees = null;
                switch (item.getType()) {
                    case BillItem.TYPE_FEE: {
                        FeeBillItem f = (FeeBillItem) item;
                        fees = f.getSubItems();
                        subCount = f.getSubItemCount();
                        break;
                    }
                    case BillItem.TYPE_ACUTE_SCRIPT:
                    case BillItem.TYPE_CHRONIC_SCRIPT:
                        // Only the count is kept here; getFieldValue() fetches each script item by
                        // index.
                        subCount = ((ScriptBillItem) item).getScript().getItemCount();
                        break;
                    default:
                        subCount = 0;
                        break;
                }
            }
        }
        // Stays false once the item cursor has passed the last item.
        return itemIndx < billItems.size();
    }
}
