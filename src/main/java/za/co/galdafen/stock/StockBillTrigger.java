/*
 * Hooks stock into billing: just before a bill is committed, stock transactions for it are created
 * on the same connection.
 */
package za.co.galdafen.stock;

import java.io.IOException;
import java.sql.Connection;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Trigger;

public class StockBillTrigger implements Trigger
{

	@Override
	public void afterCommit(
	        Object obj, 
	        Action action,
			Connection connection)
	{
		// Do nothing			
	}

	@Override
	public void beforeCommit(
	        Object obj, 
	        Action action, 
	        Connection connection) 
	    throws IOException 
	{
        // Only Bill objects can pass through here; any other object fails the cast.
        Bill bill = (Bill)obj;
        StockTransaction.createTransactionsForBill(connection, bill);
	}

}
