package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;

public final class DOSSubReportDataSource extends ReportDataSource {
	/**
     * Constructs a new instance of this data source.
     * 
     * @param billNo the number of the bill to be reported.
     * @param docName the name of the doctor.
     * @param transDesc the transaction type description.
     * @param servicedDayEndReportDataSource the datasource to which the totals must be set.
     */
    
    public DOSSubReportDataSource(long billNo, String docName, String transDesc, ServicedDayEndReportDataSource servicedDayEndReportDataSource) {
        this.billNo = billNo;
        this.docName = docName;
        this.transDesc = transDesc;
        this.servicedDayEndReportDataSource = servicedDayEndReportDataSource;
    }
    
    /**
     * @see ReportDataSource#getQueryString()
     */
    
	protected String getQueryString() {
		//get the query string
		return za.co.galdafen.data.Strings.formatString("DOSSubReportDataSource.getQueryString", SQLUtils.valueToParam(billNo));
    }
    
    public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("biCode"))
		    return records[row][0];
		else if (field.getName().equals("biDescription")) {	
			// trim is called on the converted value before the null check, so a null description
			// column would fail here.
			String desc = SQLUtils.fieldToString(records[row][1]).trim();
			
			// A four-character description is looked up as a medicine code; an unknown code is
			// shown as is.
			if (desc != null && desc.length() == 4) {
				try {
					Medicine med = Medicine.getMedicine(desc);
					
					if (med == null)
						return desc;
					else
						return med.getFullName();
				
				} catch (CacheException e) {
					throw new JRException(e);
				}
			}
			else
				return desc;
		}
		else if (field.getName().equals("biCharged")) {
		    double amount = Double.parseDouble(records[row][2].toString());
		    
		    // Each charged amount is also pushed to the parent data source's per-doctor totals.
		    servicedDayEndReportDataSource.setDrTotals(docName, transDesc, amount);
		    
		    // The running total resets on row 0, so a reused data source starts a fresh sum.
		    if (row == 0)
		    	total = amount;
		    else
		    	total += amount;
		    
		    return amount;
		}
		else if (field.getName().equals("biQty")) {
		    if (records[row][3] != null)
		    	return Double.parseDouble(records[row][3].toString());
		}
		else if (field.getName().equals("itemno")) {
		    return records[row][4];
		}
		else if (field.getName().equals("diag")) {
		    return records[row][5];
		}
		else if (field.getName().equals("total")) {
			// The total is returned only on the last row; other rows get null.
			if (row + 1 == records.length)
			    return total;
		}
		
		return null;
    }
    
    /**
     * The bill for this subreport.
     */
    
    private long billNo;
    
    /**
     * The doctor name for this subreport.
     */
    
    private String docName;
    
    /**
     * The transaction type description for this subreport.
     */
    
    private String transDesc;
    
    /**
     * The total for this subreport.
     */
    
    private double total;
    
    /**
     * The datasource to set totals to.
     */
    
    private ServicedDayEndReportDataSource servicedDayEndReportDataSource;

}
