/*
 * Serialises a feed and its items to an RSS 2.0 file with StAX. Element names come from the
 * parser's constants, so the file reads back there, including each item's seen flag. The
 * constructor only stores the feed and the target path. write opens the file, emits the channel
 * fields, then one item block per message, and closes the file. A newline follows each element, so
 * every element sits on its own line.
 */
package za.co.galdafen.rss;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a {@link Feed} to a file as RSS 2.0, with each item's "seen" flag, in the layout
 * {@link RSSFeedParser} reads back (one element a line).
 */
public class RSSFeedWriter {

	private final Feed feed;
	private final String fileName;

	public RSSFeedWriter(Feed feed, String fileName) {
		this.feed = feed;
		this.fileName = fileName;
	}

	public void write() throws Exception {
		// The file is created or truncated here. If writing fails part-way, the partial file stays
		// on disk and the finally block still closes the stream.
		OutputStream out = new FileOutputStream(fileName);
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeCharacters("\n");
			w.writeStartElement("rss");
			w.writeAttribute("version", "2.0");
			w.writeCharacters("\n");
			w.writeStartElement(RSSFeedParser.CHANNEL);
			w.writeCharacters("\n");
			element(w, RSSFeedParser.TITLE, feed.getTitle());
			element(w, RSSFeedParser.DESCRIPTION, feed.getDescription());
			element(w, RSSFeedParser.LINK, feed.getLink());
			element(w, RSSFeedParser.LANGUAGE, feed.getLanguage());
			element(w, RSSFeedParser.COPYRIGHT, feed.getCopyright());
			element(w, RSSFeedParser.PUB_DATE, feed.getPubDate());
			for (FeedMessage m : feed.getMessages()) {
				w.writeStartElement(RSSFeedParser.ITEM);
				w.writeCharacters("\n");
				element(w, RSSFeedParser.TITLE, m.getTitle());
				element(w, RSSFeedParser.DESCRIPTION, m.getDescription());
				element(w, RSSFeedParser.LINK, m.getLink());
				element(w, RSSFeedParser.AUTHOR, m.getAuthor());
				element(w, RSSFeedParser.GUID, m.getGuid());
				element(w, RSSFeedParser.SEEN, String.valueOf(m.isSeen()));
				w.writeEndElement();
				w.writeCharacters("\n");
			}
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndDocument();
			// Closing a StAX writer does not close the underlying stream, which is why the finally
			// block closes it.
			w.close();
		} finally {
			out.close();
		}
	}

	/**
	 * Writes one element with its text and a trailing newline. A null value becomes an empty
	 * element, so a null author gives an empty author element rather than no element.
	 */
	private static void element(XMLStreamWriter w, String name, String value) throws XMLStreamException {
		w.writeStartElement(name);
		w.writeCharacters(value == null ? "" : value);
		w.writeEndElement();
		w.writeCharacters("\n");
	}
}
