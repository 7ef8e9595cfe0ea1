package za.co.galdafen.payments.ui;

/**
 * Represents a statement task.
 *
 */
public interface StatementTask {

    //Constants for statement options
    final int OUTSTANDING_BILLS = (1 << 0);
    final int ALL_BILLS = (1 << 1);
    final int FULL_PATIENT_DETAILS = (1<<2);
    /**
     * For example, OUTSTANDING_BILLS | FULL_BILL_DETAILS gives 1 | 8 = 9.
     */
    final int FULL_BILL_DETAILS = (1<<3);

    /**
     * Set the statement options using a bitmask
     *
     * @param options the options indicated as an int using the constants in this
     * interface. Note that OR'ing the option values is supported.
     */
    void setStatementOptions(int options);
}
