/*
 * Reads the server's reply to a credit-card payment. processResponse reads, in order, the
 * reference, provider reference, a status code and its description, the result code and its
 * description, and the authorisation code. The getters expose these values afterwards.
 */
package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.IOException;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;

public class CreditCardPaymentResponse extends ServerResponse {
    /**
     * STATUS_UNKNOWN is the value held until the status field has been read.
     */
    public static final int STATUS_UNKNOWN = -2;
    public static final int STATUS_MALFORMED_XML = -1;

    public static final int STATUS_NOT_DONE = 0;
    public static final int STATUS_APPROVED = 1;
    public static final int STATUS_DECLINED = 2;
    public static final int STATUS_PAID = 3;
    public static final int STATUS_REFUNDED = 4;
    public static final int STATUS_RECEIVED = 5;

    private long reference;
    private String providerReference;
    private int status;
    private String statusDescription;
    private String resultCode;
    private String resultDescription;
    private String authorisationCode;

    @Override
    public int getType() {
        return MSG_TYPE_CCPAYMENT;
    }

    @Override
    protected ClientRequest processResponse(ClientRequest originalRequest, DataInputStream stream ) throws IOException {
        // Set first, so that if reading fails before the status arrives, getStatus reports
        // STATUS_UNKNOWN rather than the default 0, which is STATUS_NOT_DONE.
        this.status = STATUS_UNKNOWN;

        this.reference = stream.readLong();
        this.providerReference = stream.readUTF();
        // Stored exactly as sent; a code outside the constants above is kept as it is.
        this.status = stream.readInt();
        this.statusDescription = stream.readUTF();

        this.resultCode = stream.readUTF();
        this.resultDescription = stream.readUTF();
        this.authorisationCode = stream.readUTF();

        return null;
    }

    public long getReference() {
        return reference;
    }

    public String getProviderReference() {
        return providerReference;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDescription() {
        return resultDescription;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

}
