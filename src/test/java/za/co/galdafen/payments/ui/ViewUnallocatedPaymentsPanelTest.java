/*
 * Checks that giving the panel a new set of accounts fires exactly one change event on its table's
 * model, even when the set is empty.
 */
package za.co.galdafen.payments.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

import za.co.galdafen.account.Account;
import za.co.galdafen.plaf.MesLookAndFeel;

/**
 * The unallocated payments table as the accounts it shows change.
 */
public class ViewUnallocatedPaymentsPanelTest {

	@Test
	public void loadingOtherAccountsTellsTheTable() throws Exception {
		UIManager.setLookAndFeel(new MesLookAndFeel());
		ViewUnallocatedPaymentsPanel panel = new ViewUnallocatedPaymentsPanel();
		// Events are collected in a list so they can be counted after setAccount returns.
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		panel.getTable().getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events.add(e);
			}
		});
		// An empty array still counts as a load and must raise one event, not zero.
		panel.setAccount(new Account[0]);
		assertEquals(1, events.size());
	}
}
