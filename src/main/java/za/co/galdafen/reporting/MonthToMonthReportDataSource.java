/*
 * Builds the rows of a monthly totals report from one SQL query over the practice's transactions
 * between reportDate and reportEndDate, optionally split by practitioner, venue and operator. The
 * constructor and setGrouping turn the chosen groupings into SQL fragments, and getQueryString
 * places those fragments into a named query template. modifyDesign applies the page-break and
 * totals options to the JasperReports design. Each call to next sorts the current row into a
 * lettered key, adds its quantity, amount and VAT to this source and to a sub data source for that
 * row, and updates running turnover totals. getFieldValue returns those totals, doctor details,
 * lazily queried opening and closing balances, and the current row's sub data source.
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
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * Uses records, row and parameters from PeriodEndReportDataSource; records is read as a
 * row-by-column array and row as the index of the current row once next has run.
 */
public class MonthToMonthReportDataSource extends PeriodEndReportDataSource{

    private Date reportDate;
    private Date reportEndDate;
    /**
     * NaN marks the balances as not yet fetched; the first request for the openingBal field
     * queries both balances and sets movement and closingBal from them.
     */
    double openingBal = Double.NaN;
    double movement = 0.0;
    double closingBal = 0.0;
    private String[] selectedGroups;
    private String[] selectedCheckBoxes;
    private static final String PRACTICE = "Practice";
    /**
     * amt, vat and qty hold the current row's values; next sets them and addToDataSources reads
     * them, so they are valid only for the row last read.
     */
    private double amt = 0.0;
    private Double vat = 0.0;
    private int qty = 0;

    /**
     * These are running sums over the rows already passed by next, so a field read returns the
     * total up to the current row, not the grand total.
     */
    private double vatableTurnover = 0.0;
    private double debitNotesNoVat = 0.0;
    private double interest = 0.0;
    private double nettTurnover = 0.0;
    
    /**
     * Every key starts with one of these prefixes, then a two-digit sort code, then a description,
     * e.g. a consultation bill gives "A|01Consultations"; compared as strings, keys order by
     * letter A to H first.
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
     * Holds one sub data source per key built from column 0, column 12 and the doctor id;
     * addToDataSources fills it and the groupDataSource field reads it with the same key.
     */
    private HashMap<String, GroupPeriodEndReportDataSource> groupDataSources =
            new HashMap<String, GroupPeriodEndReportDataSource>();
    /**
     * Names of the chosen grouping levels, taken from selectedGroups; a keyLabel1 longer than one
     * character puts the summary on a new page.
     */
    private String keyLabel1;
    private String keyLabel2;
    private String keyLabel3;
    
    /**
     * modifyDesign resets these flags and then sets them from the checkbox codes on each call.
     */
    private boolean newPage1 = false;
    private boolean newPage2 = false;
    private boolean newPage3 = false;

    private boolean showTotals1 = false;
    private boolean showTotals2 = false;
    private boolean showTotals3 = false;
    
    //Group by sql strings
    String pDrFieldSQL = "NULL ";
    /**
     * setGrouping tests pDrFieldSQL against its default "NULL " to find out whether practitioner
     * grouping is already on, so that default text has to stay exactly as written.
     */
    String pVenueFieldSQL = ",NULL ";
    String pOperaterFieldSQL = ",NULL ";
    String pVenueTableSQL = "";
    String pOperatorTableSQL = "";    
    String pBillInfoTableSQL = "";    
    String pOrderBySQL = ""; 
    String pGroupBySQL = ""; 
    
    //Constructor for Month to Month report
    public MonthToMonthReportDataSource(Map<String, Object> parameters,
            String[] selectedGroups, String[] selectedCheckBoxes) {
        // The caller's parameters map is stored and written into: the constructor adds title,
        // Incomplete, practiceName, showGraphs and byDoctor, and modifyDesign adds the page and
        // totals flags.
        this.parameters = parameters;
        this.reportDate = (Date) parameters.get("reportDate");
        this.reportEndDate = (Date) parameters.get("reportEndDate");
        this.selectedGroups = selectedGroups;
        this.selectedCheckBoxes = selectedCheckBoxes;
        // period must be present as an Integer, because unboxing a missing value throws
        // NullPointerException; only period 3 sets a title, and any other value leaves both titles
        // empty.
        int period  = (Integer) parameters.get("period");
        String title = "";
        String titleAfrikaans = "";

        switch(period){
            case 3:
                title = "Monthly Totals ";
                titleAfrikaans = "\n Maandlikse Totale ";
                break;
        }

        
        // The heading is built from the period and both dates; only its title and incomplete flag
        // are passed on to the report.
        FormatReportHeading formatReportHeading = new FormatReportHeading(title, titleAfrikaans, period, reportDate, reportEndDate);

        // Checkbox labels are matched exactly with equals, so "Show Graphs" has to match in
        // spelling and case.
        Boolean showGraphs = false;
        for(String selectedCheckBox : selectedCheckBoxes){
            if (selectedCheckBox.equals("Show Graphs")){
                showGraphs = true;
                break;
            }
        }
        
        // This flag is stored as the byDoctor parameter before setGrouping runs, and setGrouping
        // reads it back when a venue or operator first level is chosen.
        Boolean byPractitioner = false;

        // "By Practitioner" sets the practitioner GROUP BY and ORDER BY before setGrouping runs,
        // and a first-level grouping then replaces those fragments, keeping the practitioner in
        // the GROUP BY and first in the ORDER BY.
        for(String selectedCheckBox : selectedCheckBoxes){
            if (selectedCheckBox.equals("By Practitioner")){
                byPractitioner = true;
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
                pOrderBySQL = pOrderBySQL + "DRID nulls first,";
                
                break;
            }
        }
        
        this.parameters.put("title", formatReportHeading.getTitle());
        this.parameters.put("Incomplete", formatReportHeading.getIncomplete());
        this.parameters.put("practiceName", Practice.getInstance().getName());
        this.parameters.put("showGraphs", showGraphs);
        this.parameters.put("byDoctor", byPractitioner);

        
        // With no groups selected, only the practitioner fragments from the checkbox, if any,
        // reach the query.
        if(selectedGroups != null){
            setGrouping();
        }

    }
    
    @Override
    public Object getFieldValue(JRField jRField) throws JRException {
        
        return getFieldValue(jRField, row);
    }
    
    
    /**
     * Dispatches on the field name; a name that none of the branches matches falls through and
     * returns null.
     */
    private Object getFieldValue(JRField jRField, int row) throws JRException {

        if(jRField.getName().equals("year")){
            // Column 11 is read as the year number and column 12 is passed through unchanged as
            // the month.
            return SQLUtils.fieldToInt(records[row][11]);
        }
        if(jRField.getName().equals("month")){
            return records[row][12];
        }


        if(jRField.getName().equals("groupDataSource")){
            // The key has to be built exactly as in addToDataSources. With doctor id 7 it is the
            // text of column 0, then column 12, then 7; without a doctor the suffix is
            // Long.MIN_VALUE, -9223372036854775808.
            String key = SQLUtils.fieldToString(records[row][0]) + 
                    SQLUtils.fieldToString(records[row][12]) + 
                    Long.MIN_VALUE;
            if (records[row][0] != null){
                key = (SQLUtils.fieldToString(records[row][0]) +
                    SQLUtils.fieldToString(records[row][12]) + 
                    SQLUtils.fieldToLong(records[row][0]));
            }

            return groupDataSources.get(key);
        }
        // These four totals are updated in next, so the value returned depends on how far next has
        // read.
        if(jRField.getName().equals("vatableTurnover")){
            return vatableTurnover;
        }
        if(jRField.getName().equals("interest")){
            return interest;
        }
        if(jRField.getName().equals("debitNotesNoVat")){
            return debitNotesNoVat;
        }
        if(jRField.getName().equals("nettTurnover")){
            return nettTurnover;
        }
        // Without a doctor id this branch returns nothing and the field falls through to the final
        // null; an unknown id also gives null.
        if(jRField.getName().equals("MPNo")){
            if (records[row][0] != null){
                
                Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
                return (doctor == null ? null : doctor.getMpNumber());
            }
        }
        // Rows without a doctor id, or with an id that Doctor.getDoctor does not find, are
        // labelled with the PRACTICE constant.
        if(jRField.getName().equals("DoctorName")){
            if (records[row][0] != null){
                Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
                return (doctor == null ? PRACTICE : doctor.getName());
            }
            return PRACTICE;
        }

        // The balance queries run only once, on the first request for openingBal; after that
        // openingBal is no longer NaN and the cached value is returned.
        if(jRField.getName().equals("openingBal")){
            if(Double.isNaN(openingBal)){
                
                try{
                    // Each scalar result is turned into text and parsed with
                    // Utils.stringToDecimal; a ParseException or CacheException from either query
                    // stops report filling as a JRException.
                    openingBal = Utils.stringToDecimal(
                            CacheManager.executeScalar(getOpeningBalQuery()).toString());

                    closingBal = Utils.stringToDecimal(
                            CacheManager.executeScalar(getClosingBalQuery()).toString());

                }catch(ParseException ex){
                    throw new JRException(ex);
                }catch(CacheException ex){
                    throw new JRException(ex);
                }
                 

                // movement and closingBal are set only here, so they read 0.0 until the openingBal
                // field has been requested once.
                movement = closingBal - openingBal;
            }            
            return openingBal;
        }
        
        
        if(jRField.getName().equals("movement")){
            return movement;
        }
        
        if(jRField.getName().equals("closingBal")){
            return closingBal;
        }
        return null;
    }

    /**
     * Always reads column 5 for the given row; the column argument only decides the sign, and any
     * value other than 5 returns the absolute value, e.g. -12.5 becomes 12.5.
     */
    public double getTotal(int column, int row) {
        double d = SQLUtils.fieldToDecimal(records[row][5]);
        if(column != 5){
            d = Math.abs(d);
        }
        return d;
    }
    
    /**
     * getKeyGroup passes the column-7 value as the fourth argument and column 10 as the fifth, so
     * write-off kind and journal subtype come from the fourth position and only bill reversals use
     * the fifth.
     */
    private String getDescription(int recType, int tranType, int payType, int bTDType, int wdType){
        switch(recType){
            case Transaction.TYPE_BILL:
                return getBillItemDesc(tranType, payType);
            case Transaction.TYPE_WRITEOFF:
                return getWriteOffDesc(bTDType);
            case Transaction.TYPE_PAYMENT:
                return getPaymentDesc(tranType);
            case Transaction.TYPE_JOURNAL:
                // Journals are named from their subtype alone, except bill reversals, which are
                // named by the reversed item type.
                if (bTDType == Transaction.JOURNAL_DEBIT){
                    return "Debit Journal";
                }else if (bTDType == Transaction.JOURNAL_CREDIT){
                    return "Credit Journal";
                }else if (bTDType == Transaction.JOURNAL_BILL_REVERSAL){
                    
                    return getJournalDesc(tranType, payType, wdType);
                }else if (bTDType == Transaction.JOURNAL_RD_CHEQUE){
                    return "RD Cheque";
                }else if (bTDType == Transaction.JOURNAL_PAYMENT_REVERSAL){
                    return "Receipts Reversals";
                }else if (bTDType == Transaction.JOURNAL_DISCOUNT_REVERSAL){
                    return "Discount Reversal";
                }else if (bTDType == Transaction.JOURNAL_BAD_DEBT){
                    return "Bad Debt";
                }else if (bTDType == Transaction.JOURNAL_REVERSAL){
                    return "Journal Reversal";
                }
        }
        // Record types and journal subtypes that none of the branches handles are labelled
        // "OTHER".
        return "OTHER";
    }
    
    private String getWriteOffDesc(int wdType){
        switch(wdType){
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
        }
        return "OTHER";
    }
    
    /**
     * Gives the bill item names with "Reversals" added; for debit notes the wdType argument
     * separates debit notes without VAT from ordinary reversals.
     */
    private String getJournalDesc(int tranType, int payType, int wdType){
        switch(tranType){
            case BillItem.TYPE_CONSULTATION://Consultations
                return "Consultation Reversals";
            case BillItem.TYPE_PROCEDURE://Procedures
                return "Procedure Reversals";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE://Anaesthetic procedures
                return "Anaesthetic Procedure Reversals";
            case BillItem.TYPE_MATERIAL://Materials
                return "Material Reversals";
            case BillItem.TYPE_ACUTE_SCRIPT://Dispensed Acute
                return "Dispensed Acute Script Reversals";
            case BillItem.TYPE_CHRONIC_SCRIPT://Dispensed Chronic
                return "Dispensed Chronic Script Reversals";
            case BillItem.TYPE_MODIFIER://Modifiers
                // payType 1 marks procedure modifiers and 2 anaesthetic modifiers; any other value
                // gives the generic label.
                if(payType == 1){
                    return "Procedure Modifier Reversals";
                }
                if(payType == 2){
                    return "Anaesthetic Modifiers Reversals";
                }
                return "Modifier Reversals";
            case BillItem.TYPE_FEE://Adminfee
                return "Admin Fee Reversals";
            case BillItem.TYPE_DEBIT_NOTE://Debit Notes
                if(wdType == Transaction.BILL_DEBIT_NOTE_NO_VAT){
                    return "Debit Notes Without Vat";
                }else{
                    return "Debit Note Reversals";
                }
            case BillItem.TYPE_INTEREST://Interest
                return "Interest Reversals";
        }
        return "OTHER";
    }    
    
    
    /**
     * getDescription passes the column-2 value here, so the payment method is read from that
     * column and not from column 6.
     */
    private String getPaymentDesc(int payType){
        switch(payType){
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
        }
        return "OTHER";
    }
    

    private String getBillItemDesc(int tranType, int payType){
        switch(tranType){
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
                if(payType == 1){
                    return "Procedure Modifiers";
                }
                if(payType == 2){
                    return "Anaesthetic Modifiers";
                }
                return "Modifiers";
            case BillItem.TYPE_FEE:
                return "Admin Fees";
            case BillItem.TYPE_DEBIT_NOTE:
                return "Debit Notes";
            case BillItem.TYPE_INTEREST:
                return "Interest";
        }
        return "OTHER";
    }

    /**
     * Returns the two-digit code that goes between the group prefix and the description;
     * write-offs and payments use the column-2 value, and journals also use payType.
     */
    private String getSortOrder(int recType, int tranType, int payType, int bTDType){
        switch(recType){
            case Transaction.TYPE_BILL:
                return getBillItemSortOrder(tranType, payType);
            case Transaction.TYPE_WRITEOFF:
                return getWriteOffSortOrder(tranType);
            case Transaction.TYPE_PAYMENT:
                return getPaymentSortOrder(tranType);
            case Transaction.TYPE_JOURNAL:
                return getJournalSortOrder(tranType, payType);
        }
        return "OTHER";
    }
    
    
    /**
     * Anaesthetic procedures and payType 2 modifiers share "08", and payType 1 modifiers share
     * "03" with modifiers of any other payType, so each pair sorts together.
     */
    private String getBillItemSortOrder(int tranType, int payType){

        switch(tranType){
            case BillItem.TYPE_CONSULTATION://Consultations
                return "01";
            case BillItem.TYPE_PROCEDURE://Procedures
                return "02";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE://Anaesthetic procedures
                return "08";
            case BillItem.TYPE_MATERIAL://Materials
                return "04";
            case BillItem.TYPE_ACUTE_SCRIPT://Dispensed Acute
                return "05";
            case BillItem.TYPE_CHRONIC_SCRIPT://Dispensed Chronic
                return "06";
            case BillItem.TYPE_MODIFIER://Modifiers
                if(payType == 1){
                    return "03";
                }
                if(payType == 2){
                    return "08";
                }
                return "03";

            case BillItem.TYPE_FEE://Adminfee
                return "07";
            case BillItem.TYPE_DEBIT_NOTE://Debit Notes
                return "13";
            case BillItem.TYPE_INTEREST://Interest
                return "16";
        }
        return "OTHER";
    }
    
    
    /**
     * Every listed write-off kind shares "00", so inside group C the description alone sets the
     * order; any other value returns "OTHER".
     */
    private String getWriteOffSortOrder(int tranType){
        switch(tranType){
            case Transaction.WRITEOFF://Write Offs
            case Transaction.WRITEOFF_BAD_DEBT://Bad Debts
            case Transaction.WRITEOFF_PATIENT_DISCOUNT://Patient Discounts
            case Transaction.WRITEOFF_MEDICAL_AID_DISCOUNT://Medical Aid Discounts
            case Transaction.WRITEOFF_SETTLEMENT_DISCOUNT://Settlement Discounts
            case Transaction.WRITEOFF_REALLOCATED_DISCOUNT://Reallocated Discounts
            case Transaction.WRITEOFF_FEE_REDUCTION://Fee Reductions
                return "00";
        }
        return "OTHER";
    }    
    
  
    /**
     * Unlike the other sort helpers, unknown payment methods fall to "06" rather than "OTHER",
     * placing them after reallocations; medical aid "00" sorts first.
     */
    private String getPaymentSortOrder(int tranType){
        switch(tranType){
            case Transaction.PAYMENT_CASH: //Cash
                return "01";
            case Transaction.PAYMENT_CHEQUE: //Cheques
                return "03";
            case Transaction.PAYMENT_BANK_TRANSFER: //Bank Transfers
                return "04";
            case Transaction.PAYMENT_MEDICAL_AID: //Medical Aid
                return "00";
            case Transaction.PAYMENT_CC: //Credit Card
                return "02";
            case Transaction.PAYMENT_REALLOCATION: //Reallocations
                return "05";
            default: //catcher
                return "06";
        }
    }   
    
  
    /**
     * Uses the same codes as getBillItemSortOrder, so a reversal line sorts in the same position
     * as the item type it reverses.
     */
    private String getJournalSortOrder(int tranType, int payType){
        switch(tranType){
            case BillItem.TYPE_CONSULTATION://Consultations
                return "01";
            case BillItem.TYPE_PROCEDURE://Procedures
                return "02";
            case BillItem.TYPE_ANAESTHETIC_PROCEDURE://Anaesthetic procedures
                return "08";
            case BillItem.TYPE_MATERIAL://Materials
                return "04";
            case BillItem.TYPE_ACUTE_SCRIPT://Dispensed Acute
                return "05";
            case BillItem.TYPE_CHRONIC_SCRIPT://Dispensed Chronic
                return "06";
            case BillItem.TYPE_MODIFIER://Modifiers
                if(payType == 1){
                    return "03";
                }
                if(payType == 2){
                    return "08";
                }
                return "03";
            case BillItem.TYPE_FEE://Adminfee
                return "07";
            case BillItem.TYPE_DEBIT_NOTE://Debit Notes
                return "13";
            case BillItem.TYPE_INTEREST://Interest
                return "16";
        }
        return "OTHER";
    }     
    
    /**
     * Up to three grouping levels are read in order. The first assigns the GROUP BY and ORDER BY
     * fragments, and the second and third append to them; e.g. Venue then Operator gives
     * "V.NAME,OP.NAME," and "VENUE nulls first,OPERATOR nulls first,".
     */
    private void setGrouping() {

        // A null or missing entry at a level skips that level, and a name other than the three
        // known ones records the label without changing any SQL.
        if (selectedGroups.length > 0 && selectedGroups[0] != null){
            this.keyLabel1 = selectedGroups[0];
            if (keyLabel1.equals("Practitioner")){
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL = "B.DOCTORID,";
                pOrderBySQL = "DRID nulls first,";
            }else if (keyLabel1.equals("Venue")){
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                // The practitioner column set earlier by the checkbox is kept at the front of the
                // GROUP BY when the first level is a venue.
                pGroupBySQL = (pDrFieldSQL.equals("NULL ") ? "" : "B.DOCTORID,") + "V.NAME,";
                // The ORDER BY keeps the practitioner first only when the constructor stored
                // byDoctor as true, so that parameter must already be set when this runs.
                pOrderBySQL = (Boolean.TRUE.equals(parameters.get("byDoctor")) ? "DRID nulls first," : "") + "VENUE nulls first,";
            }else if (keyLabel1.equals("Operator")){
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL = (pDrFieldSQL.equals("NULL ") ? "" : "B.DOCTORID,") + "OP.NAME,";
                pOrderBySQL = (Boolean.TRUE.equals(parameters.get("byDoctor")) ? "DRID nulls first," : "") + "OPERATOR nulls first,";
            }
        }

        // Deeper levels append after the first, so with "By Practitioner" and levels Venue then
        // Operator the GROUP BY becomes "B.DOCTORID,V.NAME,OP.NAME,".
        if (selectedGroups.length > 1 && selectedGroups[1] != null){
            this.keyLabel2 = selectedGroups[1];
            if (keyLabel2.equals("Practitioner")){
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
                pOrderBySQL = pOrderBySQL + "DRID nulls first,";
            }else if (keyLabel2.equals("Venue")){
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                pGroupBySQL = pGroupBySQL + "V.NAME,";
                pOrderBySQL = pOrderBySQL + "VENUE nulls first,";
            }else if (keyLabel2.equals("Operator")){
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL = pGroupBySQL + "OP.NAME,";
                pOrderBySQL = pOrderBySQL + "OPERATOR nulls first,";
            }
        }
        if (selectedGroups.length > 2 && selectedGroups[2] != null){
            this.keyLabel3 = selectedGroups[2];
            if (keyLabel3.equals("Practitioner")){
                pDrFieldSQL = "B.DOCTORID ";
                pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
                pOrderBySQL = pOrderBySQL + "DRID nulls first,";
            }else if (keyLabel3.equals("Venue")){
                pVenueFieldSQL = ",V.NAME AS VENUE ";
                pGroupBySQL = pGroupBySQL + "V.NAME,";
                pOrderBySQL = pOrderBySQL + "VENUE nulls first,";
            }else if (keyLabel3.equals("Operator")){
                pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
                pGroupBySQL = pGroupBySQL + "OP.NAME,";
                pOrderBySQL = pOrderBySQL + "OPERATOR nulls first,";
            }
        }

       if(!pVenueFieldSQL.equals(",NULL")){
            // The venue and operator joins both read alias I, so the BILL_INFO join is set
            // alongside each of them.
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
            pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
        }

       if(!pOperaterFieldSQL.equals(",NULL")){
            pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
            pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
        }

    }

    /**
     * Runs setGrouping again on the fragments the constructor built; the first level assigns its
     * fragments and deeper levels append to the existing ones.
     */
    public void modifyDesign(JasperDesign design) {
 
        if(selectedGroups != null){
            setGrouping();
        }
        
        showTotals1 = false;
        newPage1 = false;
        
        showTotals2 = false;
        newPage2 = false;
        
        showTotals3 = false;
        newPage3 = false;
        
        if (selectedCheckBoxes != null) {
            for (String selectedCheckBox : selectedCheckBoxes) {
                // Codes follow GRPCB plus a level digit 0 to 2 plus an option digit, where 2 shows
                // totals and 1 starts a new page; e.g. GRPCB12 shows totals for level two.
                if (selectedCheckBox.equals("GRPCB02")) {
                    showTotals1 = true;
                } else if (selectedCheckBox.equals("GRPCB12")) {
                    showTotals2 = true;
                } else if (selectedCheckBox.equals("GRPCB22")) {
                    showTotals3 = true;
                } else if (selectedCheckBox.equals("GRPCB01")) {
                    newPage1 = true;
                } else if (selectedCheckBox.equals("GRPCB11")) {
                    newPage2 = true;
                } else if (selectedCheckBox.equals("GRPCB21")) {
                    newPage3 = true;
                }

            }
        }
       
        parameters.put("showTotals1", showTotals1);
        parameters.put("showTotals2", showTotals2);
        parameters.put("showTotals3", showTotals3);
//        This will always be false as groups start from 0,1,2
        parameters.put("showTotals4", false);        
        
        parameters.put("newPage1", newPage1);
        parameters.put("newPage2", newPage2);
        parameters.put("newPage3", newPage3);
//        This will always be false as groups start from 0,1,2
        parameters.put("newPage4", false);        
        
        // The summary goes on a new page only when a first grouping level was chosen and its name
        // is longer than one character.
        parameters.put("summaryOnNewPage", this.keyLabel1 != null && this.keyLabel1.length() > 1);
        
        if (SQLUtils.fieldToBoolean(parameters.get("summaryOnNewPage"))) {
            design.setSummaryNewPage(true);
        } else {
            design.setSummaryNewPage(false);
        }
        
        // The design must define at least four groups, since groups[0] to groups[3] are accessed
        // without a length check.
        JRGroup[] groups = design.getGroups();
        
        // The page-break flags are read back from parameters, so the design follows what was just
        // stored for the report.
        if (SQLUtils.fieldToBoolean(parameters.get("newPage1"))) {
            groups[0].setStartNewPage(true);
        } else {
            groups[0].setStartNewPage(false);
        }
        
        if (SQLUtils.fieldToBoolean(parameters.get("newPage2"))) {
            groups[1].setStartNewPage(true);
        } else {
            groups[1].setStartNewPage(false);
        }
        
        if (SQLUtils.fieldToBoolean(parameters.get("newPage3"))) {
            groups[2].setStartNewPage(true);
        } else {
            groups[2].setStartNewPage(false);
        }
//        This will always be false as groups start from 0,1,2
        
        groups[3].setStartNewPage(false);

    }

    @Override
    protected String getQueryString() {

        // Fills the named template with the practice id and both dates through valueToParam, then
        // the GROUP BY, ORDER BY, select and join fragments, which are passed as plain text.
        return za.co.galdafen.data.Strings.formatString("MonthToMonthReport.getQueryString",
                SQLUtils.valueToParam(Practice.getInstance().getId()),        
                SQLUtils.valueToParam(this.reportDate), 
                SQLUtils.valueToParam(this.reportEndDate),
                pGroupBySQL,
                pOrderBySQL,
                pDrFieldSQL, 
                pVenueFieldSQL,
                pOperaterFieldSQL,
                pBillInfoTableSQL,
                pVenueTableSQL,
                pOperatorTableSQL);
    }

       
    /**
     * The opening balance is taken at reportDate and the closing balance at reportEndDate, and
     * movement is their difference.
     */
    protected String getOpeningBalQuery() {

        return za.co.galdafen.data.Strings.formatString("PeriodEndReport.getOpeningBalQuery",
                SQLUtils.valueToParam(Practice.getInstance().getId()),        
                SQLUtils.valueToParam(this.reportDate));
    }        
    
    protected String getClosingBalQuery() {

        return za.co.galdafen.data.Strings.formatString("PeriodEndReport.getClosingBalQuery",
                SQLUtils.valueToParam(Practice.getInstance().getId()),        
                SQLUtils.valueToParam(this.reportEndDate));
    }     
     
    @Override
    public boolean next() throws JRException {
        // After the parent advances to the next row, this reads that row, classifies it, and adds
        // it to the totals before the report reads its fields.
        boolean hasMoreData = super.next();
        if(hasMoreData){
            int tranType = SQLUtils.fieldToInt(records[row][2]);
            // A null quantity or amount counts as zero, while VAT goes through
            // nullableFieldToDouble; getKeyGroup treats a NaN VAT as a row without VAT.
            qty = records[row][3] == null ? 0 : SQLUtils.fieldToInt(records[row][3]);
            amt = records[row][4] == null ? 0.0 : SQLUtils.fieldToDouble(records[row][4]);
            vat = SQLUtils.nullableFieldToDouble(records[row][5]);
 
            String keyGroup = getKeyGroup();
            
            
            // Groups A to D count toward both vatable and nett turnover, while receipt groups E
            // and F count toward neither.
            if(keyGroup.startsWith(GROUP_INCOME) ||
                    keyGroup.startsWith(GROUP_INCOME_JOURNALS) ||
                    keyGroup.startsWith(GROUP_DISCOUNTS_WRITEOFFS) ||
                    keyGroup.startsWith(GROUP_DISCOUNTS_WRITEOFFS_JOURNALS)){
                vatableTurnover += SQLUtils.fieldToDouble(amt);
                nettTurnover += SQLUtils.fieldToDouble(amt);                
            }
            
            // Groups G and H add only to nett turnover; e.g. a bill interest row of 50.0 is keyed
            // "G|16Interest" and adds 50.0 to nettTurnover and interest.
            if(keyGroup.startsWith(GROUP_OTHER) ||
                    keyGroup.startsWith(GROUP_OTHER_JOURNALS)){
                nettTurnover += SQLUtils.fieldToDouble(amt);
                if(tranType == BillItem.TYPE_INTEREST){
                    interest += SQLUtils.fieldToDouble(amt);
                }
                if(tranType == BillItem.TYPE_DEBIT_NOTE){
                    // Every debit-note row in G or H is added here, whether or not its key took
                    // the no-VAT label.
                    debitNotesNoVat += SQLUtils.fieldToDouble(amt);
                }
            }

            // The current row is added to this source's totals and then to its row's sub data
            // source; addToDataSources reads qty, amt and vat from the fields set above.
            addAmount(keyGroup, qty, amt, vat);
            
            addToDataSources(keyGroup);
        }
        return hasMoreData;
    }
    
    /**
     * Tests run in this order and the first match wins, which matters because several conditions
     * overlap; e.g. a bill interest row fails the first test and reaches group G.
     */
    private String getKeyGroup(){
        int recType = SQLUtils.fieldToInt(records[row][1]);
        int tranType = SQLUtils.fieldToInt(records[row][2]);
        int payType = SQLUtils.fieldToInt(records[row][6]);
        int wdType = SQLUtils.fieldToInt(records[row][7]);
        int bTDType = SQLUtils.fieldToInt(records[row][10]);
        
        String keyGroup;
        
        if(recType == Transaction.TYPE_BILL && 
                tranType != BillItem.TYPE_INTEREST && wdType != Transaction.BILL_DEBIT_NOTE_NO_VAT){
            keyGroup=GROUP_INCOME + getSortOrder(recType, tranType, payType, bTDType) + 
                    getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_JOURNAL && (wdType == Transaction.JOURNAL_BILL_REVERSAL || 
                wdType == Transaction.JOURNAL_CREDIT && !Double.isNaN(vat)|| 
                wdType == Transaction.JOURNAL_REVERSAL && !Double.isNaN(vat)) && 
                tranType != BillItem.TYPE_INTEREST && bTDType != Transaction.BILL_DEBIT_NOTE_NO_VAT){
            // Group B covers bill reversals, plus credit journals and journal reversals that carry
            // VAT, excluding interest and debit notes without VAT.
            keyGroup=GROUP_INCOME_JOURNALS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_WRITEOFF){
            // Group C takes every write-off row, whatever its kind.
            keyGroup=GROUP_DISCOUNTS_WRITEOFFS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_JOURNAL && 
                (wdType == Transaction.JOURNAL_DISCOUNT_REVERSAL || 
                wdType == Transaction.JOURNAL_BAD_DEBT && !Double.isNaN(vat))){
            // Group D covers discount reversals, plus bad-debt journals that carry VAT.
            keyGroup=GROUP_DISCOUNTS_WRITEOFFS_JOURNALS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_PAYMENT){
            // Group E takes every payment row; its sort code and description come from column 2.
            keyGroup=GROUP_RECEIPTS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_JOURNAL && wdType  == Transaction.JOURNAL_RD_CHEQUE ||
                recType == Transaction.TYPE_JOURNAL && wdType == Transaction.JOURNAL_PAYMENT_REVERSAL){
            // Group F covers returned cheques and payment reversals.
            keyGroup=GROUP_RECEIPT_JOURNALS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
        }
        else if(recType == Transaction.TYPE_BILL && tranType == BillItem.TYPE_INTEREST ||
                recType == Transaction.TYPE_BILL && tranType == BillItem.TYPE_DEBIT_NOTE) {
            // Interest and debit-note bills land here; a debit note without VAT gets a fixed label
            // instead of the usual description.
            keyGroup=GROUP_OTHER + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
            if(wdType  == Transaction.BILL_DEBIT_NOTE_NO_VAT){
                keyGroup=GROUP_OTHER + getSortOrder(recType, tranType, payType, bTDType) + "Debit Note No VAT";
            }
            
        }
        else{
            // Anything not matched above, such as debit journals, a bad debt without VAT or an
            // interest reversal, ends in group H.
            keyGroup=GROUP_OTHER_JOURNALS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
            if(wdType == 3 ||
                    wdType == 1 && Double.isNaN(vat) || 
                    wdType == 6 && !Double.isNaN(vat)){
                keyGroup=GROUP_OTHER_JOURNALS + getSortOrder(recType, tranType, payType, bTDType)+getDescription(recType, tranType, payType, wdType, bTDType);
            }
        }
        return keyGroup;
    }
    
    
    /**
     * Finds or creates the sub data source for the current row's key and adds the row's amount to
     * it under the given report key, so rows that share a key build up one source.
     */
    private void addToDataSources(String key){

        // When column 0 is null the suffix is Long.MIN_VALUE; this must match the key built for
        // the groupDataSource field.
        String pKey = SQLUtils.fieldToString(records[row][0]) + 
                SQLUtils.fieldToString(records[row][12]) + 
                Long.MIN_VALUE;
        if (records[row][0] != null){
            pKey = (SQLUtils.fieldToString(records[row][0]) +
                    SQLUtils.fieldToString(records[row][12]) + 
                    SQLUtils.fieldToLong(records[row][0]));
        }
        GroupPeriodEndReportDataSource dataSource = groupDataSources.get(pKey);

        if(dataSource == null){
            dataSource = new GroupPeriodEndReportDataSource();
        }
        dataSource.addAmount(key, qty, amt, vat);

        // Putting the source back on every call is needed for a newly created one and leaves an
        // existing one in place.
        groupDataSources.put(pKey, dataSource);
    }    
    
}
