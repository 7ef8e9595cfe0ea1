package za.co.galdafen.oaf.progress;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;

import org.junit.Test;

import za.co.galdafen.billing.ModalDialogs;

public class WorkerPaneTest {

	@Test
	public void cancelInTheDialogCancelsThePlainFuture() {
		CompletableFuture<Object> future = new CompletableFuture<Object>();
		ModalDialogs.pressWhenShown(JDialog.class, "Cancel");

		WorkerPane.showDialog(null, "Loading", future);

		assertTrue(future.isCancelled());
	}
}
