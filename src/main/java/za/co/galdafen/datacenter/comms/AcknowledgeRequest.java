package za.co.galdafen.datacenter.comms;

import java.io.DataOutputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.AbstractClientRequest;

/**
 * Tells the central server which notifications of a practice were received, so they are not sent
 * again. Body: long practice id, int count, then count global notification ids. The server answers
 * with a notification acknowledgement (type 11).
 */
public class AcknowledgeRequest extends AbstractClientRequest {

    private final long practiceId;
    /**
     * The array is kept, not copied, so changes made before the request is written change what is
     * sent. A null array throws in writeData.
     */
    private final long[] notificationIds;

    public AcknowledgeRequest(long practiceId, long[] notificationIds) {
        this.practiceId = practiceId;
        this.notificationIds = notificationIds;
    }

    @Override
    public int getType() {
        return MSG_TYPE_NOTIFICATION_ACK;
    }

    @Override
    public short getVersion() {
        // Version 1 of the body layout.
        return 1;
    }

    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        out.writeLong(practiceId);
        // For example, 2 ids make a body of 8 + 4 + 2×8 = 28 bytes.
        out.writeInt(notificationIds.length);
        for (long id : notificationIds) {
            out.writeLong(id);
        }
        out.flush();
    }
}
