package za.co.galdafen.billing.ui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.plaf.MesLookAndFeel;

/**
 * The attorney of a road accident fund claim, as RoadAccidentFundStep edits it, against database test_b.
 */
public class AttorneyDetailsDialogTest {

	@BeforeClass
	public static void openDatabase() throws Exception {
		MoneyTestDatabase.open();
		UIManager.setLookAndFeel(new MesLookAndFeel());
	}

	/** A cell number typed over the attorney's, then Ok: the attorney the dialog gives back has it. */
	@Test(timeout = 60000)
	public void aTypedCellNumberIsTheAttorneysOnOk() throws Exception {
		LegalRepresentative lawyer = new LegalRepresentative();
		lawyer.setName("ADV LAW");
		lawyer.setTelNumber("0215551234");
		lawyer.setCellNumber("0821234567");
		lawyer.setFaxNumber("0215551235");
		lawyer.setEmail("LAW@EXAMPLE.COM");
		// The dialog is built but never shown, so clicking Ok does not block on a modal loop.
		AttorneyDetailsDialog dialog = new AttorneyDetailsDialog(lawyer, true);
		// The field is reached by its name through reflection. Renaming it makes this throw
		// NoSuchFieldException.
		Field cell = AttorneyDetailsDialog.class.getDeclaredField("attorneyCellText");
		cell.setAccessible(true);
		((JTextField) cell.get(dialog)).setText("0829999999");
		// button returns null if no button reads exactly "Ok", and the call then throws
		// NullPointerException.
		ModalDialogs.button(dialog.getContentPane(), "Ok").doClick();
		assertEquals("0829999999", dialog.getLegalRepresentative().getCellNumber());
	}
}
