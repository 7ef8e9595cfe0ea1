/*
 * Supplies rows for the diagnosis analysis report. The constructor turns the chosen check-box
 * labels into grouping flags and records "byDoctor" and "byType" in the shared parameter map.
 * getQueryString builds select, order, group and join fragments from those flags and an optional
 * "Diagnosis" filter, then fills one of two named query templates. getFieldValue maps report
 * fields to columns of the current row, resolving doctors, patients, diagnoses and type names, and
 * fetches the grand total lazily with a separate query.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class PeriodDiagnosisDataSource extends ReportDataSource {
	private Date reportDate;
	private Date reportEndDate;
	private boolean byDoctor;
	private boolean byPatient;
	private boolean byDateOfService;
	private boolean byType;
	/**
	 * Alternating value handed out for the "flag" field; it starts false, so the first row read
	 * gets true.
	 */
	private boolean flag;
	private double total = -1;
	private String[] selectedCheckBoxes;
	private Map<Integer, String> typeDescriptions;
	private String previous = "";

	public PeriodDiagnosisDataSource(Date startDate, Date endDate, String[] selectedCheckBoxes,
			Map<String, Object> parms) {
		super();
		// initialise writes into this map, so it has to be assigned first; the report that passes
		// the map in sees the added entries.
		this.parameters = parms;
		this.reportDate = Utils.cloneDate(startDate);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.selectedCheckBoxes = selectedCheckBoxes;
		initialise();
	}

	private void initialise() {
		for (String chkBox : selectedCheckBoxes) {
			if (chkBox.equals("by Date of Service")) {
				this.byDateOfService = true;
			} else if (chkBox.equals("by Doctor")) {
				this.byDoctor = true;
			} else if (chkBox.equals("by Account Type")) {
				this.byType = true;
			} else if (chkBox.equals("by Patient")) {
				this.byPatient = true;
			}
		}

		if (byDoctor) {
			parameters.put("byDoctor", "true");
		} else {
			parameters.put("byDoctor", "false");
		}

		if (byType) {
			parameters.put("byType", "true");
		} else {
			parameters.put("byType", "false");
		}

		// Type code to description, so typeName needs no further lookup; a repeated code keeps the
		// last description.
		AccountTypes.Types[] types = AccountTypes.getTypes();
		typeDescriptions = new HashMap<Integer, String>(types.length);
		for (int i = 0; i < types.length; i++) {
			typeDescriptions.put(types[i].code, types[i].description);
		}
	}

	@Override
	protected String getQueryString() {
		String selectList = "";
		String orderList = "";
		String doctorGroup = "";
		String patientGroup = "";
		String typeGroup = "";
		String patientSelect = "";
		String patientJoin = "";
		String contactJoin = "";
		String typeJoin = "";
		String code1 = "";
		String code2 = "";
		String code3 = "";
		String code4 = "";
		
		// The doctor group is always filled, with the column or the literal null, and has no
		// leading comma, while the type and patient groups get one, e.g. ", I.TYPE" or ", null".
		if (byDoctor) {
			selectList = addFields(selectList, "B.DOCTORID", true);
			orderList = addFields(orderList, "DRID nulls first", false);
			doctorGroup = addFields(doctorGroup, "B.DOCTORID", false);
		} else {
			doctorGroup = addFields(doctorGroup, "null", false);
		}
		if (byType) {
			selectList = addFields(selectList, "I.TYPE", true);
			orderList = addFields(orderList, "TYPE nulls first", false);
			typeGroup = addFields(typeGroup, "I.TYPE", true);
			
			// The account id comes from alias B in the date-of-service query and from alias t
			// otherwise, following which template is picked at the end of this method.
			if(byDateOfService){
				typeJoin = " LEFT OUTER JOIN ACCOUNTINFO AS i ON I.ACCOUNTID = B.ACCOUNTID "
					+" AND I.PRACTICEID = "+SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()));
				
			}else{
				typeJoin = " LEFT OUTER JOIN ACCOUNTINFO AS i ON I.ACCOUNTID = t.ACCOUNTID "
					+" AND I.PRACTICEID = "+SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()));
			}
		} else {
			typeGroup = addFields(typeGroup, "null", true);
		}
		if (byPatient) {
			if(byDateOfService){
				selectList = addFields(selectList, 
						"B.ACCOUNTID, P.PATIENTID, C.HOMETEL, C.CELL", true);
				orderList = addFields(orderList, "DIAGNOSIS nulls first,PATIENTID nulls first, ACCOUNTID nulls first", false);
				
				patientSelect = addFields(patientSelect, 
						"B.ACCOUNTID AS ACCOUNTID, C.HOMETEL AS HOMETEL, C.CELL AS CELL", true);
			}else{
				selectList = addFields(selectList, 
					"T.ACCOUNTID, P.PATIENTID, C.HOMETEL, C.CELL", true);
				orderList = addFields(orderList, "DIAGNOSIS nulls first, PATIENTID nulls first, ACCOUNTID nulls first", false);
				
				patientSelect = addFields(patientSelect, 
						"T.ACCOUNTID AS ACCOUNTID, C.HOMETEL AS HOMETEL, C.CELL AS CELL", true);
			}
			
			patientGroup = addFields(patientGroup, "P.PATIENTID", true);
			
			contactJoin = " LEFT OUTER JOIN CONTACTDETAILS AS C ON C.PATIENTID = P.PATIENTID ";
			patientJoin = " INNER JOIN PATIENT AS P ON P.PATIENTID = B.PATIENTID ";

		} else {
			patientGroup = addFields(patientGroup, "null", true);
			patientSelect = addFields(patientSelect, "NULL AS ACCOUNTID, NULL AS HOMETEL, NULL AS CELL", true);
		}
		// No diagnosis asked for (none, or a blank one) means no diagnosis filter.
		String diagnosis = (String) this.parameters.get("Diagnosis");
		String diag = SQLUtils.valueToParam(diagnosis);
		
		if (diagnosis == null || diagnosis.trim().length() == 0) {
			if(!byPatient){
				orderList = addFields(orderList, "DIAGNOSIS nulls first", false);
			}						
		} else {
			// Each fragment compares one of the four diagnosis columns with the requested code,
			// after TRANSLATE with '*+' and REPLACE removing the text 'null'. The template decides
			// how the four fragments are combined.
			code1 = " AND REPLACE(TRANSLATE(B.DIAGCODE1, '*+',''),'null','')  = " + diag;
			code2 = " AND REPLACE(TRANSLATE(B.DIAGCODE2, '*+',''),'null','')  = " + diag;
			code3 = " AND REPLACE(TRANSLATE(B.DIAGCODE3, '*+',''),'null','')  = " + diag;
			code4 = " AND REPLACE(TRANSLATE(B.DIAGCODE4, '*+',''),'null','')  = " + diag;
		}
		// ORDER BY is prefixed only when some ordering was added, so with no grouping and a
		// diagnosis filter the slot stays empty.
		if (orderList.trim().length() > 0) {
			orderList = "ORDER BY " + orderList;
		}
		// The templates receive these by position, in this order: practice id, the two dates, the
		// select and order lists, the doctor, patient and type groups, the patient select, the
		// three joins, then the four diagnosis fragments. This order must not change.
		Object[] queryArgs = { SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
		SQLUtils.valueToParam(this.reportDate), SQLUtils.valueToParam(this.reportEndDate),
		selectList, orderList, doctorGroup, patientGroup, typeGroup, patientSelect, patientJoin, typeJoin, contactJoin,
		code1, code2, code3, code4 };

		if (this.byDateOfService) {
			return Strings.formatString("PeriodDiagnosisAnalysisDOSReport.getQueryString", queryArgs);
		}
		return Strings.formatString("PeriodDiagnosisAnalysisReport.getQueryString", queryArgs);
	}

	/**
	 * Appends to a comma-separated list. The comma flag only matters when the list is null or
	 * blank: ("", "I.TYPE", true) gives ", I.TYPE" and ("", "DRID nulls first", false) gives "DRID
	 * nulls first". A non-blank list gets ", " plus the trimmed fields, e.g. ", B.DOCTORID" with
	 * "I.TYPE" gives ", B.DOCTORID, I.TYPE". Null fields leave a non-blank list unchanged.
	 */
	public String addFields(String fieldList, String fields, boolean comma) {
		if (fieldList == null) {
			fieldList = comma ? ", " + fields : fields;
		} else if (fieldList.trim().length() < 1) {
			fieldList = comma ? ", " + fields : fields;
		} else if (fields != null) {
			fieldList = fieldList + ", " + fields.trim();
		}
		return fieldList;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("total")) {
			if (Utils.equals(Double.valueOf(this.total), Double.valueOf(-1.0))) {
				// While total still holds its initial -1, the template's scalar result is fetched,
				// divided by 100 and kept, e.g. 123450 becomes 1234.5. Later reads reuse it.
				String sql = Strings.formatString(this.byDateOfService ? "PeriodDiagnosisAnalysisDOSReport.getTotalSQL"
				: "PeriodDiagnosisAnalysisReport.getTotalSQL",
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), SQLUtils.valueToParam(this.reportDate),
				SQLUtils.valueToParam(this.reportEndDate));
				try {
					Object value = CacheManager.executeScalar(sql);
					this.total = SQLUtils.fieldToDouble(value);
					this.total = this.total / 100;
				} catch (CacheException e) {
					throw new JRException(e);
				}
			}
			return this.total;
		} else if (field.getName().equals("DoctorName")) {
			Doctor doctor = null;
			// A null first column or an unknown doctor gives the practice label.
			if (this.records[row][0] != null) {
				doctor = Doctor.getDoctor(SQLUtils.fieldToLong(this.records[row][0]));
			}
			if (doctor == null) {
				return "Practice / Praktyk";
			}
			return doctor.getName();

		} else if (field.getName().equals("code")) {
			// Column 3 holds the diagnosis code; the description field looks up the same column
			// and falls through to null when it is empty.
			return this.records[this.row][3];

		} else if (field.getName().equals("description")) {
			if (this.records[this.row][3] != null) {
				try {
					return Diagnosis.getDiagnosis(this.records[this.row][3].toString()).getDisplayName();
				} catch (CacheException e) {
					throw new JRException(e);
				}
			}

		} else if (field.getName().equals("qty")) {
			return SQLUtils.fieldToInt(this.records[this.row][4] == null ? 0 : this.records[this.row][4]);

		} else if (field.getName().equals("patientName")) {
			try {
				Patient patient = Patient.getPatient(SQLUtils.fieldToLong(this.records[this.row][2]));
				return patient == null ? null : patient.getFullReversedDisplayName();
			} catch (IOException e) {
				throw new JRException(e);
			}
		} else if (field.getName().equals("flag")) {
			// toggles on every row without a first column, otherwise whenever the first column changes
			if (this.records[this.row][0] == null) {
				if (flag) {
					flag = false;
				} else {
					flag = true;
				}
				return flag;
			}

			// Because previous starts empty, the first non-null value counts as a change. Example:
			// first columns 5, 5, 7 give true, true, false. A second read for the same row toggles
			// again when the column is null, but not otherwise.
			if (!previous.equals(((this.records[this.row][0]).toString()))) {
				if (flag) {
					flag = false;
				} else {
					flag = true;
				}
			}
			previous = ((this.records[this.row][0]).toString());

			return flag;
		} else if (field.getName().equals("accountId")) {
			if (this.records[this.row][6] != null && SQLUtils.fieldToLong(this.records[this.row][6]) == -9999999) {
				return "SUSPENSE";
			}
			return this.records[this.row][6] + "";
		} else if (field.getName().equals("tel")) {
			return this.records[this.row][7];
		} else if (field.getName().equals("cell")) {
			return this.records[this.row][8];
		} else if (field.getName().equals("typeName")) {
			if (this.byType) {
				// Column 1 is read as the account type code only when grouping by type; a code
				// missing from the table gives null.
				int type = SQLUtils.fieldToInt(this.records[this.row][1]);
				return typeDescriptions.get(type);
			} else {
				return null;
			}
		}
		return null;
	}

}
