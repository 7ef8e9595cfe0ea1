/*
 * Round-trips RSS feeds through RSSFeedWriter and RSSFeedParser using temporary files, and checks
 * how a FeedMessage pulls an image out of its description. The first test writes a feed and reads
 * it back. The second gives the parser hand-written XML without line breaks, in which the second
 * item has no link and no seen element. The message helper builds items whose link ends in the
 * length of the title.
 */
package za.co.galdafen.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A feed saved by RSSFeedWriter reads back through RSSFeedParser with its header, its items and
 * each item's seen flag (the saved "old" feed is how seen messages are remembered).
 */
public class RSSFeedWriterTest {

	@Test
	public void savedFeedReadsBackWithSeenFlags() throws Exception {
		Feed feed = new Feed("News", "http://localhost/news", "Practice news", "en", "(c)", "Mon, 1 Jan 2024");
		feed.getMessages().add(message("First & foremost", "<p>one</p>", true));
		feed.getMessages().add(message("Second", "two", false));

		// Removed when the JVM exits, so runs leave no feed files behind.
		File file = File.createTempFile("feed", ".rss");
		file.deleteOnExit();
		new RSSFeedWriter(feed, file.getPath()).write();

		Feed read = new RSSFeedParser("http://localhost/news", true).readFeed(file.getPath());

		assertEquals("News", read.getTitle());
		assertEquals(2, read.getMessages().size());
		// The ampersand survives the write and the parse, so the writer escapes it and the parser
		// unescapes it.
		assertEquals("First & foremost", read.getMessages().get(0).getTitle());
		// Markup inside the description comes back as text, not as child elements.
		assertEquals("<p>one</p>", read.getMessages().get(0).getDescription());
		assertTrue(read.getMessages().get(0).isSeen());
		assertEquals("Second", read.getMessages().get(1).getTitle());
		assertFalse(read.getMessages().get(1).isSeen());
	}

	@Test
	public void feedWrittenWithoutLineBreaksKeepsEachItemsOwnValues() throws Exception {
		File file = File.createTempFile("feed", ".rss");
		file.deleteOnExit();
		java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8");
		// Everything is on one line, and only the first item has link and seen, so any value
		// carried over from the first item would show up on the second.
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
			+ "<link>http://localhost/news</link><item><title>First</title><link>http://localhost/1</link>"
			+ "<seen>true</seen></item><item><title>Second</title></item></channel></rss>");
		w.close();

		Feed read = new RSSFeedParser("http://localhost/news", true).readFeed(file.getPath());

		assertEquals("News", read.getTitle());
		assertEquals(2, read.getMessages().size());
		assertEquals("First", read.getMessages().get(0).getTitle());
		assertEquals("http://localhost/1", read.getMessages().get(0).getLink());
		assertTrue(read.getMessages().get(0).isSeen());
		assertEquals("Second", read.getMessages().get(1).getTitle());
		// A missing link reads as an empty string, not as null.
		assertEquals("", read.getMessages().get(1).getLink());
		// A missing seen element reads as not seen.
		assertFalse(read.getMessages().get(1).isSeen());
	}

	@Test
	public void logoIsTheDescriptionsImage() throws Exception {
		FeedMessage m = message("t", "Hello <img src='http://localhost/logo.png'> world", false);
		assertEquals("http://localhost/logo.png", m.getURL().toString());
		// Only the img tag is removed, so both spaces around it remain.
		assertEquals("Hello  world", m.getFormattedDescription());
		// Different titles, upper-case tag names and double quotes still yield the same file name
		// for the same image URL.
		assertEquals(m.getFileName(), message("u", "<IMG SRC=\"http://localhost/logo.png\">", false).getFileName());
	}

	private static FeedMessage message(String title, String description, boolean seen) {
		FeedMessage m = new FeedMessage();
		m.setTitle(title);
		m.setDescription(description);
		// For example, "Second" gives the link ending in /6.
		m.setLink("http://localhost/" + title.length());
		m.setSeen(seen);
		return m;
	}
}
