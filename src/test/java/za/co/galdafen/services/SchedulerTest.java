/*
 * Exercises the singleton Scheduler's lifecycle: after startup a repeating task runs until
 * cancelled, and a task added while the scheduler is stopped is refused with
 * IllegalStateException. tearDown stops the shared instance after every test so that no test
 * inherits a running scheduler.
 */
package za.co.galdafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {

	@After
	public void tearDown() {
		Scheduler.getInstance().shutdown();
	}

	@Test
	public void runsRepeatingTaskUntilCancelled() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		ScheduledTask task = new ScheduledTask(0L, 20L) {
			@Override
			public void doTask() {
				runs.countDown();
			}
		};
		Scheduler.getInstance().startup();
		Scheduler.getInstance().addTask(task);

		// Waits at most ten seconds for the third run, so the test fails instead of hanging.
		assertTrue("task ran three times", runs.await(10, TimeUnit.SECONDS));
		assertNotNull(task.getLastExecutionTime());
		task.cancel();
	}

	@Test
	public void taskCannotBeAddedBeforeStartup() {
		// Stopped explicitly so the check does not depend on which test ran before.
		Scheduler.getInstance().shutdown();
		try {
			Scheduler.getInstance().addTask(new ScheduledTask(0L) {
				@Override
				public void doTask() {
				}
			});
			throw new AssertionError("addTask accepted a task while stopped");
		} catch (IllegalStateException expected) {
			assertEquals("The Scheduler has not been started", expected.getMessage());
		}
	}
}
