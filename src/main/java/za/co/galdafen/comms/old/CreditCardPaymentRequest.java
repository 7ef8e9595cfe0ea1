/*
 * Builds the credit-card payment message. writeData writes the practice id, card fields, expiry,
 * budget duration, amount in cents and holder name in a fixed order. readResponse supplies a
 * CreditCardPaymentResponse for the matching reply type.
 */
package za.co.galdafen.comms.old;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import za.co.galdafen.comms.client.AbstractClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.practice.Practice;

public class CreditCardPaymentRequest extends AbstractClientRequest {
    private static final short VERSION = 1;

    private CreditCardDetails ccDetails;
    private double amount;

    public CreditCardPaymentRequest( CreditCardDetails ccDetails, double amount ) {
        this.ccDetails = ccDetails;
        this.amount = amount;
    }

    @Override
    protected void writeData( DataOutputStream stream ) throws IOException {
        stream.writeLong( Practice.getInstance().getId() );
        stream.writeInt( ccDetails.getCardType() );
        // writeUTF throws NullPointerException for a null string, so every text field of the card
        // details must be set.
        stream.writeUTF( ccDetails.getCardNo() );
        stream.writeUTF( ccDetails.getCvv() );
        // Expiry is sent as six characters: a two-digit month, then a four-digit year.
        stream.writeUTF( new SimpleDateFormat( "MMyyyy" ).format( ccDetails.getExpiryDate() ) );
        stream.writeInt( ccDetails.getBudgetDuration() );
        // Amount in cents: BigDecimal.valueOf uses the double's decimal text, so 123.45 becomes
        // 12345 without binary rounding. Digits past the second decimal are dropped, so 1.005
        // gives 100.5 and then 100.
        stream.writeLong( BigDecimal.valueOf( amount ).movePointRight( 2 ).longValue() );
        stream.writeUTF( ccDetails.getHolder() );
        stream.writeInt( ccDetails.getBudgetDuration() );
    }

    @Override
    public int getType() {
        return MSG_TYPE_CCPAYMENT;
    }

    @Override
    public short getVersion() {
        return VERSION;
    }

    @Override
    public ServerResponse readResponse(final int type, final DataInputStream stream) throws IOException {
        // Any other reply type yields null; the stream is not read here.
        switch (type) {
        case MSG_TYPE_CCPAYMENT:
            return new CreditCardPaymentResponse();
        default:
            return null;
        }
    }

}
