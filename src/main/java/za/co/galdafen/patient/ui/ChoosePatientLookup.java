/*
 * Builds a popup lookup that lists patients in a seven-column table and attaches it to a text
 * field through a LookupController set to a fixed list. find selects the row the table model
 * reports for the typed text and scrolls to it. A selection listener passes the selected patient
 * to an info panel below the table. The table model holds the data, and this class reads keys,
 * text and Patient objects from it by selected row.
 */
package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.LookupController;
import za.co.galdafen.ui.GaldaFen;

public class ChoosePatientLookup extends AbstractLookup {
	public static final ChoosePatientLookup attachChoosePatientLookup(JTextComponent text) {
		// Zero offsets and size mean the width falls back to the field's preferred width and the
		// height stays 0.
		return attachChoosePatientLookup(text, 0, 0, 0, 0);
	}

	public static final ChoosePatientLookup attachChoosePatientLookup(JTextComponent text, int invokeOffsetX, int invokeOffsetY, int width, int height) {
		ChoosePatientLookup lookup = getChoosePatientLookup(text, width, height);
		new LookupController(text, lookup, invokeOffsetX, invokeOffsetY).setFixedList(true);
		return lookup;
	}

	private static final ChoosePatientLookup getChoosePatientLookup(JTextComponent text, int width, int height) {
		// A width of 0 means "match the field". For example, a field with a preferred width of 180
		// pixels gives a popup 180 pixels wide.
		width = width == 0 ? text.getPreferredSize().width : width;
		Dimension dimension = new Dimension(width, height);
		return new ChoosePatientLookup(dimension);
	}

	private MAidDetailsLookupInfoPanel maPanel;

	private ChoosePatientLookup(Dimension dimension) {
		super(dimension, true, true);

		ChoosePatientTableModel model = new ChoosePatientTableModel();
		setTableModel(model);
		lookupTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		// Align MedAid Number right
		DefaultTableCellRenderer aidNoRenderer = new DefaultTableCellRenderer();
		aidNoRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// Columns 4 and 5 get custom renderers, and widths are set up to index 6, so the model
		// must have at least seven columns.
		lookupTable.getColumnModel().getColumn(4).setCellRenderer(aidNoRenderer);

		// Center title
		DefaultTableCellRenderer titleRenderer = new DefaultTableCellRenderer();
		titleRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		lookupTable.getColumnModel().getColumn(5).setCellRenderer(titleRenderer);

		// Col widths
		setColumnWidth(0, 40);
		setColumnWidth(1, 150);
		setColumnWidth(2, 40);
		setColumnWidth(3, 63);
		setColumnWidth(4, 55);
		setColumnWidth(5, 85);
		setColumnWidth(6, 160);
		
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		JPanel panel = new JPanel();
		panel.setLayout(new VerticalLayout());
		panel.add(maPanel = new MAidDetailsLookupInfoPanel());

		add(panel, BorderLayout.SOUTH);

		lookupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Passes null to the info panel when no row is selected.
				maPanel.setPatient(getSelectedPatient());
			}
		});
	}

	private void setColumnWidth(int col, int width) {
		TableColumn column = lookupTable.getColumnModel().getColumn(col);
		column.setPreferredWidth(width);
		// The preferred width is also the minimum, so auto-resizing cannot shrink a column below
		// it.
		column.setMinWidth(width);
	}

	public String getSelectedText() {
		// Clamps a stale selection to the last row, so selected row 5 with 3 rows reads row 2. No
		// selection gives -1 and an empty string.
		int i = Math.min(lookupTable.getSelectedRow(), lookupTable.getRowCount() - 1);

		if (i < 0) {
			return "";
		}
		else {
			// Model column 0 is converted to its view index, so the right column is read even
			// after the user reorders columns.
			return lookupTable.getValueAt(i, lookupTable.convertColumnIndexToView(0)).toString();
		}
	}

	public void find(String string) {
		try {
			// An empty search skips the model and uses index -1, and the selection is then
			// cleared. A match is scrolled into view instead.
			int index = string.length() == 0 ? -1 : ((ChoosePatientTableModel) tableModel).find(string);
			lookupTable.getSelectionModel().setSelectionInterval(index, index);
			if (index < 0) {
				lookupTable.getSelectionModel().clearSelection();
			}
			else {
				lookupTable.scrollRectToVisible(lookupTable.getCellRect(index, 0, true));
			}
		}
		catch (Exception e) {
			GaldaFen.showException(e);
		}
	}

	public Object getSelectedObjectKey() {
		// Returns an empty string, not null, when nothing is selected.
		return lookupTable.getSelectedRow() < 0 ? "" : tableModel.getKey(lookupTable.getSelectedRow());
	}

	public void setSurname(String surname) {
		((ChoosePatientTableModel) tableModel).setSurname(surname);
	}

	public Patient getSelectedPatient() {
		int i = getSelectedIndex();
		return i < 0 ? null : ((ChoosePatientTableModel) tableModel).getPatient(i);
	}

	public void reload() {
		((ChoosePatientTableModel) tableModel).refresh();
	}

}
