/*
 * Checks the modal progress dialog shown from the event thread. Cancel must cancel a plain future.
 * Cancel must also reach a running task through its interupt method. A task that throws must have
 * its error shown in a dialog with a Close button.
 */
package za.co.galdafen.oaf.progress;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

import za.co.galdafen.billing.ModalDialogs;
import za.co.galdafen.oaf.AbstractBackgroundTask;

public class WorkerPaneTest {

	@Test
	public void cancelInTheDialogCancelsThePlainFuture() throws Exception {
		final CompletableFuture<Object> future = new CompletableFuture<Object>();
		// The Cancel press is arranged before the dialog is shown, because showDialog does not
		// return until the dialog closes.
		ModalDialogs.pressWhenShown(JDialog.class, "Cancel");

		// shown from the event thread, as the program shows it
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WorkerPane.showDialog(null, "Loading", future);
			}
		});

		// Cancelling the dialog cancels the future itself; the future is never completed in this
		// test.
		assertTrue(future.isCancelled());
	}

	@Test
	public void aTaskThatFailsHasItsErrorShown() throws Exception {
		final boolean[] errorShown = new boolean[1];
		// the error dialog is answered with its Close button once it shows
		final Timer timer = new Timer(20, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					// Every 20 ms the timer looks through the windows for a showing one with a
					// Close button. It clicks the button once and stops, so it acts only once.
					AbstractButton close = window.isShowing() ? ModalDialogs.button(window, "Close") : null;
					if (close != null) {
						timer.stop();
						errorShown[0] = true;
						close.doClick();
						return;
					}
				}
			}
		});
		timer.start();

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WorkerPane.showDialog(null, "Loading", new AbstractBackgroundTask() {
					public void run() {
						throw new IllegalStateException("the task failed");
					}

					public String getDescription() {
						return "Loading";
					}
				});
			}
		});
		// The timer is stopped here as well, in case no Close button was ever found.
		timer.stop();

		assertTrue(errorShown[0]);
	}

	@Test
	public void cancelInTheDialogStopsTheTaskItRuns() throws Exception {
		final AtomicBoolean stopped = new AtomicBoolean();
		ModalDialogs.pressWhenShown(JDialog.class, "Cancel");

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WorkerPane.showDialog(null, "Loading", new AbstractBackgroundTask() {
					public void run() {
						while (!stopped.get()) {
							// The loop ends only when interupt sets the flag, so the test can
							// finish only if Cancel reaches the task.
							Thread.yield(); // works on until told to stop, as the statement runs do
						}
					}

					public void interupt() {
						stopped.set(true);
					}

					public String getDescription() {
						return "Loading";
					}
				});
			}
		});

		assertTrue(stopped.get());
	}
}
