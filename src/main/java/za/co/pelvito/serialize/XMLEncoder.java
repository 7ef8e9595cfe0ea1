/*
 * Writes a data load as XML through a StAX stream writer, mapping each IEncoder call directly onto
 * the writer's start-element, attribute, characters and end-element calls. A writer must first be
 * set through one of the setWriter methods. Each write wraps any failure, including a missing
 * writer, in an unchecked exception, and the caller must keep start and end calls balanced.
 */
package za.co.pelvito.serialize;

import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML Data Load Encoder.
 */
public class XMLEncoder implements IEncoder {

    private static XMLOutputFactory factory = XMLOutputFactory.newInstance();

    protected String romPrefix = IXML.ROM_PREFIX;
    protected String romNamespace = IXML.ROM_NAMESPACE;

    protected XMLStreamWriter writer = null;

    protected SimpleDateFormat sdf = new SimpleDateFormat(IXML.XML_DATE_FMT);

    public void setWriter(OutputStream os) throws SerializeException {
        try {
            XMLStreamWriter writer = factory.createXMLStreamWriter(os);
            // setPrefix only binds the rom prefix to its namespace in the writer's context; it
            // does not write a namespace declaration itself.
            writer.setPrefix(getROMPrefix(), getROMNamespace());
            setWriter(writer);
        } catch (XMLStreamException e){
            throw new SerializeException(e);
        }
    }

    public void setWriter(Writer w) throws SerializeException {
        try {
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            writer.setPrefix(getROMPrefix(), getROMNamespace());
            setWriter(writer);
        } catch (XMLStreamException e){
            throw new SerializeException(e);
        }
    }


    /**
     * Get the Stream Writer
     */
    public final XMLStreamWriter getWriter() {
        return writer;
    }

    /**
     * Set the Stream Writer
     */
    public void setWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    /**
     * Get the ROM Prefix
     */
    public final String getROMPrefix() {
        return romPrefix;
    }

    /**
     * Get the ROM Namespace
     */
    public final String getROMNamespace() {
        return romNamespace;
    }

    public void writeStartElement(String elementName) {
        try {
            getWriter().writeStartElement(elementName);
        } catch(Exception e){
            throw new RuntimeException("XMLEncoder: write start element " + elementName + " failure!", e);
        }
    }

    public void writeAttribute(String attribute, Object value) {
        try {
            // A null value writes no attribute at all, not an empty one.
            if(value != null) {
                getWriter().writeAttribute(attribute, value.toString());
            }
        } catch(Exception e){
            throw new RuntimeException("XMLEncoder: write attribute " + attribute + ", " + value + " failure!", e);
        }
    }

    public void writeContent(Object val) {
        try {
            // Dates are written in the IXML date pattern, the same pattern the decoder's formatter
            // uses. Other values go out through toString.
            if(val instanceof Date){
                val = sdf.format((Date)val);
            }

            // Null content writes nothing, which leaves the element empty.
            if(val != null) {
                getWriter().writeCharacters(val.toString());
            }

        } catch(Exception e){
            throw new RuntimeException("XMLEncoder: write content " + val + " failure!", e);
        }

    }//writeContent

    public void writeEndElement() {
        try {
            // Closes the most recently opened element.
            getWriter().writeEndElement();
        } catch(Exception e){
            throw new RuntimeException("XMLEncoder: write end element failure!", e);
        }
    }
}
// XMLEncoder
