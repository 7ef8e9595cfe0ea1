/*
 * Builds the practice registration message: writeData sends the practice id, the forceNew flag,
 * then the practice number, name, type code and VAT number.
 */
package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.practice.Practice;

public final class RegisterPracticeRequest extends AbstractClientRequest {
    private static final short VERSION = 1;

    private Practice practice;
    private boolean forceNew;

    public RegisterPracticeRequest( Practice practice, boolean forceNew ) {
        this.practice = practice;
        this.forceNew = forceNew;
    }

    @Override
    protected void writeData( DataOutputStream stream ) throws IOException {
        stream.writeLong( practice.getId() );
        stream.writeBoolean( forceNew );
        stream.writeUTF( practice.getNumber() );
        stream.writeUTF( practice.getName() );
        // Sends the type's code text, not the type itself.
        stream.writeUTF( practice.getType().getTypeCode() );
        stream.writeUTF( practice.getVatNumber() );
    }

    @Override
    public ServerResponse readResponse( int type, DataInputStream stream ) throws IOException {
        // Returns a RegisterPracticeResponse whatever the reply type; the stream is not read here.
        return new RegisterPracticeResponse();
    }

    @Override
    public int getType() {
        return MSG_TYPE_REGISTER_PRACTICE;
    }

    @Override
    public short getVersion() {
        return VERSION;
    }
}
