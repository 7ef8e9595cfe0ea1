package za.co.galdafen.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.medicalaids.Option;

/**
 * Pricing of modifiers applied to the procedure items of a bill. The bill is set up as BillCreator
 * sets up a private patient's bill: on an account, with the practice's private medical-aid option,
 * whose rules price the items (practice database test_b).
 */
public class ModifierTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
	}

	private static Bill privateBill() {
		Bill bill = Bill.createBill(new Account());
		bill.setMedicalAidOption(Option.getPrivateOption());
		return bill;
	}

	private static ProcedureBillItem item(Bill bill, double price) {
		ProcedureBillItem item = new ProcedureBillItem(bill);
		item.price = price;
		return item;
	}

	private static Modifier modifier(int type, double... amounts) {
		Modifier m = new Modifier();
		m.code = "0005";
		m.type = type;
		m.usage = 'P';
		m.billable = true;
		// NaN marks an amount not given. There are five slots, so more than five amounts makes
		// arraycopy throw.
		m.amt = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		System.arraycopy(amounts, 0, m.amt, 0, amounts.length);
		return m;
	}

	@Test
	public void reductionKeepsTheDearestProcedureWholeAndCutsTheRest() {
		Bill bill = privateBill();
		ProcedureBillItem cheap = item(bill, 200);
		ProcedureBillItem dear = item(bill, 1000);
		ProcedureBillItem middle = item(bill, 400);

		// Ranked by price, each item keeps the percentage of its rank. 1000 keeps 100% (0 off),
		// 400 keeps 75% (−100), 200 keeps 50% (−100).
		ModifierBillItem[] result = modifier(Modifier.TYPE_REDUCTION, 100, 75, 50).apply(3, new ProcedureBillItem[] { cheap, dear, middle }, null);

		// results follow the order of the items given, each attached to its own parent
		assertSame(cheap, result[0].getParent());
		assertSame(dear, result[1].getParent());
		assertEquals(-100.0, result[0].getStandardPrice(), 0.001);
		assertEquals(0.0, result[1].getStandardPrice(), 0.001);
		assertEquals(-100.0, result[2].getStandardPrice(), 0.001);
		// The first argument of apply is the sibling id every result carries.
		assertEquals(3, result[2].getSiblingId());
		// The dearest item still gets a billable modifier, even though its price is 0.
		assertEquals(1, dear.getBillableModifiers().length);
	}

	@Test
	public void percentageAndMissingAmountsTakeThePreviousAmount() {
		Bill bill = privateBill();
		ProcedureBillItem[] items = { item(bill, 300), item(bill, 100) };

		// 300 at 50% is 150. The second item has no amount of its own, so it takes the previous
		// 50%: 100 gives 50.
		ModifierBillItem[] result = modifier(Modifier.TYPE_PERCENTAGE, 50).apply(0, items, new Modifier.ParameterMap());

		assertEquals(150.0, result[0].getStandardPrice(), 0.001);
		assertEquals(50.0, result[1].getStandardPrice(), 0.001);
	}
}
