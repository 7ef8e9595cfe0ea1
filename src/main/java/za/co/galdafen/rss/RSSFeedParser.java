/*
 * Reads an RSS document into a Feed with one FeedMessage per item, using a StAX event reader. The
 * source is either a local file or the URL given at construction. Values seen before the first
 * item start tag become the Feed's header. After that, each item collects title, link,
 * description, author, guid and a seen flag until its end tag appends a message. A missing file or
 * failed connection returns null; a stream error is logged and whatever Feed exists so far is
 * returned.
 */
package za.co.galdafen.rss;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class RSSFeedParser {
	/**
	 * Local element names the parser recognises; start tags of any other element are passed over.
	 */
	static final String TITLE = "title"; //$NON-NLS-1$
	static final String DESCRIPTION = "description"; //$NON-NLS-1$
	static final String CHANNEL = "channel"; //$NON-NLS-1$
	static final String LANGUAGE = "language"; //$NON-NLS-1$
	static final String COPYRIGHT = "copyright"; //$NON-NLS-1$
	static final String LINK = "link"; //$NON-NLS-1$
	static final String AUTHOR = "author"; //$NON-NLS-1$
	static final String ITEM = "item"; //$NON-NLS-1$
	static final String PUB_DATE = "pubDate"; //$NON-NLS-1$
	static final String GUID = "guid"; //$NON-NLS-1$
	static final String SEEN = "seen"; //$NON-NLS-1$

	final URL url;
	/**
	 * When true, connection failures are logged; when false, the user sees a warning dialog
	 * instead.
	 */
	boolean logException = false;

	/**
	 * A malformed feedUrl is rethrown as an unchecked RuntimeException. Construction therefore
	 * fails even if only local files are read later.
	 */
	public RSSFeedParser(String feedUrl, boolean logException) {
		this.logException = logException;
		try {
			this.url = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Passing null reads from the URL instead of a file.
	 */
	public Feed readFeed(String xmlFileName) {
		Feed feed = null;
		InputStream in = null;
		XMLEventReader eventReader = null;
		try {
			// Stays true until the first item start tag. At that point the header values collected
			// so far are fixed into the Feed.
			boolean isFeedHeader = true;
			// Set header values intial to the empty string
			String description = ""; //$NON-NLS-1$
			String title = ""; //$NON-NLS-1$
			String link = ""; //$NON-NLS-1$
			String language = ""; //$NON-NLS-1$
			String copyright = ""; //$NON-NLS-1$
			String author = ""; //$NON-NLS-1$
			String pubDate = ""; //$NON-NLS-1$
			String guid = ""; //$NON-NLS-1$
			String seen = ""; //$NON-NLS-1$

			// First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Never resolve external entities declared by the feed
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// Text with entities (e.g. "&amp;") must come as one event: each value is read from one event.
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			// Setup a new eventReader
			if(xmlFileName != null){
				try {
					in = new FileInputStream(xmlFileName);
					eventReader = inputFactory.createXMLEventReader(in);
				} catch (FileNotFoundException e) {
					// The given file was not found
					return null;
				}
			}
			else{
				in = read();
				if (in == null )
					return null;
				eventReader = inputFactory.createXMLEventReader(in);
			}
			// Read the XML document
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();

				if (event.isStartElement()) {
					// The Feed is created only here. A document without items therefore returns
					// null.
					if (event.asStartElement().getName().getLocalPart() == (ITEM)) {
						if (isFeedHeader) {
							isFeedHeader = false;
							feed = new Feed(title, link, description, language,
									copyright, pubDate);
						}
						// Each item starts with empty values of its own.
						title = ""; //$NON-NLS-1$
						link = ""; //$NON-NLS-1$
						description = ""; //$NON-NLS-1$
						author = ""; //$NON-NLS-1$
						guid = ""; //$NON-NLS-1$
						seen = ""; //$NON-NLS-1$
						// Character data right after the item start tag is skipped.
						if (eventReader.peek().isCharacters())
							event = eventReader.nextEvent();
						continue;
					} 
					// Each value is taken from the single event after its start tag, so an empty
					// element such as <title/> reads as "".
					if (event.asStartElement().getName().getLocalPart() == (TITLE)) {
						title = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (DESCRIPTION)) {
						// A description can span several character events, for example text
						// followed by CDATA. It is therefore gathered up to its own end tag.
						description = getDescriptionEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (LINK)) {
						link = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (GUID)) {
						guid = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (LANGUAGE)) {
						language = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (AUTHOR)) {
						author = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (PUB_DATE)) {
						pubDate = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (COPYRIGHT)) {
						copyright = getEvent(eventReader);
						continue;
					} 
					if (event.asStartElement().getName().getLocalPart() == (SEEN)) {
						seen = getEvent(eventReader);
						continue;
					} 
				} else if (event.isEndElement()) {
					// On each item end tag the collected values become a FeedMessage, with seen
					// turned into a boolean by SQLUtils.fieldToBoolean.
					if (event.asEndElement().getName().getLocalPart() == (ITEM)) {
						FeedMessage message = new FeedMessage();
						message.setAuthor(author);
						message.setDescription(description);
						message.setGuid(guid);
						message.setLink(link);
						message.setTitle(title);
						message.setSeen(SQLUtils.fieldToBoolean(seen));
						feed.getMessages().add(message);
						// Only character data after the item end tag is skipped, so a next item's
						// start tag right after it is still read.
						if (eventReader.peek() != null && eventReader.peek().isCharacters())
							event = eventReader.nextEvent();
						continue;
					}
				} else if (event.getEventType() == XMLStreamConstants.CHARACTERS) {
					String lastEvent = "" + event.asCharacters(); //$NON-NLS-1$
					// Sub-child to public item
					if (lastEvent.length() > 0) {
						link +=	lastEvent.trim();
					}
				}
			}

		} catch (XMLStreamException e) {
			LogUtils.logThrowable(Level.INFO, e);
		} finally {
			// The reader and the stream are closed separately, because closing a StAX event reader
			// does not close its underlying input.
			if (eventReader != null) {
				try {
					eventReader.close();
				} catch (XMLStreamException e) {
					LogUtils.logThrowable(Level.INFO, e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.logThrowable(Level.INFO, e);
				}
			}
		}
		return feed;
	}

	private String getEvent(XMLEventReader eventReader) {

		try {
			XMLEvent event = eventReader.nextEvent();
			// An end tag straight after the start tag means the element was empty.
			if (event.getEventType() == XMLStreamConstants.END_ELEMENT) return ""; //$NON-NLS-1$
			return event.asCharacters().getData();
		} catch (XMLStreamException e){
			LogUtils.logThrowable(Level.INFO, e);
			// A read error gives null rather than "", so the field being filled becomes null.
			return null;
		}
	}

	private String getDescriptionEvent(XMLEventReader eventReader) throws XMLStreamException {

		String value = ""; //$NON-NLS-1$
		boolean finished = false;
		
		while(!finished){
			XMLEvent event = eventReader.nextEvent();
			// End tags of nested elements are skipped; only the description end tag stops the
			// loop.
			if (event.getEventType() == XMLStreamConstants.END_ELEMENT){
				if (event.asEndElement().getName().getLocalPart() == (DESCRIPTION)){
					finished = true;
				}
				continue;
			}
			value +=  event.asCharacters().getData();
		}
		return value;
	}

	private InputStream read() {
		try {
			// Opens the connection and returns its content stream. Any failure yields null, which
			// readFeed returns as a null Feed.
			return url.openStream();
		} catch (Exception e) {
			if(logException)
				LogUtils.logThrowable(Level.INFO, e);
			else
				GaldaFen.showWarning("<html>Unable to connect to URL <b>"+url+"</b><br>Try checking your internet connection</html>");
			return null; 
		}
	}
}
