package za.co.galdafen.account.ui;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.DebitNoteBillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class TransferCreditStep extends AccountUIStep {
  TransferCreditPanel ui;

  Transaction credit;

  public TransferCreditStep(String title, Task task, UIStep parentStep, Account account) {
    super(title, task, null, parentStep, account);
    ActionGroup actions = new ActionGroup();
    actions.addAction(new AcceptStepAction(this));
    actions.addAction(new DiscardStepAction(this));
    addActionGroup(actions);
  }

  public TransferCreditStep(Transaction credit) {
    this("Transfer Suspense Account Credit", new SimpleTask("Funds Transfer"), Application
        .getInstance().getCurrentStep(), credit.getAccount());
    this.credit = credit;
  }

  /**
   * @see za.co.galdafen.oaf.UIStep#getUI()
   */
  @Override
  public JComponent getUI() {
    if (ui == null) {
      ui = new TransferCreditPanel(credit);
    }

    return ui;
  }

  /**
   * @see za.co.galdafen.oaf.UIStep#accept()
   */
  @Override
  public boolean accept() throws ValidationException, IOException {
    // ui is created by getUI, which must be called before accept.
    if (!ui.commitChanges())
      return false;

    Connection cnn = null;
    try {
      // Get a connection from the cache and set autocommit to false so it is
      // not committed yet.
      cnn = CacheManager.createConnection();
      // Every write below shares this connection and one database transaction, so a failure in any
      // step rolls back the whole transfer.
      cnn.setAutoCommit(false);

      writeTransactions(cnn);

      // Commit all changes:
      cnn.commit();
    }
    catch (Exception e) {
      if (cnn != null) {
        // Rollback the transaction if one has failed
        try {
          cnn.rollback();
        }
        catch (SQLException e2) {
          LogUtils.logException(e2);
        }
      }
      Application.showException(e);
      return false;
    }
    finally {
      // IMPORTANT - Need to make sure we close the connection!!!
      if (cnn != null) {
        try {
          cnn.close();
          cnn = null;
        }
        catch (SQLException e) {
          // Just log the exception
          LogUtils.logException(e);
        }
      }
    }
    // The step moves back to the parent only after a successful commit; on failure it stays open.
    getMainFrame().setUiStep(getParentStep());
    return true;
  }

  /** Writes transactional data to the database */
  private void writeTransactions(Connection cnn) throws ValidationException, IOException {
    double amount = ui.getAllocationAmount();
    Account toAccount = ui.getDestinationAccount();

    // Write a "bill" for the FROM account:
    Bill bill = Bill.createBill(account);
    // No medical aid option on this bill
    bill.setMedicalAidOption(null);
    DebitNoteBillItem billItem = new DebitNoteBillItem(bill);
    billItem.setDescription("Funds Transfer to account " + toAccount.getNumber());
    billItem.setPrice(amount);
    billItem.write(cnn, 0);
    bill.setDebitNoteItem(billItem);

    // The bill is written once to exist, then again with status 2.
    bill.write(cnn);
    bill.setStatus(Bill.STATUS_CLAIMED);
    bill.write(cnn);

    // Now allocate the credit note which is being transferred to "paying" the
    // bill owed.
    Transaction credit = ui.getCreditToTransfer();
    Double vatAmount = null;
    if (credit.getVat() != null) {
      // The credit side is negative: transferring 100 allocates -100 of the credit, with VAT
      // worked out on -100 only when the credit carries VAT.
      vatAmount = Practice.getInstance().getVat(-ui.getAllocationAmount());
    }

    credit.allocateToBillItem(cnn, billItem, -ui.getAllocationAmount(), vatAmount, 0.0,
        -ui.getAllocationAmount(), Allocation.AllocationRefType.TYPE_TRANSACTION);

    // The type 0 transaction charges the source account the full amount, all to the patient, and
    // is paid by the debit note item.
    Transaction billTran = new Transaction(account);
    billTran.setType(Transaction.TYPE_BILL);
    billTran.setSubType(Transaction.BILL_DEBIT_NOTE_NO_VAT);
    billTran.setAmount(amount);
    billTran.setMedicalAidAmount(0.0);
    billTran.setPatientAmount(amount);
    billTran.setNotes("Funds Transfer to account " + toAccount.getNumber());
    billTran.write(cnn);

    // Allocate the bill transaction to the debit note item
    billTran.allocateToBillItem(cnn, billItem, amount, null, 0.0, amount,
        Allocation.AllocationRefType.TYPE_BILL);

    // Then get the "received" amount in the toAccount
    Transaction replTran = new Transaction(toAccount);
    replTran.setType(Transaction.TYPE_JOURNAL);
    replTran.setSubType(Transaction.JOURNAL_CREDIT);
    replTran.setReferenceNumber(this.credit.getReferenceNumber());
    replTran.setRefType(Transaction.RefType.REFTYPE_JOURNAL.ordinal());
    replTran.setAmount(-amount);
    replTran.setPatientAmount(-amount);
    replTran.setMedicalAidAmount(0.0);
    replTran.setNotes("Moved from suspense account. " + this.credit.getNotes());
    // replTran must be written first so its id exists; billTran is then rewritten to link back,
    // making the link two-way.
    replTran.setLinkId(billTran.getId());
    replTran.write(cnn);

    // And link the two together
    billTran.setLinkId(replTran.getId());
    billTran.write(cnn);
  }

}
