/*
 * Supplies serviced day-end rows to a report. The query comes from getQueryString, and the records
 * fetched by ReportDataSource are read by index. Record columns are 0 doctor id, 1 transaction
 * type, 2 account number, 3 patient id, 4 service date, 5 bill number, 6 to 9 diagnosis codes and
 * 10 account type. A separate map of doctor and type totals, filled through setDrTotals, is
 * exposed as a second data source by getDoctorDataSource.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public final class ServicedDayEndReportDataSource extends ReportDataSource {
	private Date startDate;
	private Date endDate;
	private boolean byDoctor;
	private boolean byType;
	private boolean detailed;
	private int shade = 0;
	
	/**
	 * Keys have the form "doctor|type" and values are running totals; DoctorTotalsDataSource reads
	 * this same map.
	 */
	public HashMap<String, Double> drTotals;
	private Map<Integer, String> typeDescriptions;
	
	public ServicedDayEndReportDataSource(Date start, Date end, boolean byDoctor, boolean byType, boolean detailed) {
		// The dates are cloned so later changes to the caller's Date objects do not shift the
		// queried range.
		startDate = Utils.cloneDate(start);
		endDate = Utils.cloneDate(end);
		this.byDoctor = byDoctor;
		this.byType = byType;
		this.detailed = detailed;

		drTotals = new HashMap<String, Double>(100);
		
		AccountTypes.Types[] types = AccountTypes.getTypes();
		// Maps account type codes to descriptions for the typeName field.
		typeDescriptions = new HashMap<Integer, String>(types.length);
		for (int i=0; i<types.length; i++) {
			typeDescriptions.put(types[i].code, types[i].description);
		}
	}

	public Object getFieldValue(JRField field) throws JRException {
		return getFieldValue(field, row);
	}

	private Object getFieldValue(JRField field, int row) throws JRException {
		// The transaction type and the doctor are looked up for every field requested, even fields
		// that do not use them.
		int tranType =  SQLUtils.fieldToInt(records[row][1]);
		Doctor currDoctor = null;
		if (records[row][0] != null)
			currDoctor = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));
		
		
		if (field.getName().equals("MPNo")) {
			if (byDoctor)
				return getMPNo(row);
			else
				return null;
		} else if (field.getName().equals("DoctorName")) {
			// Rows without a doctor id are labelled "Practice".
			return (currDoctor == null ? "Practice" : currDoctor.getName() );
		} else if (field.getName().equals("Type"))
			return getTranDesc(tranType);
		else if (field.getName().equals("detailed"))
			return detailed;
		else if (field.getName().equals("shade"))
			return shade;
		else if (field.getName().equals("AccNo"))
			return records[row][2];
		else if (field.getName().equals("Patient")) {
			Patient patient = null;
			if (records[row][3] != null)
				try {
					patient = Patient.getPatient(SQLUtils.fieldToLong(records[row][3]));
				} catch (IOException e) {
					throw new JRException(e);
				}
			// Without a patient id, or when no patient is found, the name comes from the account
			// in column 2.
			if (patient == null)
				return Account.getAccount(SQLUtils.fieldToLong(records[row][2])).getName();
			else
				return patient.getShortDisplayName();
		} else if (field.getName().equals("serviceDate"))
			return records[row][4];
		else if (field.getName().equals("billNo"))
			return  records[row][5];
		else if (field.getName().equals("diag"))
			return records[row][6];
		else if (field.getName().equals("diag1"))
			return records[row][7];
		else if (field.getName().equals("diag2"))
			return records[row][8];
		else if (field.getName().equals("diag3"))
			return records[row][9];
		else if (field.getName().equals("typeName")) {
			if (!byType) return "";
			if (records[row][10] == null) return "";
			// Column 10 is parsed from its string form, so a value that is not numeric throws
			// NumberFormatException.
			int type = Integer.parseInt(records[row][10].toString());
			return (typeDescriptions.get(type) == null ? "" : typeDescriptions.get(type));
		}
		else
			return null;
	}
	
	private String getMPNo(int row) {
		Doctor dr = null;
		if (records[row][0] != null)
			dr = Doctor.getDoctor(SQLUtils.fieldToLong(records[row][0]));		
		
		return (dr == null ? null : dr.getMpNumber());
	}
	
	/**
	 * Fills the named query template with the practice id, the date range, an ORDER BY prefix and
	 * two grouping columns. For example, with byDoctor true and byType false, orderBy is "DOCTORID
	 * nulls first,", groupByCol1 is "B.DOCTORID " and groupByCol2 is ",NULL ". With both flags
	 * false, the grouping columns are NULL placeholders and orderBy is empty.
	 */
	protected String getQueryString() {
		String orderBy = "";
		String groupByCol1 = "NULL ";
		String groupByCol2 = ",NULL ";
		if (byDoctor) {
			orderBy += "DOCTORID nulls first,";
			groupByCol1 = "B.DOCTORID ";
		}
		if (byType) {
			orderBy += "ACCTYPE nulls first,";
			groupByCol2 = ",I.TYPE ";
		}
		
		return za.co.galdafen.data.Strings.formatString("ServicedDayEndReport.getQueryString",
				SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())), 
				SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate),
				orderBy, groupByCol1, groupByCol2);
		
	}

	public boolean next() throws JRException {
		if (super.next()) {
			return true;
		}
		return false;
	}
	
	public void moveFirst() {
		super.moveFirst();
	}
	
	/**
	 * Adds the amount to the total for the key "dr|type". A type starting with REVERSALS, after
	 * trimming, subtracts instead: an existing 100 under "X|REVERSALS" plus an amount of 30
	 * becomes 70.
	 */
	public void setDrTotals(String dr, String type, double amount) {
	
		double total = 0;
		
		if (drTotals.get(dr + "|" + type) != null)
			total = drTotals.get(dr + "|" + type).doubleValue();
		
		if (type.trim().startsWith("REVERSALS"))
			amount *= -1;
		
		drTotals.put(dr + "|" + type, total + amount);
				
	}

	/**
	 * Transaction types not listed here return null for the Type field.
	 */
	private String getTranDesc(int tranType) {
		switch (tranType) {
			case Transaction.TYPE_BILL : return "BILLED ITEMS"; 
			case Transaction.TYPE_WRITEOFF : return "DISCOUNTS & WRITE OFFS";
			case Transaction.TYPE_PAYMENT : return "PAYMENTS";
			case Transaction.TYPE_ADJUSTMENT : return "ADJUSTMNENTS";
			case Transaction.TYPE_FEE : return "FEES";
			case Transaction.TYPE_JOURNAL : return "REVERSALS";
			default : return null;
		}
	}
	
	public JRDataSource getDoctorDataSource() {
		return new DoctorTotalsDataSource(drTotals);
	}
	
	/**
	 * Iterates the live keys of the totals map, whose order HashMap leaves unspecified. Adding
	 * keys to the map after this source is created makes the iterator throw
	 * ConcurrentModificationException.
	 */
	private static class DoctorTotalsDataSource implements JRDataSource {
		private HashMap<String, Double> totals;
		private Iterator<String> iterator;
		private String dr;
		
		public DoctorTotalsDataSource(HashMap<String, Double> data) {
			totals = data;
			iterator = totals.keySet().iterator();
		}
		
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				dr = iterator.next();
				return true;
			} else {
				return false;
			}
		}

		public Object getFieldValue(JRField field) throws JRException {
			// The key is split on "|", so a doctor value that contains "|" puts the wrong text
			// into dr and type.
			String[] parts = dr.split("\\|");
			if (field.getName().equals("dr"))
				return parts[0];
			else if (field.getName().equals("type"))
				return parts[1];
			else if (field.getName().equals("Amount"))
				return totals.get(dr);
			return null;
		}
		
	}
}
