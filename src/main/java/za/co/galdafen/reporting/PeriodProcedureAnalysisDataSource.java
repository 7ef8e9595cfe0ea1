/*
 * Supplies rows for a procedure analysis report over one practice and a date range, together with
 * a grand total computed over every row. Construction turns the chosen check-box labels into
 * grouping flags, writes them into the report parameters and loads account type descriptions.
 * getQueryString turns the flags into grouping, ordering and select fragments for one of two named
 * query templates. getFieldValue maps field names to columns of the inherited records at the
 * current row, and bill reversals count negatively in quantity, amount and total.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.utils.Utils;

public class PeriodProcedureAnalysisDataSource extends ReportDataSource {
    
    private Date reportDate, reportEndDate;
   
    private boolean byDoctor = false;
    private boolean byType = false;
    private boolean byVenue = false;
    private boolean byOperator = false;
    private boolean byRefDr = false;
    
    private boolean byDateOfService = false;

    private String[] selectedCheckBoxes;
    private Map<Integer, String> typeDescriptions;
    
    /**
     * Every comparison uses equalsIgnoreCase, so this upper-case spelling still matches other
     * casings of the type text.
     */
    private final static String TYPE_BILL_REVERSAL = "BILL REVERSAL";
    /**
     * NaN marks the total as not yet computed. The first "total" request fills it and later
     * requests reuse it, so the records must be in place before then.
     */
    private double total = Double.NaN;
    
    public PeriodProcedureAnalysisDataSource(Date reportDate, Date reportEndDate, Map<String, Object> parameters, String[] selectedCheckBoxes) {
        
        // parameters must be non-null and writable, because initialise adds the flag entries to
        // it.
        this.parameters = parameters;
        this.reportDate = Utils.cloneDate(reportDate);
        this.reportEndDate = Utils.cloneDate(reportEndDate);
        this.selectedCheckBoxes = selectedCheckBoxes;
        
        initialise();
    }
    
    private void initialise() {
    
        // Labels must match exactly; unknown labels are ignored.
        for(String s : selectedCheckBoxes) {
            if(s.equals("by Doctor")) byDoctor = true;
            else if(s.equals("by Venue")) byVenue = true;
            else if(s.equals("by Operator")) byOperator = true;
            else if(s.equals("by RefDr")) byRefDr = true;
            else if(s.equals("by Account Type")) byType = true;
            else if(s.equals("by Date of Service")) byDateOfService = true;    
        }
        
     // The venue, operator and referring-doctor flags are Boolean values, while byDoctor and
     // byType are the strings "true" and "false".
     parameters.put("byVenue", byVenue);
     parameters.put("byOperator", byOperator);
     parameters.put("byRefDr", byRefDr);
     if (byDoctor)
      parameters.put("byDoctor", "true");
     else
      parameters.put("byDoctor", "false");

     if (byType)
      parameters.put("byType", "true");
     else
      parameters.put("byType", "false");

    
    // Builds the code-to-description map that typeName reads.
    AccountTypes.Types[] types = AccountTypes.getTypes();
    typeDescriptions = new HashMap<Integer, String>(types.length);
    
    for(int i = 0; i < types.length; i++) {
        typeDescriptions.put(types[i].code, types[i].description);
    }

    }
    
    @Override
    protected String getQueryString() {
       // Each chosen grouping adds a grouping column, a "nulls first" order key and a real select
       // column in place of NULL. For example, with byType and byRefDr only, grouping is
       // "TD.DESCRIPTION,I.TYPE,B.REFDOCTORID," and drType and drRefDr become ",I.TYPE " and
       // ",B.REFDOCTORID ".
       String grouping = "";
       String order = "";
       String drGroup = "NULL ";
       String drType = ",NULL ";
       String drVenue = ",NULL ";
       String drOperator = ",NULL ";
       String drRefDr = ",NULL ";

       if (byDoctor) {
        grouping += "B.DOCTORID,";
        order += "DRID nulls first,";
        drGroup = "B.DOCTORID ";
       }
              
       // Date-of-service mode leaves the description out of grouping and order and picks the DOS
       // template below.
       if(byDateOfService == true)
     {
       grouping += "";
    order  += "";
     }
     else
     {
       grouping += "TD.DESCRIPTION,";
       order += "DESCRIPTION nulls first,";
     }

       if(byType) {
        grouping += "I.TYPE,";
        order += "TYPE nulls first,";
        drType = ",I.TYPE ";
       }

       if(byVenue) {
        grouping += "V.NAME,";
        order += "VENUE nulls first,";
        drVenue = ",V.NAME AS VENUE ";
       }
       
       if(byOperator) {
        grouping += "OP.NAME,";
        order += "OPERATOR nulls first,";
        drOperator = ",OP.NAME AS OPERATOR ";
       }
       
       if (byRefDr) {
        grouping += "B.REFDOCTORID,";
        order += "REFDOCTORID nulls first,";
        drRefDr = ",B.REFDOCTORID ";
       }
       
        // The template takes these values by position, with the practice id and both dates first,
        // so this order must match its placeholders.
        Object[] queryParams = new Object[] {
            SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
            SQLUtils.valueToParam(reportDate),
            SQLUtils.valueToParam(reportEndDate),
            grouping,
            order,
            drGroup,
            drType,
            drVenue,
            drOperator,
            drRefDr
        };

  if(byDateOfService == true)
      return Strings.formatString("PeriodProcedureAnalysisDOSReport.getQueryString", queryParams);
  else
      return Strings.formatString("PeriodProcedureAnalysisReport.getQueryString", queryParams);

    }
    

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        
        if(field.getName().equals("total")) {
            
            // computed once over all records, subtracting bill reversals
            if(Double.isNaN(total)) {
                // Each row adds its column-4 amount, or subtracts it when column 6 is a bill
                // reversal, and then the sum is divided by 100; the per-row amount field is not
                // divided. For example, rows of 10000 and 2500, where the second is a reversal,
                // give (10000 - 2500) / 100 = 75.0.
                total = 0;
                for(int i = 0; i < records.length; i++) {
                    // Bill reversals are subtracted from the total, like the per-row amount,
                    // which negates them.
                    if(!SQLUtils.fieldToString(records[i][6]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                        total += SQLUtils.fieldToDouble(records[i][4]);
                    else
                        total -= SQLUtils.fieldToDouble(records[i][4]);
                }
                
                total /= 100d;
            }

            return total;
        }
        if(field.getName().equals("DoctorName")) {
            
            Doctor doctor = null;
            
            // A null doctor id, or an id with no doctor found, falls back to the practice label.
            if(records[row][0] != null)
                doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
            
            return doctor == null ? "Practice / Praktyk" : doctor.getName();
        }
        
        if(field.getName().equals("code")) return  records[row][1]; 
        if(field.getName().equals("description")) return  records[row][2]; 
        if(field.getName().equals("qty")) {
            
            // The type text in column 6 decides the sign, and a null quantity counts as 0, so a
            // stored 2 on a bill reversal gives -2.
            int mul = 1;
            if(SQLUtils.fieldToString(records[row][6]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
             
            return mul * SQLUtils.fieldToInt((records[row][3]==null?0:records[row][3]));
        }
        
        if(field.getName().equals("amount")) {
            
            // The same sign rule applies to the column-4 amount.
            int mul = 1;
            if(SQLUtils.fieldToString(records[row][6]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
             
            return mul * SQLUtils.fieldToDouble(records[row][4]);
        }  
        
        if(field.getName().equals("byType")) {
            return byType;
        }
        
        if(field.getName().equals("typeName")) {
            
            if(!byType) {
                return null;
            }
            
            // Column 5 must hold integer text; a code missing from the account types gives null.
            if(records[row][5] == null) return null;
            else {
                int code = Integer.parseInt(records[row][5].toString());
                return typeDescriptions.get(code);
            }
        }
        
        if(field.getName().equals("byType")) {
            return byType;
        }

        // Columns 6 to 9 hold the type text, venue, operator and referring doctor id. Without an
        // indicator column they sit one position lower than in the place-of-service data source.
        if(field.getName().equals("tranDesc")) return records[row][6];         
        if(field.getName().equals("venue")) return records[row][7];
        if(field.getName().equals("operator")) return records[row][8];
        if(field.getName().equals("refDrId")) return records[row][9];
        if(field.getName().equals("referringDoctor")) {
            ReferringDoctor refDoctor = null;
            
            // A null id, or no referring doctor found, gives a null name.
            if (records[row][9] != null) {
                try {
                    refDoctor = ReferringDoctor.getReferringDoctor(SQLUtils.fieldToLong(records[row][9]));
                } catch(CacheException ce) {
                    return new JRException(ce);
                }
            }
            
            return refDoctor == null ? null : refDoctor.getName();
        }
        
        return null;
    }
}
