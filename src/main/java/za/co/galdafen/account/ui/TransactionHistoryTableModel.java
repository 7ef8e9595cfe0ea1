/*
 * Backs the account's transaction history table. refresh pulls the account's transactions and,
 * when roll-up is on, folds claim-change adjustments into the bill transactions they are allocated
 * to. It then copies each transaction into a row of records and sums the money columns into
 * totals. Swing sees only the first eleven columns through getValueAt. Four more cells per row
 * hold the type, notes, cancelled flag and outstanding-bill flag, which the row accessors at the
 * end read. getTotal, getTransactionAt and those accessors read arrays that refresh fills, so
 * refresh must run first.
 */
package za.co.galdafen.account.ui;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/** Table model for showing transaction history */
class TransactionHistoryTableModel extends AbstractTableModel {
  // Column Indexes
  public static final int COLUMN_DATE = 0;

  public static final int COLUMN_DESCRIPTION = 1;

  public static final int COLUMN_PATIENT = 2;

  public static final int COLUMN_REFNO = 3;

  public static final int COLUMN_AMOUNT = 4;

  public static final int COLUMN_VAT = 5;

  public static final int COLUMN_MA_AMOUNT = 6;

  public static final int COLUMN_PAT_AMOUNT = 7;

  public static final int COLUMN_ALLOC = 8;

  public static final int COLUMN_MA_ALLOC = 9;

  public static final int COLUMN_PAT_ALLOC = 10;

  // Hidden Columns (invisible from the table model)
  private static final int TRAN_TYPE_IDX = 11;

  private static final int TRAN_NOTE_IDX = 12;

  private static final int TRAN_CANCELLED_IDX = 13;

  private static final int TRAN_BILL_OUTSTANDING_IDX = 14;

  /**
   * With a null account, refresh empties the table and zeroes the totals instead of loading
   * anything.
   */
  private Account account;

  /**
   * Holds the array after roll-up, so row i of records always describes transactions[i].
   */
  private Transaction[] transactions;

  /**
   * Each row is getColumnCount() + 5 = 16 cells wide. Indexes 0 to 10 are the visible columns and
   * 11 to 14 are the hidden ones.
   */
  private Object[][] records;

  /**
   * Its length, 11, is the visible column count, and its order must match the COLUMN_ constants.
   */
  private static String[] colNames = new String[] { "Rec Date",
      Strings.getString("Description"), Strings.getString("Patient"), "Ref No.",
      "Amount", Strings.getString("VAT"),
      Strings.getString("MedicalAidAmount"),
      Strings.getString("PatientAmount"), "Alloc", "MA Alloc", "Pat Alloc" };

  /**
   * Indexed by column number and sized getColumnCount() + 1. Only indexes 4 to 10 are ever summed,
   * so the others read as 0.
   */
  private double[] totals;

  private boolean rollUpOnClaimAdjustments = true;

  public TransactionHistoryTableModel(Account account) {
    this.account = account;
  }

  /**
   * Only refresh reads this flag, so a change shows after the next refresh.
   */
  public void setRollUpOnClaimAdjustments(boolean rollUpOnClaimAdjustments) {
    this.rollUpOnClaimAdjustments = rollUpOnClaimAdjustments;
  }

  @Override
  public int getColumnCount() {
    return colNames.length;
  }

  @Override
  public int getRowCount() {
    // Zero before the first refresh and after a refresh with no account, because transactions is
    // null then.
    return transactions == null ? 0 : transactions.length;
  }

  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (records == null)
      return null;
    return records[rowIndex][columnIndex];
  }

  @Override
  public String getColumnName(int column) {
    return colNames[column];
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Column 0 is a date, columns 1 to 3 are text, and every money column from 4 to 10 reports
    // Double.
    switch (columnIndex) {
      case COLUMN_DATE:
        return Date.class;
      case COLUMN_PATIENT:
      case COLUMN_DESCRIPTION:
      case COLUMN_REFNO:
        return String.class;
      default:
        return Double.class;
    }
  }

  /**
   * reload is passed straight to Account.getTransactions. A CacheException is shown as a fatal
   * error and no change event is fired.
   */
  final void refresh(boolean reload) {
    if (account == null) {
      transactions = null;
      records = null;
      totals = new double[getColumnCount() + 1];
      Arrays.fill(totals, 0.0);
      return;
    }

    try {
      transactions = account.getTransactions(reload);

      if (rollUpOnClaimAdjustments) {
        // Roll-up runs before records is sized, so rows are allocated for the reduced array.
        transactions = rollUp(transactions);
      }

      // The extra five cells make room for the hidden indexes 11 to 14.
      records = new Object[transactions.length][getColumnCount() + 5];

      totals = new double[getColumnCount() + 1];
      Arrays.fill(totals, 0.0);

      for (int tran = 0; tran < transactions.length; tran++) {
        Transaction t = transactions[tran];
        Account.Totals allocationTotals = transactions[tran]
            .getAllocationTotals();

        // col walks from 4 to 10 in COLUMN_ order, so each sum lands at the same index as its
        // visible column.
        int col = COLUMN_AMOUNT;
        totals[col++] += t.getAmount();

        // A null VAT skips its slot but still advances col, which keeps the later sums aligned. A
        // NaN VAT adds 0. For example, VAT values 15, null and NaN give a VAT total of 15.
        if (t.getVat() != null) {
          totals[col++] += Double.isNaN(t.getVat()) ? 0 : t.getVat();
        }
        else {
          col++;
        }

        totals[col++] += t.getMedicalAidAmount();
        totals[col++] += t.getPatientAmount();
        totals[col++] += allocationTotals.amount;
        totals[col++] += allocationTotals.medicalAidAmount;
        totals[col++] += allocationTotals.patientAmount;

        records[tran][0] = transactions[tran].getDate();
        records[tran][1] = transactions[tran].getDescription();
        // getRefNo also writes column 2, the patient, for bill and journal rows whose first
        // allocation has a bill. Every other row leaves the patient cell null.
        records[tran][3] = getRefNo(t, tran);
        records[tran][4] = transactions[tran].getAmount();
        records[tran][5] = transactions[tran].getVat();
        records[tran][6] = transactions[tran].getMedicalAidAmount();
        records[tran][7] = transactions[tran].getPatientAmount();
        records[tran][11] = transactions[tran].getType();

        records[tran][12] = transactions[tran].getNotes();
        records[tran][13] = transactions[tran].isCancelled();
        records[tran][14] = billHasAmountsOutstanding(transactions[tran]);

        records[tran][8] = allocationTotals.amount;
        records[tran][10] = allocationTotals.patientAmount;
        records[tran][9] = allocationTotals.medicalAidAmount;
      }

      // Fired only once every array is complete, so listeners never read a half-built row.
      fireTableDataChanged();
    }
    catch (CacheException e) {
      GaldaFen.showFatalException("Failed to load Transaction History", e);
    }
  }

  /**
   * Rolls up transactions that are the result of a claim adjustment into the
   * bill transactions they are allocated to.
   * 
   * @param transactions
   *          The array of transactions to rollup.
   */
  private Transaction[] rollUp(Transaction[] transactions) {
    // Keyed by transaction id. Putting an existing id again replaces the value but keeps its first
    // position.
    HashMap<Long, Transaction> rolledUpTrans = new LinkedHashMap<Long, Transaction>(
        transactions.length);

    // The first pass keeps every transaction except claim-change adjustments. Those never get a
    // row of their own.
    for (Transaction t : transactions) {
      if (t.getType() != Transaction.TYPE_ADJUSTMENT
          || t.getSubType() != Transaction.ADJUSTMENT_ON_CLAIM_CHANGED)
        rolledUpTrans.put(t.getId(), t);
    }

    // Each allocation of a claim-change adjustment is added onto the kept bill transaction of its
    // bill. An allocation whose bill has no kept bill transaction adds nothing anywhere.
    for (Transaction t : transactions) {
      if (t.getType() == Transaction.TYPE_ADJUSTMENT
          && t.getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED) {
        for (Allocation a : t.getAllocations()) {
          Bill allocationBill = a.getBill();
          if (allocationBill != null && allocationBill.getBillTransaction() != null
              && rolledUpTrans.containsKey(allocationBill.getBillTransaction().getId())) {
            Transaction rolledUp = rolledUpTrans.get(allocationBill.getBillTransaction()
                .getId());

            // For example, a bill transaction of 100 with an adjustment allocation of -20 shows as
            // 80. The medical aid and patient amounts are added the same way.
            rolledUp.setAmount(rolledUp.getAmount() + a.getAmount());

            // VAT is adjusted only when the bill row already has VAT. Otherwise it stays null.
            Double vatAmount = null;
            if (rolledUp.getVat() != null) {
              vatAmount = rolledUp.getVat() + Utils.getVAT(a.getAmount());
            }
            rolledUp.setVat(vatAmount);
            rolledUp.setMedicalAidAmount(rolledUp.getMedicalAidAmount() + a.getMedicalAidAmount());
            rolledUp.setPatientAmount(rolledUp.getPatientAmount() + a.getPatientAmount());
            rolledUpTrans.put(rolledUp.getId(), rolledUp);
          }
        }

      }
    }

    // LinkedHashMap values come back in insertion order, so rows after roll-up keep the order
    // getTransactions returned.
    Transaction[] copy = new Transaction[rolledUpTrans.values().size()];
    rolledUpTrans.values().toArray(copy);
    return copy;
  }

  /**
   * Returns the reference number for the given transaction. For bills and
   * receipts allocated to a bill, this is the number of the first allocated
   * bill, and the patient name of that bill is recorded in the row. Otherwise
   * the transaction's reference number is returned.
   */
  private String getRefNo(Transaction t, int row) {
    String refNo = null;
    // Only bills and journals take the bill number. All other types keep their own reference
    // number.
    if (t.getType() == Transaction.TYPE_BILL
        || t.getType() == Transaction.TYPE_JOURNAL) {
      Allocation[] allocations = t.getAllocations();
      if (allocations != null && allocations.length > 0
          && allocations[0].getBill() != null) {
        AdditionalBillDetails details = null;
        // If the details fail to load, the error is shown and details stays null, so the patient
        // name falls back to the bill's patient.
        try {
          details = allocations[0].getBill().getAdditionalDetails();
        }
        catch (IOException e) {
          Application.showException(e);
        }

        // Set the patient name for the bill.
        records[row][2] = getPatientName(allocations[0], details);
        // The empty string concatenation turns the bill number into text.
        refNo = allocations[0].getBill().getBillNumber() + "";
      }
    }
    return refNo == null ? t.getReferenceNumber() : refNo;
  }

  /** Returns the patient name for the given allocation and details */
  private String getPatientName(Allocation allocation,
      AdditionalBillDetails details) {
    // The patient name from the additional details wins. Without details, the bill patient's short
    // display name is used, or null when the bill has no patient.
    return details == null ? allocation.getBill().getPatient() == null ? null
        : allocation.getBill().getPatient().getShortDisplayName() : details
        .getPatientName();
  }

  /**
   * Determines if the transaction is a bill and if so whether the bill has
   * an outstanding amount.
   */
  private boolean billHasAmountsOutstanding(Transaction t) {
    // Only bills are checked, and only through the bill on their first allocation. Anything else
    // is reported as not outstanding.
    if (t.getType() == Transaction.TYPE_BILL) {
      Allocation[] allocations = t.getAllocations();
      if (allocations != null && allocations.length > 0) {
        Bill b = allocations[0].getBill();
        if (b != null) {
          return b.getTotalOutstanding() > 0;
        }
      }
    }
    return false;
  }

  /** Returns the total for the given transaction history column index */
  public double getTotal(int colIndex) {
    // Indexes 0 to 11 are valid. Non-money columns return 0.
    return totals[colIndex];
  }

  public Transaction getTransactionAt(int row) {
    // An out-of-range row gives null instead of throwing.
    return row >= 0 && row < transactions.length ? transactions[row] : null;
  }

  public String getTransactionNote(int row) {
    // Reads hidden cells that only refresh fills, so these accessors take row indexes of the
    // current records.
    return SQLUtils.fieldToString(records[row][TRAN_NOTE_IDX]);
  }

  public boolean isTranCancelled(int row) {
    return SQLUtils.fieldToBoolean(records[row][TRAN_CANCELLED_IDX]);
  }

  public boolean isOutstandingBill(int row) {
    return SQLUtils.fieldToBoolean(records[row][TRAN_BILL_OUTSTANDING_IDX]);
  }
}
