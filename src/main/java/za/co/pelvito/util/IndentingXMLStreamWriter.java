/*
 * Wraps another XMLStreamWriter and inserts line breaks and indentation as character data. Each
 * child element, empty element, comment, processing instruction or DTD starts on a new line
 * indented by its depth. A per-depth state array records whether each open element has held child
 * elements or text. An element that held children puts its end tag on a new line; one holding only
 * text or nothing closes on the same line. Attribute, namespace and document-start calls pass
 * straight through.
 */
package za.co.pelvito.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XMLStreamWriter wrapper that puts each element on its own line, indented by its depth. An
 * element holding only text keeps the text on the element's line.
 */
public class IndentingXMLStreamWriter implements XMLStreamWriter {

  /**
   * Bit flags kept in state: ELEMENT once a child element, comment or similar has been written,
   * TEXT once character data has. Both can be set.
   */
  private static final int NOTHING = 0, ELEMENT = 1, TEXT = 2;

  private final XMLStreamWriter writer;
  private final String indent;
  /**
   * Number of open elements; state[depth - 1] belongs to the innermost one.
   */
  private int depth = 0;
  /** What the current element has held so far; one entry per open element. */
  private int[] state = new int[16];

  public IndentingXMLStreamWriter(XMLStreamWriter writer) {
    this(writer, "  ");
  }

  public IndentingXMLStreamWriter(XMLStreamWriter writer, String indent) {
    this.writer = writer;
    this.indent = indent;
  }

  /**
   * Writes to the wrapped writer directly, not through this class's writeCharacters, so the
   * indentation is not recorded as TEXT.
   */
  private void newline(int level) throws XMLStreamException {
    StringBuilder sb = new StringBuilder("\n");
    for (int i = 0; i < level; i++)
      sb.append(indent);
    writer.writeCharacters(sb.toString());
  }

  private void beforeStart() throws XMLStreamException {
    // Marks the parent as holding an element child, which later puts the parent's end tag on a new
    // line.
    if (depth > 0)
      state[depth - 1] |= ELEMENT;
    // No break comes before the very first element. Because writeStartDocument leaves started
    // false, the root element follows the XML declaration directly.
    if (started)
      newline(depth);
  }

  private boolean started = false;

  private void afterStart() {
    started = true;
    depth++;
    // The array doubles once depth reaches its length, for example from 16 to 32 entries when the
    // sixteenth nested element opens, so the next level always has a slot.
    if (depth >= state.length) {
      int[] grown = new int[state.length * 2];
      System.arraycopy(state, 0, grown, 0, state.length);
      state = grown;
    }
    state[depth - 1] = NOTHING;
  }

  private void beforeEnd() throws XMLStreamException {
    depth--;
    // Only an element with child elements closes on a new line at its own depth. For
    // <a><b>x</b></a> the output is "<a>", a break, two spaces, "<b>x</b>", a break and "</a>".
    if (state[depth] == ELEMENT || state[depth] == (ELEMENT | TEXT))
      newline(depth);
  }

  private void beforeEmpty() throws XMLStreamException {
    beforeStart();
    // Set here too, so that an empty element or comment written first still makes the next element
    // start on a new line.
    started = true;
  }

  private void text() {
    if (depth > 0)
      state[depth - 1] |= TEXT;
  }

  public void writeStartElement(String localName) throws XMLStreamException {
    beforeStart();
    writer.writeStartElement(localName);
    afterStart();
  }

  public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
    beforeStart();
    writer.writeStartElement(namespaceURI, localName);
    afterStart();
  }

  public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
    beforeStart();
    writer.writeStartElement(prefix, localName, namespaceURI);
    afterStart();
  }

  public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
    beforeEmpty();
    writer.writeEmptyElement(namespaceURI, localName);
  }

  public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
    beforeEmpty();
    writer.writeEmptyElement(prefix, localName, namespaceURI);
  }

  public void writeEmptyElement(String localName) throws XMLStreamException {
    beforeEmpty();
    writer.writeEmptyElement(localName);
  }

  public void writeEndElement() throws XMLStreamException {
    beforeEnd();
    writer.writeEndElement();
  }

  public void writeEndDocument() throws XMLStreamException {
    // Closes every still-open element through writeEndElement so their end tags are indented the
    // same way.
    while (depth > 0)
      writeEndElement();
    writer.writeEndDocument();
  }

  public void close() throws XMLStreamException {
    writer.close();
  }

  public void flush() throws XMLStreamException {
    writer.flush();
  }

  /**
   * Attributes belong to the open start tag, so nothing may be written between them and the tag.
   */
  public void writeAttribute(String localName, String value) throws XMLStreamException {
    writer.writeAttribute(localName, value);
  }

  public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
    writer.writeAttribute(prefix, namespaceURI, localName, value);
  }

  public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
    writer.writeAttribute(namespaceURI, localName, value);
  }

  public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
    writer.writeNamespace(prefix, namespaceURI);
  }

  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
    writer.writeDefaultNamespace(namespaceURI);
  }

  public void writeComment(String data) throws XMLStreamException {
    beforeEmpty();
    writer.writeComment(data);
  }

  public void writeProcessingInstruction(String target) throws XMLStreamException {
    beforeEmpty();
    writer.writeProcessingInstruction(target);
  }

  public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
    beforeEmpty();
    writer.writeProcessingInstruction(target, data);
  }

  public void writeCData(String data) throws XMLStreamException {
    // CDATA and entity references count as text, like writeCharacters, so they keep the element's
    // end tag on the same line.
    text();
    writer.writeCData(data);
  }

  public void writeDTD(String dtd) throws XMLStreamException {
    beforeEmpty();
    writer.writeDTD(dtd);
  }

  public void writeEntityRef(String name) throws XMLStreamException {
    text();
    writer.writeEntityRef(name);
  }

  public void writeStartDocument() throws XMLStreamException {
    writer.writeStartDocument();
  }

  public void writeStartDocument(String version) throws XMLStreamException {
    writer.writeStartDocument(version);
  }

  public void writeStartDocument(String encoding, String version) throws XMLStreamException {
    writer.writeStartDocument(encoding, version);
  }

  public void writeCharacters(String text) throws XMLStreamException {
    text();
    writer.writeCharacters(text);
  }

  public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
    text();
    writer.writeCharacters(text, start, len);
  }

  public String getPrefix(String uri) throws XMLStreamException {
    return writer.getPrefix(uri);
  }

  public void setPrefix(String prefix, String uri) throws XMLStreamException {
    writer.setPrefix(prefix, uri);
  }

  public void setDefaultNamespace(String uri) throws XMLStreamException {
    writer.setDefaultNamespace(uri);
  }

  public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
    writer.setNamespaceContext(context);
  }

  public NamespaceContext getNamespaceContext() {
    return writer.getNamespaceContext();
  }

  public Object getProperty(String name) throws IllegalArgumentException {
    return writer.getProperty(name);
  }
}
