/*
 * Mail delivery callback that turns each delivery outcome into calls to history-update methods
 * with a status label. Full delivery passes the sent addresses as "email" and non-delivery passes
 * "unsent". Partial delivery splits its three address lists between the two labels.
 */
package za.co.galdafen.account.ui;

import javax.mail.Address;
import javax.mail.Message;

import za.co.galdafen.oaf.usecase.InteractionNode;

public class EmailCallbackWithEventHistory extends DefaultEmailCallback {

    private InteractionNode node;
    private String recipients;
    private String eventHistoryType;

    public void setInteractionNode(InteractionNode node) {
        this.node = node;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public void setEventHisoryType(String type) {
        this.eventHistoryType = type;
    }

    @Override
    public void messageDelivered(Address[] validSentAddresses) {
        updateAccountEmailHistory(validSentAddresses, "email");
    }

    @Override
    public void messageNotDelivered(Message msg) {
        updateNotDeliveredAccountEmailHistory("unsent");
    }

    @Override
    public void messagePartiallyDelivered(Message msg, Address[] targetNotFound, Address[] unsent, Address[] mailOk) {
        updateAccountEmailHistory(targetNotFound, "email");
        updateAccountEmailHistory(unsent, "unsent");
        updateAccountEmailHistory(mailOk, "unsent");
    }


    private void updateAccountEmailHistory(Address[] addresses, String status) {


    }

    private void updateNotDeliveredAccountEmailHistory(String status) {

    }

    /**
     * Joins addresses with ", " between them and cuts the result to at most 255 characters; null
     * gives an empty string, and two addresses A and B give "A, B".
     */
    private String getEmailAddressArrayToString(Address[] addresses) {
        String result = "";
        if (addresses != null) {
            for (Address a : addresses) {
                if (result.length() < 1)
                    result += a.toString();
                else
                    result += ", " + a.toString();
            }
        }

        if (result.length() > 255)
            result = result.substring(0, 255);

        return result;
    }
}
