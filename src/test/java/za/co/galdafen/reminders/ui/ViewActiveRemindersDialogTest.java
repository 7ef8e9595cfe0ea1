package za.co.galdafen.reminders.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import za.co.galdafen.practice.Practice;

/**
 * Checks that the active reminders dialog is still built, with an empty table, when loading the
 * reminders fails because the cache has not been started.
 */
public class ViewActiveRemindersDialogTest {

	@Test
	public void theDialogIsBuiltEmptyWhenTheRemindersCannotBeLoaded() {
		// the cache is not started, so loading the active reminders fails
		Practice.setInstance(Practice.createNewPractice());
		ViewActiveRemindersDialog dlg = new ViewActiveRemindersDialog(null);
		// The reminders table's scroll pane is the content pane's second component.
		JScrollPane reminders = (JScrollPane) dlg.getContentPane().getComponent(1);
		assertEquals(0, ((JTable) reminders.getViewport().getView()).getRowCount());
		// Disposes the dialog so its window does not outlive the test.
		dlg.dispose();
	}
}
