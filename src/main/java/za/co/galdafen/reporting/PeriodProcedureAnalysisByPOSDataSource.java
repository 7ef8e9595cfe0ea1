/*
 * Supplies rows for a procedure analysis report over one practice and a date range, splitting
 * quantities and amounts into three column sets by a numeric indicator in each row. Construction
 * reads the chosen check-box labels into grouping flags, writes them into the report parameters
 * and loads account type descriptions. getQueryString turns the flags into grouping, ordering and
 * select fragments for one of two named query templates. getFieldValue then maps each field name
 * to a column of the inherited records at the current row, negating bill reversals.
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

public class PeriodProcedureAnalysisByPOSDataSource extends ReportDataSource {
    
    private Date reportDate;
    private Date reportEndDate;

    private boolean byDoctor;
    private boolean byType;
    private boolean byVenue;
    private boolean byOperator;
    private boolean byRefDr;
    
	private boolean byDateOfService = false;

    private String[] selectedCheckBoxes;
    private Map<Integer, String> typeDescriptions;
    
    private final static String TYPE_BILL_REVERSAL = "Bill Reversal";
    
    public PeriodProcedureAnalysisByPOSDataSource(Date reportDate, Date reportEndDate, Map<String, Object> parameters, String[] selectedCheckBoxes) {
        
        this.reportDate = Utils.cloneDate(reportDate);
        this.reportEndDate = Utils.cloneDate(reportEndDate);
        // parameters must be non-null and writable, because initialise adds the flag entries to
        // it.
        this.parameters = parameters;
        this.selectedCheckBoxes = selectedCheckBoxes;
        
        initialise();
    }
    
    private void initialise() {
    
        // Labels must match exactly, case included; any other label is ignored, and a repeated
        // label just sets the same flag again.
        for(String s : selectedCheckBoxes) {
            if(s.equals("by Doctor")) byDoctor = true;
            else if(s.equals("by Venue")) byVenue = true;
            else if(s.equals("by Operator")) byOperator = true;
            else if(s.equals("by RefDr")) byRefDr = true;
            else if(s.equals("by Account Type")) byType = true;
            else if(s.equals("by Date of Service")) byDateOfService = true;    
        }
        
     // The venue, operator and referring-doctor flags are stored as Boolean values, but byDoctor
     // and byType as the strings "true" and "false", so report expressions must test each in its
     // own form.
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

    
    // Builds the lookup from account type code to description that the typeName field uses.
    AccountTypes.Types[] types = AccountTypes.getTypes();
    typeDescriptions = new HashMap<Integer, String>(types.length);
    
    for(int i = 0; i < types.length; i++) {
        typeDescriptions.put(types[i].code, types[i].description);
    }

    }
    
    @Override
    protected String getQueryString() {
       // Each selected grouping appends its column to the grouping list, appends a "nulls first"
       // key to the order list and replaces its NULL select placeholder with the real column.
       // Unselected groupings keep the NULL. For example, with byDoctor and byVenue only, grouping
       // is "B.DOCTORID,TD.DESCRIPTION,V.NAME," and order is "DRID nulls first,DESCRIPTION nulls
       // first,VENUE nulls first,".
       String grouping = "";
       String order = "";
       String jGroup = "NULL ";
       String jType = ",NULL ";
       String jVenue = ",NULL ";
       String jOperator = ",NULL ";
       String jRefDr = ",NULL ";

       if (byDoctor) {
        grouping += "B.DOCTORID,";
        order += "DRID nulls first,";
        jGroup = "B.DOCTORID ";
       }
       // With date of service chosen, the description column is left out of the grouping and
       // order, and the DOS template is used below.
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
        jType = ",I.TYPE ";
       }

       if(byVenue) {
        grouping += "V.NAME,";
        order += "VENUE nulls first,";
        jVenue = ",V.NAME AS VENUE";
       }
       
       if(byOperator) {
        grouping += "OP.NAME,";
        order += "OPERATOR nulls first,";
        jOperator = ",OP.NAME AS OPERATOR ";
       }
       
       if (byRefDr) {
        grouping += "B.REFDOCTORID,";
        order += "REFDOCTORID nulls first,";
        jRefDr = ",B.REFDOCTORID ";
       }
       
        // The template takes these values by position, with the practice id and both dates as SQL
        // parameters first, so this order must match its placeholders.
        Object[] queryParams = new Object[] {
            SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
            SQLUtils.valueToParam(reportDate),
            SQLUtils.valueToParam(reportEndDate),
            grouping,
            order,
            jGroup,
            jType,
            jVenue,
            jOperator,
            jRefDr
        };
        if(byDateOfService == true)
      return Strings.formatString("PeriodProcedureAnalysisByPOSDOSReport.getQueryString", queryParams);
  else
      return Strings.formatString("PeriodProcedureAnalysisByPOSReport.getQueryString", queryParams);

    }
    

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        
        // A null doctor id, or an id with no doctor found, is shown under the practice label.
        if(field.getName().equals("DoctorName")) {
            
            Doctor doctor = null;
            
            if(records[row][0] != null)
                doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
            
            return doctor == null ? "Practice / Praktyk" : doctor.getName();
        }
        
        if(field.getName().equals("code")) return  records[row][1]; 
        if(field.getName().equals("description")) return  records[row][2]; 
        
        if(field.getName().equals("qty")) {

        	// A bill reversal negates the quantity, and a null quantity counts as 0, so a stored 3
        	// on a reversal gives -3. Column 6 picks the column set: these plain fields report
        	// only rows where it is 0, the hosp fields rows where it is 1 and the dayclinic fields
        	// rows where it is 2, and each returns 0 for the other rows.
        	int mul = 1;
            // The type text is matched ignoring case here and in the hospital and day-clinic
            // fields, so the sign agrees between the two sets of columns.
            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
             
            int qty = mul * SQLUtils.fieldToInt((records[row][3]==null?0:records[row][3]));
            if(SQLUtils.fieldToInt(records[row][6]) == 0)
                return qty;
            else
                return 0;

        }
        
        if(field.getName().equals("amount")) {

        	int mul = 1;
            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
             
            // Uses the same sign and split as qty, applied to column 4. For example, a bill
            // reversal of 250 in a row whose column 6 is 0 gives -250 here and 0.00 in the hosp
            // and dayclinic amounts.
            double amount = mul * SQLUtils.fieldToDouble(records[row][4]);
            if(SQLUtils.fieldToInt(records[row][6]) == 0)
                return amount;
            else
                return 0.00;
            
        }  
        
                
        if(field.getName().equals("hospqty")) {
            
    		int mul = 1;
            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
                    
            int qty = mul * SQLUtils.fieldToInt((records[row][3]==null?0:records[row][3]));
            // Only rows whose column 6 is 1 count in the hospital quantity.
            if(SQLUtils.fieldToInt(records[row][6]) == 1) {
                return qty;
            } 
            else
                return 0;
        }   
         
                
        if(field.getName().equals("hospamount")) {
            
    		int mul = 1;
            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
              
            double amount = mul * SQLUtils.fieldToDouble(records[row][4]);
            // Only rows whose column 6 is 1 count in the hospital amount.
            if(SQLUtils.fieldToInt(records[row][6]) == 1) {
                return amount;
            }  
            else
                return 0.00;
        }   
                
                
        if(field.getName().equals("dayclinicqty")) {
            
    		int mul = 1;

            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
                    
            int qty = mul * SQLUtils.fieldToInt((records[row][3]==null?0:records[row][3]));
            // Only rows whose column 6 is 2 count in the day-clinic quantity.
            if(SQLUtils.fieldToInt(records[row][6]) == 2) {
                return qty;
            } 
            else
                return 0;
        }   
        
                
        if(field.getName().equals("dayclinicamount")) {
            
    		int mul = 1;
            if(SQLUtils.fieldToString(records[row][7]).equalsIgnoreCase(TYPE_BILL_REVERSAL))
                mul = -1;
              
            double amount = mul * SQLUtils.fieldToDouble(records[row][4]);
            // Only rows whose column 6 is 2 count in the day-clinic amount.
            if(SQLUtils.fieldToInt(records[row][6]) == 2) {
                return amount;
            }  
            else
                return 0.00;
                
        }   
        
                
        if(field.getName().equals("byType")) {
            return byType;
        }
        
        if(field.getName().equals("typeName")) {
            
            // Returns nothing unless account-type grouping was chosen.
            if(!byType) {
                return null;
            }
            
            if(records[row][5] == null) return null;
            else {
                // Column 5 must hold integer text; a code missing from the account types gives
                // null.
                int code = Integer.parseInt(records[row][5].toString());
                return typeDescriptions.get(code);
            }
            
        }
        
        // Columns 7 to 10 hold the type text, venue, operator and referring doctor id.
        if(field.getName().equals("typeDesc")) return records[row][7];
        if(field.getName().equals("venue")) return records[row][8];
        if(field.getName().equals("operator")) return records[row][9];
        if(field.getName().equals("refDrId")) return records[row][10];
        if(field.getName().equals("referringDoctor")) {
            ReferringDoctor refDoctor = null;
            
            // A null id, or no referring doctor found, gives a null name.
            if (records[row][10] != null) {
                try {
                    refDoctor = ReferringDoctor.getReferringDoctor(SQLUtils.fieldToLong(records[row][10]));
                } catch (CacheException ce) {
                    return new JRException(ce);
                }
            }
            return refDoctor == null ? null : refDoctor.getName();
        }


        
        return null;
    }
}
