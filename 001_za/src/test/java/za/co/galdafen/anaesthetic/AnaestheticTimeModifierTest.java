package za.co.galdafen.anaesthetic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Anaesthetic time units: two units per started 15 minutes for the first hour, three after.
 */
public class AnaestheticTimeModifierTest {

	@Test
	public void timeUnitsPerStartedQuarterHour() {
		AnaestheticTimeModifier m = new AnaestheticTimeModifier();
		assertEquals(0.0, m.getRate1Units(0) + m.getRate2Units(0), 0.0);
		assertEquals(2.0, m.getRate1Units(1) + m.getRate2Units(1), 0.0);
		assertEquals(8.0, m.getRate1Units(60) + m.getRate2Units(60), 0.0);
		assertEquals(11.0, m.getRate1Units(70) + m.getRate2Units(70), 0.0);
	}
}
