/*
 * Submits a real medical-aid claim end to end against database test_claim. The class setup first
 * creates scheme TS, plan TSP and option TSO, with a consultation rule and a price for code 0190,
 * and loads the practice's doctors. It then starts CentralServer and a DataCenter proxy that
 * forwards to it, both on free local ports, and points the client's CommsSession at that proxy.
 * The test registers a patient on TSO, bills one consultation and writes its claim. It submits the
 * claim in real time and checks the answer, the stored claim and the bill. Finally it reverses the
 * claim electronically and checks the result. Teardown stops the proxy and restores the session's
 * previous host and port.
 */
package za.co.galdafen.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ConsultationBillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.proxy.impl.ProxyServerImpl;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.stubs.CentralServer;
import za.co.galdafen.utils.Settings;

/**
 * The claims job against database test_claim: a medical-aid patient's consultation bill written as
 * the new bill step writes it, its claim submitted as the claim sender does (MedicalAidClaim.submit,
 * the client's CommsSession through the DataCenter's proxy to the central-server stand-in, both
 * started here on free ports; the client takes its connection's accept byte from the proxy) and the
 * answer applied, then the claim reversed electronically as the bill history does.
 */
public class SubmitClaimTest {

	/**
	 * This price is written to optcons for consultation 0190 on option TSO; the test expects the
	 * bill's total to equal it.
	 */
	private static final double PRICE = 520.0;

	/**
	 * Kept so teardown can stop the proxy; the old host and port are restored on the CommsSession
	 * singleton, which outlives this class.
	 */
	private static ProxyServerImpl proxy;
	private static String oldHost;
	private static int oldPort;

	@BeforeClass
	public static void start() throws Exception {
		MoneyTestDatabase.open("test_claim");
		Practice.getInstance().setDefaultMedAidChargeRate("STANDARD*");
		Practice.getInstance().setDefaultPrivateChargeRate("STANDARD*");
		try (Connection con = CacheManager.createConnection(); Statement st = con.createStatement()) {
			// ON CONFLICT DO NOTHING lets the setup run again on a database that already holds
			// these rows; the scheme, plan and option chain as TS, TSP, TSO.
			st.execute("INSERT INTO sch007 (code_s, name) VALUES ('TS', 'Test Scheme') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO plan007 (code_p, code_s, name) VALUES ('TSP', 'TS', 'Test Plan') ON CONFLICT DO NOTHING");
			st.execute("INSERT INTO opt007 (code_no, code_p, name) VALUES ('TSO', 'TSP', 'Test Option') ON CONFLICT DO NOTHING");
			// the option's rule for a GP's consultations (no levies) and its price of consultation 0190
			st.execute("DELETE FROM option_service_rule WHERE code_no = 'TSO'");
			st.execute("INSERT INTO option_service_rule (code_no, servicing, levy1, levy2, non_provider_levy) "
					+ "VALUES ('TSO', 'GP Consults and Procedures', '0', '0', '0')");
			st.execute("DELETE FROM optcons WHERE code_no = 'TSO'");
			// The price row uses the charge rate STANDARD*, the default medical-aid charge rate
			// set just above, with practice type 14 and procedure list STD.
			try (PreparedStatement price = con.prepareStatement("INSERT INTO optcons (code_s, code_p, code_no, proclist, code, "
					+ "chargerate, practice_type, pos, price) VALUES ('TS', 'TSP', 'TSO', 'STD', '0190', 'STANDARD*', '14', 0, ?)")) {
				price.setDouble(1, PRICE);
				price.executeUpdate();
			}
			st.execute("INSERT INTO diagnosis (code, description) VALUES ('J06.9', 'Acute upper respiratory infection') ON CONFLICT DO NOTHING");
		}

		// the practice's doctors, as Practice.read loads them with its settings file
		List<Doctor> doctors = new ArrayList<Doctor>();
		// Reads practice 1's doctors and hands them to the Practice instance; the bill below takes
		// doctor 1 from them.
		for (Object[] row : CacheManager.executeQuery(Strings.formatString("Practice.GetDoctors", SQLUtils.valueToParam(1L)))) {
			Doctor doctor = new Doctor();
			doctor.readFromArray(row);
			doctors.add(doctor);
		}
		Practice.getInstance().setDoctors(doctors);

		int centralPort = freePort();
		// The central server runs its main method on a daemon thread, so it does not keep the JVM
		// alive after the tests; a failure in it ends only that thread.
		Thread central = new Thread(() -> {
			try {
				CentralServer.main(new String[] {String.valueOf(centralPort)});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "central server");
		central.setDaemon(true);
		central.start();
		// Probes the port up to 100 times, 100 ms apart, so for about ten seconds; the loop ends
		// at the first connection that succeeds, and if none does, setup carries on regardless.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", centralPort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}

		// the DataCenter's proxy, as its settings (datacenter.cfg) point it at the central server
		Settings settings = new Settings();
		// The proxy's settings give it the central server as its remote end and a free port of its
		// own to listen on.
		settings.putString("comms.proxy.remoteserver", "127.0.0.1");
		settings.putInt("comms.proxy.remoteport", centralPort);
		settings.putInt("comms.proxy.port", freePort());
		proxy = new ProxyServerImpl();
		// A dynamic DataCenter answers getSettings with the settings above and returns null for
		// every other method, so the proxy reads its configuration from them.
		proxy.setDataCenter((DataCenter) java.lang.reflect.Proxy.newProxyInstance(DataCenter.class.getClassLoader(),
				new Class<?>[] {DataCenter.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object o, Method m, Object[] args) {
						return m.getName().equals("getSettings") ? settings : null;
					}
				}));
		// The proxy is started before the session is pointed at its listener port.
		proxy.start();

		CommsSession session = CommsSession.getInstance();
		oldHost = session.getDatacenterHost();
		oldPort = session.getDatacenterPort();
		session.setDatacenterHost("127.0.0.1");
		session.setDatacenterPort(proxy.getListenerPort());
	}

	@AfterClass
	public static void stop() {
		// The proxy is null when setup failed before creating it.
		if (proxy != null) {
			proxy.stop();
		}
		// Restores the host and port saved in setup, so later code using the session is not left
		// pointing at the stopped proxy.
		CommsSession.getInstance().setDatacenterHost(oldHost);
		CommsSession.getInstance().setDatacenterPort(oldPort);
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed on return, so only the
		// number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A patient registered as the main member on option TSO, with an account of its own. */
	private static Patient registerPatient() throws Exception {
		Patient patient = new Patient();
		patient.setSurname("Dlamini");
		patient.setFullNames("Nomsa");
		patient.setInitials("N");
		patient.setTitle("Ms");
		patient.setGender(Patient.GENDER_FEMALE);
		Calendar dob = Calendar.getInstance();
		// clear zeroes every calendar field, so the date of birth is midnight of 2 June 1975 with
		// no time of day left over.
		dob.clear();
		dob.set(1975, Calendar.JUNE, 2);
		patient.setDateOfBirth(dob.getTime());
		patient.setIdNumber("7506020123086");
		MedicalAidMembership membership = new MedicalAidMembership();
		membership.setOption(Option.getOption("TSO"));
		// The membership number comes from the clock, so repeated runs register different numbers.
		membership.setNumber("TS" + System.nanoTime() % 1000000);
		Account account = new Account();
		account.setNumber(Practice.getInstance().getNextAccountNumber());
		account.setName("Claim Submission Job");
		try (Connection con = CacheManager.createConnection()) {
			// The patient is written before the membership names it as main member and as
			// dependant 00, and the membership is written before the account takes the patient as
			// member; the commit saves all three together.
			con.setAutoCommit(false);
			patient.write(con);
			membership.setMainMember(patient);
			membership.addDependant(new Dependant("00", patient));
			membership.write(con);
			patient.setMedicalAidMembership(membership);
			account.addMember(patient);
			account.write(con);
			con.commit();
		}
		// The account is set on the patient only after the commit.
		patient.setAccount(account);
		return patient;
	}

	/** As BillCreator.createBill, BillDetailsPanel and NewBillDetailsStep.writeBill and accept. */
	private static MedicalAidClaim billConsultation(Patient patient) throws Exception {
		Bill bill = Bill.createBill(patient);
		bill.setMedicalAidOption(Option.getOption("TSO"));
		bill.setDoctor(Doctor.getDoctor(1));
		bill.setDateOfService(new Date());
		bill.setPrimaryDiagnosis(Diagnosis.getDiagnosis("J06.9"));
		// Consultation 0190 is looked up with the bill's own procedure list, default charge rate,
		// service date, place of service and unit list.
		Procedure consultation = Procedure.getProcedure("0190", bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
				bill.getDateOfService(), true, bill.getPlaceOfService(), bill.getProcedureUnitList());
		ConsultationBillItem item = new ConsultationBillItem(bill);
		item.setConsultation(consultation);
		bill.setConsultationItem(item);
		// The bill is recalculated and its totals computed before the write, so the stored totals
		// come from the priced consultation.
		bill.recalculate();
		bill.calculateTotals();
		try (Connection con = CacheManager.createConnection()) {
			con.setAutoCommit(false);
			bill.write(con);
			bill.setStatus(Bill.STATUS_UNCLAIMED);
			bill.updateStatus(con);
			con.commit();
		}
		MedicalAidClaim claim = new MedicalAidClaim(bill);
		// The claim asks for the medical-aid contribution, which can differ from the bill's total
		// price.
		claim.setAmount(bill.getTotalMedAidContribution());
		// The claim is written on the CacheManager's shared connection rather than on a new one.
		claim.write(CacheManager.getConnection());
		return claim;
	}

	@Test
	public void aSubmittedClaimIsAnsweredItemByItemAndThenReversed() throws Exception {
		MedicalAidClaim claim = billConsultation(registerPatient());
		Bill bill = claim.getBill();
		// The bill total equals the price inserted for 0190 on option TSO.
		assertEquals(PRICE, bill.getTotalPrice(), 0.001);
		double claimed = bill.getTotalMedAidContribution();
		assertTrue(claimed > 0);
		// The consultation's item number is what the answer's line details are keyed on.
		int itemNo = bill.getConsultationItem().getItemNo();

		// as SubmitWorker: a real-time submission, waiting for the answer
		claim.submit(true);

		// the consultation claims one unit at its price: accepted, so the claim is confirmed
		ClaimResponseDetails details = claim.getResponseDetails();
		assertNotNull(details);
		assertEquals(ClaimResponseDetails.STATUS_CONFIRMED, details.getStatus());
		assertEquals(claim.getNumber(), details.getClaimNo());
		assertEquals(1, details.getLineItemCount());
		// The benefit expected is the price less the consultation item's discount.
		assertEquals(PRICE - bill.getConsultationItem().getDiscount(), details.getTotalBenefit(), 0.001);
		assertEquals(3, details.getLineItemDetails(itemNo).getStatus());
		assertEquals(details.getTotalBenefit(), details.getLineItemDetails(itemNo).getPayToProvider(), 0.001);
		// the bill's treating doctor went with the claim
		assertTrue(details.getMessages().toString(), details.getMessages().toString().contains("MP0000001"));

		// applied as updateFromResponseDetails works it out: confirmed, the claim's amount less the short payment
		MedicalAidClaim stored = (MedicalAidClaim) Claim.getClaim(claim.getNumber());
		// Read back from the database, the claim is confirmed, and its stored amount equals the
		// contribution that was claimed.
		assertEquals(MedicalAidClaim.STATUS_CONFIRMATION_RECEIVED, stored.getStatus());
		assertEquals(claimed, stored.getAmount(), 0.001);
		assertEquals(details.getFunderReference(), stored.getFunderReference());
		assertEquals(details.getSwitchReference(), stored.getSwitchReference());
		// The bill is read again through its number, so the check uses the stored status, not the
		// object in memory.
		assertEquals(Bill.STATUS_CLAIMED, Bill.getBill(CacheManager.getConnection(), bill.getBillNumber()).getStatus());

		// as BillHistoryStep's reversal: electronic, waiting for the outcome
		ReversalResponseDetails reversal;
		try (Connection con = CacheManager.createConnection()) {
			// The reversal runs on a connection of its own and returns the answer to the reversal.
			reversal = stored.reverse(con, true, true, true);
		}
		assertNotNull(reversal);
		assertEquals(ReversalResponseDetails.STATUS_CONFIRMED, reversal.getStatus());
		assertEquals(claim.getNumber(), reversal.getClaimNo());
		MedicalAidClaim reversed = (MedicalAidClaim) Claim.getClaim(claim.getNumber());
		// Read back, the claim is reversed and its amount is zero.
		assertEquals(Claim.STATUS_REVERSED, reversed.getStatus());
		assertTrue(reversed.isReversed());
		assertEquals(0.0, reversed.getAmount(), 0.001);
	}
}
