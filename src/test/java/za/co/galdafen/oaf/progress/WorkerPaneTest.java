package za.co.galdafen.oaf.progress;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

import za.co.galdafen.billing.ModalDialogs;

public class WorkerPaneTest {

	@Test
	public void cancelInTheDialogCancelsThePlainFuture() throws Exception {
		final CompletableFuture<Object> future = new CompletableFuture<Object>();
		ModalDialogs.pressWhenShown(JDialog.class, "Cancel");

		// shown from the event thread, as the program shows it
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WorkerPane.showDialog(null, "Loading", future);
			}
		});

		assertTrue(future.isCancelled());
	}
}
