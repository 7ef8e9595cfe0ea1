/*
 * Supplies rows and field values to a JasperReports script analysis report grouped by up to three
 * levels. The constructor adds title, incomplete flag and practice name to the shared parameter
 * map. modifyDesign reads the group labels and checkboxes, sets page and totals flags on the
 * design, and builds the SQL fragments that getQueryString splices into a query text looked up by
 * key, so grouping reaches the query only if modifyDesign runs first. Each next() reads one row,
 * adds it to a totals source for its group key, and adds it to the inherited summary only when no
 * level is grouped.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

/* Script analysis report data source. Rows can be grouped by up to three
 * levels (practitioner, scheme, script); per-group totals are kept in
 * separate data sources that are handed to the group subreports.
 */
public class DetailedScriptAnalysisDataSource extends
		DetailedScriptAnalysisSubReportDataSource {

	private Date reportDate, reportEndDate;
	private String[] selectedGroups, selectedCheckBoxes;
	private String keyLabel1, keyLabel2, keyLabel3;
	/**
	 * Level codes: 1 groups by practitioner (column 0), 2 by scheme (column 1), 3 by script
	 * (column 2), and 0 leaves the level unused. itemNo, quantity, charged and medicine hold the
	 * row last read by next().
	 */
	private int keyValue1 = 0, keyValue2 = 0, keyValue3 = 0, itemNo = 0,
			quantity = 0;
	private double charged = 0;
	private Medicine medicine;
	/**
	 * Page-break and totals flags per level, set from the checkbox codes in modifyDesign; grouping
	 * becomes true once any level matches a known label.
	 */
	private boolean newPage1 = false, newPage2 = false, newPage3 = false,
			showTotals1 = false, showTotals2 = false, showTotals3 = false,
			grouping = false;
	/**
	 * Until setGrouping replaces them, each key column is selected as NULL, so columns 0 to 2 of a
	 * row are null for levels that are not grouped, and the group-by, order-by and scheme joins
	 * are empty.
	 */
	private String pDrFieldSQL = "NULL ", pSchemeFieldSQL = ",NULL ",
			pScriptFieldSQL = ",NULL ", pSchemeTablesSQL = "", pOrderBySQL = "",
			pGroupBySQL = "";

	/**
	 * One totals source per distinct key from getGroupKey, filled in next() and handed to the
	 * report through the groupDataSource field.
	 */
	private HashMap<String, DetailedGroupScriptDataSource> groupDataSources = new HashMap<String, DetailedGroupScriptDataSource>();

	/**
	 * pParams must hold Date values under reportDate and reportEndDate and an Integer under
	 * period; the same map is kept and receives title, Incomplete and practiceName, so the caller
	 * sees these entries. A null pGroups means no grouping.
	 */
	public DetailedScriptAnalysisDataSource(Map<String, Object> pParams, String[] pGroups,
                                            String[] pCheckBoxes) {
		parameters = pParams;
		reportDate = (Date) pParams.get("reportDate");
		reportEndDate = (Date) pParams.get("reportEndDate");
		selectedGroups = pGroups;
		selectedCheckBoxes = pCheckBoxes;
		
		FormatReportHeading dates = new FormatReportHeading(
				"Script Analysis for ", "\n Voorskrif Analise vir ",
				(Integer) (pParams.get("period")), reportDate, reportEndDate);
		parameters.put("title", dates.getTitle());
		parameters.put("Incomplete", dates.getIncomplete());

		parameters.put("practiceName", Practice.getInstance()
				.getName());

	}

	/**
	 * Answers for the row the inherited cursor is on.
	 */
	public Object getFieldValue(JRField field) throws JRException {
		return getFieldValue(field, row);
	}

	private Object getFieldValue(JRField field, int pRow) {

		if (field.getName().equals("keyLabel1")) {
			return keyLabel1;
		} else if (field.getName().equals("keyLabel2")) {
			return keyLabel2;
		} else if (field.getName().equals("keyLabel3")) {
			return keyLabel3;
		} else if (field.getName().equals("keyValue1")) {
			// Level 1 shows the column its code selects; a null doctor id, or an id with no
			// matching doctor, shows as "Practice", and an unused level gives null.
			switch (keyValue1) {
			case 1: // doctor id
				if (records[pRow][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils
							.fieldToLong(records[pRow][0]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2: // schemes
				return records[pRow][1];
			case 3: // scripts
				return records[pRow][2];
			default:

				return null;

			}
		} else if (field.getName().equals("keyValue2")) {
			// Same column mapping as level 1, driven by the level 2 code.
			switch (keyValue2) {
			case 1: // doctor id
				if (records[pRow][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils
							.fieldToLong(records[pRow][0]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2: // schemes
				return records[pRow][1];
			case 3: // Scripts
				return records[pRow][2];
			default:

				return null;

			}
		} else if (field.getName().equals("keyValue3")) {
			// Same mapping again, for level 3.
			switch (keyValue3) {
			case 1: // doctor id
				if (records[pRow][0] != null) {
					Doctor doctor = Doctor.getDoctor(SQLUtils
							.fieldToLong(records[pRow][0]));
					return doctor == null ? "Practice" : doctor.getName();
				} else {
					return "Practice";
				}
			case 2: // schemes
				return records[pRow][1];
			case 3: // Scripts
				return records[pRow][2];
			default:

				return null;

			}
		} else if (field.getName().equals("itemNo")) {
			// These come from the fields set in next(), not from pRow, so they describe the row
			// last read.
			return itemNo;
		} else if (field.getName().equals("charged")) {
			return charged;
		} else if (field.getName().equals("quantity")) {
			return quantity;
		} else if (field.getName().equals("medicine")) {
			return medicine.getFullName();
		} else if (field.getName().equals("newPage1")) {
			return newPage1;
		} else if (field.getName().equals("newPage2")) {
			return newPage2;
		} else if (field.getName().equals("newPage3")) {
			return newPage3;
		} else if (field.getName().equals("showTotals1")) {
			return showTotals1;
		} else if (field.getName().equals("showTotals2")) {
			return showTotals2;
		} else if (field.getName().equals("showTotals3")) {
			return showTotals3;
		} else if (field.getName().equals("groupDataSource")) {
			// Looks up the totals source by the current row's key; next() has already added this
			// row, so it holds the group's rows read so far.
			return groupDataSources.get(getGroupKey());
		} else {
			return null;
		}
	}

	/**
	 * The looked-up query text is formatted with these values in this order: practice id and the
	 * two dates as SQL parameters, then group-by, order-by, the three key column fragments and the
	 * scheme joins.
	 */
	@Override
	protected String getQueryString() {

		Object[] params = { SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate),
				pGroupBySQL, pOrderBySQL, pDrFieldSQL, pSchemeFieldSQL,
				pScriptFieldSQL, pSchemeTablesSQL };

		// The "by Date of Service" checkbox switches to the date-of-service variant of the query
		// text; otherwise the standard one is used.
		for (String s : selectedCheckBoxes) {
			if (s.equals("by Date of Service")) {
				return za.co.galdafen.data.Strings.formatString(
						"DetailedScriptAnalysisDOSReport.getQueryString", params);
			}
		}
		return za.co.galdafen.data.Strings.formatString("DetailedScriptAnalysisReport.getQueryString",
				params);

	}

	public void modifyDesign(JasperDesign design) {

		// Grouping runs before the flags because summaryOnNewPage below depends on keyLabel1.
		if (selectedGroups != null)
			setGrouping();

		// Flags are reset first so a checkbox that is no longer selected does not leave its flag
		// on.
		showTotals1 = false;
		newPage1 = false;
		showTotals2 = false;
		newPage2 = false;
		showTotals3 = false;
		newPage3 = false;

		if (selectedCheckBoxes != null)

			for (String s : selectedCheckBoxes) {

				// Codes read GRPCB plus a level digit plus an option digit: level digits 0, 1, 2
				// stand for levels 1 to 3, option 1 asks for a new page and option 2 for totals,
				// so GRPCB12 turns on showTotals2. Other codes are ignored.
				if (s.equals("GRPCB02"))
					showTotals1 = true;
				else if (s.equals("GRPCB12"))
					showTotals2 = true;
				else if (s.equals("GRPCB22"))
					showTotals3 = true;
				else if (s.equals("GRPCB01"))
					newPage1 = true;
				else if (s.equals("GRPCB11"))
					newPage2 = true;
				else if (s.equals("GRPCB21"))
					newPage3 = true;
			}

		parameters.put("showTotals1", showTotals1);
		parameters.put("showTotals2", showTotals2);
		parameters.put("showTotals3", showTotals3);
		parameters.put("newPage1", newPage1);
		parameters.put("newPage2", newPage2);
		parameters.put("newPage3", newPage3);
		// True whenever a first group label was given, even one that matched no known level.
		parameters.put("summaryOnNewPage",
				(keyLabel1 != null && keyLabel1.length() > 0));

		if (SQLUtils.fieldToBoolean(parameters.get("summaryOnNewPage")))
			design.setSummaryNewPage(true);
		else
			design.setSummaryNewPage(false);

		// The design must define at least three groups, in level order: groups[0] takes level 1's
		// page flag, groups[1] level 2's, groups[2] level 3's.
		JRGroup[] groups = design.getGroups();

		if (SQLUtils.fieldToBoolean(parameters.get("newPage1")))
			groups[0].setStartNewPage(true);
		else
			groups[0].setStartNewPage(false);

		if (SQLUtils.fieldToBoolean(parameters.get("newPage2")))
			groups[1].setStartNewPage(true);
		else
			groups[1].setStartNewPage(false);

		if (SQLUtils.fieldToBoolean(parameters.get("newPage3")))
			groups[2].setStartNewPage(true);
		else
			groups[2].setStartNewPage(false);

	}

	/**
	 * For each level with a label, sets its code and key column and extends group-by and order-by;
	 * level 1 starts them and levels 2 and 3 append. For example, groups {"Scheme",
	 * "Practitioner"} give group-by "S.NAME,B.DOCTORID," and order-by "ORDER BY SCHEME nulls
	 * first, DRID nulls first".
	 */
	private void setGrouping() {

		grouping = false;

		// A short array or a null entry leaves that level's code at 0, so it adds nothing to the
		// SQL or the group key.
		if (selectedGroups.length > 0 && selectedGroups[0] != null) {
			keyLabel1 = selectedGroups[0];

			if (keyLabel1.equals("Practitioner")) {
				keyValue1 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL = "B.DOCTORID,";
				pOrderBySQL = "ORDER BY DRID nulls first";
				grouping = true;
			}

			else if (keyLabel1.equals("Scheme")) {
				keyValue1 = 2;
				pSchemeFieldSQL = ", S.NAME ";
				pGroupBySQL = "S.NAME,";
				pOrderBySQL = "ORDER BY SCHEME nulls first";
				// Scheme names need the joins from B through O and P to S; the same joins are set
				// whichever level picks Scheme.
				pSchemeTablesSQL = "INNER JOIN OPT007"
						+ " AS O ON O.CODE_NO = B.CODE_NO "
						+ "INNER JOIN "
						+ "PLAN007"
						+ " AS P ON P.CODE_P = O.CODE_P "
						+ "INNER JOIN SCH007"
						+ " AS S ON S.CODE_S = P.CODE_S";
				grouping = true;
			} else if (keyLabel1.equals("Script")) {
				keyValue1 = 3;
				pScriptFieldSQL = ",SBI.SCRIPTNO ";
				pGroupBySQL = "SBI.SCRIPTNO,";
				pOrderBySQL = "ORDER BY SCRIPT nulls first";
				grouping = true;
			}
		}

		if (selectedGroups.length > 1 && selectedGroups[1] != null) {
			keyLabel2 = selectedGroups[1];

			if (keyLabel2.equals("Practitioner")) {
				keyValue2 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL += "B.DOCTORID,";
				// The length test starts the ORDER BY clause when level 1 added none, for example
				// when its label was missing or unrecognised.
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ", DRID nulls first"
						: "ORDER BY DRID nulls first");
				grouping = true;
			} else if (keyLabel2.equals("Scheme")) {
				keyValue2 = 2;
				pSchemeFieldSQL = ", S.NAME ";
				pGroupBySQL += "S.NAME,";
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ", SCHEME nulls first"
						: "ORDER BY SCHEME nulls first");
				pSchemeTablesSQL = "INNER JOIN OPT007"
						+ " AS O ON O.CODE_NO = B.CODE_NO "
						+ "INNER JOIN "
						+ "PLAN007"
						+ " AS P ON P.CODE_P = O.CODE_P "
						+ "INNER JOIN SCH007"
						+ " AS S ON S.CODE_S = P.CODE_S";
				grouping = true;
			} else if (keyLabel2.equals("Script")) {
				keyValue2 = 3;
				pScriptFieldSQL = ",SBI.SCRIPTNO ";
				pGroupBySQL += "SBI.SCRIPTNO,";
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ",SCRIPT nulls first"
						: "ORDER BY SCRIPT nulls first");
				grouping = true;
			}
		}

		if (selectedGroups.length > 2 && selectedGroups[2] != null) {
			keyLabel3 = selectedGroups[2];

			if (keyLabel3.equals("Practitioner")) {
				keyValue3 = 1;
				pDrFieldSQL = "B.DOCTORID ";
				pGroupBySQL += "B.DOCTORID,";
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ", DRID nulls first"
						: "ORDER BY DRID nulls first");
				grouping = true;
			} else if (keyLabel3.equals("Scheme")) {
				keyValue3 = 2;
				pSchemeFieldSQL = ",S.NAME ";
				pGroupBySQL += "S.NAME,";
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ", SCHEME nulls first"
						: "ORDER BY SCHEME nulls first");
				pSchemeTablesSQL = "INNER JOIN OPT007"
						+ " AS O ON O.CODE_NO = B.CODE_NO "
						+ "INNER JOIN "
						+ "PLAN007"
						+ " AS P ON P.CODE_P = O.CODE_P "
						+ "INNER JOIN SCH007"
						+ " AS S ON S.CODE_S = P.CODE_S";
				grouping = true;
			} else if (keyLabel3.equals("Script")) {
				keyValue3 = 3;
				pScriptFieldSQL = ",SBI.SCRIPTNO ";
				pGroupBySQL += "SBI.SCRIPTNO,";
				pOrderBySQL += (pOrderBySQL.length() > 0 ? ",SCRIPT nulls first"
						: "ORDER BY SCRIPT nulls first");
				grouping = true;
			}
		}
	}

	/*
	 * Reads the current row. When not grouping, the row is added to the
	 * summary totals; it is always added to the totals of its group.
	 */
	@Override
	public boolean next() throws JRException {

		boolean next = super.next();
		if (next) {

			// Columns: 0 doctor id, 1 scheme, 2 script, 3 item number, 4 charged, 5 quantity, 6
			// the value passed to Medicine.getMedicine.
			long doctorId = SQLUtils.fieldToLong(records[row][0]);
			String scheme = SQLUtils.fieldToString(records[row][1]);
			String script = SQLUtils.fieldToString(records[row][2]);
			// Joining doctor, scheme, script and medicine with NUL gives each distinct combination
			// its own totals line; doctor 12, scheme "A", script "S7" and medicine "M" give
			// "12\0A\0S7\0M", and lines sort by this string.
			String key = doctorId + "\0" + scheme + "\0" + script
					+ "\0" + SQLUtils.fieldToString(records[row][6]);
			itemNo = SQLUtils.fieldToInt(records[row][3]);
			charged = SQLUtils.fieldToDouble(records[row][4]);
			quantity = SQLUtils.fieldToInt(records[row][5]);

			try {
				// A cache failure is rethrown as JRException, which stops the report fill.
				medicine = Medicine.getMedicine(SQLUtils.fieldToString(records[row][6]));
			} catch (CacheException e) {
				throw new JRException(e);
			}

			// With grouping on, the inherited summary receives no rows from here; totals then live
			// only in the per-group sources.
			if (!grouping)
				this.addAmount(key, medicine, itemNo, charged, quantity);

			// Every row, grouped or not, goes to its group's source; with no grouping all rows
			// share one.
			this.addGroupAmounts(key);
		}

		return next;

	}

	/*
	 * Add the current row to the group data source for its group key
	 */

	private void addGroupAmounts(String pKey) {

		// The key is built from the current row, so this must run after next() has read the row
		// fields.
		String groupKey = getGroupKey();
		DetailedGroupScriptDataSource groupScriptDataSource = groupDataSources
				.get(groupKey);
		// The first row of a group creates its source; later rows reuse it, and the put is
		// harmless for them.
		if (groupScriptDataSource == null)
			groupScriptDataSource = new DetailedGroupScriptDataSource();
		groupScriptDataSource.addAmount(pKey, medicine, itemNo, charged,
				quantity);
		groupDataSources.put(groupKey, groupScriptDataSource);

	}

	/**
	 * The level values are joined with a NUL separator, so different combinations of values give
	 * different keys. With no grouping all rows share one key and one source.
	 */
	private String getGroupKey() {

		// An unused level adds an empty value between separators: grouping only by Scheme "A"
		// gives "A\0\0", and practitioner 12 then scheme "A" gives "12\0A\0".
		String pKey = "";

		if (keyValue1 == 1) {
			pKey += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue1 == 2) {

			pKey += SQLUtils.fieldToString(records[row][1]);

		} else if (keyValue1 == 3) {

			pKey += SQLUtils.fieldToString(records[row][2]);

		}

		pKey += "\0";
		if (keyValue2 == 1) {
			pKey += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue2 == 2) {
			pKey += SQLUtils.fieldToString(records[row][1]);
		} else if (keyValue2 == 3) {
			pKey += SQLUtils.fieldToString(records[row][2]);
		}

		pKey += "\0";
		if (keyValue3 == 1) {
			pKey += SQLUtils.fieldToLong(records[row][0]);
		} else if (keyValue3 == 2) {
			pKey += SQLUtils.fieldToString(records[row][1]);
		} else if (keyValue3 == 3) {
			pKey += SQLUtils.fieldToString(records[row][2]);
		}

		return pKey;
	}

}
