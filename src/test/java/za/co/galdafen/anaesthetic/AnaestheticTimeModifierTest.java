package za.co.galdafen.anaesthetic;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.practice.Practice;

/**
 * Anaesthetic time units: two units per started 15 minutes for the first hour, three after.
 */
public class AnaestheticTimeModifierTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
		// the charge rates Practice.read gives a practice by default
		Practice.getInstance().setDefaultMedAidChargeRate("STANDARD*");
		Practice.getInstance().setDefaultPrivateChargeRate("STANDARD*");
	}

	@Test
	public void timeUnitsPerStartedQuarterHour() {
		AnaestheticTimeModifier m = new AnaestheticTimeModifier();
		// 0 minutes gives 0. 1 minute starts a quarter: 2. 60 minutes is 4 quarters at 2: 8. 70
		// minutes adds one started quarter past the hour at 3: 11.
		assertEquals(0.0, m.getRate1Units(0) + m.getRate2Units(0), 0.0);
		assertEquals(2.0, m.getRate1Units(1) + m.getRate2Units(1), 0.0);
		assertEquals(8.0, m.getRate1Units(60) + m.getRate2Units(60), 0.0);
		assertEquals(11.0, m.getRate1Units(70) + m.getRate2Units(70), 0.0);
	}

	/** As AnaestheticsPanel: the seeded anaesthetic 0307, its time entered, then corrected (F2). */
	@Test
	public void aCorrectedTimeIsPricedAtTheNewTime() throws Exception {
		AnaestheticBillItem item = anaesthetic0307();
		Bill bill = item.getBill();
		// 10:00 to 09:00 the next day: 92 quarter hours, 272 units at 30.00
		Date start = new Date();
		item.setDuration(start, new Date(start.getTime() + 23 * 3600000L));
		ModifierBillItem time = AnaestheticModifierFactory.getTimeModifier(bill.getDateOfService(), bill.getProcedureSourceList())
				.apply(0, new ProcedureBillItem[] { item }, new Modifier.ParameterMap())[0];
		bill.recalculate();
		// The first hour gives 4 x 2 = 8 and the other 22 hours give 88 x 3 = 264, so 272 units x
		// 30.00 = 8160.00.
		assertEquals(8160.0, time.getPrice(), 0.001);

		// corrected to 09:00 to 10:00: 8 units
		item.setDuration(start, new Date(start.getTime() + 3600000L));
		((AnaestheticTimeModifier) time.getModifier()).recalculate(time);
		// The time line is priced again by its modifier from the new duration before the bill
		// totals; 8 units x 30.00 = 240.00.
		bill.recalculate();
		assertEquals(8.0, time.getUnits(), 0.0);
		assertEquals(240.0, time.getPrice(), 0.001);
	}

	/** The assistant anaesthetist (0029) is topped up to 7 units: base and time units counted once. */
	@Test
	public void theAssistantIsToppedUpToTheBenchmark() throws Exception {
		AnaestheticBillItem item = anaesthetic0307();
		Bill bill = item.getBill();
		// 15 minutes: 2 time units
		Modifier.ParameterMap params = new Modifier.ParameterMap();
		Date start = new Date();
		params.put(Modifier.Parameter.START_TIME, start);
		params.put(Modifier.Parameter.END_TIME, new Date(start.getTime() + 15 * 60000L));
		ModifierBillItem assistant = AnaestheticModifierFactory.getAssistantModifier(bill.getDateOfService(),
				bill.getProcedureSourceList()).apply(0, new ProcedureBillItem[] { item }, params)[0];
		// 15 minutes give only 2 time units, yet the result is 7.
		assertEquals(7.0, assistant.getUnits(), 0.0);
	}

	/** As AnaestheticsPanel: the seeded anaesthetic 0307 on a new bill of option MASO. */
	private static AnaestheticBillItem anaesthetic0307() throws Exception {
		Bill bill = Bill.createBill(new Account());
		// The asserts above rest on this option's anaesthetic tariff at 30.00 a unit.
		bill.setMedicalAidOption(Option.getOption("MASO"));
		bill.setBillingDate(new Date());
		AnaestheticBillItem item = new AnaestheticBillItem(bill);
		item.setProcedure(AnaestheticProcedure.getAnaestheticProcedure("0307", bill.getProcedureSourceList(),
				bill.getDefaultChargeRate(), bill.getDateOfService(), bill.getPlaceOfService(), bill.getProcedureUnitList(), bill));
		bill.setAnaestheticItem(item);
		return item;
	}
}
