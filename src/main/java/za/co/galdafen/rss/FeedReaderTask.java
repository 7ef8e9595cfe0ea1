package za.co.galdafen.rss;

import za.co.galdafen.services.ScheduledTask;

/**
 * Re-reads the RSS feeds for one logo on a fixed schedule.
 */
public class FeedReaderTask extends ScheduledTask {
	
	/**
	 * One second, in milliseconds
	 */
	private static final long SECOND = 1000L;

	/**
	 * True if the feed reader should log exceptions
	 */
	private static final boolean LOG_EXCEPTION = true;

	private static final boolean SCHEDULED_TASK = true;

	private RSSLogo rssLogo;
	
	/**
	 * Creates the task for the given RSSLogo
	 */
	public FeedReaderTask(RSSLogo rssLogo) {
		// First iteration is immediate, subsequent ones 6 hours later
		super(0L, 6 * 60 * 60 * SECOND);
		this.rssLogo = rssLogo;
	}

	public void doTask() {
		// Exceptions are logged and not shown to the user, because this runs in the background.
		RSSLogo.parseFeeds(rssLogo, LOG_EXCEPTION, SCHEDULED_TASK);
	}
}
