/*
 * Aggregates billed records into one report row per bill, patient and doctor. The constructor
 * turns selected checkbox labels into flags that pick one of four query templates and its
 * ordering. On the first call to next(), the inherited build() fills records, and each record is
 * folded into maps keyed by bill number, patient number and doctor id while distinct patients are
 * counted. next() then walks the distinct keys in first-seen order, and getFieldValue answers each
 * field from the maps for the current key. The doc field set while answering DoctorName is reused
 * by patientCount, so DoctorName must be read first for each row.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

class DetailedPatientsBilledDataSource extends ReportDataSource {

    private Date reportDate;
    private Date reportEndDate;
    private boolean byDoctor = false;
    private boolean byAccount = false;
    private boolean byDateOfService = false;
    private boolean byPatient = false;
    private boolean groupByScheme = false;
    
    private String[] selectedCheckBoxes;
    private Iterator<String> iter;
    /**
     * Current map key: written for each record during aggregation, then advanced by next() during
     * iteration.
     */
    private String key;
    private String lastKey;
    /**
     * Distinct keys in the order first met, which sets the report's row order.
     */
    private ArrayList<String> keys;
    private HashMap<String,Long> acc;
    private HashMap<String,Long> patNos;
    private HashMap<String,Integer> quantities;
    private HashMap<String,Double> amt;
    private HashMap<String,Double> os;
	private HashMap<String, Date> minDate;
	private HashMap<String, Date> maxDate;
	private HashMap<String, Boolean> isnew;
	private HashMap<String, Long> docids;
	private HashMap<String, String> schemeNames;
	
	/**
	 * All the counts are recorded with a concatenated key. The format is as follows:
	 * doctorId|new
	 *  eg -9223372036854775808|true (sums all the new patients when not grouping by doctor)
	 * 	or 148|false (sums all the existing patients for doctor id 148 )
	 * 
	 * doctorId|new|patientNo
	 *  eg 148|true|242 (where doctor id is 148 and patientNo is 242, marks this patient as counted)
	 * 	or -9223372036854775808|false|242 (when not grouping by doctor)
	 *
	 * true / false
	 *  total count of new / existing patients
	 */
	private HashMap<String, Integer> counts;
	/**
	 * Set by the DoctorName field and read by patientCount. It keeps its last value until
	 * DoctorName runs again, and stays null when byDoctor is off.
	 */
	Doctor doc = null;

    private static final String NEW_PATIENTS = "New Patients Billed";
	private static final String EXISTING_PATIENTS = "Existing Patients Billed";


	
	/**
	 * parameters is the inherited report parameter map. initialise must run before next() because
	 * it creates every map.
	 */
	protected DetailedPatientsBilledDataSource(Date date, Date endDate, String[] selectedCheckBoxes, Map<String, Object> parameters) {
		this.parameters = parameters;
		this.reportDate = Utils.cloneDate(date);
		this.reportEndDate = Utils.cloneDate(endDate);
		this.selectedCheckBoxes = selectedCheckBoxes;
		initialise();
	}


	private void initialise() {
		keys = new ArrayList<String>(1000);
		acc = new HashMap<String, Long>(1000);
		patNos = new HashMap<String, Long>(1000);
		quantities = new HashMap<String, Integer>(1000);
		amt = new HashMap<String, Double>(1000);
		minDate = new HashMap<String, Date>(1000);
		maxDate = new HashMap<String, Date>(1000);
		docids = new HashMap<String, Long>(1000);
		isnew = new HashMap<String, Boolean>(1000);
		counts = new HashMap<String, Integer>(1000);
		schemeNames = new HashMap<String, String>(1000);
		os = new HashMap<String, Double>(1000);


		// Labels are matched exactly and unknown ones are ignored. Both ordering flags can be set,
		// in which case getQueryString prefers account order.
		for (String s : selectedCheckBoxes) {
			if (s.equals("Group by Doctor")) {
				byDoctor = true;
			} else if (s.equals("Group by Scheme")) {
				groupByScheme = true;
			} else if (s.equals("Use Date of Service")) {
				byDateOfService = true;
			} else if (s.equals("Order by Account No")) {
				byAccount = true;
			} else if (s.equals("Order by Patient Name")) {
				byPatient = true;
			}
		}
	}

	/**
	 * Builds the whereStr and orderBy fragments for the template. For example, byDoctor with
	 * byPatient gives whereStr "B.DOCTORID,P.SURNAME, P.INITIALS, " and orderBy "DOCTORID nulls
	 * first,P.SURNAME nulls first, P.INITIALS, ". Doctor ordering, when on, always comes first.
	 */
	protected String getQueryString() {
		String whereStr = "";
        String orderBy = "";
        String doctorId = "NULL ";

		if (byDoctor) {
			whereStr += "B.DOCTORID,";
			orderBy += "DOCTORID nulls first,";
			doctorId = "B.DOCTORID ";

			if (groupByScheme) {
				orderBy += "S.NAME nulls first,";
			}
		}

		if (byAccount) {
			if (groupByScheme) {
				orderBy += "S.NAME nulls first,";
			}
			orderBy += "B.ACCOUNTID nulls first, ";
		} else if (byPatient) {
			whereStr += "P.SURNAME, P.INITIALS, ";
			if (groupByScheme) {
				orderBy += "S.NAME nulls first,";
			}
			orderBy += "P.SURNAME nulls first, P.INITIALS, "; 
		} else {
			if (groupByScheme) {
				orderBy += "S.NAME nulls first,";
			}
			orderBy += "B.BILLNO nulls first, ";
		}

		Object[] objects = {
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
                SQLUtils.valueToParam(reportDate),
                SQLUtils.valueToParam(reportEndDate),
                whereStr,
                orderBy,
                doctorId};
		
		// The date-of-service and scheme flags together choose one of four named templates, all
		// given the same six arguments.
		if (byDateOfService) {
			if (groupByScheme) {
				return za.co.galdafen.data.Strings.formatString("DetailedPatientsBilledReport.getByDOSScheme", objects);
			} else {
				return za.co.galdafen.data.Strings.formatString("DetailedPatientsBilledReport.getQueryString", objects);
			}
				
		} else {
			if (groupByScheme) {
				return za.co.galdafen.data.Strings.formatString("DetailedPatientsBilledReport.getTranDateBySchemeQuery", objects);
			} else {
				return za.co.galdafen.data.Strings.formatString("DetailedPatientsBilledReport.getTranDateQuery", objects);
			}
		}
	}

	public Object getFieldValue(JRField jrfield) throws JRException {

		if (jrfield.getName().equals("patientName")) {
			try {
				// A patient number that finds no patient shows the raw key instead; a read failure
				// is rethrown as a JRException.
				Patient p = Patient.getPatient(patNos.get(key));
				if (p != null) {
					return p.getReversedDisplayName();
				} else {
					return key;
				}
			} catch (IOException e) {
				throw new JRException(e);
			}
		} else if (jrfield.getName().equals("accountId")) {
			// The account -9999999 is shown as SUSPENSE. Other values are concatenated to text, so
			// a null account becomes "null".
			if (acc != null && Long.valueOf(-9999999L).equals(acc.get(key))) {
				return "SUSPENSE";
			} else {
				return acc == null ? null : acc.get(key) + ""; 
			}
		} else if (jrfield.getName().equals("firstBill")) {
			return minDate.get(key);
		} else if (jrfield.getName().equals("lastBill")) {
			return maxDate.get(key);
		} else if (jrfield.getName().equals("DoctorName")) {
			if (!byDoctor) {
				return "Practice";
			} else {
				// Stores the doctor in the shared doc field for patientCount.
				doc = Doctor.getDoctor(docids.get(key));
				if (doc == null) {
					return "Practice";
				} else {
					return doc.getName();
				}
			}
		} else if (jrfield.getName().equals("newPatient")) {
			// next() puts an isnew entry for every key it adds to keys, so the unboxing here finds
			// a value.
			if (isnew.get(key)) {
				return NEW_PATIENTS;
			} else {
				return EXISTING_PATIENTS;
			}

		} else if (jrfield.getName().equals("patientCount")) {
			// The literal is Long.MIN_VALUE as text, matching the doctor id next() uses when not
			// grouping by doctor. With doctor 148 held in doc and a new patient, the key becomes
			// "148|true".
			String docKey = "-9223372036854775808|true";
			if (isnew.get(key)) {
				if (doc != null) {
					docKey = doc.getId() + "|true";
				} 
				return counts.get(docKey);
			} else {
				docKey = "-9223372036854775808|false";
				if (doc != null) {
					docKey = doc.getId() + "|false";
				}
				return counts.get(docKey);
			}
		} else if (jrfield.getName().equals("totPatCount")) {
			// Report-wide totals of new or existing patients, stored by next() under the text of
			// the boolean.
			if (isnew.get(key)) {
				return counts.get("true");
			} else {
				return counts.get("false");
			}
		} else if (jrfield.getName().equals("schemeName")) {
			return schemeNames.get(key);
		} else if (jrfield.getName().equals("thisPeriod")) {
			return quantities.get(key);
		} else if (jrfield.getName().equals("thisPeriodAmount")) {
			return amt.get(key);
		} else if (jrfield.getName().equals("os")) {
			return os.get(key);
		} else if (jrfield.getName().equals("byDoctor")) {
			return byDoctor;
		} else if (jrfield.getName().equals("billNo")) {
			// The key starts with the bill number, so its first '|' segment is returned as a
			// number; an empty segment yields null.
			String[] s = key.split("\\|");
			if (s != null && s[0] != null && s[0].length() > 0) {
				return SQLUtils.fieldToLong(s[0]);
			}
		}
		return null;
	}
	
	/**
	 * The first call aggregates all records and builds the key iterator. Every call, the first
	 * included, then moves key to the next distinct key and returns false once they run out, so an
	 * empty result gives false at once.
	 */
	public boolean next() throws JRException {
		if (records == null) {
			build();
			boolean nyNew = false;
			for (int i = 0; i < records.length; i++) {
				Long patNo = SQLUtils.fieldToLong(records[i][0]);
				Long account = SQLUtils.fieldToLong(records[i][1]);
				// Both dates come from the same column, so a key's first and last bill dates are
				// the earliest and latest values of that column among its records. The column must
				// be non-null for the before and after checks below.
				Date dateTrFrom = SQLUtils.fieldToDate(records[i][2]);
				Date dateTrTo = SQLUtils.fieldToDate(records[i][2]);
				nyNew = SQLUtils.fieldToBoolean(records[i][3]);
				// A null quantity counts as 0.
				int qty = SQLUtils.fieldToInt((records[i][4] == null) ? 0 : records[i][4]);
				double amount = za.co.galdafen.core.old.SQLUtils.fieldToDouble(records[i][5]);
				Date dos = SQLUtils.fieldToDate((records[i][6]));
				Long docid = SQLUtils.fieldToLong(records[i][7]);
				Long bilno = SQLUtils.fieldToLong(records[i][8]);
				String scheme = (groupByScheme) ?  SQLUtils.fieldToString(records[i][9]) : null;
				// Without doctor grouping every record gets Long.MIN_VALUE, so keys differ only by
				// bill and patient.
				if (!byDoctor) {
					docid = Long.MIN_VALUE;
				}
				// For bill 501, patient 242 and doctor 148 the key is "501|242|148".
				key = bilno + "|" + patNo + "|" + docid;
				
				Date prevFirst = minDate.get(key);
				Date prevLast = maxDate.get(key);

				if (prevFirst == null || dateTrFrom.before(prevFirst)) {
					minDate.put(key, dateTrFrom);
				}
				if (prevLast == null || dateTrTo.after(prevLast)) {
					maxDate.put(key, dateTrTo);
				}
				// A date of service earlier than the first-bill date, including the value just
				// stored for this row, replaces it.
				if (dos != null && (minDate.get(key) == null || dos.before(minDate.get(key)))) {
					minDate.put(key, dos);
				}

				// Quantities and amounts are summed across all records sharing a key.
				if (quantities.get(key) != null) {
					quantities.put(key, quantities.get(key) + qty);
				} else {
					quantities.put(key, qty);
				}

				if (amt.get(key) != null) {
					amt.put(key, amt.get(key) + amount);
				} else {
					amt.put(key, amount);
				}

                // The bill's outstanding total is taken once per key, however many records the
                // bill has.
                Bill bill = Bill.getBill(bilno);
                if (bill != null) {
                    if (os.get(key) == null) {
                        os.put(key, bill.getTotalOutstanding());
                    }
                }

				
				// ------ Setting the data ------
				patNos.put(key, patNo);
				// These per-key values are overwritten by each record, so the last record for a
				// key decides them.
				isnew.put(key, nyNew);
				acc.put(key, account);
				docids.put(key, docid);
				schemeNames.put(key, scheme);

				// ------ Setting the counts for patients ------
				// Set for the doctor
				int count = 1;
				int countAll = 1;
				String docKey = docid + "" + "|" + nyNew;
				String docPatKey = docid + "" + "|" + nyNew + "|" + patNo;
				// The docPatKey entry marks a patient as seen, so each patient is counted once per
				// doctor and new/existing pair. For doctor 148 with new patients 242, 300 and then
				// 242 again, "148|true" becomes 1, then 2, and the third record is skipped. The
				// "true" total rises the same way, so a patient seen under two doctors adds 2 to
				// it.
				if (!counts.containsKey(docPatKey)) {
					if (counts.containsKey(docKey)) {
						count += counts.get(docKey).intValue();
					}
					counts.put(docPatKey, count);
					counts.put(docKey, count);

					if (counts.containsKey(SQLUtils.fieldToString(nyNew))) {
						countAll += counts.get(SQLUtils.fieldToString(nyNew)).intValue();
					}
					counts.put(SQLUtils.fieldToString(nyNew), countAll);
				}
				
				
				// keys.contains scans the list, so each key is added only once, at its first
				// record.
				if ((!key.equals(lastKey) && !keys.contains(key))) {
					keys.add(key);
					lastKey = key;
				} else {
					lastKey = key;
				}
			}
			
            // Iteration starts only after every record is folded in, so the maps are complete
            // before any field is read.
            iter = keys.iterator();
		}
		if (iter.hasNext()) {
            key = iter.next();
			return true;
		}
		return false;
	}
}
