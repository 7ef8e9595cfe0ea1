package za.co.galdafen.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.core.session.CommsException;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.oaf.services.ServiceRequest;

/**
 * Submit a packaged service request to galdaFen.
 * 
 * 
 */
public final class SubmitServiceRequest extends AbstractClientRequest
{
    /** Version of the request. */
    private final static short VERSION = 1;

    /** Result of the request. */
    private int result;
    
    private ServiceRequest serviceRequest;

    public SubmitServiceRequest(ServiceRequest request)
    {
        this.serviceRequest = request;
    }
    
    /**
     * Submit the request.
     * 
     * @throws CommsException
     *             on Comms errors.
     */
    public void submit() throws CommsException, IOException
    {
        CommsSession.getInstance().sendRequest(this);
    }

    /**
     * The frame is size, version, service name, then XML. The name and XML are written with
     * writeUTF, which throws if either encodes to more than 65535 bytes.
     */
    protected void writeData(DataOutputStream outputStream) throws IOException
    {
        outputStream.writeInt(getSize());
        outputStream.writeShort(VERSION);
        outputStream.writeUTF(getServiceName());
        outputStream.writeUTF(serviceRequest.getXml());
    }

    public int getResult()
    {
        return result;
    }

    /**
     * The ID of this request, used when sending request to the server.
     * 
     * @return ID of the request.
     */
    public int getType()
    {
        // The message type number must match SubmitServiceResponse.getType.
        return MSG_TYPE_SERVICE_REQUEST;
    }

    /**
     * Version of the request. This is usually the version of the PDU.
     * 
     * @return version of the request.
     */
    @Override
    public short getVersion()
    {
        return VERSION;
    }

    public String getServiceName()
    {
        return serviceRequest.getServiceName();
    }

    /**
     * Discover the size of the request.
     * 
     * @return the size of the request.
     */
    public int getSize()
    {
        // This counts the bytes of both strings in modified UTF-8. For example, a 10-character
        // ASCII name and 100-character ASCII XML give 116 here, made up of 110 bytes, a 2-byte
        // version and two 2-byte prefixes.
        int size = utfLength(serviceRequest.getXml()) + utfLength(getServiceName());
        size += 6; // version short and the two UTF length prefixes
        return size;
    }

    private static int utfLength(String s)
    {
        int len = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
            {
                len += 1;
            }
            else if (c > 0x07FF)
            {
                len += 3;
            }
            else
            {
                len += 2;
            }
        }
        return len;
    }

    /**
     * Create a SubmitServiceResponse to read the server's reply into.
     */
    @Override
    public ServerResponse readResponse(int type, DataInputStream dataInputStream)
            throws IOException
    {
        // The type and stream are not read here. The response object reads its own data later,
        // in processResponse.
        return new SubmitServiceResponse();
    }
    
    public ServiceRequest getServiceRequest()
    {
        return serviceRequest;
    }
}
