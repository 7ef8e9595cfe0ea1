package za.co.galdafen.oaf;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;

import javax.swing.JDialog;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.junit.Test;

/**
 * The unexpected-error dialog keeps its size when it is packed again.
 */
public class ErrorPaneUITest {

	@Test
	public void packingAgainKeepsTheWidth() throws Exception {
		// on the event thread: Swing's text views share one layout buffer, so a layout off it races the event thread's
		EventQueue.invokeAndWait(() -> {
			JXErrorPane pane = new JXErrorPane();
			pane.setErrorInfo(new ErrorInfo("Unexpected Error", "The account could not be saved.", null, null,
					new Exception("test"), null, null));
			pane.setUI(new ErrorPaneUI());
			JDialog dialog = JXErrorPane.createDialog(null, pane);
			try {
				// If each pack grew the dialog, the second width would differ from the first.
				dialog.pack();
				int width = dialog.getWidth();
				dialog.pack();
				assertEquals(width, dialog.getWidth());
			} finally {
				// The dialog is disposed even when the assertion fails, so no window outlives the
				// test.
				dialog.dispose();
			}
		});
	}
}
