package za.co.galdafen.services;

import java.util.Date;
import java.util.TimerTask;

import za.co.galdafen.utils.Utils;

/**
 * Schedule a task to run periodically from a specific date or a specified delay
 *
 * The {@linkplain #run()} method uses the template style pattern
 */
public abstract class ScheduledTask extends TimerTask {

	/**
	 * Millisecond lengths of common periods, e.g. INTERVAL_DAYS = 60000 * 60 * 24 = 86,400,000.
	 */
	public static final long INTERVAL_SECONDS = 1000;
	public static final long INTERVAL_MINUTES = 60000;
	public static final long INTERVAL_HOURS = INTERVAL_MINUTES * 60;
	public static final long INTERVAL_DAYS = INTERVAL_HOURS * 24;
	public static final long INTERVAL_WEEKS = INTERVAL_DAYS * 7;

	private Date start;
	private long delay;
	/**
	 * Zero means run once; Scheduler repeats the task only when this is above zero, unless
	 * fixedRate is set.
	 */
	private long repeatPeriod = 0;
	private Date lastExecutionTime;
	protected boolean fixedRate = false;

	public ScheduledTask(Date start) {
		this(start, 0, 0);
	}

	public ScheduledTask(long delay) {
		this(null, delay, 0);
	}

	public ScheduledTask(Date start, long repeatPeriod) {
		this(start, 0, repeatPeriod);
	}

	public ScheduledTask(long delay, long repeatPeriod) {
		this(null, delay, repeatPeriod);
	}

	private ScheduledTask(Date start, long delay, long repeatPeriod) {
		this(start, delay, repeatPeriod, false);
	}

	public ScheduledTask(Date start, long repeatPeriod, boolean fixedRate) {
		this(start, 0, repeatPeriod, fixedRate);
	}

	private ScheduledTask(Date start, long delay, long repeatPeriod, boolean fixedRate) {
		super();

		this.start = start;
		this.delay = delay;
		this.repeatPeriod = repeatPeriod;
		this.fixedRate = fixedRate;
	}

	public long getDelay() {
		return delay;
	}

	public long getRepeatPeriod() {
		return repeatPeriod;
	}

	public Date getStart() {
		// Returns a copy so callers cannot move the start of a task already scheduled.
		return Utils.cloneDate(start);
	}

	/**
	 * Used to record the last time this task was run
	 */
	@Override
	public final void run() {
		this.lastExecutionTime = new Date();
		doTask();
	}

	/**
	 * Work done on each run, on the scheduler's timer thread.
	 */
	public abstract void doTask();

	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	/**
	 * @return true if the task should be scheduled at a fixed rate,
	 * {@code false} for fixed-delay scheduling
	 */
	public boolean isFixedRate() {
		return fixedRate;
	}

	/**
	 * @param fixedRate the fixedRate to set
	 */
	public void setFixedRate(boolean fixedRate) {
		this.fixedRate = fixedRate;
	}

}
