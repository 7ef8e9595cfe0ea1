/*
 * Checks that the nested RowSorter of ViewBillsPanel, built by reflection over an empty
 * BillsTableModel, keeps its SortController view and its DefaultRowSorter sort keys in step:
 * toggling column 1 reads back as ascending, setting column 2 descending makes it the first sort
 * key, and resetting clears every key.
 */
package za.co.galdafen.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.DefaultRowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;

import org.jdesktop.swingx.sort.SortController;
import org.junit.Test;

import za.co.galdafen.billing.Bill;

public class ViewBillsPanelTest {

	@Test
	public void sortOrdersAreThoseOfTheRowsShown() throws Exception {
		// The nested class is looked up by its binary name and made accessible, because it cannot
		// be reached with a plain constructor call.
		Constructor<?> constructor = Class.forName(ViewBillsPanel.class.getName() + "$RowSorter")
				.getDeclaredConstructor(BillsTableModel.class);
		constructor.setAccessible(true);
		Object sorter = constructor.newInstance(new BillsTableModel(new ArrayList<Bill>()));
		DefaultRowSorter<?, ?> rows = (DefaultRowSorter<?, ?>) sorter;
		SortController<?> orders = (SortController<?>) sorter;
		rows.toggleSortOrder(1);
		assertEquals(SortOrder.ASCENDING, orders.getSortOrder(1));
		orders.setSortOrder(2, SortOrder.DESCENDING);
		assertEquals(new SortKey(2, SortOrder.DESCENDING), rows.getSortKeys().get(0));
		orders.resetSortOrders();
		assertTrue(rows.getSortKeys().isEmpty());
	}
}
