package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.claims.ReversalResponseDetails;
import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

/**
 * Reads the server's reply to a claim reversal: an int result code, then a flag telling whether
 * ReversalResponseDetails follow, which are read from the same stream.
 */
public class ReverseClaimResponse extends ServerResponse {
    public static final int RESULT_ALREADYSUBMITTED = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_SUCCESS = 2;
    public static final int RESULT_NOT_SUPPORTED = 3;

    /**
     * -1 matches none of the RESULT_ constants and stays until processResponse reads the code.
     */
    private int result = -1;
    private ReversalResponseDetails details;

    /**
     * Protected, so only this package and subclasses can create it, as
     * ReverseClaimRequest.readResponse does.
     */
    protected ReverseClaimResponse() {
    }

    @Override
    public int getType() {
        return MSG_TYPE_REVERSE_CLAIM;
    }

    @Override
    protected ClientRequest processResponse( ClientRequest originalRequest, DataInputStream stream ) throws IOException {
        result = stream.readInt();
        // Details stay null when the flag is false.
        if ( stream.readBoolean() ) {
            details = new ReversalResponseDetails();
            details.readFromStream( stream );
        }
        return null;
    }

    public int getResult() {
        return result;
    }

    public ReversalResponseDetails getDetails() {
        return details;
    }

}
