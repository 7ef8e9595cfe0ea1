package za.co.galdafen.oaf.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.junit.Test;

/**
 * Typing into a lookup field: the first item whose text starts with the typed text (ignoring
 * case) is selected and completed into the field with the completion selected; with strict
 * matching a character that matches no item is refused, without it the typed text stands.
 */
public class LookupDocumentTest {

	/** The lookup's list; it does not filter (setFilter may be a no-op, as LookupTableModel allows). */
	static final class ListModel extends AbstractTableModel implements LookupTableModel {
		/**
		 * Apple and Apricot share "Ap", so list order decides which item a shared prefix completes
		 * to.
		 */
		private final List<String> items = Arrays.asList("Apple", "Apricot", "Banana");

		public int getRowCount() {
			return items.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int row, int column) {
			return items.get(row);
		}

		public Object getItemAt(int index) {
			// An index out of range gives null rather than an exception.
			return index < 0 || index >= items.size() ? null : items.get(index);
		}

		public int getIndexOf(Object item) {
			return items.indexOf(item);
		}

		public void setFilter(String filter) {
		}
	}

	private static JTextField field(boolean strict) {
		JTextField field = new JTextField();
		// The lookup is not kept; it is made only for its effect on the field.
		new AbstractLookup(field, strict, 100, 100) {
			protected LookupTableModel getTableModel() {
				return new ListModel();
			}
		};
		return field;
	}

	private static void type(JTextField field, String text) {
		for (char c : text.toCharArray()) {
			// Each character replaces the current selection, as a keystroke would. A selected
			// completion is therefore typed over.
			field.replaceSelection(String.valueOf(c));
		}
	}

	@Test
	public void typedTextIsCompletedToTheFirstMatchingItem() throws Exception {
		JTextField field = field(true);

		type(field, "ap");
		// "ap" matches both Apple and Apricot; Apple comes first in the list. Only the completed
		// part is selected, so the next character replaces it.
		assertEquals("Apple", field.getText());
		assertEquals("ple", field.getSelectedText());

		type(field, "r");
		assertEquals("Apricot", field.getText());
		assertEquals("icot", field.getSelectedText());
	}

	@Test
	public void strictMatchingRefusesTextMatchingNoItem() throws Exception {
		JTextField strict = field(true);
		type(strict, "b");
		// No item starts with "bx", so the x is refused and the earlier completion stays selected.
		type(strict, "x");
		assertEquals("Banana", strict.getText());
		assertEquals("anana", strict.getSelectedText());

		JTextField free = field(false);
		type(free, "bx");
		// "b" first completes to "Banana" with "anana" selected, and the x then replaces that
		// selection. The capital B therefore comes from the item.
		assertEquals("Bx", free.getText());
		assertNull(free.getSelectedText());
	}
}
