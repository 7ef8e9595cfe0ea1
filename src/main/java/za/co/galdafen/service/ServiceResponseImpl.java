package za.co.galdafen.service;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.oaf.services.ServiceResponse;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.service.xml.ResponseMessage;
import za.co.galdafen.services.message.util.ResponseUmarshaller;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * The service response. It is filled from a server stream by read, or from a database row by
 * readFromArray.
 */
class ServiceResponseImpl implements ServiceResponse
{
    /**
     * This factory is shared by all instances, and getDocument changes its settings on every call.
     * Those settings must stay identical everywhere it is used.
     */
    private final static DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

    /** Id of the response. */
    private long id = Long.MIN_VALUE;

    /** request id of the service request. */
    private long requestId = Long.MIN_VALUE;

    /** name of the servier service. */
    private String serviceName = null;

    /** record when the response was returned. */
    private Date responseDate = null;

    /** XML response. */
    private String xml = null;

    /** Service response status. */
    private int status;

    /** Text of the service response status. */
    private String statusText = null;

    /** version of the service. */
    private short version;
    
    private XPath xpath;

    private Document document = null;

    @Override
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    
    public Document getDocument() throws SAXException, IOException, ParserConfigurationException
    {
        // The XML is parsed once and the result cached. With no XML the method returns null.
        if (document == null && xml != null)
        {
            domFactory.setNamespaceAware(true); // never forget this!
            // do not resolve external entities or DTDs in the response
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            domFactory.setExpandEntityReferences(false);

            DocumentBuilder builder = domFactory.newDocumentBuilder();
            // The XML is parsed from its characters, so no byte encoding is involved.
            document = builder.parse(new InputSource(new StringReader(xml)));
        }

        return document;
    }

    @Override
    public long getRequestId() throws IOException
    {
        // The XML is only consulted when no request id has been set. A missing or non-numeric
        // "requestno" attribute becomes an IOException.
        if (requestId == Long.MIN_VALUE && xml != null)
        {
            try
            {
                Document document = getDocument();
                if (document != null)
                {
                    Element element = document.getDocumentElement();
                    requestId = Long.valueOf(element.getAttribute("requestno"));
                }
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }
        return requestId;
    }

    /**
     * getXPath is not called anywhere in this class.
     */
    private XPath getXPath()
    {
        if (xpath == null)
        {
            XPathFactory factory = XPathFactory.newInstance();
            xpath = factory.newXPath();
        }
        return xpath;
    }

    public void setRequestId(long requestId)
    {
        this.requestId = requestId;
    }

    @Override
    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    @Override
    public Date getResponseDate()
    {
        return responseDate;
    }

    public void setResponseDate(Date responseDate)
    {
        this.responseDate = responseDate;
    }

    @Override
    public String getXml()
    {
        return xml;
    }

    public void setXml(String xml)
    {
        this.xml = xml;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Set service response details from an input stream. This method should not
     * set the serviceRequestId.
     * 
     * @param inputStream
     *            stream containing XML of the response.
     */
    public void read(InputStream inputStream) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        // The frame is an int byte count followed by the body, and the body holds one UTF string.
        int length = dataInputStream.readInt();
        if (length < 0)
        {
            throw new IOException("Invalid response length: " + length);
        }
        // the XML is a single UTF string, at most a 2 byte prefix and 65535 bytes
        byte bytes[] = new byte[Math.min(length, 2 + 0xFFFF)];
        // A stream that ends before the buffer is full throws EOFException.
        dataInputStream.readFully(bytes);
        // Any bytes beyond the cap are consumed, so the stream stays aligned for whatever is read
        // next.
        skipFully(dataInputStream, length - bytes.length);

        dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
        // ignore version as it is in the XML
        xml = dataInputStream.readUTF();
        if (ValidationUtils.isBlank(xml))
        {
            // The XML is cleared before throwing, so getDocument and getRequestId do not work from
            // blank content.
            xml = null;
            throw new IOException("The response has returned blank XML");
        }

        ResponseMessage responseMessage = ResponseUmarshaller
                .umarshall(new StringReader(xml));
        if (responseMessage == null)
        {
            throw new IOException("Failed to create response message from XML");
        }

        Practice practice = Practice.getInstance();
        long practiceId = practice.getId();
        // A response meant for another practice is rejected before any field is set.
        if (practiceId != responseMessage.getPracticeid())
        {
            throw new IOException(
                    "The practice id on the response does not match the current practice id");
        }

        // These fields are set only after every check has passed. A rejected response keeps its
        // old values, apart from xml.
        serviceName = responseMessage.getType();
        version = responseMessage.getVersion() == null ? 0 : responseMessage.getVersion();
        status = responseMessage.getStatuscode() == null ? 0 : responseMessage.getStatuscode();
        statusText = responseMessage.getStatus().getValue();
        responseDate = responseMessage.getDate();
    }

    /**
     * This keeps going until the full count has been consumed. When skipBytes makes no progress, a
     * single readByte either moves the stream forward or throws EOFException at end of stream, so
     * the loop cannot spin forever.
     */
    private static void skipFully(DataInputStream in, int count) throws IOException
    {
        while (count > 0)
        {
            int skipped = in.skipBytes(count);
            if (skipped <= 0)
            {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Get the text representation of the service response status.
     * 
     * @return a text representation of the service response status.
     */
    @Override
    public String getStatusText()
    {
        // When no text is stored, the description is looked up from the status code and then
        // cached.
        if (statusText == null)
        {
            statusText = ClaimResponseDetails.getStatusDescription(status);
        }
        return statusText;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    /**
     * Set members of the service response from an array returned from a
     * database query.
     * 
     * @param data
     *            an array of a row of data from the database.
     */
    void readFromArray(Object data[])
    {
        // The column order must match the select list of the response queries: id, request id,
        // service name, XML, date, status, status text.
        int index = 0;
        setId(SQLUtils.fieldToLong(data[index++]));
        setRequestId(SQLUtils.fieldToLong(data[index++]));
        setServiceName(SQLUtils.fieldToString(data[index++]));
        setXml(SQLUtils.fieldToString(data[index++]));
        setResponseDate(SQLUtils.fieldToDate(data[index++]));
        setStatus(SQLUtils.fieldToInt(data[index++]));
        setStatusText(SQLUtils.fieldToString(data[index++]));
    }

    /**
     * Create a service response from an array returned from a SQL query.
     * 
     * @param data
     *            an array of a row of data from the database.
     */
    static ServiceResponseImpl createFromArray(Object data[])
    {
        ServiceResponseImpl serviceResponseImpl = new ServiceResponseImpl();
        serviceResponseImpl.readFromArray(data);
        return serviceResponseImpl;
    }
}
