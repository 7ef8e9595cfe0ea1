/*
 * Checks that values a finished thread set in two factories are each passed to that factory's own
 * cleanup once another thread sets a value. Afterwards the second factory holds only the live
 * thread's value.
 */
package za.co.galdafen.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ThreadLocalFactoryTest {

	private static class CleanedFactory extends ThreadLocalFactory<String> {
		final List<String> cleaned = new ArrayList<String>();

		@Override
		protected void cleanup(String obj) {
			cleaned.add(obj);
		}
	}

	@Test
	public void aDeadThreadsValuesAreCleanedUpInEveryFactory() throws InterruptedException {
		final CleanedFactory first = new CleanedFactory();
		final CleanedFactory second = new CleanedFactory();
		Thread worker = new Thread() {
			@Override
			public void run() {
				first.set("first");
				second.set("second");
			}
		};
		worker.start();
		// Joining makes sure the worker is dead before the sets below run.
		worker.join();

		// each set on this thread cleans up after the dead worker
		first.set("a");
		second.set("b");

		assertEquals("[first]", first.cleaned.toString());
		assertEquals("[second]", second.cleaned.toString());
		assertEquals("[b]", second.getAll().toString());
	}
}
