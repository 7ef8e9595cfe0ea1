/*
 * Finds patients whose postal address, or whose account's address, matches a given address, then
 * lets the user choose among them. The constructor runs a PatientFinder inside a WaitDialog. The
 * worker's run calls getPatientArray, which queries patients and accounts with SQL built from the
 * address fields and merges the results into one set. The result sits in a static field shared by
 * every instance, so the getters read whatever the latest search stored.
 */
package za.co.galdafen.patient.ui;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.SelectAccountDialog;
import za.co.galdafen.billing.ui.SelectPatientDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.Address;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.logging.LogUtils;

public class PatientsForAddress {
	SelectPatientDialog selectedPatientDialog;
	SelectAccountDialog selectedAccountDialog;
	
    /**
     * Worker that runs the search inside a WaitDialog. It reports priority 3, cannot be
     * interrupted and shows a logo panel while it waits.
     */
    private static class PatientFinder extends WaitDialog.Worker {
    	private JPanel component;
		private Address address;
		
		public PatientFinder(final Address address) {
			this.address = address;
		}
		
		public String getDescription() {
			return "Searching";
		}

		public void run() {
			patients = getPatientArray(address);
		}

		public boolean isInteruptable() {
			return false;
		}

		public JComponent getComponent() {
    		// The panel is built on the first call and reused on later calls.
    		if (component == null) {
    			component = new JPanel(new GridLayout(1,0));
       			component.add(new LogoLabel("uploadarrow.gif"));   			
    		}
   			return component;
		}

		public int getPriority() {
			return 3;
		}
    	
    }
	// filled in by the PatientFinder worker
	static Patient[] patients;
	
	public PatientsForAddress(final Address address, boolean byAccount) {
		final PatientFinder patf = new PatientFinder(address);
		final WaitDialog waitDialog = new WaitDialog(patf);
		// The checks below read patients straight after doWork, so they depend on the worker's run
		// having finished by then.
		waitDialog.doWork();
		// No results shows a notice. Exactly one result opens no dialog, and the getters return it
		// directly. More than one opens the account chooser or the patient chooser, depending on
		// byAccount.
		if (patients.length < 1) {
			GaldaFen.showInformation("No patients found at the address", "No Patients");
		} else if (patients.length > 1 && byAccount) {
			selectedAccountDialog = new SelectAccountDialog(patients);
			selectedAccountDialog.setVisible(true);
		} else if (patients.length > 1) {
			selectedPatientDialog = new SelectPatientDialog(patients);
			selectedPatientDialog.setVisible(true);
		}
	} 

	private static Patient[] getPatientArray(final Address address) {
		Patient patient;
		Account account;
		// The set removes duplicates by Patient equality, so a patient found by both queries or
		// under several accounts is listed once. The order of the returned array is not fixed.
		final HashSet<Patient> patientSet = new HashSet<Patient>();

    	// A failed patient query is logged and the account query still runs, so a partial result
    	// can come back.
    	try {
			final Object[][] patientNumbers = CacheManager.executeQuery(getPatientSQL(address));
			for (int j = 0; j < patientNumbers.length; j++) {
				// The first column of each row is a patient number; numbers that resolve to null
				// are skipped.
				patient = Patient.getPatient(SQLUtils.fieldToLong(patientNumbers[j][0]));
				if (patient != null) {
					patientSet.add(patient);	    				
				}
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		} catch (IOException e) {
			LogUtils.logException(e);
		} 

    	try {
			final Object[][] accountNumbers = CacheManager.executeQuery(getAccountSQL(address));
			for (int j = 0; j < accountNumbers.length; j++) {
				account = Account.getAccount(SQLUtils.fieldToLong(accountNumbers[j][0]));
				// Each matching account adds all of its members to the set.
				final Patient[] accPatients = account.getMembers();
				for (int k = 0; k < accPatients.length; k++) {
					patientSet.add(accPatients[k]);
				}
			}
		} catch (CacheException e) {
			LogUtils.logException(e);
		} 

		final Patient[] patients = new Patient[patientSet.size()];
		patientSet.toArray(patients);
		
		return patients;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeLiteral(final String value) {
		// For example, O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}

	private static String getPatientSQL(final Address address) {
		String line1 = "";
		String line2 = "";
		String postcity = "";
		String postcode = "";
		String line2or = "";
		String line1or = "";
		
		if (address.getLine1() != null && address.getLine1().trim().length() > 0){
			line1 = "WHERE POSTAL1 LIKE '%" + escapeLiteral(address.getLine1()) + "%'";
		}
		if (address.getLine2() != null && address.getLine2().trim().length() > 0) {
			line2 = (line1.length() > 0 ? " AND " : " WHERE ") +
				"POSTAL2 LIKE '%" + escapeLiteral(address.getLine2()) + "%'";
		}
		if (address.getCity() != null && address.getCity().trim().length() > 0){
			postcity = (line1.length() + line2.length() > 0 ? " AND " : " WHERE ") + 
				"POSTALCITY = " + SQLUtils.valueToParam(address.getCity());
		} 
		if (address.getPostCode() != null && address.getPostCode().trim().length() > 0) {
			postcode = (line1.length() + line2.length() + postcity.length() > 0 ?
					" AND " : 
					" WHERE ") + "POSTALCODE = " + SQLUtils.valueToParam(address.getPostCode());
		}
		// The OR fragments match each line against the other column. The template in Strings
		// decides how they combine with the WHERE fragments.
		if (address.getLine2() != null && address.getLine2().trim().length() > 0) {
			line2or = " OR POSTAL1 LIKE '%" + escapeLiteral(address.getLine2()) + "%'";
		}
		if (address.getLine1() != null && address.getLine1().trim().length() > 0) {
			line1or = " OR POSTAL2 LIKE '%" + escapeLiteral(address.getLine1()) + "%'";
		}	
		return Strings.formatString("PatientsForAddress.getPatientSQL",
			line1, line1or, line2, line2or, postcity, postcode);
	}

	private static String getAccountSQL(final Address address) {
		String line1 = "";
		String line2 = "";
		String postcity = "";
		String postcode = "";
		String line2or = "";
		String line1or = "";
		
		if (address.getLine1() != null && address.getLine1().trim().length() > 0){
			line1 = "WHERE ADDRLINE1 LIKE '%" + escapeLiteral(address.getLine1()) + "%'";
		}
		if (address.getLine2() != null && address.getLine2().trim().length() > 0) {
			line2 = (line1.length() > 0 ? " AND " : " WHERE ") +
				"ADDRLINE2 = " + SQLUtils.valueToParam(address.getLine2());
		}
		if (address.getCity() != null && address.getCity().trim().length() > 0){
			postcity = (line1.length() + line2.length() > 0 ? " AND " : " WHERE ") + 
				"CITY = " + SQLUtils.valueToParam(address.getCity());
		} 
		if (address.getPostCode() != null && address.getPostCode().trim().length() > 0) {
			postcode = (line1.length() + line2.length() + postcity.length() > 0 ?
					" AND " : 
					" WHERE ") + "POSTCODE = " + SQLUtils.valueToParam(address.getPostCode());
		}
		if (address.getLine2() != null && address.getLine2().trim().length() > 0) {
			line2or = " OR ADDRLINE1 LIKE '%" + escapeLiteral(address.getLine2()) + "%'";
		}
		if (address.getLine1() != null && address.getLine1().trim().length() > 0) {
			line1or = " OR ADDRLINE2 LIKE '%" + escapeLiteral(address.getLine1()) + "%'";
		}	
		
		return Strings.formatString("PatientsForAddress.getAccountSQL",
			line1, line1or, line2, line2or, postcity, postcode);
	}

	/**
	 * Returns null when nothing was found, the only patient when there is one, and otherwise the
	 * choice from selectedPatientDialog. The constructor creates that dialog only when byAccount
	 * was false.
	 */
	public Patient getSelectedPatient() {
		if (patients.length < 1) {
			return null;
		} else if (patients.length == 1) {
			return patients[0];
		} else {
			return selectedPatientDialog.getSelectedPatient();
		}		
	}

	/**
	 * Follows the same rules, but reads selectedAccountDialog, which the constructor creates only
	 * when byAccount was true.
	 */
	public Patient getSelectedAccount() {
		if (patients.length < 1) {
			return null;
		} else if (patients.length == 1) {
			return patients[0];
		} else {
			return selectedAccountDialog.getSelectedPatient();
		}		
	}
}
