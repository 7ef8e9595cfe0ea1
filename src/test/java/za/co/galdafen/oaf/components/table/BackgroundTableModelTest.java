/*
 * Checks that when a background table query throws, the model shows an error dialog and does not
 * call queryDone. A Swing timer closes the dialog the way a user would, and a shared latch is
 * released either by queryDone or by the dialog being closed.
 */
package za.co.galdafen.oaf.components.table;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.Test;

public class BackgroundTableModelTest {

	@Test
	public void aFailedQueryIsShownAndNotReportedAsDone() throws InterruptedException {
		final CountDownLatch finished = new CountDownLatch(1);
		// A one-element array, so the anonymous subclass can record the call through a final
		// reference.
		final boolean[] queryDone = new boolean[1];
		BackgroundTableModel model = new BackgroundTableModel() {
			protected void queryDone() {
				queryDone[0] = true;
				finished.countDown();
			}

			protected Object execute() {
				// Every query fails at once, so the error path is the only path this model can
				// take.
				throw new IllegalStateException("The database is not reachable");
			}

			public int getRowCount() {
				return 0;
			}

			public int getColumnCount() {
				return 0;
			}

			public Object getValueAt(int row, int column) {
				return null;
			}
		};
		// closes the error dialog as the user would
		Timer closer = new Timer(20, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					// Every showing dialog is disposed. The latch is released by this or by
					// queryDone, whichever comes first, and the false check below tells the two
					// apart.
					if (window instanceof JDialog && window.isShowing()) {
						window.dispose();
						finished.countDown();
					}
				}
			}
		});
		closer.start();
		try {
			model.startBackgroundQuery();
			// The wait is capped at 10 seconds, so a dialog that never appears fails the test
			// instead of hanging it.
			assertTrue(finished.await(10, TimeUnit.SECONDS));
			assertFalse(queryDone[0]);
		} finally {
			closer.stop();
		}
	}
}
