/*
 * Summarises billed items into one report row per distinct combination of doctor id, scheme and
 * the first two result columns. Each row keeps separate totals for consultations, procedures,
 * materials, medicines and fees. getQueryString supplies the SQL and adds doctor grouping only
 * when byDoctor is set. The first next call runs the query, folds every result row into maps keyed
 * by a composite string, and gives each new key an increasing index; later calls walk those
 * indices in order while getFieldValue reads each field for the current key from the maps.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

class BilledItemsSummaryBySchemeDataSource extends ReportDataSource {

	private Date reportDate;
	private Date reportEndDate;
	private boolean byDoctor;
	/**
	 * These maps all share the composite key built in next; scheme, date and drId hold the row's
	 * labels, and the Double maps hold running totals.
	 */
	private HashMap<String, String> scheme;
	private HashMap<String, String> date;
	private HashMap<String, Long> drId;
	private HashMap<String, Double> noOfCons;
	private HashMap<String, Double> consultations;
	private HashMap<String, Double> materials;
	private HashMap<String, Double> procedures;
	private HashMap<String, Double> medicines;
	private HashMap<String, Double> adminFees;
	/**
	 * Key of the row the report is on; next sets it and getFieldValue reads it.
	 */
	private String key;
	/**
	 * Index-to-key map plus a sorted set of its indices, so rows come out in the order each key
	 * was first seen in the query result.
	 */
	private HashMap<Integer, String> keys;
	private SortedSet<Integer> keyList;
	private Iterator<Integer> iterator;

	/**
	 * Only stores the inputs and creates empty maps; no query runs until the first next call.
	 */
	protected BilledItemsSummaryBySchemeDataSource(Date date, Date endDate, boolean byDoctor) {
		this.reportDate = Utils.cloneDate(date);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.byDoctor = byDoctor;
		noOfCons = new HashMap<String, Double>();
		consultations = new HashMap<String, Double>();
		materials = new HashMap<String, Double>();
		procedures = new HashMap<String, Double>();
		medicines = new HashMap<String, Double>();
		adminFees = new HashMap<String, Double>();
		scheme = new HashMap<String, String>();
		this.date = new HashMap<String, String>();
		drId = new HashMap<String, Long>();
		keys = new HashMap<Integer, String>();
	}

	/**
	 * With byDoctor, the doctor id is added to both grouping and ordering, with null ids sorted
	 * first, and is selected as the doctor column; otherwise both fragments are empty and the
	 * doctor column is the literal NULL.
	 */
	protected String getQueryString() {
		String groupBy = "";
		String orderBy = "";
		String doctorId = "NULL ";
		if (byDoctor) {
			groupBy += "B.DOCTORID,";
			orderBy += "DOCTORID nulls first,";
			doctorId = "B.DOCTORID ";
		}

		return za.co.galdafen.data.Strings.formatString("BilledItemsSummaryByScheme.GetQueryString",
				SQLUtils.valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate), groupBy, orderBy,
				doctorId);
	}

	@Override
	public boolean next() throws JRException {
		if (records == null) {

			// build and aggregate the records on the first call
			build();
			// Starts at -1 so the first new key gets index 0.
			int x = -1;
			keyList = new TreeSet<Integer>();

			for (int i = 0; i < records.length; i++) {
				// The column values are joined with a separator, so distinct values give distinct
				// rows; a null doctor id becomes the text "null".
				String key = SQLUtils.fieldToLong(records[i][5]) + "|" + SQLUtils.fieldToString(records[i][7]) + "|" + SQLUtils.fieldToString(records[i][0])
						+ "|" + SQLUtils.fieldToString(records[i][1]);

				// Only a key not seen before gets a new index; rows that repeat a key still fall
				// through and add to its totals.
				if (!keys.containsValue(key)) {
					x++;
					keys.put(x, key);
					keyList.add(x);

				}
				// Re-put for every row of a key; the values come from the same columns that make
				// up the key, so they do not change.
				scheme.put(key, SQLUtils.fieldToString(records[i][7]));
				this.date.put(key, SQLUtils.fieldToInt(records[i][0]) + " " + SQLUtils.fieldToString(records[i][1]));
				drId.put(key, SQLUtils.fieldToLong(records[i][5]));
				// Column 2 is the item type, column 3 the amount, and column 4 is summed only for
				// consultations; a type matching none of the branches adds nothing, though its key
				// still becomes a row with zero totals.
				int type = SQLUtils.fieldToInt(records[i][2]);

				if (type == BillItem.TYPE_CONSULTATION) {
					// For example, two consultation rows under one key with column 4 values 1 and
					// 2 and amounts 100 and 50 leave noOfCons at 3 and consultations at 150.
					double totalNoOfCons;
					if (noOfCons.get(key) != null)
						totalNoOfCons = noOfCons.get(key) + SQLUtils.fieldToDouble(records[i][4]);
					else
						totalNoOfCons = SQLUtils.fieldToDouble(records[i][4]);
					noOfCons.put(key, totalNoOfCons);

					double totalCons;
					if (consultations.get(key) != null)
						totalCons = consultations.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalCons = SQLUtils.fieldToDouble(records[i][3]);
					consultations.put(key, totalCons);
				} else if (type == BillItem.TYPE_PROCEDURE) {
					double totalProcedures;
					if (procedures.get(key) != null)
						totalProcedures = procedures.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalProcedures = SQLUtils.fieldToDouble(records[i][3]);
					procedures.put(key, totalProcedures);
				} else if (type == BillItem.TYPE_ANAESTHETIC_PROCEDURE) {
					double totalProcedures;
					if (procedures.get(key) != null)
						totalProcedures = procedures.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalProcedures = SQLUtils.fieldToDouble(records[i][3]);
					procedures.put(key, totalProcedures);// X rays under procedures
				} else if (type == BillItem.TYPE_MATERIAL) {
					double totalMaterials;
					if (materials.get(key) != null)
						totalMaterials = materials.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalMaterials = SQLUtils.fieldToDouble(records[i][3]);
					materials.put(key, totalMaterials);
				} else if (type == BillItem.TYPE_ACUTE_SCRIPT) {
					double totalMedicines;
					if (medicines.get(key) != null)
						totalMedicines = medicines.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalMedicines = SQLUtils.fieldToDouble(records[i][3]);
					medicines.put(key, totalMedicines);
				} else if (type == BillItem.TYPE_CHRONIC_SCRIPT) {// vets
					double totalMedicines;
					if (medicines.get(key) != null)
						totalMedicines = medicines.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalMedicines = SQLUtils.fieldToDouble(records[i][3]);
					medicines.put(key, totalMedicines);
				} else if (type == BillItem.TYPE_MODIFIER) {// Dental works under procedures
					double totalProcedures;
					if (procedures.get(key) != null)
						totalProcedures = procedures.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalProcedures = SQLUtils.fieldToDouble(records[i][3]);
					procedures.put(key, totalProcedures);
				} else if (type == BillItem.TYPE_FEE) {// Admin fees and spesimens
					double totalAdmin;
					if (adminFees.get(key) != null)
						totalAdmin = adminFees.get(key) + SQLUtils.fieldToDouble(records[i][3]);
					else
						totalAdmin = SQLUtils.fieldToDouble(records[i][3]);
					adminFees.put(key, totalAdmin);
				}

			}
			// On an empty result the set is empty, so this call and every later call return false.
			iterator = keyList.iterator();
		}
		// Later calls skip the build because records is no longer null.
		if (iterator.hasNext()) {
			key = keys.get(iterator.next());
			return true;
		}

		return false;

	}

	/**
	 * Amount fields return 0.0 when the current key had no rows of that category, and byDoctor is
	 * the same for every row.
	 */
	public Object getFieldValue(JRField field) throws JRException {

		if (field.getName().equals("date")) {
			return date.get(key);
		}
		if (field.getName().equals("byDoctor")) {
			return byDoctor;
		}
		if (field.getName().equals("schemeName")) {
			return scheme.get(key);
		}
		if (field.getName().equals("consultations")) {
			if (consultations.get(key) == null) {				
				return 0.0;
			}
			return consultations.get(key);
		}
		if (field.getName().equals("materials")) {
			if (materials.get(key) == null) {				
				return 0.0;
			}
			return materials.get(key);
		}
		if (field.getName().equals("procedures")) {
			if (procedures.get(key) == null) {				
				return 0.0;
			}
			return procedures.get(key);
		}
		
		if (field.getName().equals("medicines")) {
			if (medicines.get(key) == null) {				
				return 0.0;
			}
			return medicines.get(key);
		}
		
		if (field.getName().equals("fees")) {
			if (adminFees.get(key) == null) {				
				return 0.0;
			}
			return adminFees.get(key);
		}
		
		if(field.getName().equals("drId")) {
			return drId.get(key);
		}
		// Falls back to Practice when the row has no doctor id, as when byDoctor is off, or when
		// no doctor is found for the id.
		if(field.getName().equals("DoctorName")) {
			if(drId.get(key) != null) {
				Doctor doctor = Doctor.getDoctor(drId.get(key));
				if(doctor != null) {
					return doctor.getName();
				}
			}
			return "Practice";
		}

		return null;
	}

}
