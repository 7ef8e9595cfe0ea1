/*
 * Checks the sort state kept by the unsent messages panel's row sorter: a toggle, a set order, and
 * a reset that clears all sort keys.
 */
package za.co.galdafen.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;

import org.junit.Test;

public class ViewUnsentMessagesPanelTest {

	@Test
	public void sortOrdersAreThoseOfTheRowsShown() throws Exception {
		Constructor<ViewUnsentMessagesPanel.RowSorter> constructor =
				ViewUnsentMessagesPanel.RowSorter.class.getDeclaredConstructor(UnsentMessagesTableModel.class);
		// The sorter's constructor is not public, so reflection opens it and builds the sorter
		// over an empty table model.
		constructor.setAccessible(true);
		ViewUnsentMessagesPanel.RowSorter sorter = constructor.newInstance(new UnsentMessagesTableModel());
		// The first toggle on an unsorted column sorts it ascending.
		sorter.toggleSortOrder(1);
		assertEquals(SortOrder.ASCENDING, sorter.getSortOrder(1));
		sorter.setSortOrder(2, SortOrder.DESCENDING);
		// The column whose order was set most recently comes first among the sort keys.
		assertEquals(new SortKey(2, SortOrder.DESCENDING), sorter.getSortKeys().get(0));
		sorter.resetSortOrders();
		assertTrue(sorter.getSortKeys().isEmpty());
	}
}
