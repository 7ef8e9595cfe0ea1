package za.co.galdafen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * The South African ID number as the code reads it: 13 characters, the date of birth from the
 * first six (yyMMdd, the century taken from the current year), the gender from the seventh digit
 * (0-4 female, 5-9 male).
 */
public class IdNumberTest {

	/**
	 * Month is 1-based here and shifted to Calendar's 0-based month. The time is local midnight,
	 * which is what getDateOfBirth is compared against.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	@Test
	public void dateOfBirthAndGenderAreDerived() throws ValidationException {
		// Surrounding spaces are trimmed before the length check.
		IdNumber man = IdNumber.fromString(" 8501015009087 ");
		assertEquals("8501015009087", man.getIdNumber());
		// "85" is later than the current two-digit year, so 850101 reads as 1 January 1985.
		assertEquals(date(1985, 1, 1), man.getDateOfBirth());
		assertEquals('M', man.getGender());

		// a two-digit year not after the current one is in this century
		IdNumber woman = IdNumber.fromString("0002294999087");
		assertEquals(date(2000, 2, 29), woman.getDateOfBirth());
		// Seventh digit 4 is the top of the female range 0-4.
		assertEquals('F', woman.getGender());

		// an impossible date is no failure, it leaves the date of birth unknown
		assertNull(IdNumber.fromString("8502295009087").getDateOfBirth());
	}

	@Test
	public void wrongLengthOrYearIsRejected() {
		for (String id : new String[] { "850101500908", "85010150090871", "AB01015009087" }) {
			try {
				IdNumber.fromString(id);
				fail(id + " must be rejected");
			} catch (ValidationException e) {
				// expected
			}
		}
	}

	@Test
	public void dateOfBirthIsCheckedAgainstTheNumber() throws ValidationException {
		IdNumber id = IdNumber.fromString("8501015009087");
		assertTrue(id.isValidDateOfBirth(date(1985, 1, 1)));
		assertFalse(id.isValidDateOfBirth(date(1985, 1, 2)));
		Calendar withTime = new GregorianCalendar(1985, 0, 1, 10, 30);
		// The match is on the exact instant, so the right day at 10:30 fails.
		assertFalse(id.isValidDateOfBirth(withTime.getTime()));

		// 1985 has no 29 February, so the date of birth is null and no date matches it.
		assertFalse(IdNumber.fromString("8502295009087").isValidDateOfBirth(date(1985, 2, 28)));
	}
}
