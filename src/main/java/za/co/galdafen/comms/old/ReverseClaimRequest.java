/*
 * Builds the claim reversal message. writeData sends the wait flag, the current practice id, then
 * the claim number, its bill's account number, plan code and medical aid option code. readResponse
 * creates a ReverseClaimResponse for the reversal reply type and passes any other type to the
 * superclass.
 */
package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.practice.Practice;

public final class ReverseClaimRequest extends AbstractClientRequest {
    private static final short VERSION = 2;

    private MedicalAidClaim claim;
    private boolean waitForResponse;

    public ReverseClaimRequest( MedicalAidClaim claim, boolean waitForResponse ) {
        this.claim = claim;
        this.waitForResponse = waitForResponse;
    }

    @Override
    protected void writeData( DataOutputStream stream ) throws IOException {
        stream.writeBoolean( waitForResponse );
        // The practice id comes from the Practice singleton, not from the claim.
        stream.writeLong( Practice.getInstance().getId() );

        stream.writeLong( claim.getNumber() );
        // Follows claim to bill to account; each link must be non-null or this throws
        // NullPointerException.
        stream.writeLong( claim.getBill().getAccount().getNumber() );
        stream.writeUTF( claim.getBill().getMedicalAidOption().getPlan().getCode() );
        stream.writeUTF( claim.getBill().getMedicalAidOption().getCode() );

    }

    @Override
    public int getType() {
        return MSG_TYPE_REVERSE_CLAIM;
    }

    @Override
    public short getVersion() {
        return VERSION;
    }

    @Override
    public ServerResponse readResponse( int type, DataInputStream stream ) throws IOException {
        switch ( type ) {
            case MSG_TYPE_REVERSE_CLAIM:
                return new ReverseClaimResponse();
            default:
                // Other reply types fall back to AbstractClientRequest's handling.
                return super.readResponse( type, stream );
        }
    }
}
