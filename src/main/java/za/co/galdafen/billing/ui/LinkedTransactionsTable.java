/*
 * Wraps a transaction array in a new LinkedTransactionTableModel and returns a JXTable bound to
 * it; each call builds its own table and model, sharing nothing with earlier calls.
 */
package za.co.galdafen.billing.ui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.data.Transaction;

/**
 * Builds a table listing linked transactions.
 */
public class LinkedTransactionsTable {

	public LinkedTransactionsTable() {
	}

	public JTable buildTransactionList(Transaction[]linkedTransactions) {
		JTable transactionList = new JXTable();
		transactionList.setModel(getTableModel(linkedTransactions));
		return transactionList;
	}

	private TableModel getTableModel(Transaction[] lt) {
		LinkedTransactionTableModel model = new LinkedTransactionTableModel();
		model.setLinkedTransactions(lt);
		return model;
	}
}
