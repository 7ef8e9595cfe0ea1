/*
 * Turns a practice's admin fee records for a reporting period into rows and group settings for a
 * JasperReports design. The constructor takes the dates and period from the parameter map and
 * publishes a heading. modifyDesign then calls setGrouping, which maps up to four chosen grouping
 * labels to SQL fragments and key codes, and it also applies the checkbox codes to the totals and
 * page-break flags. getQueryString puts those fragments into a named query template, so
 * modifyDesign has to run before it for any grouping to reach the SQL. getFieldValue serves each
 * report field from the current record or from the grouping state.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

class AdminFeesDataSource extends PeriodEndReportDataSource{
	
	private Date startDate;
	private Date endDate;
	private String[] selectedGroups;
	private String[] selectedCheckBoxes;
	
	/**
	 * Each field fragment defaults to ",NULL", which holds a column in the select list when its
	 * group is not chosen; the join, order and group fragments default to empty text. setGrouping
	 * overwrites them.
	 */
	String pDrFieldSQL = ",NULL"; 
	String pVenueFieldSQL = ",NULL";
	String pOperaterFieldSQL = ",NULL";
	String pReversedFieldSQL = ",NULL";
	String pVenueTableSQL ="";
	String pOperatorTableSQL = "";
	String pBillInfoTableSQL ="";
	String pOrderBySQL = "";
	String pGroupBySQL = "";


	/**
	 * Labels are the selected group names as given, one per group level; getFieldValue returns
	 * them for the fields keyLabel1 to keyLabel4.
	 */
	private String keyLabel1;
	private String keyLabel2;
	private String keyLabel3;
	private String keyLabel4;

	/**
	 * Key code per level: 1 practitioner, 2 venue, 3 operator, 4 reversal state; 0 means no label
	 * matched, and getFieldValue then returns null for that key.
	 */
	private int keyValue1 = 0;
	private int keyValue2 = 0;
	private int keyValue3 = 0;
	private int keyValue4 = 0;
	
	private boolean newPage1 = false;
	private boolean newPage2 = false;
	private boolean newPage3 = false;
	private boolean newPage4 = false;

	private boolean showTotals1 = false;
	private boolean showTotals2 = false;
	private boolean showTotals3 = false;
	private boolean showTotals4 = false;

	private static final String BASE_FEE = "0000";


	protected AdminFeesDataSource(Map<String, Object> parameters, String[] selectedGroups, String[] selectedCheckBoxes){
		this.parameters = parameters;
		startDate = (Date) parameters.get("reportDate");
		endDate = (Date)parameters.get("reportEndDate");
		this.selectedGroups = selectedGroups;
		this.selectedCheckBoxes = selectedCheckBoxes;
		
		//report period: day, week, month or year
		int period = (Integer) parameters.get("period");
		String title = "";
		String afrikaansTitle = "";
		
		// "period" must be in the map, since unboxing a null Integer throws; a value outside 0 to
		// 3 matches no case and leaves both titles empty.
		switch (period)
		{
		case 0:
			title = "Admin Fee Report for ";
			afrikaansTitle = "\n Dag Einde Admin Fooi Verslag vir ";
			break;
			
		case 1:
			title = "Admin Fee Report for ";
			afrikaansTitle = "\n Week Einde Admin Fooi Verslag vir ";
			break;

		case 2:
			title = "Month End Admin Fee Report for ";
			afrikaansTitle = "\n Maand Einde Admin Fooi Verslag vir ";
			break;	
			
		case 3:
			title = "Admin Fee Year End Report for ";
			afrikaansTitle = "\n Jaar Einde  Admin Fooi Verslag vir ";
			break;	
		}
		
		FormatReportHeading heading = new FormatReportHeading(title, afrikaansTitle, period, startDate, endDate);
		
		this.parameters.put("title", heading.getTitle());
		this.parameters.put("Incomplete", heading.getIncomplete());
		this.parameters.put("practiceName", Practice.getInstance().getName());
	}

	@Override
	protected String getQueryString(){
		
		// Trims a leading comma, which appears when no group was chosen but setGrouping still
		// appended ",TYPE nulls first"; code is then always the last sort key. Example: "" becomes
		// "CODE nulls first", and "DOCTORID nulls first" becomes "DOCTORID nulls first,CODE nulls
		// first". The length test treats any text shorter than five characters as empty.
		if(pOrderBySQL.startsWith(",")) {pOrderBySQL = pOrderBySQL.substring(1);}
		pOrderBySQL = (pOrderBySQL.length()<5)?pOrderBySQL + "CODE nulls first":pOrderBySQL + ",CODE nulls first";
		
		// Positional arguments for the named template: practice id, start date and end date
		// converted as query values, then raw SQL text for group-by, order-by, the four field
		// fragments and the three join fragments.
		Object[] queryParams = new Object[]{SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), 
				SQLUtils.valueToParam(startDate), 
				SQLUtils.valueToParam(endDate), 
				pGroupBySQL, 
				pOrderBySQL, 
				pDrFieldSQL, pVenueFieldSQL, 
				pOperaterFieldSQL, 
				pReversedFieldSQL,
				pBillInfoTableSQL,
				pVenueTableSQL,
				pOperatorTableSQL}; 

			// When the practice needs referrals or shows extra bill fields, reversals are left out
			// unless "Reversal State" is among the chosen groups; otherwise the full template is
			// always used.
			if(Practice.getInstance().getType().isReferralRequired() || Practice.getInstance().showAdditionalBillFields()){
				for(String s : selectedGroups){
					if ("Reversal State".equals(s)){
						return Strings.formatString("AdminFees.getQueryString", queryParams);
					}
				}
				return Strings.formatString("AdminFees.getExcludingReversals", queryParams);
			}else{
				return Strings.formatString("AdminFees.getQueryString", queryParams);
			}
	}

	/**
	 * Each of the four blocks reads one level of selectedGroups, and a missing or null entry skips
	 * that level. An unknown label still sets the label but leaves its key code at 0. The first
	 * level starts the group-by and order-by text fresh, later levels append to it, and each
	 * group-by piece ends with a comma. Choosing the same group twice adds it twice to both lists.
	 */
	private void setGrouping() {

		if (selectedGroups.length > 0 && selectedGroups[0] != null) 
		{
			keyLabel1 = selectedGroups[0];
			if (keyLabel1.equals("Practitioner")) 
			{
				keyValue1 = 1;
				pDrFieldSQL = ",B.DOCTORID ";
				pGroupBySQL = "B.DOCTORID,";
				pOrderBySQL = "DOCTORID nulls first";

			} else if (keyLabel1.equals("Venue")) {
				keyValue1 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL = "V.NAME,";
				pOrderBySQL = "VENUE nulls first";

			} else if (keyLabel1.equals("Operator")) {
				keyValue1 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL = "OP.NAME,";
				pOrderBySQL = "OPERATOR nulls first";

			}else if (keyLabel1.equals("Reversal State")) {
				keyValue1 = 4;
				pReversedFieldSQL = ",TYPE ";
				pGroupBySQL = "TYPE,";
				pOrderBySQL = "TYPE nulls first";
			} 
		}
		
		
		if (selectedGroups.length > 1 && selectedGroups[1] != null) 
		{
			keyLabel2 = selectedGroups[1];
			if (keyLabel2.equals("Practitioner")) 
			{
				keyValue2 = 1;
				pDrFieldSQL = ",B.DOCTORID ";
				pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
				pOrderBySQL = pOrderBySQL + ",DOCTORID nulls first";

			} else if (keyLabel2.equals("Venue")) {
				keyValue2 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL = pGroupBySQL + "V.NAME,";
				pOrderBySQL = pOrderBySQL + ",VENUE nulls first";

			} else if (keyLabel2.equals("Operator")) {
				keyValue2 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL = pGroupBySQL + "OP.NAME,";
				pOrderBySQL = pOrderBySQL + ",OPERATOR nulls first";

			}else if (keyLabel2.equals("Reversal State")) {
				keyValue2 = 4;
				pReversedFieldSQL = ",TYPE ";
				pGroupBySQL = pGroupBySQL + "TYPE,";
				pOrderBySQL = pOrderBySQL + ",TYPE nulls first";
			} 
		}

		if (selectedGroups.length > 2 && selectedGroups[2] != null) 
		{
			keyLabel3 = selectedGroups[2];
			if (keyLabel3.equals("Practitioner")) 
			{
				keyValue3 = 1;
				pDrFieldSQL = ",B.DOCTORID ";
				pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
				pOrderBySQL = pOrderBySQL + ",DOCTORID nulls first";

			} else if (keyLabel3.equals("Venue")) {
				keyValue3 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL = pGroupBySQL + "V.NAME,";
				pOrderBySQL = pOrderBySQL + ",VENUE nulls first";

			} else if (keyLabel3.equals("Operator")) {
				keyValue3 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL = pGroupBySQL + "OP.NAME,";
				pOrderBySQL = pOrderBySQL + ",OPERATOR nulls first";

			}else if (keyLabel3.equals("Reversal State")) {
				keyValue3 = 4;
				pReversedFieldSQL = ",TYPE ";
				pGroupBySQL = pGroupBySQL + "TYPE,";
				pOrderBySQL = pOrderBySQL + ",TYPE nulls first";
			} 
		}

		if (selectedGroups.length > 3 && selectedGroups[3] != null) 
		{
			keyLabel4 = selectedGroups[3];
			if (keyLabel4.equals("Practitioner")) 
			{
				keyValue4 = 1;
				pDrFieldSQL = ",B.DOCTORID ";
				pGroupBySQL = pGroupBySQL + "B.DOCTORID,";
				pOrderBySQL = pOrderBySQL + ",DOCTORID nulls first";

			} else if (keyLabel4.equals("Venue")) {
				keyValue4 = 2;
				pVenueFieldSQL = ",V.NAME AS VENUE ";
				pGroupBySQL = pGroupBySQL + "V.NAME,";
				pOrderBySQL = pOrderBySQL + ",VENUE nulls first";

			} else if (keyLabel4.equals("Operator")) {
				keyValue4 = 3;
				pOperaterFieldSQL = ",OP.NAME AS OPERATOR ";
				pGroupBySQL = pGroupBySQL + "OP.NAME,";
				pOrderBySQL = pOrderBySQL + ",OPERATOR nulls first";

			}else if (keyLabel4.equals("Reversal State")) {
				keyValue4 = 4;
				pReversedFieldSQL = ",TYPE ";
				pGroupBySQL = pGroupBySQL + "TYPE,";
				pOrderBySQL = pOrderBySQL + ",TYPE nulls first";
			} 
		}
		
		// For other practices the second level is always reversal state: its key label and code
		// are overwritten whatever was chosen there, while that level's SQL fragments stay. Totals
		// show for level 2, and for level 1 too when Practitioner was chosen at any level. Type is
		// also added as a sort key, so groups {"Venue"} give "VENUE nulls first,TYPE nulls first".
		if(!Practice.getInstance().getType().isReferralRequired() && !Practice.getInstance().showAdditionalBillFields()){
			keyLabel2 = "Reversal State";
			keyValue2 = 4;
			for(String s : selectedGroups){
				if("Practitioner".equals(s))
				{showTotals1 = true;}
			}
			showTotals2 = true;
			
			pOrderBySQL = pOrderBySQL + ",TYPE nulls first";
		}
		
		// Venue and operator names both come through BILL_INFO, so either one adds that join; both
		// assign the same text, so the join appears once.
		if(!pVenueFieldSQL.equals(",NULL")){
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pVenueTableSQL = " LEFT OUTER JOIN VENUE AS V ON V.VENUE_ID = I.VENUE_ID ";
		}
		
		if(!pOperaterFieldSQL.equals(",NULL")){
			pBillInfoTableSQL = " LEFT OUTER JOIN BILL_INFO AS I ON I.BILLNO = B.BILLNO ";
			pOperatorTableSQL = " LEFT OUTER JOIN OPERATOR AS OP ON OP.OPERATOR_ID = I.OPERATOR_ID ";
		}
		
	}

	/**
	 * The flags are reset before setGrouping, because setGrouping may set showTotals1 and
	 * showTotals2 and the checkbox loop can only add to them. The design must hold at least four
	 * groups, since groups[0] to groups[3] are set unconditionally.
	 */
	public void modifyDesign(JasperDesign design) {

		//reset flags
		showTotals1 = false;
		newPage1 = false;
		showTotals2 = false;
		newPage2 = false;
		showTotals3 = false;
		newPage3 = false;
		showTotals4 = false;
		newPage4 = false;

		//grouping
		if ( this.selectedGroups != null ) { this.setGrouping(); }

		// Each code names a level by its middle digit, 0 to 3 for levels 1 to 4, and an action by
		// its last digit: 1 starts that level on a new page, 2 shows its totals. Other codes are
		// ignored.
		if ( this.selectedCheckBoxes != null ) 
		{
			for( String checkBoxOption : this.selectedCheckBoxes ) 
			{
				if ( checkBoxOption.equals( "GRPCB02" ) ) 
				{
					showTotals1 = true;
				}
				else if ( checkBoxOption.equals( "GRPCB12" ) ) 
				{
					showTotals2 = true;
				}
				else if ( checkBoxOption.equals( "GRPCB22" ) ) 
				{
					showTotals3 = true;
				}
				else if ( checkBoxOption.equals( "GRPCB32" ) ) 
				{
					showTotals4 = true;
				} 
				else if ( checkBoxOption.equals( "GRPCB01" ) )
				{
					newPage1 = true;
				} 
				else if ( checkBoxOption.equals( "GRPCB11" ) )
				{
					newPage2 = true;
				} 
				else if ( checkBoxOption.equals( "GRPCB21" ) )
				{
					newPage3 = true;
				} 
				else if ( checkBoxOption.equals( "GRPCB31" ) )
				{
					newPage4 = true;
				} 
			}
		}

		parameters.put("showTotals1", showTotals1);
		parameters.put("showTotals2", showTotals2);
		parameters.put("showTotals3", showTotals3);
		parameters.put("showTotals4", showTotals4);
		parameters.put("newPage1", newPage1);
		parameters.put("newPage2", newPage2);
		parameters.put("newPage3", newPage3);
		parameters.put("newPage4", newPage4);
		// True only when a first-level label of more than one character was set.
		parameters.put("summaryOnNewPage", (keyLabel1 != null && keyLabel1.length() > 1));
		
		design.setSummaryNewPage(false);

		JRGroup[] groups = design.getGroups();
		
		if(SQLUtils.fieldToBoolean(parameters.get("newPage1")))
			groups[0].setStartNewPage(true);
		else
			groups[0].setStartNewPage(false);
			
		if(SQLUtils.fieldToBoolean(parameters.get("newPage2")))
			groups[1].setStartNewPage(true);
		else
			groups[1].setStartNewPage(false);
		
		if(SQLUtils.fieldToBoolean(parameters.get("newPage3")))
			groups[2].setStartNewPage(true);
		else
			groups[2].setStartNewPage(false);
		
		if(SQLUtils.fieldToBoolean(parameters.get("newPage4")))
			groups[3].setStartNewPage(true);
		else
			groups[3].setStartNewPage(false);

	}

	/**
	 * Switches on the field name. Key fields resolve through the level's key code: a practitioner
	 * maps column 7 to a doctor name, falling back to "Practice" when the column is null or no
	 * doctor is found, while venue, operator and reversal state come from columns 8, 9 and 6.
	 * Plain fields read columns 0 to 6, and names not listed here give null.
	 */
	@Override
	public Object getFieldValue(JRField field) throws JRException {
		
		Object[] record = records[row];

		if (field.getName().equals("keyLabel1")) {
			return keyLabel1;
		} else if (field.getName().equals("keyLabel2")) {
			return keyLabel2;
		} else if (field.getName().equals("keyLabel3")) {
			return keyLabel3;
		} else if (field.getName().equals("keyLabel4")) {
			return keyLabel4;
		} else if (field.getName().equals("keyValue1")) {
			switch (keyValue1) {
			case 1:
				if( records[row][7] != null ) {
					Doctor doctor = Doctor.getDoctor( SQLUtils.fieldToLong(records[row][7]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice" ;
				}
			case 2:
				return records[row][8];
			case 3:
				return records[row][9];
			case 4:
				return records[row][6];				
			default:
				return null;
			}

		} else if (field.getName().equals("keyValue2")) {
			switch (keyValue2) {
			case 1:
				if( records[row][7] != null ) {
					Doctor doctor = Doctor.getDoctor( SQLUtils.fieldToLong(records[row][7]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice" ;
				}
			case 2:
				return records[row][8];
			case 3:
				return records[row][9];
			case 4:
				return records[row][6];
			default:
				return null;
			}

		} else if (field.getName().equals("keyValue3")) {
			switch (keyValue3) {
			case 1:
				if( records[row][7] != null ) {
					Doctor doctor = Doctor.getDoctor( SQLUtils.fieldToLong(records[row][7]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice" ;
				}
			case 2:
				return records[row][8];
			case 3:
				return records[row][9];
			case 4:
				return records[row][6];
			default:
				return null;
			}

		} else if (field.getName().equals("keyValue4")) {
			switch (keyValue4) {
			case 1:
				if( records[row][7] != null ) {
					Doctor doctor = Doctor.getDoctor( SQLUtils.fieldToLong(records[row][7]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice" ;
				}
			case 2:
				return records[row][8];
			case 3:
				return records[row][9];
			case 4:
				return records[row][6];
			default:
				return null;
			}

		} else if (field.getName().equals("newPage1")) {
			return newPage1;
		} else if (field.getName().equals("newPage2")) {
			return newPage2;
		} else if (field.getName().equals("newPage3")) {
			return newPage3;
		} else if (field.getName().equals("newPage4")) {
			return newPage4;
		} else if (field.getName().equals("showTotals1")) {
			return showTotals1;
		} else if (field.getName().equals("showTotals2")) {
			return showTotals2;
		} else if (field.getName().equals("showTotals3")) {
			return showTotals3;
		} else if (field.getName().equals("showTotals4")) {
			return showTotals4;
		} else if( field.getName().equals( "dr" ) ) {
			Object o = null;
			// Gives null when the doctor column is null or holds an id with no doctor.
			if ( !pDrFieldSQL.equals("") && records[row][7] != null ) {
				Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(record[7]));
				if (doctor != null) {
					return doctor.getName();
				}
			}
			return null;
		}else if (field.getName().equals("code")) {
			return record[0];
		}else if (field.getName().equals("baseFee")) {
			// True only for the code "0000"; a null code gives false rather than null.
			if(record[0] != null)
			return record[0].equals(BASE_FEE);
			else return false;
		}else if (field.getName().equals("description")) {
			return record[1];

		}else if (field.getName().equals("qty")) {
			// A null quantity counts as 0.
			return SQLUtils.fieldToInt((record[2]==null)?0:record[2]);

		}else if (field.getName().equals("charged")) {
			return za.co.galdafen.utils.SQLUtils.fieldToDouble(record[3]);

		}else if (field.getName().equals("vat")) {
			// A NaN from the conversion is passed on as null, so the report gets an empty value
			// instead of NaN.
			if(Double.isNaN(za.co.galdafen.utils.SQLUtils.fieldToDouble(record[4])))return null;
			return za.co.galdafen.utils.SQLUtils.fieldToDouble(record[4]);
		}else if (field.getName().equals("writeOff")) {
			return za.co.galdafen.utils.SQLUtils.fieldToDouble(record[5]);

		}else if (field.getName().equals("type")) {
			return record[6];
		}			
		return null;
	}
}
