/*
 * Feeds a JasperReports period-end report from transaction rows, using a query assembled from up
 * to three grouping levels (practitioner, venue, operator) and from ordering checkboxes. The
 * constructor writes the heading and display flags into the shared parameter map. modifyDesign has
 * to run before getQueryString, because only it fills the grouping SQL fragments, the byDoctor
 * switch and the design's page breaks. Each next() classifies the current row into a lettered key
 * group, adds it to running turnover totals, to the inherited summary and detail lines, and to a
 * per-grouping sub data source. getFieldValue then serves grouping labels, running totals and
 * lazily queried balances.
 */
package za.co.galdafen.reporting;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * Row columns read here are 0 doctor id, 1 type, 2 subtype, 7 amount, 8 VAT, 15 second subtype, 16
 * code, 17 venue, 18 operator and 20 second code. Both query templates must return this layout.
 */
public class DetailedPeriodEndReportDataSource extends NewDetailedPeriodEndReportDataSource {

    /**
     * Start and end of the reporting range, taken from the parameters; they also set the dates of
     * the opening and closing balance queries.
     */
    private Date reportDate,reportEndDate;
    private String[] selectedGroups;
    private String[] selectedCheckBoxes;
    
    double totalDebitNotesNoVat=0;
    /**
     * openingBal starts as NaN so that the first read of the openingBal field knows to run the
     * balance queries; movement and closingBal stay 0 until then.
     */
    double openingBal=Double.NaN,movement=0,closingBal=0;
    /**
     * Prefixes that start every key built by getKeyGroup. next() tests them with startsWith to
     * pick which running totals a row feeds, and the letters order the groups when keys are
     * compared as strings.
     */
    protected static final String GROUP_INCOME = "A|";
    protected static final String GROUP_INCOME_JOURNALS = "B|";
    protected static final String GROUP_DISCOUNTS_WRITEOFFS = "C|";
    protected static final String GROUP_DISCOUNTS_WRITEOFFS_JOURNALS = "D|";
    protected static final String GROUP_RECEIPTS = "E|";
    protected static final String GROUP_RECEIPT_JOURNALS = "F|";
    protected static final String GROUP_OTHER = "G|";
    protected static final String GROUP_OTHER_JOURNALS = "H|";

    /**
     * Per-row values that next() sets for the current record: the amount (0 when the column is
     * null), the VAT (NaN means none) and a quantity that is always 1.
     */
    private double amt = 0.0;
    private Double vat = 0.0;
    private int qty = 0;
    /**
     * Running totals over all rows read so far. They are never reset, so a field returns the sum
     * up to the current row.
     */
    private double vatableTurnover = 0.0;
    private double debitNotesNoVat = 0.0;
    private double interest = 0.0;
    private double otherJournals = 0.0;
    private double nettTurnover = 0.0;

    /**
     * For each grouping level, the label the user chose and its kind: 1 for practitioner, 2 for
     * venue, 3 for operator, and 0 when the level is unused.
     */
    private String keyLabel1, keyLabel2, keyLabel3;
    private int keyValue1 = 0;
    private int keyValue2 = 0;
    private int keyValue3 = 0;
    /**
     * Page-break and totals flags per level, set from checkboxes in modifyDesign.
     */
    private boolean newPage1 = false;
    private boolean newPage2 = false;
    private boolean newPage3 = false;
    private boolean showTotals1 = false;
    private boolean showTotals2 = false;
    private boolean showTotals3 = false;

    //criteria (to allow for the 3 types of grouping) 
    String pDrFieldSQL = "NULL ";
    /**
     * SQL fragments spliced into the query template. The defaults keep a NULL column in place when
     * a grouping is not chosen, and setGrouping swaps in real columns, joins and GROUP BY/ORDER BY
     * prefixes.
     */
    String pVenueFieldSQL = ",NULL ";
    String pOperaterFieldSQL = ",NULL ";
	String pVenueTableSQL = "";
	String pOperatorTableSQL = "";
	String pBillInfoTableSQL = "";
	String pOrderBySQL = "";
	String pGroupBySQL = "";
	
    /**
     * One sub data source per combined group key. next() fills it, and the report receives it
     * through the groupDataSource field.
     */
    private HashMap<String,GroupDetailedPeriodEndReportDataSource> groupDataSources = new HashMap<>();
    /**
     * True when any level groups by practitioner; it selects the doctor-keyed query template.
     */
    private boolean byDoctor;
    
    /**
     * Stores the caller's parameter map by reference, so everything put here is visible to whoever
     * passed it in. The period parameter must be present as an Integer, because unboxing a missing
     * value throws. Values other than 0 to 3 leave both titles empty.
     */
    public DetailedPeriodEndReportDataSource(Map<String,Object> parameters, String[] selectedGroups, String[] selectedCheckBoxes) {
        
        super();
        this.parameters=parameters;
        this.reportDate = (Date) parameters.get("reportDate");
        this.reportEndDate = (Date)parameters.get("reportEndDate");
        this.selectedGroups=selectedGroups;
        this.selectedCheckBoxes=selectedCheckBoxes;
        int period = (Integer)parameters.get("period");
        
        //Heading:
        String title = "";
        String afTitle = "";
        // The second title is the Afrikaans heading, prefixed with a line break so that it starts
        // on its own line.
        switch (period) {
            case 0:
                title = "Day End Report for ";
                
                afTitle = "\n Dag Einde Verslag vir ";
                break;
            case 1:
                title = "Week End Report for ";
                
                afTitle = "\n Week Einde Verslag vir ";
                break;
            case 2:
                title = "Month End Report for ";
                
                afTitle = "\n Maand Einde Verslag vir ";
                break;
            case 3:
                title = "Year End Report for ";
                
                afTitle = "\n Jaar Einde Verslag vir ";
                break;
        }
        
        FormatReportHeading heading = new FormatReportHeading(title,afTitle,period,reportDate, reportEndDate);
        
        boolean showGraphs = false;
        // The checkbox array is iterated without a null check, so callers must pass at least an
        // empty array.
        for(String str: selectedCheckBoxes) {
        	if(str.equals("Show Graphs")) {
        		showGraphs = true;
        		break;
        	}
        }
        
        this.parameters.put("title", heading.getTitle());
        this.parameters.put("Incomplete", heading.getIncomplete());
        this.parameters.put("practiceName", Practice.getInstance().getName());
        this.parameters.put("showGraphs", showGraphs);
        this.parameters.put("hideSummary", false);
        
        parameters.put("showAllTotals", true);
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        // Reads fields for the inherited current row index.
        return getFieldValue(jrField, row);
    }

    /**
     * Dispatches on the field name. Unknown names, and MPNo on a row without a doctor, fall
     * through to the final null.
     */
    private Object getFieldValue(JRField jrField, int recordRow) throws JRException {
        if (jrField.getName().equals("keyLabel1")) {
            return keyLabel1;
        } else if (jrField.getName().equals("keyLabel2")) {
            return keyLabel2;
        } else if (jrField.getName().equals("keyLabel3")) {
            return keyLabel3;
        } else if (jrField.getName().equals("keyValue1")) {
            // Resolves the level-one grouping value for the row. A practitioner resolves to the
            // doctor's name, or to 'Practice' when the doctor column is null or the id finds no
            // doctor; a venue or operator is the raw column value. Levels two and three repeat
            // this with their own kinds.
            switch (keyValue1) {
                case 1:
                    //Doctor
                    if (records[recordRow][0] != null) {
                        Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[recordRow][0]));
                        return (dr == null ? "Practice" : dr.getName());
                    } else {
                        return "Practice";
                    }
                case 2:
                    //Venue
                    return records[recordRow][17];
                //Operator
                case 3:
                    return records[recordRow][18];
                default:
                    return null;
            }
        } else if (jrField.getName().equals("keyValue2")) {
            switch (keyValue2) {
                case 1:
                    //Doctor
                    if (records[recordRow][0] != null) {
                        Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[recordRow][0]));
                        return (dr == null ? "Practice" : dr.getName());
                    } else {
                        return "Practice";
                    }
                case 2:
                    //Venue
                    return records[recordRow][17];
                //Operator
                case 3:
                    return records[recordRow][18];
                default:
                    return null;
            }
        } else if (jrField.getName().equals("keyValue3")) {
            switch (keyValue3) {
                case 1:
                    //Doctor
                    if (records[recordRow][0] != null) {
                        Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[recordRow][0]));
                        return (dr == null ? "Practice" : dr.getName());
                    } else {
                        return "Practice";
                    }
                case 2:
                    //Venue
                    return records[recordRow][17];
                //Operator
                case 3:
                    return records[recordRow][18];
                default:
                    return null;
            }
        } else if (jrField.getName().equals("newPage1")) {
            return newPage1;
        } else if (jrField.getName().equals("newPage2")) {
            return newPage2;
        } else if (jrField.getName().equals("newPage3")) {
            return newPage3;
        } else if (jrField.getName().equals("showTotals1")) {
            return showTotals1;
        } else if (jrField.getName().equals("showTotals2")) {
            return showTotals2;
        } else if (jrField.getName().equals("showTotals3")) {
            return showTotals3;
        } else if (jrField.getName().equals("groupDataSource")) {
            // Looks the key up from the current row. The object returned is the same one next()
            // keeps adding to, so it holds every line added under that key so far.
            return groupDataSources.get(getGroupKey());
        
        } else if (jrField.getName().equals("vat")) {
        	// A missing VAT is held as NaN and is reported as null rather than NaN.
        	if (vat.isNaN())
        		return null;
        	else
        		return vat;
        } else if (jrField.getName().equals("tot")) {
            return amt;
        } else if (jrField.getName().equals("vatableTurnover")) {
            return vatableTurnover;
        } else if (jrField.getName().equals("interest")) {
            return interest;
        } else if (jrField.getName().equals("debitNotesNoVat")) {
            return debitNotesNoVat;
        } else if (jrField.getName().equals("nettTurnover")) {
            return nettTurnover;
        } else if (jrField.getName().equals("otherJournals")) {
            return otherJournals;
        } else if (jrField.getName().equals("MPNo")) {
            if (records[recordRow][0] != null) {
                Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[recordRow][0]));
                return (dr == null ? null : dr.getMpNumber());
            }
        } else if (jrField.getName().equals("DoctorName")) {
            if (records[recordRow][0] != null) {
                Doctor dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[recordRow][0]));
                return (dr == null ? "Practice" : dr.getName());
            } else {
                return "Practice";
            }
        } else if (jrField.getName().equals("openingBal")) {
            // Balances load once, on the first read of openingBal. movement and closingBal return
            // 0 until that read, so the report must ask for openingBal first. Both scalars are
            // parsed from text, and parse or cache failures are rethrown as JRException. Example:
            // an opening balance of 1000 and a closing balance of 1250 give a movement of 250.
            if(Double.isNaN(openingBal)) {
            	try {
            		openingBal = Utils.stringToDecimal(CacheManager.executeScalar(getOpeningBalQuery()).toString());
            		closingBal = Utils.stringToDecimal(CacheManager.executeScalar(getClosingBalQuery()).toString());
            	} catch (ParseException e) {
                    throw new JRException(e);
                } catch (CacheException e) {
                    throw new JRException(e);
                }
            	movement = closingBal - openingBal;
            }
            return openingBal;
        } else if (jrField.getName().equals("movement")) {
            return movement;
        } else if (jrField.getName().equals("closingBal")) {
            return closingBal;
        }

        return null;
    }
    

    /**
     * Builds the printed label for a transaction from its type. Unknown types keep the 'OTHER
     * TRANSACTION' text with type and code, and so does a journal whose code matches none of the
     * listed journal codes.
     */
    private String getDescription(int type, int subType, int subType2, int code, int code2) {
        String description = "OTHER TRANSACTION " + type + "  " + code;
        switch (type) {
            case Transaction.TYPE_BILL:
                description = getBillItemDesc(subType, subType2);
                break;
            case Transaction.TYPE_WRITEOFF:
                description = getWriteOffDesc(code);
                break;
            case Transaction.TYPE_PAYMENT:
                description = getPaymentDesc(subType);
                break;
            case Transaction.TYPE_ADJUSTMENT:
                description = getAdjustmentDesc(code);
                break;
            case Transaction.TYPE_JOURNAL:
                if (code == Transaction.JOURNAL_DEBIT){
                	description = "Debit Journal";
                }
                else if (code == Transaction.JOURNAL_CREDIT){
                    description = "Credit Journal";
                }
                else if (code == Transaction.JOURNAL_BILL_REVERSAL){
                    // Bill reversals describe the reversed bill item. code2 is passed as the third
                    // argument so that no-VAT debit notes get their own label.
                    description = getJournalDesc(subType, subType2, code2);
                }
                else if (code ==Transaction.JOURNAL_RD_CHEQUE){
                	description = "RD Cheque";
                }
                else if (code == Transaction.JOURNAL_PAYMENT_REVERSAL){
                	description = "Receipts Reversals";
                }
                else if (code ==Transaction.JOURNAL_DISCOUNT_REVERSAL){
                	description = "Discount Reversal";
                }
                else if (code == Transaction.JOURNAL_BAD_DEBT){
                	description = "Bad Debt";
                }
                else if (code == Transaction.JOURNAL_REVERSAL){
                	description = "Journal Reversal";
                }
                    
                break;
        }
        return description;
    }

    private String getWriteOffDesc(int code) {
        switch (code) {
            case Transaction.WRITEOFF:
                return "Write Offs";
            case Transaction.WRITEOFF_BAD_DEBT:
                return "Bad Debts";
            case Transaction.WRITEOFF_PATIENT_DISCOUNT:
                return "Patient Discounts";
            case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
                return "Medical Aid Discounts";
            case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
                return "Settlement Discounts";
            case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
                return "Reallocated Discounts";
            case Transaction.WRITEOFF_FEE_REDUCTION:
                return "Fee Reductions";
            default:
                return "OTHER WRITEOFF " + code;

        }
    }

    private String getAdjustmentDesc(int code) {

        switch (code) {
            case Transaction.ADJUSTMENT:
            	return "Adjustment";
            case Transaction.ADJUSTMENT_MEDAID_SHORT_PAYMENT:
                return "Medical Aid Short Payment";
            case Transaction.ADJUSTMENT_ON_CLAIM_CHANGED:
                return "On Claim Changed";
            case Transaction.ADJUSTMENT_CC_NON_PAYMENT:
                return "CC Non Payment";
            case Transaction.ADJUSTMENT_BANKACC_NON_PAYMENT:
                return "Bank Acc Non Payment";

            default:
                return "OTHER ADJUSTMENT" + code;
        }

    }

    /**
     * Labels a reversed bill item by its item type. The parameter named code receives the item
     * subtype from getDescription.
     */
    private String getJournalDesc(int code, int subType2, int subType3) {
        switch (code) {
            case BillItem.TYPE_CONSULTATION:
                return "Consultation Reversals";
            case BillItem.TYPE_PROCEDURE:
                return "Procedure Reversals";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
                return "Anaesthetic Procedure Reversals";
            case BillItem.TYPE_MATERIAL:
                return "Material Reversals";
            case BillItem.TYPE_ACUTE_SCRIPT:
                return "Dispensed Acute Script Reversals";
            case BillItem.TYPE_CHRONIC_SCRIPT:
                return "Dispensed Chronic Script Reversals";
            case BillItem.TYPE_MODIFIER:
                // Modifiers are told apart by the type of item they modify.
                if (subType2 == BillItem.TYPE_PROCEDURE)
                    return "Procedure Modifier Reversals";
                else if (subType2 == BillItem.TYPE_ANAESTHETIC_PROCEDURE)
                    return "Anaesthetic Modifiers Reversals";
                else
                	return "Modifier Reversals";
            case BillItem.TYPE_FEE:
                return "Admin Fee Reversals";
            case BillItem.TYPE_DEBIT_NOTE:
            	if(subType3 == Transaction.BILL_DEBIT_NOTE_NO_VAT)
            		return "Debit Notes Without Vat";
            	return "Debit Note Reversals";
            case BillItem.TYPE_INTEREST:	
                return "Interest Reversals";
            default:
                return "OTHER JOURNAL " + code;
        }
    }

    private String getPaymentDesc(int code) {

        switch (code) {
            case Transaction.PAYMENT_CASH:
                return "Cash";
            case Transaction.PAYMENT_CHEQUE:
                return "Cheques";
            case Transaction.PAYMENT_BANK_TRANSFER:
                return "Bank Transfers";
            case Transaction.PAYMENT_MEDICAL_AID:
                return "Medical Aid";
            case Transaction.PAYMENT_CC:
                return "Credit Card";
            case Transaction.PAYMENT_REALLOCATION:
                return "Reallocations";
            default:
                return "OTHER PAYMENT" + code;
        }

    }

    private String getBillItemDesc(int code, int subType) {
        switch (code) {
            case BillItem.TYPE_CONSULTATION:
                return "Consultations";
            case BillItem.TYPE_PROCEDURE:
                return "Procedures";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
                return "Anaesthetic Procedures";
            case BillItem.TYPE_MATERIAL:
                return "Materials";
            case BillItem.TYPE_ACUTE_SCRIPT:
                return "Dispensed Acute Scripts";
            case BillItem.TYPE_CHRONIC_SCRIPT:
                return "Dispensed Chronic Scripts";
            case BillItem.TYPE_MODIFIER:
                if (subType == BillItem.TYPE_PROCEDURE)
                    return "Procedure Modifiers";
                else if (subType == BillItem.TYPE_ANAESTHETIC_PROCEDURE)
                    return "Anaesthetic Modifiers";
                else
                	return "Modifiers";
            case BillItem.TYPE_FEE:
                return "Admin Fees";
            case BillItem.TYPE_DEBIT_NOTE:
                return "Debit Notes";
            case BillItem.TYPE_INTEREST:
            	return "Interest";
            default:
                return "OTHER BILL ITEM " + code;
        }

    }

    /**
     * Returns the two-digit code that sits between the group letter and the description in each
     * key, so keys within a group compare in this order. Unknown types give 'OTHER'.
     */
    private String getSortOrder(int type, int subType, int subType2, int code) {
        switch (type) {
	        case Transaction.TYPE_BILL:
	            return getBillItemSortOrder(subType, subType2);
	        case Transaction.TYPE_WRITEOFF:
	            return getWriteOffSortOrder(subType);
	        case Transaction.TYPE_PAYMENT:
	            return getPaymentSortOrder(subType);
	        case Transaction.TYPE_ADJUSTMENT:
	            return getAdjustmentSortOrder(subType);
	        case Transaction.TYPE_JOURNAL:
	            return getJournalSortOrder(subType,subType2);
        }
        return "OTHER";
    }

    /**
     * Anaesthetic procedures and anaesthetic modifiers share 08, and every other modifier shares
     * 03 with procedure modifiers, so each pair sorts together.
     */
    private String getBillItemSortOrder(int code, int subType) {
        switch (code) {
            case BillItem.TYPE_CONSULTATION:
                return "01";
            case BillItem.TYPE_PROCEDURE:
                return "02";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
                return "08";
            case BillItem.TYPE_MATERIAL:
                return "04";
            case BillItem.TYPE_ACUTE_SCRIPT:
                return "05";
            case BillItem.TYPE_CHRONIC_SCRIPT:
                return "06";
            case BillItem.TYPE_MODIFIER:
                if (subType == BillItem.TYPE_PROCEDURE)
                    return "03";
                else if (subType == BillItem.TYPE_ANAESTHETIC_PROCEDURE)
                    return "08";
                else
                    return "03";

            case BillItem.TYPE_FEE:
                return "07";
            case BillItem.TYPE_DEBIT_NOTE:
                return "13";
            case BillItem.TYPE_INTEREST:
            	return"16";
        }

        return "OTHER";
    }

    /**
     * Every listed write-off kind shares 00, so write-off lines differ only by description;
     * unlisted codes give 'OTHER'.
     */
    private String getWriteOffSortOrder(int code) {
        switch (code) {
            case Transaction.WRITEOFF:
            case Transaction.WRITEOFF_BAD_DEBT:
            case Transaction.WRITEOFF_PATIENT_DISCOUNT:
            case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT:
            case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT:
            case Transaction.WRITEOFF_REALLOCATED_DISCOUNT:
            case Transaction.WRITEOFF_FEE_REDUCTION:
                return "00";
        }
        return "OTHER";
    }

    private String getAdjustmentSortOrder(int code) {
        // All adjustments share one position, whatever the code.
        return "00";
    }

    /**
     * Medical aid receipts come first at 00, followed by cash, credit card, cheques, bank
     * transfers and reallocations; any other payment takes 06.
     */
    private String getPaymentSortOrder(int code) {
        switch (code) {
            case Transaction.PAYMENT_CASH:
                return "01";
            case Transaction.PAYMENT_CHEQUE:
                return "03";
            case Transaction.PAYMENT_BANK_TRANSFER:
                return "04";
            case Transaction.PAYMENT_MEDICAL_AID:
                return "00";
            case Transaction.PAYMENT_CC:
                return "02";
            case Transaction.PAYMENT_REALLOCATION:
                return "05";
        }
        return "06";
    }

    /**
     * Mirrors the bill-item codes so that a reversal sorts at the same position as the item it
     * reverses, e.g. consultation reversals at 01.
     */
    private String getJournalSortOrder(int code,int code2) {
        switch (code) {
            case BillItem.TYPE_CONSULTATION:
                return "01";
            case BillItem.TYPE_PROCEDURE:
                return "02";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
                return "08";
            case BillItem.TYPE_MATERIAL:
                return "04";
            case BillItem.TYPE_ACUTE_SCRIPT:
                return "05";
            case BillItem.TYPE_CHRONIC_SCRIPT:
                return "06";
            case BillItem.TYPE_MODIFIER:
                if (code2 == BillItem.TYPE_PROCEDURE)
                    return "03";
                else if (code2 == BillItem.TYPE_ANAESTHETIC_PROCEDURE)
                    return "08";
                else
                    return "03";
            case BillItem.TYPE_FEE:
                return "07";
            case BillItem.TYPE_DEBIT_NOTE:
                return "13";
            case BillItem.TYPE_INTEREST:
                return "16";
            default:
                return "OTHER";
        }
    }

    /**
     * Fills the eleven positional arguments of a named SQL template, and their order must match
     * the template's placeholders. The practice id and both dates go through
     * SQLUtils.valueToParam, while the grouping fragments are spliced in as raw SQL text. Before
     * modifyDesign has run, the fragments hold their NULL defaults and empty strings.
     */
    @Override
    protected String getQueryString() {
    	int i=-1;
        Object[] params = new Object[11];
        params[++i] = SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()));
        params[++i] = SQLUtils.valueToParam(reportDate);
        params[++i] = SQLUtils.valueToParam(reportEndDate);
        params[++i] = pGroupBySQL;
        params[++i] = pOrderBySQL;
        params[++i] = pDrFieldSQL;
        params[++i] = pVenueFieldSQL;
        params[++i] = pOperaterFieldSQL;
        params[++i] = pBillInfoTableSQL;
        params[++i] = pVenueTableSQL;
        params[++i] = pOperatorTableSQL;
    	// Any practitioner level selects the doctor-keyed template; otherwise the transaction
    	// template is used.
    	if(byDoctor) {
    		return Strings.formatString("DetailedPeriodEndReport.getQueryString", params);
    	}
    	else {
    		return Strings.formatString("DetailedPeriodEndReport.getTranQuery", params);
    	}
        
    }
    
    /**
     * Applies the user's grouping and page options: it builds the grouping SQL, sets the per-level
     * flags, publishes them as parameters and sets page breaks on the design's groups. The design
     * must define at least four groups, because indexes 0 to 3 are used without a length check.
     */
    public void modifyDesign(JasperDesign design) {
    	if (selectedGroups != null)
    		setGrouping();
    	
        // The flags are cleared first so that they reflect only the current checkboxes.
        showTotals1 = false;
        newPage1 = false;
        showTotals2 = false;
        newPage2 = false;
        showTotals3 = false;
        newPage3 = false;
        
        if(selectedCheckBoxes != null) {
            for (String str : selectedCheckBoxes) {

                // Checkbox ids are GRPCB plus a level index from 0 to 2 plus an option, 1 for a
                // new page and 2 for totals; e.g. GRPCB12 turns on totals for level two.
                if (str.equals("GRPCB02")) {
                    showTotals1 = true;
                } else if (str.equals("GRPCB12")) {
                    showTotals2 = true;
                } else if (str.equals("GRPCB22")) {
                    showTotals3 = true;
                } else if (str.equals("GRPCB01")) {
                    newPage1 = true;
                } else if (str.equals("GRPCB11")) {
                    newPage2 = true;
                } else if (str.equals("GRPCB21")) {
                    newPage3 = true;
                }
            }
        }
        parameters.put("showTotals1", showTotals1);
        parameters.put("showTotals2", showTotals2);
        parameters.put("showTotals3", showTotals3);
        // The fourth level has no checkbox, so its totals and page break are always off.
        parameters.put("showTotals4", false);
        parameters.put("newPage1", newPage1);
        parameters.put("newPage2", newPage2);
        parameters.put("newPage3", newPage3);
        parameters.put("newPage4", false);
        // The summary goes on a new page only when a first-level grouping label longer than one
        // character was chosen.
        parameters.put("summaryOnNewPage", keyLabel1!=null && keyLabel1.length()>1);


        //Set summary band to new page
        design.setSummaryNewPage(true);
        
        // Design groups 0 to 2 follow grouping levels one to three, with each flag read back from
        // the parameter map as a boolean. Group 3 never starts a new page.
        JRGroup[] groups = design.getGroups();
        //Changes JRDesign properties of the groups
        if (SQLUtils.fieldToBoolean(parameters.get("newPage1"))) {
	        groups[0].setStartNewPage(true);
        }
        else {
	        groups[0].setStartNewPage(false);
        }
	    if (SQLUtils.fieldToBoolean(parameters.get("newPage2"))) {
	        groups[1].setStartNewPage(true);
	    }
	    else {
	        groups[1].setStartNewPage(false);
	    }
	    if (SQLUtils.fieldToBoolean(parameters.get("newPage3"))) {
	        groups[2].setStartNewPage(true);
	    }
	    else {
	        groups[2].setStartNewPage(false);
	    }
	    
	    groups[3].setStartNewPage(false);
    }
    
    
    /**
     * Turns up to three selected group names into SQL fragments. The first level assigns the GROUP
     * BY and ORDER BY prefixes and later levels append to them, each piece ending in a comma so
     * the template can continue the list. Example: Venue then Practitioner gives a GROUP BY prefix
     * of 'V.NAME,B.DOCTORID,' and an ORDER BY of 'VENUE nulls first,DRID nulls first,' followed by
     * the chosen ordering columns, with byDoctor true. Any other name sets the label but adds no
     * SQL.
     */
    private void setGrouping() {
    	this.byDoctor = false;
    	//Check grouping
        if ( (selectedGroups.length > 0) && (selectedGroups[0] != null)) {
            keyLabel1 = selectedGroups[0];
            if (keyLabel1.equals("Practitioner")) {
                keyValue1 = 1;
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL = "B.DOCTORID,";
                pOrderBySQL = "DRID nulls first,";
                this.byDoctor = true;
            } else if (keyLabel1.equals("Venue")) {
                keyValue1= 2;
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                pGroupBySQL = "V.NAME,";
                pOrderBySQL = "VENUE nulls first,";
            } else if (keyLabel1.equals("Operator")) {
                keyValue1= 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL = "OP.NAME,";
                pOrderBySQL = "OPERATOR nulls first,";
            }
        }
        if ((selectedGroups.length > 1) && (selectedGroups[1] != null)) {
            keyLabel2 = selectedGroups[1];
            if (keyLabel2.equals("Practitioner")) {
                keyValue2 = 1;
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL += "B.DOCTORID,";
                pOrderBySQL += "DRID nulls first,";
                this.byDoctor = true;
            } else if (keyLabel2.equals("Venue")) {
                keyValue2 = 2;
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                pGroupBySQL += "V.NAME,";
                pOrderBySQL += "VENUE nulls first,";
            } else if (keyLabel2.equals("Operator")) {
                keyValue2 = 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL += "OP.NAME,";
                pOrderBySQL += "OPERATOR nulls first,";
            }
        }
        if ((selectedGroups.length > 2) && (selectedGroups[2] != null)) {
            keyLabel3 = selectedGroups[2];
            if (keyLabel3.equals("Practitioner")) {
                keyValue3 = 1;
                pDrFieldSQL = "B.DOCTORID ";
            	pGroupBySQL += "B.DOCTORID,";
                pOrderBySQL += "DRID nulls first,";
                this.byDoctor = true;
            } else if (keyLabel3.equals("Venue")) {
                keyValue3 = 2;
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                pGroupBySQL += "V.NAME,";
                pOrderBySQL += "VENUE nulls first,";
            } else if (keyLabel3.equals("Operator")) {
                keyValue3 = 3;
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL += "OP.NAME,";
                pOrderBySQL += " OPERATOR nulls first,";
            }
        }

        //Check Checkboxes
        boolean orderByDate = false;
        boolean orderByAcc = false;
        for (String str : selectedCheckBoxes) {
            if (str.equals("Order by Date")) {
                orderByDate = true;
            } else if (str.equals("Order by Account No.")) {
                orderByAcc = true;
            }
        }
        
        //Add on order by clauses
        if (orderByDate) {
            pOrderBySQL += " TYPEA nulls first, ORDERDATE NULLS FIRST, SUBTYPEA nulls first";
        } else if (orderByAcc) {
            pOrderBySQL += " TYPEA nulls first, ACCOUNTID NULLS FIRST, SUBTYPEA nulls first, ORDERDATE NULLS FIRST";
        } else {
            pOrderBySQL += " TYPEA nulls first, CODE NULLS FIRST, SUBTYPEA NULLS FIRST, ORDERDATE NULLS FIRST";
        }
        
        setSortType(DetailsDataSource.SORT_TYPE_QUERY_ORDER);
        
        // Both joins hang off BILL_INFO aliased I, so either branch sets the same bill-info join
        // before adding its own table.
        if (!pVenueFieldSQL.equals(",NULL")) {
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
            pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
        } 
        if (!pOperaterFieldSQL.equals(",NULL")) {
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
            pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
        } 
    }
    
    /**
     * Both balance queries use one template that takes the practice id and a date. The opening
     * balance is taken at the report start date.
     */
    protected String getOpeningBalQuery() {
    	return Strings.formatString("PeriodEndReport.getOpeningBalQuery", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportDate));
    }
    
    /**
     * Same template as the opening balance, evaluated at reportEndDate.
     */
    protected String getClosingBalQuery() {
    	return Strings.formatString("PeriodEndReport.getOpeningBalQuery",SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportEndDate));
    }
    
    /**
     * Advances the inherited cursor. For each new row it sets the per-row amount and VAT,
     * classifies the row, and feeds the running totals, the inherited summary and detail lines,
     * and the per-grouping sub data source. The totals are never reset here, so one instance
     * serves a single pass over the rows.
     */
    @Override
    public boolean next() throws JRException {
		boolean next = super.next();
		if (next) {
            int subType = SQLUtils.fieldToInt(records[row][2]);
            qty = 1;
            
            amt = records[row][7] == null ? 0 : SQLUtils.fieldToDouble(records[row][7]);
            
            // VAT is read before getKeyGroup because several journal branches depend on whether it
            // is NaN.
            vat = SQLUtils.nullableFieldToDouble(records[row][8]);
            
			String keyGroup = getKeyGroup();
	        // Groups A to D count towards both vatable and nett turnover; e.g. a 100 consultation
	        // keyed 'A|01Consultations' adds 100 to each.
	        if(keyGroup.startsWith(GROUP_INCOME) || keyGroup.startsWith(GROUP_INCOME_JOURNALS) || keyGroup.startsWith(GROUP_DISCOUNTS_WRITEOFFS) || keyGroup.startsWith(GROUP_DISCOUNTS_WRITEOFFS_JOURNALS)) {
	            vatableTurnover += SQLUtils.fieldToDouble(amt);
	            nettTurnover += SQLUtils.fieldToDouble(amt);
            }
	        else if(!keyGroup.startsWith(GROUP_RECEIPTS) && !keyGroup.startsWith(GROUP_RECEIPT_JOURNALS) && (keyGroup.startsWith(GROUP_OTHER) || keyGroup.startsWith(GROUP_OTHER_JOURNALS))) {
	        	// Groups G and H add to nett turnover only, and receipts touch no turnover total.
	        	// Example: a 20 interest bill keyed 'G|16Interest' adds 20 to nett turnover and to
	        	// interest, but nothing to vatable turnover.
	        	nettTurnover += SQLUtils.fieldToDouble(amt);
	
	            // Only H rows feed otherJournals. The interest and debit-note tests below apply to
	            // both G and H rows by subtype.
	            if(keyGroup.startsWith(GROUP_OTHER_JOURNALS))
	            	otherJournals += SQLUtils.fieldToDouble(amt);
	            
                // interest
                if (subType == BillItem.TYPE_INTEREST)
                    interest += SQLUtils.fieldToDouble(amt);
                // debit notes
                if (subType == BillItem.TYPE_DEBIT_NOTE)
                	debitNotesNoVat += SQLUtils.fieldToDouble(amt);
	        }
	        
	        // Passes the key, a quantity of 1, the amount and the VAT to the inherited summary.
	        addAmount(keyGroup, qty, amt, vat);
	        
	        addGroupAmounts(keyGroup);
	        addDetailLine(keyGroup, records[row], row);
		}
		
		return next;
	}
    

    /**
     * Classifies the current row into one of the eight groups and returns the prefix, sort code
     * and description joined, e.g. 'E|00Medical Aid' for a medical aid receipt. Branches are
     * tested in order and the first match wins, so a later branch only sees rows the earlier ones
     * rejected. It reads the vat field, so next() must set it first.
     */
    private String getKeyGroup() {
        int type = SQLUtils.fieldToInt(records[row][1]); 
        int subType = SQLUtils.fieldToInt(records[row][2]);
        int subType2 = SQLUtils.fieldToInt(records[row][15]);
        int code = SQLUtils.fieldToInt(records[row][16]);
        int code2 = SQLUtils.fieldToInt(records[row][20]);

        // Income takes every bill except interest and no-VAT debit notes. Income journals take
        // bill reversals, plus credit journals and journal reversals that carry VAT, excluding
        // interest and no-VAT debit notes. Write-offs come next, then discount reversals and
        // bad-debt journals with VAT.
        String keyGroup = null;
        
		//	Income
        if (((type == Transaction.TYPE_BILL) && subType != BillItem.TYPE_INTEREST && code != Transaction.BILL_DEBIT_NOTE_NO_VAT))
			keyGroup = GROUP_INCOME + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
        
		//	Income journals
        else if (type == Transaction.TYPE_JOURNAL && ((code == Transaction.JOURNAL_BILL_REVERSAL) || (code == Transaction.JOURNAL_CREDIT) && !vat.isNaN() || (code == Transaction.JOURNAL_REVERSAL) && !vat.isNaN()) && (subType != BillItem.TYPE_INTEREST) && (code2 != Transaction.BILL_DEBIT_NOTE_NO_VAT))
			keyGroup = GROUP_INCOME_JOURNALS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
	        
		//	Discounts/writeoff
        else if (type == Transaction.TYPE_WRITEOFF)
			keyGroup = GROUP_DISCOUNTS_WRITEOFFS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
        
        else if ( (type == Transaction.TYPE_JOURNAL) && (code == Transaction.JOURNAL_DISCOUNT_REVERSAL || (code == Transaction.JOURNAL_BAD_DEBT) && !vat.isNaN()) )
        	keyGroup = GROUP_DISCOUNTS_WRITEOFFS_JOURNALS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
        //Receipts
        else if ((type == Transaction.TYPE_PAYMENT)) {       
        	// Receipts take every payment; receipt journals take RD cheque and payment-reversal
        	// journals.
        	keyGroup = GROUP_RECEIPTS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
        } else if ((type == Transaction.TYPE_JOURNAL && code == Transaction.JOURNAL_RD_CHEQUE) || (type == Transaction.TYPE_JOURNAL && code == Transaction.JOURNAL_PAYMENT_REVERSAL)) { 
        	keyGroup = GROUP_RECEIPT_JOURNALS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
		//	other
        } else if ((type == Transaction.TYPE_BILL && (subType == BillItem.TYPE_INTEREST)) || (type == Transaction.TYPE_BILL && (subType == BillItem.TYPE_DEBIT_NOTE))) {
           // Bills reaching here are interest bills or bills carrying the no-VAT debit-note code;
           // of those, the interest and debit-note subtypes land in G. A no-VAT debit note
           // replaces its description with a fixed label.
           keyGroup = GROUP_OTHER + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
           if(code == Transaction.BILL_DEBIT_NOTE_NO_VAT)
        	   keyGroup = GROUP_OTHER + getSortOrder(type, subType, subType2, code2) + "Debit Note No VAT";

         //	All journals
        } else {
	           // Everything left goes to H, including adjustments, debit journals, credit journals
	           // and journal reversals without VAT, and any bill not caught above.
	           keyGroup = GROUP_OTHER_JOURNALS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);
	           if (code == 3 || (code == 1) && vat.isNaN() || (code == 6) && !vat.isNaN())	           	
	        	   keyGroup = GROUP_OTHER_JOURNALS + getSortOrder(type, subType, subType2, code2) + getDescription(type, subType, subType2, code, code2);


         }
        return keyGroup;
	}
    
	/**
	 * Adds the row to the sub data source for its combined group key, creating one the first time
	 * the key appears. The put stores it back in either case.
	 */
	private void addGroupAmounts(String keyGroup) {
		
		// the subreport data source is identified by the combined group key values of the current record
		String groupKey = getGroupKey();
		GroupDetailedPeriodEndReportDataSource groupDS = groupDataSources.get(groupKey);
		if (groupDS == null) {
			groupDS = new GroupDetailedPeriodEndReportDataSource();
		}
		
		groupDS.addDetailLine(keyGroup, records[row], row);
		
		groupDataSources.put(groupKey, groupDS);
	}

	/**
	 * Concatenates the current row's doctor id, venue or operator for each active level, in level
	 * order and with no separator. Example: venue 'Main' then doctor 12 gives 'Main12'. With no
	 * grouping, every row gets the same key and therefore one shared sub data source.
	 */
	private String getGroupKey() {
		String gKey = "";
		if (keyValue1==1 ) {	// by doctor
			gKey += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue1==2) {	// by venue
			gKey += SQLUtils.fieldToString(records[row][17]);
		}
		else if (keyValue1==3) {	// by operator
			gKey += SQLUtils.fieldToString(records[row][18]);
		}
		
		if (keyValue2==1) {
			gKey += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue2==2) {
			gKey += SQLUtils.fieldToString(records[row][17]);
		}
		else if (keyValue2==3) {
			gKey += SQLUtils.fieldToString(records[row][18]);
		}
		
		if (keyValue3==1) {
			gKey += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue3==2) {
			gKey += SQLUtils.fieldToString(records[row][17]);
		}
		else if (keyValue3==3) {
			gKey += SQLUtils.fieldToString(records[row][18]);
		}
		return gKey;
	}
	

  
}
