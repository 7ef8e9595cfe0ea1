package za.co.galdafen.reminders.ui;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.Test;

import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesLookAndFeel;
import za.co.galdafen.practice.Practice;

public class ViewRemindersPanelTest {

	@Test
	public void thePanelIsBuiltEmptyWhenTheRemindersCannotBeLoaded() throws Exception {
		// the patient details' labels take their colours from the program's look and feel
		UIManager.setLookAndFeel(new MesLookAndFeel());
		// the cache is not started, so loading the reminders fails, and refresh shows that
		Practice.setInstance(Practice.createNewPractice());
		Patient patient = Patient.createFromArray(new Object[] { 1L, new Date(), "", "Smith", "John", "J", "Mr", "M" });
		ModalDialogs.pressWhenShown(JDialog.class, "Close");
		ViewRemindersPanel panel = new ViewRemindersPanel(patient);
		JScrollPane reminders = (JScrollPane) panel.getComponent(1);
		assertEquals(0, ((JTable) reminders.getViewport().getView()).getRowCount());
	}
}
