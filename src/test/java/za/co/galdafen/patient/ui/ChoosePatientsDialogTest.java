package za.co.galdafen.patient.ui;

import static org.junit.Assert.assertNull;

import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import za.co.galdafen.patient.Patient;

/**
 * Checks that closing the patient chooser's window counts as a cancel, even when a table row is
 * selected as the table does on first focus.
 */
public class ChoosePatientsDialogTest {

	@Test
	public void closingTheWindowAfterTheFirstRowIsSelectedIsACancel() {
		ChoosePatientsDialog dlg = new ChoosePatientsDialog(new Patient[] { new Patient() });
		// The table is found through the component tree: the first child of the content pane, that
		// child's first child, then the scroll pane's view. Any change to the dialog's layout
		// breaks this path.
		Container tablePanel = (Container) ((Container) dlg.getContentPane().getComponent(0)).getComponent(0);
		JTable table = (JTable) ((JScrollPane) tablePanel.getComponent(0)).getViewport().getView();
		// as the table does when it first gets focus
		table.getSelectionModel().setSelectionInterval(0, 0);
		dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
		// A selected row alone is no choice, so closing the window leaves no patient chosen.
		assertNull(dlg.getSelectedPatient());
		dlg.dispose();
	}
}
