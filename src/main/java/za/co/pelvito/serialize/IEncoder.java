package za.co.pelvito.serialize;

/**
 * Protocol Neutral Data Load Encoder Interface.
 */
public interface IEncoder {

    /**
     * Elements must be closed with writeEndElement in reverse order of opening.
     */
    void writeStartElement(String localName);

    void writeAttribute(String attribute, Object value);

    void writeContent(Object content);

    void writeEndElement();

}// IEncoder
