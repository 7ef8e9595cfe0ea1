/*
 * Installs MesTableHeaderUI on a one-column table with an auto-created row sorter. Each test
 * registers a mouse intercept, dispatches a synthetic left click onto the header and reads the
 * sorter's keys. An intercept that only counts the click lets it through, so the column sorts
 * ascending. An intercept that consumes the event leaves the sort keys empty.
 */
package za.co.galdafen.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * A check box in a column header consumes its clicks through a mouse intercept, so the header does
 * not also sort the column.
 */
public class MesTableHeaderUITest {

	private static JTable sortableTable() {
		JTable table = new JTable(new Object[][] { { "b" }, { "a" } }, new Object[] { "Name" });
		table.setAutoCreateRowSorter(true);
		table.getTableHeader().setUI(new MesTableHeaderUI());
		// The header is never shown, so it is sized by hand; this puts the click point (5,5)
		// inside the header and its only column.
		table.getTableHeader().setSize(200, 20);
		return table;
	}

	private static void click(JTableHeader header) {
		long now = System.currentTimeMillis();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, now, MouseEvent.BUTTON1_DOWN_MASK, 5, 5,
				1, false, MouseEvent.BUTTON1));
	}

	private static List<? extends RowSorter.SortKey> sortKeys(JTable table) {
		return table.getRowSorter().getSortKeys();
	}

	@Test
	public void unconsumedClickSortsTheColumn() {
		JTable table = sortableTable();
		// The anonymous listener can capture only effectively final locals, so a one-element array
		// carries the count out of it.
		final int[] seen = { 0 };
		((MesTableHeaderUI) table.getTableHeader().getUI()).addMouseIntercept(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				seen[0]++;
			}
		});
		click(table.getTableHeader());
		assertEquals(1, seen[0]);
		assertEquals(1, sortKeys(table).size());
		assertEquals(SortOrder.ASCENDING, sortKeys(table).get(0).getSortOrder());
	}

	@Test
	public void consumedClickDoesNotSort() {
		JTable table = sortableTable();
		((MesTableHeaderUI) table.getTableHeader().getUI()).addMouseIntercept(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				e.consume();
			}
		});
		click(table.getTableHeader());
		assertTrue(sortKeys(table).isEmpty());
	}
}
