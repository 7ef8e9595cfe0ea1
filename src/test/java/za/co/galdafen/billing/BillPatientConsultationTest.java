package za.co.galdafen.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticModifierFactory;
import za.co.galdafen.anaesthetic.AnaestheticProcedure;
import za.co.galdafen.anaesthetic.AnaestheticTimeModifier;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.medicalaids.ChangableWCAClaim;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.DrugUsageReport;
import za.co.galdafen.utils.Utils;

/**
 * The "Bill Patient" job against database test_e: a private patient's bill with the seeded
 * consultation 0190, priced by the private option's consultation rule from the scheme's price of
 * the procedure, written as the new bill step writes it (bill, status, bill transaction with its
 * VAT, the items allocated), then read back; and a patient on the seeded medical-aid option billed
 * the consultation at its seeded units and unit value, with a seeded diagnosis found by the search.
 */
public class BillPatientConsultationTest {

	/**
	 * schemePrice writes this into optcons. It is expected back unchanged as the consultation's
	 * price, the total, the patient due and the outstanding amount.
	 */
	private static final double SCHEME_PRICE = 450.0;

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open("test_e");
		// the charge rates and VAT registration Practice.read gives a practice by default
		Practice.getInstance().setVATRegistered(true);
		Practice.getInstance().setDefaultMedAidChargeRate("STANDARD*");
		Practice.getInstance().setDefaultPrivateChargeRate("STANDARD*");
	}

	/** The private scheme's price of a procedure for a charge rate, at the rooms. */
	private static void schemePrice(String code, String chargeRate, double price) throws Exception {
		try (Connection con = CacheManager.createConnection()) {
			// Delete then insert keeps one PRIVATE/STD row per code however often the tests run.
			// pos 0 is the rooms, as the method comment says.
			try (PreparedStatement st = con.prepareStatement("DELETE FROM optcons WHERE code_s = 'PRIVATE' AND proclist = 'STD' AND code = ?")) {
				st.setString(1, code);
				st.executeUpdate();
			}
			try (PreparedStatement st = con.prepareStatement("INSERT INTO optcons (code_s, proclist, code, chargerate, practice_type, pos, price) "
					+ "VALUES ('PRIVATE', 'STD', ?, ?, ?, 0, ?)")) {
				st.setString(1, code);
				st.setString(2, chargeRate);
				// The price row holds only for this practice's type.
				st.setString(3, Practice.getInstance().getType().getTypeCode());
				st.setDouble(4, price);
				st.executeUpdate();
			}
		}
	}

	/**
	 * Each test gets a new account with the next number, written on its own connection, so no two
	 * bills share an account.
	 */
	private static Account newAccount() throws Exception {
		Account account = new Account();
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName("Consultation Job");
		try (Connection con = CacheManager.createConnection()) {
			account.write(con);
		}
		return account;
	}

	/** As NewBillDetailsStep.accept and createTransactions: bill, status, bill transaction, allocations. */
	private static Transaction submit(Bill bill) throws Exception {
		try (Connection con = CacheManager.createConnection()) {
			// With autocommit off, the bill, status, transaction and allocations are committed
			// together. An exception before the commit leaves it unreached.
			con.setAutoCommit(false);
			bill.write(con);
			bill.setStatus(Bill.STATUS_CLAIMED);
			bill.updateStatus(con);
			Transaction tran = new Transaction(bill.getAccount());
			tran.setType(Transaction.TYPE_BILL);
			tran.setSubType(Transaction.BILL);
			tran.setAmount(bill.getTotalPrice());
			// VAT is taken out of the VAT-inclusive total; 450.00 gives the 58.696 checked after
			// the read-back.
			tran.setVat(Utils.getVAT(bill.getTotalPrice(), 3));
			// The fund's part is its discount and its contribution together.
			tran.setMedicalAidAmount(bill.getTotalMedAidDiscount() + bill.getTotalMedAidContribution());
			tran.setPatientAmount(bill.getTotalPatientDue());
			tran.setDate(new Date());
			tran.write(con);
			// Every item getAllBillItems returns is allocated against this transaction with its
			// own amount, VAT, fund part and patient due.
			for (BillItem item : bill.getAllBillItems()) {
				tran.allocateToBillItem(con, item, item.getAmount(), Practice.getInstance().getVat(item.getAmount()),
						item.getMedicalAidContribution() + item.getDiscount(), item.getPatientDue(), Allocation.AllocationRefType.TYPE_BILL);
			}
			con.commit();
			return tran;
		}
	}

	/** As the consultation field of Bill Patient: 0190 at the bill's charge rate, the bill recalculated. */
	private static ConsultationBillItem consult(Bill bill) throws Exception {
		// The lookup uses the bill's charge rate, date and place of service, so the option and
		// billing date must be set before this is called.
		Procedure consultation = Procedure.getProcedure("0190", bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
				bill.getDateOfService(), true, bill.getPlaceOfService(), bill.getProcedureUnitList());
		ConsultationBillItem item = new ConsultationBillItem(bill);
		item.setConsultation(consultation);
		bill.setConsultationItem(item);
		bill.recalculate();
		return item;
	}

	@Test
	public void aMedicalAidConsultationIsPricedFromTheSeededUnitValueWithASeededDiagnosis() throws Exception {
		Patient patient = new Patient();
		patient.setSurname("Dlamini");
		patient.setFullNames("Sipho");
		patient.setInitials("S");
		patient.setGender(Patient.GENDER_MALE);
		// new Date(0) is 1 January 1970 UTC.
		patient.setDateOfBirth(new Date(0));
		try (Connection con = CacheManager.createConnection()) {
			patient.write(con);
		}
		Bill bill = Bill.createBill(newAccount());
		bill.setPatient(patient);
		// the seeded doctor, who writes the script, as Practice.read loads the practice's doctors
		Doctor doctor = new Doctor();
		// The first row of Practice.GetDoctors for parameter 1.
		doctor.readFromArray(CacheManager.executeQuery(Strings.formatString("Practice.GetDoctors", SQLUtils.valueToParam(1L)))[0]);
		bill.setDoctor(doctor);
		bill.setMedicalAidOption(Option.getOption("MASO"));
		bill.setBillingDate(new Date());
		// Exactly one seeded diagnosis matches; its code I10 is checked after the read-back.
		Diagnosis[] found = Diagnosis.findDiagnoses("hypertension", bill.getDateOfService());
		assertEquals(1, found.length);
		bill.setPrimaryDiagnosis(found[0]);

		ConsultationBillItem item = consult(bill);

		// 18 units of tariff GP at 25.00 a unit under STANDARD* at the rooms
		assertEquals(450.0, item.getDefaultPrice(), 0.001);

		// a seeded medicine found by name (two of its generic group), dispensed as a macro adds it
		MedicineDescriptor[] names = MedicineDescriptor.findByName("AMOX");
		// Two names match, and the first carries generic group G0001.
		assertEquals(2, names.length);
		assertEquals("G0001", names[0].getGenericIds()[0]);
		AcuteScriptBillItem script = new AcuteScriptBillItem(bill);
		bill.setAcuteScriptItem(script);
		script.setScript(Script.createAcuteScript());
		ScriptItem medicine = new ScriptItem(script.getScript(), Medicine.getMedicine("M0001"));
		medicine.setDispensingRule(bill.getMedicalAidOption().getAcuteDispensingRule());
		medicine.setQuantity(15);
		script.getScript().addItem(medicine);
		bill.setAcuteScriptItem(script);
		bill.recalculate();
		// 15 capsules at 3.00 and the ethical dispensing fee of 16% (7.20), VAT included
		assertEquals(Utils.roundDecimalValue(Utils.addVAT(52.2)), medicine.getPrice(), 0.001);
		// The bill total is the 450.00 consultation plus the medicine line.
		assertEquals(450.0 + medicine.getPrice(), bill.getTotalPrice(), 0.001);
		submit(bill);

		// The bill is read again by its number, so what follows checks the stored bill rather than
		// the one in memory.
		Bill stored = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		assertEquals(450.0 + medicine.getPrice(), stored.getTotalPrice(), 0.001);
		assertEquals("I10", stored.getPrimaryDiagnosis().getCode());
		assertEquals("MASO", stored.getMedicalAidOption().getCode());

		// Statistical > Drug Usage for the dispensed medicine over today lists the bill with its 15 capsules
		JRDataSource usage = new DrugUsageReport("Drugs Used By Report", Utils.getTodaysDate(), Utils.getTomorrowsDate(),
				new HashMap<String, Object>(), "M0001").getDataSource();
		boolean listed = false;
		// Every row is read, because other bills in this database can be listed too. The |= keeps
		// the match once it is found.
		while (usage.next()) {
			listed |= bill.getAccount().getNumber() == ((Number) field(usage, "accNo")).longValue() && ((Number) field(usage, "qty")).doubleValue() == 15;
		}
		assertTrue(listed);
	}

	/** As a saved bill's script is written again when the bill is changed: read back, added to and written. */
	@Test
	public void aStoredScriptWrittenAgainKeepsItsItems() throws Exception {
		Script script = Script.createAcuteScript();
		ScriptItem medicine = new ScriptItem(script, Medicine.getMedicine("M0001"));
		medicine.setDispensingRule(Option.getPrivateOption().getAcuteDispensingRule());
		medicine.setQuantity(15);
		script.addItem(medicine);
		script.write(CacheManager.getConnection());

		// The script is read back and written unchanged; its item count must stay 1 and not grow
		// on the second write.
		Script.getScript(script.getNumber()).write(CacheManager.getConnection());
		assertEquals(1, Script.getScript(script.getNumber()).getItemCount());

		Script stored = Script.getScript(script.getNumber());
		// An item is added to the stored copy: there are two items after the write, and the
		// original is still first.
		stored.addItem(new ScriptItem(stored, Medicine.getMedicine("M0001")));
		stored.write(CacheManager.getConnection());
		Script reread = Script.getScript(script.getNumber());
		assertEquals(2, reread.getItemCount());
		assertEquals("M0001", reread.getItem(0).getMedicine().getCode());
	}

	private static Object field(JRDataSource source, String name) throws Exception {
		// The data source looks values up by the field's name, so a design field with only its
		// name set is enough.
		JRDesignField field = new JRDesignField();
		field.setName(name);
		return source.getFieldValue(field);
	}

	@Test
	public void aPrivateConsultationIsPricedFromTheSchemePriceAndBilledWithItsVat() throws Exception {
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		// This comes after the option and billing date are set, so getChargeRate gives the private
		// rate the price is stored under.
		schemePrice("0190", bill.getChargeRate(), SCHEME_PRICE);

		// as BillDetailsPanel.validateConsultation: the typed code looked up and set on the consultation item
		Procedure consultation = Procedure.getProcedure("0190", bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
				bill.getDateOfService(), true, bill.getPlaceOfService(), bill.getProcedureUnitList());
		assertNotNull(consultation);
		assertTrue(consultation.isConsultation());
		ConsultationBillItem item = new ConsultationBillItem(bill);
		item.setConsultation(consultation);
		bill.setConsultationItem(item);
		bill.recalculate();

		assertEquals(SCHEME_PRICE, item.getDefaultPrice(), 0.001);
		assertEquals(SCHEME_PRICE, bill.getTotalPrice(), 0.001);
		// a private patient pays it all
		assertEquals(0.0, bill.getTotalMedAidContribution(), 0.001);
		assertEquals(SCHEME_PRICE, bill.getTotalPatientDue(), 0.001);

		Transaction tran = submit(bill);

		Bill stored = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		assertEquals(SCHEME_PRICE, stored.getTotalPrice(), 0.001);
		assertEquals("0190", stored.getConsultationItem().getCode());
		// Nothing has been paid yet, so the whole amount is outstanding.
		assertEquals(SCHEME_PRICE, stored.getTotalOutstanding(), 0.001);
		Transaction billTran = stored.getBillTransaction();
		// The stored bill points to the transaction submit wrote.
		assertEquals(tran.getId(), billTran.getId());
		// VAT is the part of the VAT-inclusive total: 450 * 15 / 115
		assertEquals(58.696, billTran.getVat(), 0.0005);
		assertEquals("Bill", Transaction.get(billTran.getId()).getDescription());
	}

	@Test
	public void aWcaConsultationIsPricedFromTheCompensationRate() throws Exception {
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getCoidOption());
		bill.setBillingDate(new Date());
		// The COID option's default charge rate is COID*, which carries the compensation unit
		// value.
		assertEquals("COID*", bill.getDefaultChargeRate());
		ConsultationBillItem item = consult(bill);
		// 18 units of tariff GP at its compensation unit value 25.00
		assertEquals(450.0, item.getDefaultPrice(), 0.001);
	}

	@Test
	public void aWcaConsultationIsTheFundsShareAsSubmitted() throws Exception {
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getCoidOption());
		bill.setBillingDate(new Date());
		ConsultationBillItem item = consult(bill);
		// the line's Med Aid and Pat Due, then what Submit claims (NewBillDetailsStep warns on 0.00)
		assertEquals(450.0, item.getMedicalAidContribution(), 0.001);
		assertEquals(0.0, item.getPatientDue(), 0.001);
		submit(bill);
		assertEquals(450.0, Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getTotalMedAidContribution(), 0.001);
	}

	@Test
	public void anAnaestheticTimeLineIsClaimedAtItsPriceAfterTheBillIsReloaded() throws Exception {
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getOption("MASO"));
		bill.setBillingDate(new Date());
		// as AnaestheticsPanel: the procedure, its times from ProcedureDurationDialog, then the time modifier
		AnaestheticBillItem anaesthetic = new AnaestheticBillItem(bill);
		bill.setAnaestheticItem(anaesthetic);
		anaesthetic.setProcedure(AnaestheticProcedure.getAnaestheticProcedure("0307", bill.getProcedureSourceList(),
				bill.getDefaultChargeRate(), bill.getDateOfService(), bill.getPlaceOfService(), bill.getProcedureUnitList(), bill));
		// 23:30 to 00:15, past midnight: the times are stored without their day
		Calendar start = Calendar.getInstance();
		// Only the hour and minute are set. The end is start plus 45 minutes, so the duration is
		// exactly 45 minutes whatever the seconds.
		start.set(Calendar.HOUR_OF_DAY, 23);
		start.set(Calendar.MINUTE, 30);
		anaesthetic.setDuration(start.getTime(), new Date(start.getTimeInMillis() + 45 * 60000L));
		// The line's id comes from nextSiblingId, which the ++ moves on for the next line.
		AnaestheticModifierFactory.getTimeModifier(bill.getDateOfService(), bill.getProcedureSourceList())
				.apply(bill.nextSiblingId++, new ProcedureBillItem[] { anaesthetic }, new Modifier.ParameterMap());
		bill.recalculate();
		// three started quarter hours at two units each, at 30.00 a unit of tariff ANA
		assertEquals(180.0, anaesthetic.getTimeModifierItem().getPrice(), 0.001);
		submit(bill);

		// as Authorise Bill: the stored bill read again; a new authorisation number resets its lines, the
		// time line priced again by its modifier (BillHeaderPanel.resetBillitems), before it is claimed
		Bill stored = Bill.getBill(CacheManager.getConnection(), bill.getBillNumber());
		// Order as the header panel does it: the anaesthetic is reset, the time line priced by its
		// modifier, then that line reset, before it is checked as claimable.
		stored.getAnaestheticItem().reset();
		ModifierBillItem time = stored.getAnaestheticItem().getTimeModifierItem();
		((AnaestheticTimeModifier) time.getModifier()).recalculate(time);
		time.reset();
		assertTrue(stored.getClaimableItems().contains(time));
		// After the reload, the line is claimed once at its full 180.00.
		assertEquals(1.0, time.getQuantity(), 0.0);
		assertEquals(180.0, time.getPrice(), 0.001);
	}

	@Test
	public void theProcedureSearchByWordsListsTheProceduresWithThoseWords() throws Exception {
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		// as ProceduresPanel's F3 opens ProcedureSearchDialog for the bill
		Procedure[] found = Procedure.findProcedure("skin lesion", bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
				bill.getDateOfService(), Practice.getInstance().getType().getDiscipline(), true);
		// Both words must match, and only 0307 does in this database.
		assertEquals(1, found.length);
		assertEquals("0307", found[0].getCode());
	}

	@Test
	public void theWcaSchemesOfferedAreFoundByTheNameChosen() throws Exception {
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("INSERT INTO sch007 (code_s, name, workmans_comp) VALUES ('WCA9', 'Compensation Fund', true) ON CONFLICT DO NOTHING")) {
			st.executeUpdate();
		}
		// as WCASchemeChangerDialog fills its list and looks the choice up
		String[] offered = ChangableWCAClaim.getChangeableWCASchemes();
		assertTrue(Arrays.asList(offered).contains("Compensation Fund"));
		assertEquals("WCA9", Scheme.getSchemeByName("Compensation Fund").getCode());
	}

	/** Bill Patient with an admin fee built of a 12.50 fee charged at 7.50 and one left at its amount, read back. */
	@Test
	public void anAdminFeeIsStoredAndReadBackWithItsCents() throws Exception {
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("INSERT INTO useradminfee (code, description, amount) VALUES ('JOBFEE', 'Job fee', 12.5) ON CONFLICT DO NOTHING")) {
			st.executeUpdate();
		}
		Bill bill = Bill.createBill(newAccount());
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		// as BuildAdminFeeDialog builds the fee
		FeeBillItem fee = new FeeBillItem(bill);
		FeeSubItem charged = new FeeSubItem(fee, UserAdminFee.getUserAdminFee("JOBFEE"));
		charged.setPrice(7.5);
		fee.addSubItem(charged);
		fee.addSubItem(new FeeSubItem(fee, UserAdminFee.getUserAdminFee("JOBFEE")));
		bill.setAdminFeeBillItem(fee);
		bill.recalculate();
		submit(bill);

		assertEquals(7.5, Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getAdminFeeBillItem().getSubItems()[0].getPrice(), 0.001);
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("SELECT feereduction FROM feesubitem WHERE billno = ? ORDER BY suborder")) {
			st.setLong(1, bill.getBillNumber());
			ResultSet rs = st.executeQuery();
			rs.next();
			assertEquals(5.0, rs.getDouble(1), 0.001);
			rs.next();
			assertEquals(0.0, rs.getDouble(1), 0.001);
		}
	}

	/** Administrator > Prices saving a practice's own rate (its parent itself, as write stores it): its unit values stay. */
	@Test
	public void savingAChargeRateKeepsItsUnitValues() throws Exception {
		// JOB plus up to five digits of the clock, so reruns seldom reuse a code.
		String code = "JOB" + System.nanoTime() % 100000;
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("WITH r AS (INSERT INTO charge_rate (code, parent_code, markup, user_defined, description, practiceid, discipline, proclist) "
						+ "VALUES (?, ?, 1, true, 'Job', 1, '014', 'STD') RETURNING charge_rate_id) "
						+ "INSERT INTO charge_rate_unit (charge_rate_id, code, value, practiceid, discipline, pos) SELECT charge_rate_id, 'GP', 40, 1, '014', p FROM r, generate_series(0, 2) p")) {
			st.setString(1, code);
			st.setString(2, code);
			st.executeUpdate();
		}
		// The rates are reloaded so getAll holds the one just inserted.
		ChargeRate.reloadChargeRates();
		for (ChargeRate rate : ChargeRate.getAll()) {
			if (code.equals(rate.getChargeRateCode())) {
				rate.write();
			}
		}
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("SELECT count(*) FROM charge_rate_unit u JOIN charge_rate r ON r.charge_rate_id = u.charge_rate_id "
						+ "WHERE r.code = ? AND u.code = 'GP' AND u.value = 40")) {
			st.setString(1, code);
			ResultSet rs = st.executeQuery();
			rs.next();
			// All three unit rows must still be at 40 after write.
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void leavingCpt4RemovesTheChargeRatesThatChoseIt() throws Exception {
		try (Connection con = CacheManager.createConnection();
				PreparedStatement st = con.prepareStatement("DELETE FROM med_aid_charge_rate_settings WHERE code_s = 'STD'; "
						+ "INSERT INTO med_aid_charge_rate_settings (practiceid, code_s, chargerate) VALUES (1, 'CPT', 'CPT4*'), (1, 'STD', 'STANDARD*')")) {
			st.executeUpdate();
		}
		// as PracticeOptionsPanel runs it when the CPT4 option is cleared
		CacheManager.executeCommand(za.co.galdafen.data.Strings.getString("RemoveCPT4"));
		// Only the CPT4* row goes; the STD row stays.
		assertEquals(0, CacheManager.executeQuery("SELECT 1 FROM med_aid_charge_rate_settings WHERE chargerate = 'CPT4*'").length);
		assertEquals(1, CacheManager.executeQuery("SELECT 1 FROM med_aid_charge_rate_settings WHERE code_s = 'STD'").length);
	}

	@Test
	public void aProcedurePricedByItsComponentsKeepsItsUnitsWhenAnotherIsLoaded() throws Exception {
		try (Connection con = CacheManager.createConnection(); Statement st = con.createStatement()) {
			// 3601 gets 2 professional and 4 technical units, and CPTTC at 10.0 is added to the
			// shared STANDARD* rate of discipline 014.
			st.execute("INSERT INTO procedure (code, proclist_code, description, type) VALUES ('3601', 'STD', 'Chest X-ray', 0) "
					+ "ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO procedure_units (discipline, proclist_code, code, unit_code, pc_units, tc_units) "
					+ "VALUES ('014', 'STD', '3601', 'GP', 2, 4) ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO charge_rate_unit (charge_rate_id, code, value, discipline, pos) SELECT charge_rate_id, "
					+ "'CPTTC', 10.0, '014', 0 FROM charge_rate WHERE code = 'STANDARD*' AND practiceid IS NULL AND discipline = '014'");
		}
		Date today = new Date();
		Procedure xray = Procedure.getProcedure("3601", "STD", "STANDARD*", today, false, PlaceOfService.ROOMS, "STANDARD");
		// Loading another procedure after the X-ray must leave the X-ray's units as they were
		// read.
		Procedure.getProcedure("0190", "STD", "STANDARD*", today, false, PlaceOfService.ROOMS, "STANDARD");
		// 2 professional units of tariff GP at 25.00 and 4 technical units at 10.00
		assertEquals(90.0, xray.getPrice("STANDARD*", 0, today, 0), 0.001);
	}
}
