package za.co.galdafen.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS channel: its header values and its messages (items).
 */
public class Feed {

	private final String title;
	private final String link;
	private final String description;
	private final String language;
	private final String copyright;
	private final String pubDate;
	/**
	 * Starts empty; the parser fills it through getMessages, since the constructor takes no
	 * messages.
	 */
	private final List<FeedMessage> messages = new ArrayList<FeedMessage>();

	/**
	 * The header values cannot change after construction; the parser builds the feed only when the
	 * first item starts.
	 */
	public Feed(String title, String link, String description, String language, String copyright, String pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.language = language;
		this.copyright = copyright;
		this.pubDate = pubDate;
	}

	/** The messages, in feed order; the list is the feed's own. */
	public List<FeedMessage> getMessages() {
		return messages;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getLanguage() {
		return language;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getPubDate() {
		return pubDate;
	}
}
