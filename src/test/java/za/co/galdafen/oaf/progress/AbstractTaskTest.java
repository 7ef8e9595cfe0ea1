/*
 * Checks that a task's progress text is already stored by the time its progress text listeners are
 * told of a change, both without a percentage and with one.
 */
package za.co.galdafen.oaf.progress;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class AbstractTaskTest {

	@Test
	public void progressTextListenerReadsTheNewText() {
		final AbstractTask<?> task = new DefaultBackgroundMonitorService.FutureBackedTask("Loading",
				new CompletableFuture<Object>());
		final String[] seen = new String[1];
		task.addPropertyChangeListener(BackgroundMonitorService.Task.PROPERTYNAME_PROGRESS_TEXT,
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// The listener reads the text back from the task instead of from the
						// event, so the test fails unless the new text is stored before the event
						// fires.
						seen[0] = task.getProgressText();
					}
				});

		task.fireProgressUpdated("Reading accounts", null);
		assertEquals("Reading accounts", seen[0]);
		// A percentage of 50 passed with the text must not stop the text from being updated.
		task.fireProgressUpdated("Printing statements", 50d);
		assertEquals("Printing statements", seen[0]);
	}
}
