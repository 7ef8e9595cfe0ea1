/*
 * Scheduler is a process-wide singleton that runs ScheduledTask instances on a single
 * java.util.Timer daemon thread. startup must be called before addTask, which maps each task's
 * start date or delay, repeat period and fixed-rate flag onto the matching Timer scheduling call.
 * shutdown cancels the timer and discards it, so a later startup creates a fresh one.
 */
package za.co.galdafen.services;

import java.util.Timer;
import java.util.logging.Logger;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Services")
public class Scheduler implements SchedulerMBean {

	private static Scheduler instance;
	private Timer timer;

	protected Scheduler() {
	}

	public synchronized static Scheduler getInstance() {
		if (instance == null) {
			instance = new Scheduler();
		}
		return instance;
	}

	/**
	 * This method is not synchronized with startup and shutdown. Timer rejects a task that was
	 * already scheduled or cancelled, and a fixed-rate task needs a positive repeat period.
	 */
	public void addTask(ScheduledTask task) {

		if (timer == null) {
			throw new IllegalStateException("The Scheduler has not been started");
		}

		// A non-null start date selects date-based scheduling; otherwise the task's delay in
		// milliseconds is used.
		if (task.getStart() != null) {
			if (task.isFixedRate()) {
				timer.scheduleAtFixedRate(task, task.getStart(), task.getRepeatPeriod());
			} else {
				if (task.getRepeatPeriod() > 0) {
					timer.schedule(task, task.getStart(), task.getRepeatPeriod());
				} else {
					timer.schedule(task, task.getStart());
				}
			}
		} else {
			if (task.isFixedRate()) {
				timer.scheduleAtFixedRate(task, task.getDelay(), task.getRepeatPeriod());
			} else {
				if (task.getRepeatPeriod() > 0) {
					timer.schedule(task, task.getDelay(), task.getRepeatPeriod());
				} else {
					timer.schedule(task, task.getDelay());
				}
			}
		}
	}

	@Override
	public synchronized void startup() {
		Logger.getLogger(Scheduler.class.getName()).info("Starting Scheduler"); //$NON-NLS-1$
		if (timer == null) {
			// The daemon flag means this thread does not keep the JVM alive.
			timer = new Timer("Scheduler", true); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void shutdown() {
		Logger.getLogger(Scheduler.class.getName()).info("Stopping Scheduler"); //$NON-NLS-1$
		if (timer != null) {
			timer.cancel();
		}

		Logger.getLogger(Scheduler.class.getName()).info("Scheduler Stopped"); //$NON-NLS-1$
		// A cancelled Timer cannot accept new tasks, so clearing it lets the next startup build a
		// new one.
		timer = null;
	}

}
