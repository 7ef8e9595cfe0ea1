/*
 * Parses the registration reply. processResponse reads the practice id, then a count and that many
 * records of id, number, name and active flag, and stores them as an array. getRegisteredPractices
 * hands out a copy of that array.
 */
package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

public final class RegisterPracticeResponse extends ServerResponse {

    /**
     * Plain record with public mutable fields, one for each registered practice.
     */
    public static final class PracticeData {
        public long id;
        public String number;
        public String name;
        public boolean active;
    }

    private long practiceId;
    private PracticeData[] registeredPractices;

    public PracticeData[] getRegisteredPractices() {
        // Null until processResponse has run.
        if (registeredPractices == null) {
            return null;
        }

        // Shallow copy: callers may replace entries without affecting this response, but the
        // PracticeData objects are shared.
        PracticeData[] copy = new PracticeData[ registeredPractices.length ];
        System.arraycopy( registeredPractices, 0, copy, 0, copy.length );

        return copy;
    }

    public long getPracticeId() {
        return practiceId;
    }

    @Override
    public int getType() {
        return MSG_TYPE_REGISTER_PRACTICE;
    }

    @Override
    protected ClientRequest processResponse( ClientRequest originalRequest, DataInputStream stream ) throws IOException {
        practiceId = stream.readLong();
        int count = stream.readInt();
        // A negative count is rejected with an IOException; zero gives an empty array, not null.
        if ( count < 0 ) {
            throw new IOException( "Invalid registered practice count: " + count );
        }
        List<PracticeData> practices = new ArrayList<PracticeData>();
        for ( int i=0; i<count; i++  ) {
            PracticeData data = new PracticeData();
            data.id = stream.readLong();
            data.number = stream.readUTF();
            data.name = stream.readUTF();
            data.active = stream.readBoolean();
            practices.add( data );
        }
        registeredPractices = practices.toArray( new PracticeData[ practices.size() ] );
        return null;
    }
}
