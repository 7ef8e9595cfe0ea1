/*
 * Handles a notification that a bill's patient balance is waiting to be paid. It can be built from
 * a Bill, or restored from its stored parameters, which hold just the bill number. When it is
 * actioned, it shows the bill payment dialog and then the receipt dialog, and repeats both while
 * card or alternative-UI processing fails. It then builds negative payment transactions and writes
 * them on one connection without auto-commit. The discount write-off and the payments are
 * allocated to bill items, and the receipt is written, committed and printed. Unless the whole
 * bill was allocated automatically, the payments are handed to an allocate-credits UI step.
 */
package za.co.galdafen.notifications;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.payments.Receipt;
import za.co.galdafen.payments.ui.AllocateCreditsStep;
import za.co.galdafen.payments.ui.BillPaymentDialog;
import za.co.galdafen.payments.ui.PaymentContent;
import za.co.galdafen.payments.ui.PaymentContentHandler;
import za.co.galdafen.payments.ui.ReceiptDataSource;
import za.co.galdafen.payments.ui.ReceiptDialog;
import za.co.galdafen.payments.ui.SlipPrinter;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Prompts for payment of a bill's patient balance and allocates the payment to the bill
 * 
 */
@Copyright("2004 - 2011 Example Corp. All rights reserved")
public class AwaitingPaymentNotification extends Notification {

    /**
     * Orders bill items by patient outstanding amount, largest first. Ties go to the higher item
     * number, then the higher hash code, and the last fallback returns 1. Two non-null items
     * therefore never compare as 0, so the TreeSet drops none of them. For example, items owing
     * 120 and 50 sort with 120 first. Null items sort last.
     */
    Comparator<BillItem> comparator = new Comparator<BillItem>() {
        public int compare(BillItem o1, BillItem o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else if (o1.getPatientOutstanding() < o2.getPatientOutstanding()) {
                return 1;
            } else if (o2.getPatientOutstanding() < o1.getPatientOutstanding()) {
                return -1;
            } else if (o1.getItemNo() < o2.getItemNo()) {
                return 1;
            } else if (o2.getItemNo() < o1.getItemNo()) {
                return -1;
            } else if (o1.hashCode() < o2.hashCode()) {
                return 1;
            } else if (o2.hashCode() < o1.hashCode()) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    /**
     * Set only by the Bill constructor; when null, getBill loads the bill from billNo instead.
     */
    private Bill bill;
    /**
     * -1 means the bill number is not known yet; getParms fills it from the bill, and setParms
     * fills it from stored bytes.
     */
    private long billNo = -1;
    /**
     * Taken from the payment dialog on each pass of the payment loop; after the loop it holds the
     * handler from the last pass.
     */
    private PaymentContentHandler paymentContentHandler;

    public AwaitingPaymentNotification(Bill b) {
        bill = b;
        // The description shows the patient's short name and the account number; this needs a bill
        // that has both a patient and an account.
        description = "Collect Payment from " + bill.getPatient().getShortDisplayName() + " (Acc: "
                + bill.getAccount().getNumber() + ")";
        priority = PRIORITY_MEDIUM;
    }

    /**
     * Leaves bill null and billNo at -1, so getBill finds nothing until setParms supplies a bill
     * number.
     */
    public AwaitingPaymentNotification() {
    }

    @Override
    protected void setParms(byte[] up) {
        // An empty array leaves billNo at -1; otherwise the number is read as a long starting at
        // offset 0, matching what getParms writes.
        if (up.length > 0) {
            try {
                billNo = Utils.longFromByteArray(up, 0);
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).severe(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the parameter bytes once and caches them in parms; later calls return the same array
     * even if the bill changes.
     */
    @Override
    protected byte[] getParms() {
        if (parms == null) {
            try {
                // Only a notification built from a Bill can supply the number here; on a
                // CacheException, parms stays null and null is returned.
                if (billNo < 0) {
                    billNo = getBill().getBillNumber();
                }
                parms = Utils.toByteArray(billNo);
            } catch (CacheException e) {
                LogUtils.logException(e);
            }
        }
        return parms;
    }

    /**
     * Uses the in-memory bill when there is one, otherwise loads it by billNo; returns null when
     * neither is available.
     */
    private Bill getBill() throws CacheException {
        Bill b = bill;
        if (b == null && billNo >= 0) {
            b = Bill.getBill(billNo);
        }
        return b;
    }

    @Override
    public boolean action() {

        // An already-read notification needs no action and is reported as done.
        if (read) {
            return true;
        }

        Bill bill = getBill();

        // A missing bill returns true so the notification is removed, while a missing account
        // returns false so it is kept.
        if (bill == null) {
            GaldaFen.showError(Strings.getString("AwaitingPaymentNotification.BillNotFound"));
            return true;
        }

        if (bill.getAccount() == null) {
            GaldaFen.showError(Strings.getString("AwaitingPaymentNotification.AccountNotFound"));
            return false;
        }

        // With nothing due from the patient, the method skips all payment steps and drops to the
        // final return true.
        if (bill.getTotalPatientDue() > 0) {

            // Loop flag; it is set again only when card or alternative-UI processing fails, so the
            // dialogs are shown once more.
            boolean c = true;
            BillPaymentDialog dc = new BillPaymentDialog(bill);
            double tendered = 0;
            double change = 0;
            Date receiptDate = null;
            String chequeNo = null;
            CreditCardDetails ccd = null;

            // Kept across loop passes so that a retried receipt dialog is reopened with the
            // receipt number from the previous attempt.
            String receiptNo = null;

            while (c) {

                c = false;

                dc.setVisible(true);

                // A result of 1 from the payment dialog cancels the payment and keeps the
                // notification.
                if (dc.getResult() == 1) {
                    return false;
                }

                double claim = dc.getCcClaim();

                boolean getPaymentDetailsFromDialog = false;

                paymentContentHandler = dc.getPaymentContentHandler();
                // The handler is asked for card details only when a credit card amount was
                // claimed.
                if (paymentContentHandler != null && claim > 0.0) {
                    getPaymentDetailsFromDialog = paymentContentHandler.getCCDetailsFromReceiptDialog();
                }

                /*
                 * Only one payment type is passed to the receipt dialog: with an alternative UI, the handler's amount is
                 * mapped by payment type (1 cash, 2 cheque, 3 credit card); otherwise the dialog's amounts are used.
                 */
                double cashReceiptAmt = 0.0;
                double ccReceiptAmt = 0.0; // CC authorization
                double chequeReceiptAmt = 0.0;

                // Without an alternative UI, all three dialog amounts are passed. With one, only
                // the slot matching the handler's payment type gets its amount. An unknown type
                // leaves all three at zero.
                if (paymentContentHandler == null || paymentContentHandler.getAltUI() == null) {
                    cashReceiptAmt = dc.getCash();
                    ccReceiptAmt = dc.getCcClaim();
                    chequeReceiptAmt = dc.getCheque();
                } else {
                    switch (paymentContentHandler.getPaymentType()) {
                    case 1:
                        cashReceiptAmt = paymentContentHandler.getAmount();
                        break;
                    case 2:
                        chequeReceiptAmt = paymentContentHandler.getAmount();
                        break;

                    case 3:
                        ccReceiptAmt = paymentContentHandler.getAmount();
                        break;
                    }

                }

                ReceiptDialog rd = null;

                rd = new ReceiptDialog(receiptNo, new Date(), bill.getAccount(), getPaymentDetailsFromDialog, cashReceiptAmt, ccReceiptAmt,
                        chequeReceiptAmt, paymentContentHandler);
                
                // With an alternative UI the receipt dialog is always shown; otherwise it is shown
                // only when the dialog's receipt total is positive. Its values are read below in
                // either case, and a result of 2 cancels and keeps the notification.
                if (paymentContentHandler != null && paymentContentHandler.getAltUI() != null) {
                    rd.setVisible(true);

                    if (rd.getResult() == 2) {
                        return false;
                    }
                } else if (dc.getReceiptTotal() > 0) {
                    rd.setVisible(true);

                    if (rd.getResult() == 2) {
                        return false;
                    }

                }

                // These receipt values are used later for the slip printout, the receipt record
                // and the card transaction reference.
                tendered = rd.getTendered();
                change = rd.getChange();

                receiptNo = rd.getReceiptNo();
                receiptDate = rd.getReceiptDate();
                chequeNo = rd.getChequeNo();

                ccd = rd.getCreditCardDetails();

                //
                // Card swipe processing
                //

                // Process alternative UI or credit card payments; show the dialogs again if processing failed
                if (paymentContentHandler != null && (paymentContentHandler.getAltUI() != null || dc.getCcClaim() > 0.0)) {

                    // The handler runs for any alternative UI, and for a plain card claim; plain
                    // cash or cheque payments skip this block.
                    paymentContentHandler.setAccount(bill.getAccount());
                    PaymentContent pc = new PaymentContent();

                    // Receipt number as the transaction reference
                    pc.setTranRef(receiptNo);

                    // Without an alternative UI, the credit card amount and details are passed in the content
                    if (paymentContentHandler.getAltUI() == null) {
                        // Only the plain card path passes the amount and card details; an
                        // alternative UI supplies its own.
                        pc.setAmount(dc.getCcClaim());
                        pc.setCreditCardDetails(ccd);
                    }

                    paymentContentHandler.setContent(pc);
                    paymentContentHandler.processContent();

                    // A failure sets the loop flag, so both dialogs are shown again with the
                    // earlier receipt number.
                    if (paymentContentHandler.failed()) {
                        c = true;
                    }
                }
            }

            // The amounts are read from the dialog after the loop, so they reflect the last
            // successful pass.
            Account account = bill.getAccount();
            double cash = dc.getCash();
            double claim = dc.getCcClaim();
            double cheque = dc.getCheque();

            ArrayList<Transaction> transactions = new ArrayList<Transaction>();

            // With an alternative UI, the only payment is the handler's own transaction, if it
            // made one.
            if (paymentContentHandler != null && paymentContentHandler.getAltUI() != null
                    && paymentContentHandler.getTransaction() != null) {
                transactions.add(paymentContentHandler.getTransaction());
            }

            // Otherwise one payment transaction is built for each positive dialog amount, stored
            // as a negative value. For example, cash of 200 gives an amount and patient amount of
            // -200.
            if (paymentContentHandler == null || paymentContentHandler.getAltUI() == null) {
                // create payment transactions from the dialog amounts

                if (claim > 0) {
                    Transaction trans = new Transaction(account);
                    trans.setType(Transaction.TYPE_PAYMENT);
                    trans.setSubType(Transaction.PAYMENT_CC);
                    trans.setAmount(-claim);
                    trans.setPatientAmount(-claim);
                    trans.setDate(new Date());
                    transactions.add(trans);
                }

                if (cash > 0) {
                    Transaction trans = new Transaction(account);
                    trans.setType(Transaction.TYPE_PAYMENT);
                    trans.setSubType(Transaction.PAYMENT_CASH);
                    trans.setAmount(-cash);
                    trans.setPatientAmount(-cash);
                    trans.setDate(new Date());
                    transactions.add(trans);
                }

                if (cheque > 0) {
                    Transaction trans = new Transaction(account);
                    trans.setType(Transaction.TYPE_PAYMENT);
                    trans.setSubType(Transaction.PAYMENT_CHEQUE);
                    trans.setAmount(-cheque);
                    trans.setPatientAmount(-cheque);
                    trans.setDate(new Date());
                    transactions.add(trans);
                }
            }

            // A snapshot is taken before the receipt work, and its length later decides whether
            // the allocate-credits step is opened.
            Transaction[] trans = transactions.toArray(new Transaction[transactions.size()]);

            Connection con = null;
            boolean bandAllocatedBill = false;
            boolean committed = false;
            try {

                con = CacheManager.createConnection();
                // Auto-commit is off, so the discount, the payments, their allocations and the
                // receipt are committed together or rolled back together.
                con.setAutoCommit(false);

                ArrayList<Transaction> transactionsForReceipt = transactions;

                // auto-allocate
                // loop through all the payment transactions
                Iterator<Transaction> iter = transactionsForReceipt.iterator();
                Iterator<BillItem> allocIter = null;

                // currentAllocItem and items carry the current bill item and its remaining
                // outstanding amount across payment transactions. A payment that only part-covers
                // an item is therefore continued by the next payment.
                Object currentAllocItem = null;
                double items = 0;

                // First allocate just the discount amount
                double discountAmount = 0.0;

                // The discount comes from the dialog, or from the handler when an alternative UI
                // is used.
                if (paymentContentHandler == null || paymentContentHandler.getAltUI() == null)
                    discountAmount = dc.getDiscount();
                else
                    discountAmount = paymentContentHandler.getDiscountAmount();

                if (discountAmount > 0.0) {

                    Transaction discountTrans = new Transaction(account);
                    discountTrans.setType(Transaction.TYPE_WRITEOFF);
                    discountTrans.setSubType(Transaction.WRITEOFF_PATIENT_DISCOUNT);
                    discountTrans.setAmount(-discountAmount);

                    // VAT is set on the write-off only when the practice returns a value for the
                    // discount.
                    Double VAT = Practice.getInstance().getVat(discountAmount);

                    if (VAT != null)
                        discountTrans.setVat(-VAT); // -ve vat

                    discountTrans.setPatientAmount(-discountAmount);
                    discountTrans.setDate(new java.util.Date()); // the time and date of the operation
                    discountTrans.setReferenceNumber(receiptNo);
                    discountTrans.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
                    discountTrans.write(con);

                    // auto-allocate discount
                    double allocatable = discountTrans.getAmount();

                    List<BillItem> billItems = bill.getAllBillItems();
                    for (BillItem item : billItems) {
                        if (allocatable < 0.0) {

                            // Balances are recalculated before the outstanding amount is read, so
                            // earlier allocations are taken into account.
                            item.calcBalances();

                            // allocation must be -ve
                            double allocationAmt = -Math.min(item.getPatientOutstanding(), -allocatable);

                            // Items with nothing outstanding give a zero amount and are skipped.
                            if (allocationAmt < 0.0) {

                                discountTrans.allocateToBillItem(con, item, allocationAmt, Practice.getInstance().getVat(allocationAmt), 0.0, allocationAmt,
                                        Allocation.AllocationRefType.TYPE_TRANSACTION);

                                allocatable -= allocationAmt;
                            }
                        } // end allocation

                    } // end bill items
                } // end if discountAmount > 0

                //
                // Auto allocate bill items
                //
                if (dc.canAllocate()) {

                    // sort bill items by outstanding amount
                    List<BillItem> billItems = bill.getAllBillItems();

                    // The sorted order makes payments cover the largest outstanding items first.
                    SortedSet<BillItem> sorted = new TreeSet<BillItem>(comparator);
                    if (billItems != null) {
                        for (BillItem billItem : billItems) {
                            sorted.add(billItem);
                        }
                    }

                    allocIter = sorted.iterator();
                }

                // loop through all the payment transactions
                while (iter.hasNext()) {

                    Transaction nextTransaction = iter.next();

                    if (nextTransaction != null) {
                        // write payment transaction
                        nextTransaction.setReferenceNumber(receiptNo);
                        nextTransaction.setRefType(Transaction.RefType.REFTYPE_RECEIPT.ordinal());
                        // Each payment is written with the receipt number as its reference, even
                        // when no allocation follows.
                        nextTransaction.write(con);

                        if (dc.canAllocate()) {

                            // The amount is negative; the inner loop stops when it reaches zero,
                            // or when no item is left and the current item is fully covered. Any
                            // rest stays unallocated.
                            double amtToAllocate = nextTransaction.getAmount();

                            while (amtToAllocate < 0.0 && (allocIter.hasNext() || items > 0)) {

                                // A new item is fetched only after the current one's outstanding
                                // amount is used up. For example, payments of 100 against items
                                // owing 70 and 60 allocate -70 and then -30, leaving 30 for the
                                // next payment.
                                if (items <= 0) {
                                    currentAllocItem = allocIter.next(); // next bill item
                                    ((BillItem) currentAllocItem).calcBalances();

                                    items = ((BillItem) currentAllocItem).getPatientOutstanding();
                                }

                                // allocation must be -ve
                                double allocationAmt = -Math.min(items, -amtToAllocate);

                                if (allocationAmt < 0.0) {

                                    nextTransaction
                                            .allocateToBillItem(con, (BillItem) currentAllocItem, allocationAmt, null, 0.0, allocationAmt, Allocation.AllocationRefType.TYPE_TRANSACTION);

                                    items += allocationAmt;

                                    amtToAllocate -= allocationAmt;
                                }

                            }
                        }

                    }
                }

                // The manual allocation step is skipped only when this bill alone was paid and
                // automatic allocation ran.
                if (dc.theBillOnly() && dc.canAllocate()) {
                    bandAllocatedBill = true;
                }

                double creditCardAmount = dc.getCcClaim();

                PaymentContent pc = null;

                //
                // Payment content for the credit card slip
                //
                if (creditCardAmount > 0.0 && ccd != null) {

                    // A slip number is drawn only when a card amount and card details exist; this
                    // content is then passed to receipt printing.
                    String slipNo = Long.toString(CacheManager.getNextNumber("NEXT_SLIPNO"));

                    pc = new PaymentContent();
                    pc.setBill(bill);
                    pc.setCreditCardDetails(ccd);
                    pc.setAmount(creditCardAmount);
                    pc.setSlipNumber(slipNo);
                }

                // write and print a receipt only when an amount was received
                if (dc.getReceiptTotal() > 0 || (paymentContentHandler != null && paymentContentHandler.getAmount() > 0)) {
                    // The receipt is written and committed only when some amount was received;
                    // otherwise the commit below still saves the write-off and the payments.
                    Receipt r = new Receipt(bill);
                    r.setReceiptNo(receiptNo);
                    r.setReceiptDate(receiptDate);
                    r.setChequeNo(chequeNo);

                    r.write(con);
                    con.commit();
                    // Set right after the commit, so a failure during printing does not keep the
                    // notification.
                    committed = true;

                    if (Practice.getInstance().isPrintReceipts()) {
                        if (Practice.getInstance().isUseSlipPrinter()) {
                            SlipPrinter.printLabels(bill.getAccount(), r, transactionsForReceipt, pc, tendered, change);
                        }
                        else {
                            JasperDocument df = new JasperDocument(Strings.getString("Receipt"), "reports/Receipt.jasper", new ReceiptDataSource(
                                    bill.getAccount(), r, transactionsForReceipt, pc), null, false);
                            new JasperDocumentBuilder(df).buildDocument();
                            JasperDocumentPrinter.printDocument(df);
                        }
                    }

                }
                else {
                    con.commit();
                }

            } catch (Exception e) {
                // Rollback errors are ignored, so the original exception is the one shown to the
                // user.
                if (con != null) {
                    try {
                        con.rollback();
                    } catch (SQLException e1) {}
                }

                GaldaFen.showException(e);

                // Failures before the commit keep the notification for another try; failures after
                // it fall through and continue.
                if (!committed) {
                    return false; // don't delete the notification
                }
            } finally {
                if (con != null) {
                    try {
                        con.close();
                    } catch (SQLException e) {
                        LogUtils.logException(e);
                    }
                    con = null;
                }
            }

            // With no payment transactions, there is nothing for the credit allocation step to
            // work on.
            if (trans.length < 1) {
                return true;
            }

            // Opens the allocation step in the current task with all the payment transactions, so
            // they can be allocated by hand.
            if (!bandAllocatedBill) {
                AllocateCreditsStep step = new AllocateCreditsStep(Application.getInstance().getCurrentStep().getCurrentTask(), Application.getInstance()
                        .getCurrentStep(), bill.getAccount(), trans);
                step.setBill(bill);
                
                GaldaFen.getMainFrame().setUiStep(step);
            }
        }

        return true; // delete the notification
    }

    /**
     * The notification can be deleted at any time, whatever its state.
     */
    @Override
    public boolean canDelete() {
        return true;
    }

}
