/*
 * Checks that moving a dependant from one stored medical aid membership to another through the
 * details panel rewrites the dependant rows of both memberships. Three patients and two
 * memberships are written in one transaction, the panel is opened on the child, its private
 * membership is replaced by B with the child added, and the panel commits on a fresh connection.
 * The dependant table is then read directly, with no cache in between.
 */
package za.co.galdafen.patient.ui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;

/**
 * The medical aid details of a patient changed to another stored membership (database
 * test_medaid): the membership the patient leaves is written without the patient.
 */
public class MedicalAidDetailsPanelTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open("test_medaid");
	}

	@AfterClass
	public static void shutdown() throws Exception {
		CacheManager.shutdown();
	}

	@Test(timeout = 60000)
	public void aDependantMovedToAnotherMembershipLeavesTheOldOne() throws Exception {
		Patient mainA = patient("Dlamini", "Sipho", "S");
		Patient child = patient("Dlamini", "Lerato", "L");
		Patient mainB = patient("Naidoo", "Ravi", "R");
		MedicalAidMembership a = new MedicalAidMembership();
		MedicalAidMembership b = new MedicalAidMembership();
		Connection connection = CacheManager.createConnection();
		try {
			// With auto-commit off, the patients and both memberships are committed together by
			// the commit below, or not at all if a write throws.
			connection.setAutoCommit(false);
			mainA.write(connection);
			child.write(connection);
			mainB.write(connection);
			a.setOption(Option.getOption("MASO"));
			a.setNumber("A100");
			a.setMainMember(mainA);
			a.addDependant(new Dependant("01", child));
			a.write(connection);
			b.setOption(Option.getOption("MASO"));
			b.setNumber("B200");
			b.setMainMember(mainB);
			b.write(connection);
			connection.commit();
		} finally {
			connection.close();
		}
		child.setMedicalAidMembership(a);

		// the child's details open on membership A; the member number of B is taken, with the
		// child added to B as its dependant 01
		final MedicalAidDetailsPanel panel = new MedicalAidDetailsPanel();
		panel.setPatient(child);
		// An empty task run with invokeAndWait returns only after events queued on the dispatch
		// thread before it have run, so none of them can reset the field set below.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		MedicalAidMembership moved = b.copy();
		moved.addDependant(new Dependant("01", child));
		// The private field is set by reflection, so the panel commits the membership as if B's
		// number had been taken in its form.
		Field membership = MedicalAidDetailsPanel.class.getDeclaredField("membership");
		membership.setAccessible(true);
		membership.set(panel, moved);

		connection = CacheManager.createConnection();
		try {
			connection.setAutoCommit(false);
			// commitChanges must report success; its writes use this connection and only reach the
			// database with the commit that follows.
			assertEquals(Boolean.TRUE, Boolean.valueOf(panel.commitChanges(connection)));
			connection.commit();
		} finally {
			connection.close();
		}

		// The dependant table holds the main member too: A keeps only mainA once the child leaves,
		// and B holds mainB and the child.
		assertEquals(numbers(mainA), dependants(a.getId()));
		assertEquals(numbers(mainB, child), dependants(b.getId()));
	}

	private static Patient patient(String surname, String names, String initials) {
		Patient p = new Patient();
		p.setSurname(surname);
		p.setFullNames(names);
		p.setInitials(initials);
		p.setTitle("Mr");
		p.setGender(Patient.GENDER_MALE);
		Calendar dob = Calendar.getInstance();
		dob.clear();
		dob.set(1980, Calendar.MARCH, 14);
		p.setDateOfBirth(dob.getTime());
		return p;
	}

	/**
	 * TreeSet makes the comparison independent of order and duplicates.
	 */
	private static Set<Long> numbers(Patient... patients) {
		Set<Long> set = new TreeSet<Long>();
		for (Patient p : patients) {
			set.add(Long.valueOf(p.getNumber()));
		}
		return set;
	}

	private static Set<Long> dependants(long membershipId) throws Exception {
		Set<Long> set = new TreeSet<Long>();
		try (Connection c = CacheManager.createConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT patientid FROM dependant WHERE membershipid = " + membershipId)) {
			while (rs.next()) {
				set.add(Long.valueOf(rs.getLong(1)));
			}
		}
		return set;
	}
}
