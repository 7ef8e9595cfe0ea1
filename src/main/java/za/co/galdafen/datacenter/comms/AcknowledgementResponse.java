package za.co.galdafen.datacenter.comms;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

/**
 * The central server's acknowledgement (types -2 and 11). It carries no body and ends the
 * exchange.
 */
public class AcknowledgementResponse extends ServerResponse {

    @Override
    public int getType() {
        return MSG_TYPE_NOTIFICATION_ACK;
    }

    @Override
    protected ClientRequest processResponse(ClientRequest request, DataInputStream in) throws IOException {
        // Nothing is read from in, since there is no body. Returning null means there is no
        // follow-up request.
        return null;
    }
}
