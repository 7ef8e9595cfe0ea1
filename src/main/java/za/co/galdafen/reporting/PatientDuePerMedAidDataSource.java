/*
 * Lists the patient-due amount of outstanding bills by medical aid, account and patient, without a
 * database query. build sums each bill's positive patient due under a "medAid|account|patient" key
 * kept in a sorted set. next walks those keys in order, reloads the account and patient, and flips
 * a flag at each change of medical aid; getFieldValue reads that current state.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class PatientDuePerMedAidDataSource extends ReportDataSource {
	
	private SortedSet<String> records;
	private HashMap<String, Double> results;
	private Iterator<String> iter;
	private Account account;
	private Patient patient;
	private String medAid, previousMedAid;
	private String key;
	/**
	 * Flips at each new medical aid. Because previousMedAid starts as null, the first row sets it
	 * true, so aids A, A, B, C give true, true, false, true.
	 */
	private boolean flag = false;
	
	
	public PatientDuePerMedAidDataSource() {
		
		Comparator<String> comparator = new Comparator<String>() {

			// Compares "medAid|account|patient" keys:
			// first on medical aid name, then account number, then patient number
			public int compare(String key1, String key2) {

				int result = 0;
				String[] keys1 = key1.split("\\|");
				String[] keys2 = key2.split("\\|");
				
				// Names compare ignoring case, and account and patient numbers compare as numbers,
				// so "X|2|7" sorts before "X|10|3".
				result = keys1[0].compareToIgnoreCase(keys2[0]);

				if (result == 0) {
					if (SQLUtils.fieldToLong(keys1[1]) < SQLUtils.fieldToLong(keys2[1])) {
						result = -1;
					} else if (SQLUtils.fieldToLong(keys1[1]) > SQLUtils.fieldToLong(keys2[1])) {
						result = 1;
					}
				}
				
				if (result == 0 && keys1.length > 2) {
					if (SQLUtils.fieldToLong(keys1[2]) < SQLUtils.fieldToLong(keys2[2])) {
						result = -1;
					} else if (SQLUtils.fieldToLong(keys1[2]) > SQLUtils.fieldToLong(keys2[2])) {
						result = 1;
					}
				}
				return result;
			}
		};
		
		records = new TreeSet<String>(comparator);

		results = new HashMap<String, Double>(1000);
	}
	
	@Override
	public boolean next() throws JRException {
		// The records are built lazily on the first call.
		if (iter == null) {
			build();
		}
		if (iter.hasNext()) {
			key = iter.next();
			String[] fields = key.split("\\|");
			medAid = SQLUtils.fieldToString(fields[0]);
			
			if (!medAid.equals(previousMedAid)) {
				if (flag) {
					flag = false;
				} else {
					flag = true;
				}
			}
			
			previousMedAid = medAid;
			
			account = Account.getAccount(SQLUtils.fieldToLong(fields[1]));
			// If the patient lookup fails, the failure is logged and the previous row's patient
			// stays in place.
			try {
				patient = Patient.getPatient(SQLUtils.fieldToLong(fields[2]));
			} catch (IOException e) {
				LogUtils.logException(e);
			}
			return true;
		}
		return false;
	}

	@Override
	protected String getQueryString() {
		return null;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("account")) {
			// Account number -9999999 is shown as "SUSPENSE".
			if (account != null && account.getNumber() == -9999999) {
				return "SUSPENSE";
			} else {
				return account == null ? null : account.getNumber() + "";
			}
		}
		if (field.getName().equals("filingRef")) return account.getFilingReference();
		if (field.getName().equals("patientName")) return patient.getFullReversedDisplayName();
		if (field.getName().equals("flag")) return flag;
		if (field.getName().equals("medAid")) return medAid;
		if (field.getName().equals("amount")) return SQLUtils.fieldToDouble(results.get(key));
		return null;
	}
	
	@Override
	public void build() {
		Bill[] bills = null;
		try {
			// If the cache lookup fails, the failure is logged and the report has no rows.
			bills = Bill.getOutstandingBillsForPeriod(new Date(), 0.0);
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
		
		// Collect patient amounts due of outstanding bills into sorted records
		if (bills != null) {
			Bill bill;
			for (int i = 0; i < bills.length; i++) {
				bill = bills[i];
				
				double total = bill.getTotalPatientDue();
				
				// account and patient serve as scratch state for addToResults; next overwrites
				// them again.
				account = bill.getAccount();
				patient = bill.getPatient();
				// a bill without a patient (a debit note) is due by the account's first member
				if (patient == null && account != null) {
					for (Patient member : account.getMembers()) {
						if (patient == null || member.getNumber() < patient.getNumber()) patient = member;
					}
				}
				String medAidName = "";
				
				if (patient != null) {
					if (bill.getMedicalAidOption() != null) {
						medAidName = bill.getMedicalAidOption().getFullDisplayName();
					}
					
					// Zero and negative totals are skipped, as are bills that still have no
					// patient after the member fallback.
					if (total > 0)
						addToResults(total, medAidName);
				}
			}
		}
		
		iter = records.iterator();
	}
	
	private void addToResults(double total, String medAidName) {
		double amount;

		if (account != null) {
			key = medAidName + "|" + account.getNumber() + "|" + patient.getNumber();
			// Several bills with the same key add up, so 100 then 50 stores 150; bills without an
			// account are not recorded.
			if (results.containsKey(key)) {
				amount = SQLUtils.fieldToDouble(results.get(key));
				total += amount;
			}
			results.put(key, total);
			
			records.add(key);
		}
	}
}
