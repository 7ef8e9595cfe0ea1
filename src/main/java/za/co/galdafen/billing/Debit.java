/*
 * Contract for a debit: its id, money totals, account, text, service and creation dates, reference
 * number and reversal flag, plus a recalculate() hook.
 */
package za.co.galdafen.billing;

import java.util.Date;

import za.co.galdafen.account.Account;

public interface Debit {

    long getId();

    void recalculate();

    double getTotalWriteOff();

    double getTotalPatientDue();

    double getTotalPaid();

    double getTotalOutstanding();

    Account getAccount();

    String getComments();

    String getDescription();

    Date getDateOfService();

    Date getCreateDate();
    
    String getReferenceNumber(); 

    boolean isReversed();

}
