/*
 * Turns raw income rows into one report line per group. On the first call to next, build loads the
 * rows, and each row is keyed by doctor, optionally venue, and its two date columns. Amounts are
 * then summed into per-category maps under that key. The keys are then iterated in order of first
 * appearance, and getFieldValue reads every map with the current key.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

class IncomePerConsultationDataSource extends ReportDataSource {
	private Date reportDate;
	private Date reportEndDate;

	/**
	 * By default, do not display break down by doctor
	 */
	private boolean byDoctor = false;
	private boolean byVenue = false;
	/**
	 * Every map is keyed by the composite "|"-joined string built in next.
	 */
	private HashMap<String, String> date, venue;
	private HashMap<String, Long> drId;
	private HashMap<String, Double> noOfCons, consultations, materials, procedures, medicines;
	private String key;
	/**
	 * keys maps a sequence number to each composite key, and keyList holds those numbers sorted,
	 * so iteration follows the order in which keys first appeared.
	 */
	private HashMap<Integer, String> keys;
	private SortedSet<Integer> keyList;
	private Iterator<Integer> iterator;

	protected IncomePerConsultationDataSource(Date fromDate, Date toDate, boolean byDoctor, boolean byVenue) {
		reportDate = Utils.cloneDate(fromDate);
		reportEndDate = Utils.cloneDate(toDate);
		this.byDoctor = byDoctor;
		this.byVenue = byVenue;
		noOfCons = new HashMap<String, Double>();
		consultations = new HashMap<String, Double>();
		materials = new HashMap<String, Double>();
		procedures = new HashMap<String, Double>();
		medicines = new HashMap<String, Double>();
		date = new HashMap<String, String>();
		venue = new HashMap<String, String>();
		drId = new HashMap<String, Long>();
		keys = new HashMap<Integer, String>();
	}

	@Override
	protected String getQueryString() {
		// These SQL fragments are spliced into the template. With byDoctor off, the ordering
		// fragments are empty and the literal NULL takes the place of the doctor column
		// expression.
		String orderBy = "";
		String by = "";
		String by2 = "NULL ";
		
		if (byDoctor) {
			orderBy += "B.DOCTORID,";
			by += "DOCTORID nulls first,";
			by2 = "B.DOCTORID ";
		}
		
		// The parameter order (practice id, start, end, then the three fragments) must match the
		// placeholders of both named templates.
		Object[] params = {
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(reportDate),
				SQLUtils.valueToParam(reportEndDate), orderBy, by, by2};

		if (byVenue)
			return za.co.galdafen.data.Strings.formatString("IncomePerConsultationByVenue.getQueryString", params);
		else
			return za.co.galdafen.data.Strings.formatString("IncomePerConsultation.getQueryString", params);
		
	}

	@Override
	public boolean next() throws JRException {
		// build fills records, so aggregation runs only on the first call and later calls just
		// advance the iterator.
		if (records == null) {
			build();

			// k starts at -1 so that the first distinct key receives number 0.
			int k = -1;
			keyList = new TreeSet<Integer>();
			Object fd[] = null;
			for (int i = 0; i < records.length; i++) {
				fd = records[i];
				String value = null;
				// Example key: doctor 12, venue "Main", date columns 5 and "March" give
				// "12|Main|5|March"; without venue it is "12|5|March".
				if (byVenue)
					value = SQLUtils.fieldToLong(fd[5]) + "|" + SQLUtils.fieldToString(fd[7]) + "|" + SQLUtils.fieldToString(fd[0]) + "|" + SQLUtils.fieldToString(fd[1]);
				else
					value = SQLUtils.fieldToLong(fd[5]) + "|" + SQLUtils.fieldToString(fd[0]) + "|" + SQLUtils.fieldToString(fd[1]);
				// containsValue scans all stored keys, so a repeated key reuses its number and
				// each row costs time in proportion to the number of keys seen so far.
				if (!keys.containsValue(value)) {
					k++;
					keys.put(k, value);
					keyList.add(k);
				}
				
				// These labels are rewritten for every row of a key with the same values derived
				// from that key.
				date.put(value, SQLUtils.fieldToInt(fd[0]) + " " + SQLUtils.fieldToString(fd[1]));
				drId.put(value, SQLUtils.fieldToLong(fd[5]));
				if (byVenue)
					venue.put(value, SQLUtils.fieldToString(fd[7]) );
				
				// Column 2 selects the category. Code 0 adds column 4 to the count and column 3 to
				// consultation income. Codes 1, 2 and 6 go to procedures, 3 to materials, and 4
				// and 5 to medicines. Other codes add nothing but still register the key.
				if ((SQLUtils.fieldToInt(fd[2]) == 0)) {
					double noCons;
					double cons;
					if (noOfCons.get(value) != null)
						noCons = noOfCons.get(value) + SQLUtils.fieldToDouble(fd[4]);
					else
						noCons = SQLUtils.fieldToDouble(fd[4]);

					noOfCons.put(value, noCons);
					
					if (consultations.get(value) != null)
						cons = consultations.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else
						cons = SQLUtils.fieldToDouble(fd[3]);
					
					consultations.put(value, cons);
				} else if (SQLUtils.fieldToInt(fd[2]) == 1) {
					double minor;
					if (procedures.get(value) != null)
						minor = procedures.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else
						minor = SQLUtils.fieldToDouble(fd[3]);
					
					procedures.put(value, minor);
				} else if (SQLUtils.fieldToInt(fd[2]) == 2) {
					double major;
					if (procedures.get(value) != null)
						major = procedures.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else
						major = SQLUtils.fieldToDouble(fd[3]);
					
					procedures.put(value, major);
				} else if (SQLUtils.fieldToInt(fd[2]) == 3) {
					double mat;
					if (materials.get(value) != null)
						mat =  materials.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else
						mat = SQLUtils.fieldToDouble(fd[3]);
					
					materials.put(value, mat);
				} else if (SQLUtils.fieldToInt(fd[2]) == 4) {
					double med;
					if (medicines.get(value) != null)
						med = medicines.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else
						med = SQLUtils.fieldToDouble(fd[3]);

					medicines.put(value, med);
				} else if (SQLUtils.fieldToInt(fd[2]) == 5) {
					double pri;
					if (medicines.get(value) != null)
						pri = medicines.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else				
						pri = SQLUtils.fieldToDouble(fd[3]);
					
					medicines.put(value, pri);
				} else if (SQLUtils.fieldToInt(fd[2]) == 6) {//Surgical  - added to procedures area
					double surg;
					if (procedures.get(value) != null)
						surg = procedures.get(value) + SQLUtils.fieldToDouble(fd[3]);
					else				
						surg = SQLUtils.fieldToDouble(fd[3]);
					
					procedures.put(value, surg);
				}
			}
			
			// The iterator is created once after aggregation; if there were no rows, the first
			// hasNext is false and the report is empty.
			iterator = keyList.iterator();
		}

		// Each successful advance sets key, which every field read until the next call depends on.
		if (iterator.hasNext()) {
			key = keys.get(iterator.next());
			return true;
		} else
			return false;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {		
		// Amount fields return 0.0 rather than null when a key had no rows in that category.
		if (field.getName().equals("date"))
			return date.get(key);
		else if (field.getName().equals("byDoctor"))
			return byDoctor;
		else if (field.getName().equals("byVenue"))
			return byVenue;
		else if (field.getName().equals("consultationsAmt"))
			if (consultations.get(key) == null)
				return (double)0;
			else
				return consultations.get(key);
		else if (field.getName().equals("consultations"))
			if (noOfCons.get(key) == null)
				return (double)0;
			else
				return noOfCons.get(key);
		else if (field.getName().equals("materials"))
			if (materials.get(key) == null)
				return (double)0;
			else 
				return materials.get(key);
		else if (field.getName().equals("procedures"))
			if (procedures.get(key) == null)
				return (double)0;
			else 
				return procedures.get(key);
		else if (field.getName().equals("medicines"))
			if (medicines.get(key) == null)
				return (double)0;
			else 
				return medicines.get(key);
		else if (field.getName().equals("venue"))
			if (byVenue)
				if (venue.get(key) == null)
					return null;
				else 
					return venue.get(key);
			else 
				return null;
		else if (field.getName().equals("drId"))
			return drId.get(key);
		else if (field.getName().equals("DoctorName")) {
			// When there is no doctor id or the lookup returns null, the heading falls back to
			// "Practice".
			if (drId.get(key) != null) {
				Doctor doctor = Doctor.getDoctor(drId.get(key));
				if (doctor != null)
					return doctor.getName();
			} 
			return "Practice";
		}
		return null;

	}
}
