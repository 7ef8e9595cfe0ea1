package za.co.galdafen.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jgoodies.validation.ValidationResult;

/**
 * Membership rules that need no database: main member and dependant lookups, removal, copies
 * that do not share the dependants list, and validation of an empty membership.
 */
public class MedicalAidMembershipTest {

	@Test
	public void dependantsAndMainMember() {
		Patient main = new Patient();
		Patient child = new Patient();
		Patient other = new Patient();
		MedicalAidMembership m = new MedicalAidMembership();
		m.setMainMember(main);
		// The main member is also dependant 00, so the count below is 2.
		m.addDependant(new Dependant("00", main));
		m.addDependant(new Dependant("01", child));

		assertTrue(m.isMainMember(main));
		assertFalse(m.isMainMember(child));
		assertEquals("01", m.getDependantNumber(child));
		assertNull(m.getDependantNumber(other));
		assertEquals(2, m.getDependantCount());

		// The copy is taken before the removal. It still lists the child afterwards, so the two do
		// not share one dependants list.
		MedicalAidMembership copy = m.copy();
		m.removeDependant(child);
		assertFalse(m.isDependant(child));
		assertTrue(copy.isDependant(child));
		assertEquals(1, m.getDependantCount());
	}

	@Test
	public void mainMemberIsOnTheMembershipWithoutANumber() {
		// a new membership on a scheme that needs no member number (private): the patient made main
		// member is its dependant 00, which the medical aid step requires before it accepts
		Patient main = new Patient();
		MedicalAidMembership m = new MedicalAidMembership();
		m.setMainMember(main);
		assertTrue(m.isDependant(main));
		assertEquals("00", m.getDependantNumber(main));
		// Adding the main member again, even under another number, does not add a second entry.
		m.addDependant(new Dependant("01", main));
		assertEquals(1, m.getDependantCount());
	}

	@Test
	public void emptyMembershipNeedsSchemePlanAndOption() {
		ValidationResult all = new MedicalAidMembership().validate();
		// An empty membership fails on scheme, plan and option, one error each.
		assertEquals(3, all.getErrors().size());
		// With only the last check requested, only its error is reported.
		ValidationResult optionOnly = new MedicalAidMembership().validate(false, false, true);
		assertEquals(1, optionOnly.getErrors().size());
	}
}
