package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.comms.client.AcknowledgeRequest;
import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.utils.Copyright;

/**
 * Server response returned for a previously sent {@link SubmitClaimRequest}.
 */
@Copyright("2008 Sample Vendor. All rights reserved")
public class SubmitClaimResponse
    extends ServerResponse
{
    /**
     * Constant indicating that the claim item was already submitted to the server successfully.
     */
    public static final int SERVER_RESULT_ALREADYSUBMITTED = 0;
    /**
     * Constant indicating that the claim item was not able to be processed by the server.
     */
    public static final int SERVER_RESULT_FAILURE = 1;
    /** Constant indicating that the claim item was processed by the server. */
    public static final int SERVER_RESULT_SUCCESS = 2;
    /**
     * Constant indicating that the practice is not authorised to send this sort of claim.
     */
    public static final int SERVER_RESULT_NOT_SUPPORTED = 3;

    /**
     * Value indicating the success or failure of the claim.
     */
    private int result;
    /**
     * The details including the reference number that was attached to the claim when it was processed.
     */
    private ClaimResponseDetails details;

    /**
     * Constructs a new SubmitClaimResponse object.
     */
    protected SubmitClaimResponse()
    {
        // intentionally blank
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.ServerResponse#getType()
     */
    public int getType()
    {
        return MSG_TYPE_SUBMIT_CLAIM;
    }

    /*
     * (non-Javadoc)
     * 
     * @see za.co.galdafen.comms.client.ServerResponse#processResponse(za.co.galdafen.comms.client.ClientRequest,
     *      java.io.DataInputStream)
     */
    protected ClientRequest processResponse(ClientRequest req, DataInputStream in)
        throws IOException
    {

        // The result code comes first, then a flag saying whether claim details follow; the
        // details are only present on the stream when the flag is true.
        this.result = in.readInt();
        final boolean isClaimSubmitted = in.readBoolean();

        SubmitClaimRequest request = (SubmitClaimRequest) req;
        if (isClaimSubmitted)
        {
            details = new ClaimResponseDetails(request.getClaim());
            // Details are parsed using the request's version, so the layout must match what was
            // sent.
            details.readFromStream(req.getVersion(), in);
        }

        // send acknowledgement if the request was for realtime
        return request.isRealtime() ? new AcknowledgeRequest() : null;
    }

    /**
     * Returns the claim result processing code.
     * 
     * @return the claim result processing code
     */
    public int getResult()
    {
        return result;
    }

    /**
     * Returns the details including the reference number that was attached to the claim when it was
     * processed.
     * 
     * @returns the details including the reference number that was attached to the claim when it was
     *          processed.
     */
    public ClaimResponseDetails getDetails()
    {
        return details;
    }
}
