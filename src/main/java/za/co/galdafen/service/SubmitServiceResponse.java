package za.co.galdafen.service;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.service.xml.ResponseMessage;
import za.co.galdafen.services.message.util.ResponseUmarshaller;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * A response containing the result of a service request.
 * 
 */
public class SubmitServiceResponse extends ServerResponse
{
    /** Id of the request. */
    private long requestId;

    /** Version of the request. */
    private short version;

    /** Name of the service. */
    private String serviceName;
    
    /** result XML. */
    private String xml;
    
    /** Response code for the request. */
    private int response;
    
    /** record when the response was returned. */
    private Date responseDate;
    
    /** Service response status. */
    private int status;
    
    /** Text of the service response status. */
    private String statusText;

    /**
     * Get the type of the response.
     * 
     * @return the type of the response.
     */
    public int getType()
    {
        // This must match SubmitServiceRequest.getType so the reply is paired with its request.
        return MSG_TYPE_SERVICE_REQUEST;
    }

    /**
     * This is called to populate the properties of the response.
     * 
     * @return null.
     * 
     * @throws IOException on IO errors.
     * 
     * @param clientRequest
     *            the request which was sent.
     * @param dataInputStream
     *            a input data stream.
     */
    public ClientRequest processResponse(ClientRequest clientRequest, DataInputStream dataInputStream)
            throws IOException
    {
        SubmitServiceRequest request = (SubmitServiceRequest) clientRequest;
        // The request id comes from the request that was sent, not from the XML, so it matches the
        // stored request row.
        requestId = request.getServiceRequest().getId();
        
        int length = dataInputStream.readInt();
        if (length < 0)
        {
            throw new IOException("Invalid response length: " + length);
        }
        // the XML is a single UTF string, at most a 2 byte prefix and 65535 bytes
        byte bytes[] = new byte[Math.min(length, 2 + 0xFFFF)];
        dataInputStream.readFully(bytes);
        // Skipping the extra bytes keeps the stream aligned for any later frames.
        skipFully(dataInputStream, length - bytes.length);
        
        dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
        // ignore version as it is in the XML
        xml = dataInputStream.readUTF();
        if (ValidationUtils.isBlank(xml))
        {
            // The XML is cleared before throwing, so a blank reply never leaves whitespace-only
            // XML on this response.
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
        // The response must belong to the current practice, otherwise it is rejected.
        if (practiceId != responseMessage.getPracticeid())
        {
            throw new IOException(
                    "The practice id on the response does not match the current practice id");
        }

        serviceName = responseMessage.getType();
        version = responseMessage.getVersion() == null ? 0 : responseMessage.getVersion();
        status = responseMessage.getStatuscode() == null ? 0 : responseMessage.getStatuscode();
        statusText = responseMessage.getStatus().getValue();
        responseDate = responseMessage.getDate();        
        
        // Returning null means no follow-up request is sent.
        return null;
    }

    /**
     * This consumes exactly count bytes and throws EOFException if the stream ends first.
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
     * Get the name of the service.
     * 
     * @return the name of the service.
     */
    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * Get the id of the request which created this response.
     * 
     * @return the id of the request which created this response.
     */
    public long getRequestId()
    {
        return requestId;
    }

    /**
     * Get the XML of the service response.
     * 
     * @return the XML of the service response.
     */
    public String getXml()
    {
        return xml;
    }

    /**
     * Get Date when the response was returned.
     * 
     * @return time when the response was returned.
     */
    public Date getResponseDate()
    {
        return responseDate;
    }

    /**
     * Get the service status.
     * 
     * @return the service status.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Get the text representation of the service response status.
     * 
     * @return a text representation of the service response status.
     */
    public String getStatusText()
    {
        return statusText;
    }
}
