/*
 * Records and looks up links between a transaction and payment batch items of a given batch type,
 * using named queries run through CacheManager. The lookup first resolves the batch item id for a
 * transaction. It then fetches the link rows for that item and loads each linked Transaction,
 * dropping any that are missing or cancelled. Writing inserts one link row per non-null item id,
 * and checks first whether that link exists.
 */
package za.co.galdafen.payments;

import static za.co.galdafen.data.Strings.formatString;
import static za.co.galdafen.utils.SQLUtils.fieldToLong;
import static za.co.galdafen.utils.SQLUtils.valueToParam;

import java.sql.Connection;
import java.util.ArrayList;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Transaction;

/**
 * Table to record all other transactions created in the same batch.
 */
public class BatchTransactionLink
{

//  Properties
//------------------------------------------------------------------------------
  private long         tranId;
  /**
   * Filled from the first column of each row, with tranId taken from the second column (see
   * readFromArray).
   */
  private long         paymentItemId;

  public static final String BATCH_TYPE_MA_PAYMENT = "REMITTANCE";

//  Object retrieval
//------------------------------------------------------------------------------
  static public Transaction[] getTransactionsForTran(Connection conn,String batchType, long tranId)
  {
	ArrayList<Transaction> trans = new ArrayList<Transaction>();
    // The first query maps (batchType, tranId) to a payment batch item id. The scalar is converted
    // with fieldToLong before it is used as a parameter in the next query.
    Object paymentBatchItemId = CacheManager.executeScalar(formatString("BatchTransactionLink.GetPaymentBatchItemIdForTran",valueToParam(batchType), valueToParam(tranId)));
    // Takes the batch type, the resolved item id and tranId. Each returned row holds the item id
    // and then the transaction id.
    Object[][] data = CacheManager.executeQuery(formatString("BatchTransactionLink.GetOtherTransactions",valueToParam(batchType), valueToParam(fieldToLong(paymentBatchItemId)),valueToParam(tranId)));
    BatchTransactionLink[] batches = new BatchTransactionLink[data.length];
    for (int i = 0; i < batches.length; ++i)
    {
      batches[i] = new BatchTransactionLink();
      batches[i].readFromArray(data[i]);
      Transaction tran = Transaction.get(batches[i].tranId, conn);
      // Rows whose transaction Transaction.get cannot return (null) or that is cancelled are
      // dropped. The result can therefore be shorter than data.length, and it is empty when no
      // rows come back.
      if(tran!=null && !tran.isCancelled())
    	  trans.add(tran);
    }
    return trans.toArray(new Transaction[trans.size()]);
  }

  private void readFromArray(Object[] data)
  {
    // The column order (item id, then transaction id) must match the columns selected by the
    // GetOtherTransactions query.
    int pos = 0;
    paymentItemId = fieldToLong(data[pos++]);
    tranId = fieldToLong(data[pos++]);
  }


  static public void write(Connection conn,String batchType,long tranId,ArrayList<Long> paymentItemIdList)
  {
    // A null batch type or a null list makes the call a no-op. An empty list also writes nothing.
    if (batchType == null || paymentItemIdList == null)
    {
      return ;
    }

    Object[] params;
    for (Long paymentItemId:paymentItemIdList)
    {
      if (paymentItemId != null)
      {
        params = new Object[]
                 { valueToParam(batchType),valueToParam(tranId),valueToParam(paymentItemId)};

        // The same three parameters drive the existence check and the insert, so a link already
        // present for this type, transaction and item is not inserted again. Null entries in the
        // list are skipped above.
        if (!CacheManager.exists(conn, formatString("BatchTransactionLink.Exists", params)))
        {
          CacheManager.executeCommand(conn, formatString("BatchTransactionLink.Insert", params));
        }
      }
    }
  }
}
