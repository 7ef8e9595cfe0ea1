package za.co.galdafen.rss;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * One RSS item. Its logo is the first image the description holds (the RSS icon when it holds
 * none); the logo is cached in the working directory under {@link #getFileName()}.
 */
public class FeedMessage {

	/**
	 * Group 1 is the src value, which must be quoted with ' or "; an unquoted src, or an img with
	 * no whitespace before src, is not matched.
	 */
	private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
	    Pattern.CASE_INSENSITIVE);

	/**
	 * Fields start as "" so a message whose element is missing still returns text; the setters can
	 * still store null.
	 */
	private String title = "";
	private String description = "";
	private String link = "";
	private String author = "";
	private String guid = "";
	private boolean seen;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	/** The description without its images, for display beside the logo. */
	public String getFormattedDescription() {
		return description == null ? "" : IMAGE.matcher(description).replaceAll("").trim();
	}

	/** The logo's address: the description's first image, else the RSS icon. */
	public URL getURL() {
		if (description != null) {
			Matcher m = IMAGE.matcher(description);
			if (m.find()) {
				try {
					return new URL(m.group(1));
				} catch (MalformedURLException e) {
					LogUtils.logThrowable(Level.INFO, e);
				}
			}
		}
		// Resolved against this class's package; null if the resource is not there.
		return FeedMessage.class.getResource("icons/tiny/rssOrange.png");
	}

	/** The file the logo is cached in: one per logo address. */
	public String getFileName() {
		URL url = getURL();
		// Every message without an image resolves to the same icon address, so they all share one
		// cached file; the title is used only when the icon resource is missing.
		String key = url == null ? String.valueOf(title) : url.toExternalForm();
		return "rsslogo_" + Integer.toHexString(key.hashCode()) + ".jpg";
	}

	@Override
	public String toString() {
		return title;
	}
}
