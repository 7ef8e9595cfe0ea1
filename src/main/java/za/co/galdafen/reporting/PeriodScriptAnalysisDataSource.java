/*
 * Feeds the script analysis report one query row at a time and builds per-group totals as it goes.
 * modifyDesign must run first: it turns up to three selected group names into SQL fragments and
 * column codes, reads the checkbox codes into page-break and totals flags, and applies those flags
 * to the report design. getQueryString then fills a named query template with the practice id, the
 * date range and those fragments. Each next() call copies the current row's counts into fields
 * that getFieldValue serves. It also adds them to a GroupScriptDataSource chosen by the row's
 * group key, and to the inherited totals when no grouping is active.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/**
 *  A data source for the period script analysis report.
 */
public class PeriodScriptAnalysisDataSource extends za.co.galdafen.reporting.ScriptAnalysisDataSource
{
	// Variables:	
	private Date reportDate;
	/**
	 * With reportDate, this is the range end read from the parameter map; both feed the heading
	 * and the query parameters.
	 */
	private Date reportEndDate;
	/**
	 * Group names by level, index 0 to 2. Only "Practitioner", "Scheme" and "Script" take effect,
	 * and null entries are skipped.
	 */
	private String[] selectedGroups;
	/**
	 * Holds option labels and GRPCB codes: "by Date of Service" selects the query variant, and the
	 * codes set the page-break and totals flags.
	 */
	private String[] selectedCheckBoxes;

	/**
	 * Selected group name per level, returned as the keyLabel fields; null when that level was not
	 * chosen.
	 */
	private String keyLabel1;
	private String keyLabel2;
	private String keyLabel3;
	
	/**
	 * Per-level column code: 0 none, 1 doctor id in column 0, 2 scheme in column 1, 3 script in
	 * column 2. getFieldValue and getGroupKey both use it.
	 */
	private int keyValue1 = 0;
	private int keyValue2 = 0;
	private int keyValue3 = 0;

	/**
	 * These hold the values of the current row only; each next() call overwrites them, so they are
	 * not running totals.
	 */
	private int noOfScripts = 0;
	private double charged = 0;
	private int noOfItems = 0;

	/**
	 * Page-break and group-totals flags per level, cleared and then set from the checkbox codes in
	 * modifyDesign.
	 */
	private boolean newPage1 = false;
	private boolean newPage2 = false;
	private boolean newPage3 = false;

	private boolean showTotals1 = false;
	private boolean showTotals2 = false;
	private boolean showTotals3 = false;

	/**
	 * True once any level matched a known group name; next() then skips the inherited addAmount
	 * and keeps only group totals.
	 */
	private boolean grouping = false;

	// SQL for conditions etc.
	String pDrFieldSQL	= "NULL ";
	/**
	 * Fragments substituted into the query template. The defaults select NULL placeholders for the
	 * doctor, scheme and script columns and add no joins, grouping or ordering.
	 */
	String pSchemeFieldSQL = ",NULL ";
	String pScriptFieldSQL = ",NULL ";
	String pSchemeTablesSQL = "";
	String pOrderBySQL = "";
	String pGroupBySQL = "";
	
	/**
	 * Totals per group key, filled by addGroupAmounts and handed to the report through the
	 * groupDataSource field.
	 */
	private HashMap <String, GroupScriptDataSource> groupDataSources = new HashMap<String, GroupScriptDataSource>();
	

	// Constructors:
	/**
	 *  Constructor; sets the report heading parameters.
	 */
	public PeriodScriptAnalysisDataSource(Map<String,Object> parameters, String[] selectedGroups, String[] selectedCheckBoxes)
	{
		super();

		// parameters is the inherited map, so the entries put below land in the caller's map. That
		// map must hold reportDate, reportEndDate and an Integer period.
		this.parameters 			= parameters;
		this.reportDate				= (Date)parameters.get("reportDate");
		this.reportEndDate			= (Date)parameters.get("reportEndDate");
		this.selectedGroups 		= selectedGroups;
		this.selectedCheckBoxes		= selectedCheckBoxes;

		FormatReportHeading fmtRptHead = new FormatReportHeading("Script Analysis for ", "\n Voorskrif Analise vir ", (Integer)parameters.get("period"), reportDate, reportEndDate);
		this.parameters.put("title", fmtRptHead.getTitle());
		this.parameters.put("Incomplete", fmtRptHead.getIncomplete());		
		this.parameters.put("practiceName", Practice.getInstance().getName());
	}



	// Methods
	// ====================================================================================================================
	@Override
	public Object getFieldValue(JRField field) throws JRException
	{
		// row is the inherited cursor that next() advances, so every field reads the current
		// record.
		return getFieldValue(field, row);
	}
	// ====================================================================================================================
	/**
	 *  Returns the value of the given field for the given record row.
	 */
	private Object getFieldValue(JRField field, int row)
	{
		Doctor doctor;

		// Group keys:

		if (field.getName().equals("keyLabel1"))
		{
			return keyLabel1;
		}

		if (field.getName().equals("keyLabel2"))
		{
			return keyLabel2;
		}

		if (field.getName().equals("keyLabel3"))
		{
			return keyLabel3;
		}
		
		// Returns the label of the column chosen by keyValue1. Code 1 gives the doctor's name,
		// falling back to "Practice" when the id is null or no doctor matches. Codes 2 and 3 give
		// the raw scheme or script value, and an unused level gives null.
		if (field.getName().equals("keyValue1"))
		{
			switch(keyValue1)
			{
				case 1:
					if (records[row][0] != null)
					{
						doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
						return doctor == null ? "Practice" : doctor.getName();
					}
					else
						return "Practice";

				case 2:
					return records[row][1];

				case 3:
					return records[row][2];

				default:
					return null;
			}
		}

		// Same mapping as keyValue1, applied to the second level's code.
		if (field.getName().equals("keyValue2"))
		{
			switch(keyValue2)
			{
				case 1:
					if (records[row][0] != null)
					{
						doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
						return doctor == null ? "Practice" : doctor.getName();
					}
					else
						return "Practice";

				case 2:
					return records[row][1];

				case 3:
					return records[row][2];

				default:
					return null;
			}
		}

		// Same mapping, applied to the third level's code.
		if (field.getName().equals("keyValue3"))
		{
			switch(keyValue3)
			{
				case 1:
					if (records[row][0] != null)
					{
						doctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
						return doctor == null ? "Practice" : doctor.getName();
					}
					else
						return "Practice";
					

				case 2:
					return records[row][1];

				case 3:
					return records[row][2];

				default:
					return null;
			}
		}

		if (field.getName().equals("noOfScripts"))
		{
			return noOfScripts; 
		}

		if (field.getName().equals("charged"))
		{
			return charged;
		}

		if (field.getName().equals("noOfItems"))
		{
			return noOfItems;
		}

		// Averages per script come from the current row: 12 items over 4 scripts gives 3.0. With
		// noOfScripts at zero, the double division yields NaN or Infinity instead of throwing.
		if (field.getName().equals("aveItems"))
		{
			return (double)noOfItems / (double)noOfScripts;
		}

		if (field.getName().equals("aveCharged"))
		{
			return charged / (double)noOfScripts;
		}

		if (field.getName().equals("newPage1"))
		{
			return newPage1;
		}

		if (field.getName().equals("newPage2"))
		{
			return newPage2;
		}

		if (field.getName().equals("newPage3"))
		{
			return newPage3;
		}

		if (field.getName().equals("showTotals1"))
		{
			return showTotals1;
		}

		if (field.getName().equals("showTotals2"))
		{
			return showTotals2;
		}

		if (field.getName().equals("showTotals3"))
		{
			return showTotals3;
		}
		
		// Looks up by the current row's group key, so it returns the totals object that next() has
		// already updated with this row.
		if (field.getName().equals("groupDataSource"))
		{
			return groupDataSources.get(getGroupKey());
		}

		// Any unknown field name gives null.
		return null;
	}
	// ==================================================================================================================
	/**
	 *  Returns the query, using the date of service variant when that option is selected.
	 */
	@Override
	protected String getQueryString()
	{
		// The template places these by position: practice id, start date, end date, group-by,
		// order-by, doctor field, scheme field, script field, then scheme joins. The fragments
		// come from setGrouping, so grouping only takes effect when modifyDesign has run before
		// this.
		Object[] params = {SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate),
						   pGroupBySQL, pOrderBySQL, pDrFieldSQL, pSchemeFieldSQL, pScriptFieldSQL, pSchemeTablesSQL};

		// The first "by Date of Service" entry picks the date-of-service template; otherwise the
		// default template is used.
		for (String checkBox : selectedCheckBoxes)
		{
			if (checkBox.equals("by Date of Service"))
				return za.co.galdafen.data.Strings.formatString("PeriodScriptAnalysisDOSReport.getQueryString", params);
		}
				
		return za.co.galdafen.data.Strings.formatString("PeriodScriptAnalysisReport.getQueryString", params);
	}
	// =================================================================================================================
	// as the report is modified as part of the design, so too must parameter values be altered.
	public void modifyDesign(JasperDesign design)
	{
		JRGroup[] groups;

		// set grouping here as SQL filter in the query, is used by the data source.
		if (selectedGroups != null)
		{
			// Grouping is set before the flags so keyLabel1 is known when summaryOnNewPage is
			// computed below.
			setGrouping();
		}
		
		// Flags are cleared first so a repeat call keeps only the current checkbox codes.
		showTotals1 = false;
		newPage1 = false;
		showTotals2 = false;
		newPage2 = false;
		showTotals3 = false;
		newPage3 = false;
		
		if (selectedCheckBoxes != null)
		{
			for (String checkBox : selectedCheckBoxes)
			{
				if (checkBox.equals("GRPCB02"))
					showTotals1 = true;
				else if (checkBox.equals("GRPCB12"))
					showTotals2 = true;
				else if (checkBox.equals("GRPCB22"))
					showTotals3 = true;
				else if (checkBox.equals("GRPCB01"))
					newPage1 = true;
				else if (checkBox.equals("GRPCB11"))
					newPage2 = true;
				else if (checkBox.equals("GRPCB21"))
					newPage3 = true;
			}
		}

		parameters.put("showTotals1", showTotals1);
		parameters.put("showTotals2", showTotals2);
		parameters.put("showTotals3", showTotals3);
		parameters.put("newPage1", newPage1);
		parameters.put("newPage2", newPage2);
		parameters.put("newPage3", newPage3);
		// The summary starts a new page whenever a first-level group name was given, even one that
		// matches no known group.
		parameters.put("summaryOnNewPage", keyLabel1 != null && keyLabel1.length() > 0);

		// Set the summary page:

		if (SQLUtils.fieldToBoolean(parameters.get("summaryOnNewPage")) == true)
			design.setSummaryNewPage(true);
		else
			design.setSummaryNewPage(false);

		// get the group parameters:

		groups = design.getGroups();

		// The design must have at least three groups; the flag for level N sets start-new-page on
		// groups[N-1].
		if (SQLUtils.fieldToBoolean(parameters.get("newPage1")) == true)
			groups[0].setStartNewPage(true);
		else
			groups[0].setStartNewPage(false);

		if (SQLUtils.fieldToBoolean(parameters.get("newPage2")) == true)
			groups[1].setStartNewPage(true);
		else
			groups[1].setStartNewPage(false);

		if (SQLUtils.fieldToBoolean(parameters.get("newPage3")) == true)
			groups[2].setStartNewPage(true);
		else
			groups[2].setStartNewPage(false);
	}
	// =========================================================================================================================
	/**
	 *  Sets the grouping SQL used by the script analysis report.
	 */
	private void setGrouping()
	{
		// Levels are read in order 0 to 2. Level one assigns the GROUP BY and ORDER BY clauses
		// outright, and later levels append with a comma, or start the clause if it is still
		// empty. Example: Scheme then Practitioner gives "GROUP BY S.NAME, B.DOCTORID" and "ORDER
		// BY SCHEME nulls first, DRID nulls first".
		grouping = false;
		
		// For each group, the SQL fields are set and the field values.

		if (selectedGroups.length > 0)	
		{
			if (selectedGroups[0] != null)
			{
				keyLabel1 = selectedGroups[0];

				if (keyLabel1.equals("Practitioner"))
				{
					keyValue1 	= 1;
					pDrFieldSQL = "B.DOCTORID ";
					pGroupBySQL = "GROUP BY B.DOCTORID";
					pOrderBySQL = "ORDER BY DRID nulls first";
					grouping = true;
				}
				else if (keyLabel1.equals("Scheme"))
				{
					keyValue1		= 2;
					pSchemeFieldSQL = ", S.NAME ";
					pGroupBySQL	= "GROUP BY S.NAME";
					pOrderBySQL = "ORDER BY SCHEME nulls first";
					// Scheme grouping needs these joins to bring S.NAME into the query; the same
					// joins are set at whichever level picks Scheme.
					pSchemeTablesSQL = "INNER JOIN OPT007 AS O ON O.CODE_NO = B.CODE_NO " +
									   "INNER JOIN PLAN007 AS P ON P.CODE_P = O.CODE_P " +
									   "INNER JOIN SCH007 AS S ON S.CODE_S = P.CODE_S";
					grouping = true;
				}
				else if (keyLabel1.equals("Script"))
				{
					keyValue1 			= 3;
					pScriptFieldSQL			= ",SBI.SCRIPTNO ";
					pGroupBySQL = "GROUP BY SBI.SCRIPTNO";
					pOrderBySQL = "ORDER BY SCRIPT nulls first";
					grouping = true;
				}
			}
		}

		if (selectedGroups.length > 1)	
		{
			if (selectedGroups[1] != null)
			{
				// An unrecognized name still becomes keyLabel2 but leaves keyValue2 at 0. That
				// level then yields null values and an empty key segment.
				keyLabel2 = selectedGroups[1];
				
				if (keyLabel2.equals("Practitioner"))
				{
					keyValue2 	= 1;
					pDrFieldSQL = "B.DOCTORID ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ", B.DOCTORID" : "GROUP BY B.DOCTORID");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ", DRID nulls first" : "ORDER BY DRID nulls first");
					grouping = true;
				}
				else if (keyLabel2.equals("Scheme"))
				{
					keyValue2 	= 2;
					pSchemeFieldSQL = ", S.NAME ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ", S.NAME" : "GROUP BY S.NAME");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ", SCHEME nulls first" : "ORDER BY SCHEME nulls first");
					pSchemeTablesSQL = "INNER JOIN OPT007 AS O ON O.CODE_NO = B.CODE_NO " +
									   "INNER JOIN PLAN007 AS P ON P.CODE_P = O.CODE_P " +
									   "INNER JOIN SCH007 AS S ON S.CODE_S = P.CODE_S";
					grouping = true;
				}
				else if (keyLabel2.equals("Script"))
				{
					keyValue2			= 3;
					pScriptFieldSQL = ",SBI.SCRIPTNO ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ",SBI.SCRIPTNO" : "GROUP BY SBI.SCRIPTNO");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ",SCRIPT nulls first" : "ORDER BY SCRIPT nulls first");
					grouping = true;
				}
			}
		}

		if (selectedGroups.length > 2)	
		{
			if (selectedGroups[2] != null)
			{
				keyLabel3 = selectedGroups[2];
				
				if (keyLabel3.equals("Practitioner"))
				{
					keyValue3 	= 1;
					pDrFieldSQL = "B.DOCTORID ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ", B.DOCTORID" : "GROUP BY B.DOCTORID");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ", DRID nulls first" :"ORDER BY DRID nulls first");
					grouping = true;
				}
				else if (keyLabel3.equals("Scheme"))
				{
					keyValue3 	= 2;
					pSchemeFieldSQL = ",S.NAME ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ", S.NAME" : "GROUP BY S.NAME");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ", SCHEME nulls first" : "ORDER BY SCHEME nulls first");
					pSchemeTablesSQL = "INNER JOIN OPT007 AS O ON O.CODE_NO = B.CODE_NO " +
									   "INNER JOIN PLAN007 AS P ON P.CODE_P = O.CODE_P " +
									   "INNER JOIN SCH007 AS S ON S.CODE_S = P.CODE_S";
					grouping = true;
				}
				else if (keyLabel3.equals("Script"))
				{
					keyValue3			= 3;
					pScriptFieldSQL = ",SBI.SCRIPTNO ";
					pGroupBySQL	+= (pGroupBySQL.length() > 0 ? ",SBI.SCRIPTNO" : "GROUP BY SBI.SCRIPTNO");
					pOrderBySQL	+= (pOrderBySQL.length() > 0 ? ",SCRIPT nulls first" : "ORDER BY SCRIPT nulls first");
					grouping = true;
				}
			}
		}
	}
	// =========================================================================================================================
	/**
	 * 	Moves to the next record and accumulates its amounts.
	 */
	@Override
	public boolean next() throws JRException
	{
		long drId = 0;
		String scheme  = "";
		String script = "";
		String key = "";
		boolean b;
		
		b = super.next();
		
		if (b == true)
		{
			// Columns 0 to 5 are read as doctor id, scheme, script, script count, amount charged
			// and item count.
			drId = SQLUtils.fieldToLong(records[row][0]);
			scheme = SQLUtils.fieldToString(records[row][1]);
			script = SQLUtils.fieldToString(records[row][2]);
			// The key joins doctor id, scheme and script with a NUL separator, so different
			// triples give different keys.
			key = drId + "\0" + scheme + "\0" + script;
			noOfScripts = SQLUtils.fieldToInt(records[row][3]);
			charged = SQLUtils.fieldToDouble(records[row][4]);
			noOfItems = SQLUtils.fieldToInt(records[row][5]);
			
			// Without grouping, every row goes to the inherited addAmount; the group map receives
			// the row in both cases.
			if (! grouping)
			{
				addAmount(key, noOfScripts, charged, noOfItems);
			}

			addGroupAmounts(key);
		}
		return b;
	}
	// =========================================================================================================================
	private void addGroupAmounts(String key)
	{
		String groupKey = getGroupKey();
		
		// A totals object is created the first time a key is seen; later rows with the same key
		// add to that same object.
		GroupScriptDataSource groupDS = groupDataSources.get(groupKey);
		
		if (groupDS == null)
		{
			groupDS = new GroupScriptDataSource();
		}
		
		groupDS.addAmount(key, noOfScripts, charged, noOfItems);
		
		groupDataSources.put(groupKey, groupDS);
	}
	// =========================================================================================================================
	/**
	 *  Returns the Group Key 1, 2 and 3 values joined by a NUL separator. This can be used for keys 
	 *  in hash maps, etc.
	 */
	private String getGroupKey()
	{
		// The key joins the values of the selected groups in level order with a NUL separator, so
		// different combinations of values give different keys. With no grouping every row shares
		// one key.
		String s = "";
		
		// Example: with Scheme then Practitioner, scheme "A" and doctor 17 give "A", NUL, "17",
		// NUL. An unused level adds nothing, but its separator still appears, so with no grouping
		// the key is two NULs.
		if (keyValue1 == 1)
		{
			s += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue1 == 2)
		{
			s += SQLUtils.fieldToString(records[row][1]);
		}
		else if (keyValue1 == 3)
		{
			s += SQLUtils.fieldToString(records[row][2]);
		}
		
		s += "\0";
		if (keyValue2 == 1)
		{
			s += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue2 == 2)
		{
			s += SQLUtils.fieldToString(records[row][1]);
		}
		else if (keyValue2 == 3)
		{
			s += SQLUtils.fieldToString(records[row][2]);
		}
		
		s += "\0";
		if (keyValue3 == 1)
		{
			s += SQLUtils.fieldToLong(records[row][0]);
		}
		else if (keyValue3 == 2)
		{
			s += SQLUtils.fieldToString(records[row][1]);
		}
		else if (keyValue3 == 3)
		{
			s += SQLUtils.fieldToString(records[row][2]);
		}
		
		return s;
	}	
	// =========================================================================================================================
}
