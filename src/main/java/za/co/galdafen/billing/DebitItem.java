/*
 * One line of a Debit, with its code, amount and outstanding balances split between medical aid
 * and patient.
 */
package za.co.galdafen.billing;

import za.co.galdafen.cache.CacheException;

public interface DebitItem {

    int getItemNo();

    String getCode();

    String getDescription();

    double getAmount();

    double getBalanceOutstanding();

    double getMedicalAidOutstanding();

    double getPatientOutstanding();      //Represents balance owing by patient only

    Debit getDebit();

    /**
     * May fail with a CacheException.
     */
    void calcBalances() throws CacheException;
}
