package za.co.galdafen.billing.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.billing.ui.ScriptOnlyDiagnosisLookup.ScriptOnlyLookupTableModel;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.practice.ui.ReferringDoctorDialog;

/**
 * The bill header against database test_b: a referring doctor saved from it is the bill's.
 */
public class BillHeaderPanelTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
		// the practice's type and charge rates, as Practice.read gives them, and the look and feel,
		// as Application.initSwing
		Practice.getInstance().getType();
		Practice.getInstance().setDefaultMedAidChargeRate("STANDARD*");
		Practice.getInstance().setDefaultPrivateChargeRate("STANDARD*");
		UIManager.setLookAndFeel(new MesLookAndFeel());
	}

	/** A name no doctor has typed in the field (Enter), "Save as New Doctor" in the dialog, then the bill as it is written. */
	@Test(timeout = 60000)
	public void aDoctorSavedAsNewIsTheBillsReferringDoctor() throws Exception {
		Bill bill = Bill.createBill(new Account());
		bill.setPatient(new Patient());
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		BillHeaderPanel header = new BillHeaderPanel(bill);
		ReferringDoctor typed = new ReferringDoctor();
		typed.setName("DR NEW REFERRER");
		// The number is seven zero-padded digits of the clock, so each run adds a doctor the
		// lookup can find. For example, a time of 1700000012345 ms gives "MP0012345". The numbers
		// repeat every 10,000,000 ms.
		typed.setMpNumber(String.format("MP%07d", System.currentTimeMillis() % 10000000));

		// This must be registered before chooseReferringDoctor, because that call blocks while the
		// modal dialog shows.
		ModalDialogs.pressWhenShown(ReferringDoctorDialog.class, "Save as New Doctor");
		ReferringDoctor saved = header.chooseReferringDoctor(typed);
		// The saved doctor has the id of the row the database holds for the typed MP number.
		assertEquals(ReferringDoctor.getReferringDoctorByMPNo(typed.getMpNumber()).getId(), saved.getId());
		// the bill step writes the bill as it stands: the header's fields are read again only on a field's action
		assertSame(saved, bill.getReferringDoctor());
	}

	/** The script-only header (no patient script) and the lookup of a script line's diagnosis over it. */
	@Test(timeout = 60000)
	public void theScriptLineLookupListsTheHeadersDiagnosesByCode() throws Exception {
		Bill bill = Bill.createBill(new Account());
		bill.setPatient(new Patient());
		bill.setMedicalAidOption(Option.getPrivateOption());
		bill.setBillingDate(new Date());
		ScriptHeaderPanel header = new ScriptHeaderPanel(bill, Script.createAcuteScript(), null);
		header.updateModelFromFields();
		bill.setPrimaryDiagnosis(new Diagnosis("Z00", "General examination", null, true, false, false, false, false, true, false, ' ', null, null));
		bill.setSecondaryDiagnosis(new Diagnosis("A09", "Diarrhoea", null, true, false, false, false, false, true, false, ' ', null, null), 0);
		bill.setSecondaryDiagnosis(new Diagnosis("R05", "Cough", null, true, false, false, false, false, true, false, ' ', null, null), 1);
		ScriptOnlyLookupTableModel model = new ScriptOnlyLookupTableModel(header);
		model.setFilter("");
		// The rows are ordered by code, not by the order the diagnoses were set. The primary Z00
		// comes last.
		assertArrayEquals(new int[] { 0, 1, 2 }, new int[] { model.indexOf("A09"), model.indexOf("R05"), model.indexOf("Z00") });
		// the second secondary diagnosis taken off the bill is no longer offered
		bill.setSecondaryDiagnosis(null, 1);
		// The filter is changed and then set back to empty, so every row is listed again from the
		// bill as it now stands.
		model.setFilter("A");
		model.setFilter("");
		// Only Z00 and A09 remain.
		assertEquals(2, model.getRowCount());
		assertEquals(-1, model.indexOf("R05"));
	}

	/** Comments taller than the comments box: the text runs past the box, so the box scrolls to its last line. */
	@Test(timeout = 60000)
	public void longBillCommentsScrollInTheCommentsBox() throws Exception {
		Bill bill = Bill.createBill(new Account());
		StringBuilder comments = new StringBuilder();
		// Thirty lines, more than the comments box shows at once.
		for (int i = 1; i <= 30; i++)
			comments.append("COMMENT LINE ").append(i).append('\n');
		bill.setComments(comments.toString());
		// on the event thread: Swing's text views share one layout buffer, so a layout off it races the event thread's
		EventQueue.invokeAndWait(() -> {
			BillCommentsDialog dialog = new BillCommentsDialog(null, bill);
			// the dialog's panel: tool bar, the comments' scroll pane, buttons
			JViewport viewport = ((JScrollPane) ((JPanel) dialog.getContentPane()).getComponent(1)).getViewport();
			// Laying out the viewport sizes the view without showing the dialog.
			viewport.doLayout();
			assertTrue(viewport.getViewSize().height > viewport.getExtentSize().height);
			// A failed assertion throws out of invokeAndWait before this line, so the dialog is
			// then not disposed.
			dialog.dispose();
		});
	}
}
