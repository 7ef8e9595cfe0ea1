/*
 * Modal medicine lookup: pressing Enter in the search field passes the trimmed text to
 * Medicine.searchMedicines through the table model, and when a new result set has rows, its first
 * row is selected. A selection listener copies the highlighted row's medicine into selection and
 * shows its name under the field. Enter in the table closes the dialog with that choice, Escape in
 * the table returns to the search field, and Escape in the field closes the dialog with no choice,
 * so callers read getSelection after setVisible(true) returns.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.GaldaFen;

public final class MedicineSearchDialog extends JDialog {

	private JXHeader header = null;

	private JPanel mainPanel = null;

	private JPanel searchPanel = null;

	private JTextField searchText = null;

	private ValueLabel selectionLabel = null;

	private JScrollPane scrollPane = null;

	private JTable medicineTable = null;

	private MedicineTableModel tableModel;

	private Medicine selection = null;

	private final static class MedicineTableModel extends AbstractTableModel {

		private static final String[] colNames = new String[] { "Code",
				"Description", "Nappi Code" };

		private String searchString;

		/**
		 * Latest search result; it stays null until the first search, and getRowCount then reports
		 * no rows.
		 */
		private Medicine medicine[];

		public String getSearchString() {
			return searchString;
		}

		public void setSearchString(String searchString) {
			// Searches only when the text differs from the last search, so pressing Enter again on
			// the same text sends no new query and leaves the rows and selection as they are.
			if (this.searchString == null
					|| !this.searchString.equals(searchString)) {
				this.searchString = searchString;
				this.medicine = Medicine.searchMedicines(this.searchString);
				fireTableDataChanged();
			}
		}

		public int getColumnCount() {
			return colNames.length;
		}

		public String getColumnName(int col) {
			return colNames[col];
		}

		public int getRowCount() {
			return medicine == null ? 0 : medicine.length;
		}

		public Object getValueAt(int row, int col) {
			// Gives null for rows past the end of the result and for any column other than 0 to 2.
			Object o = null;
			if (row < medicine.length) {
				switch (col) {
				case 0:
					o = medicine[row].getCode();
					break;
				case 1:
					o = medicine[row].getFullName();
					break;
				case 2:
					o = medicine[row].getNappiCode();
					break;
				}
			}
			return o;
		}

		public Medicine getMaterialAt(int row) {
			// Row -1, which JTable reports when nothing is selected, gives null, as does any row
			// before the first search.
			return medicine != null && row >= 0 ? medicine[row] : null;
		}
	}

	/**
	 * This is the default constructor
	 */
	public MedicineSearchDialog() {
		super(GaldaFen.getMainFrame());
		// initialize sets the 550 by 500 size first, so that setLocationRelativeTo can centre the
		// dialog over its parent.
		initialize();
		setLocationRelativeTo(getParent());
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {

		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("Search for Medicine");
		this.setSize(550, 500);
		// Because the dialog is modal, setVisible(true) blocks the caller until one of the dispose
		// paths closes the dialog.
		this.setModal(true);
		this.getContentPane().setLayout(new java.awt.BorderLayout(1, 1));
		this.getContentPane().add(getHeader(), java.awt.BorderLayout.NORTH);
		this.getContentPane()
				.add(getMainPanel(), java.awt.BorderLayout.CENTER);
	}

	/**
	 * This method initializes searchText
	 * 
	 * @return JTextField
	 */
	private JTextField getSearchText() {
		if (searchText == null) {
			searchText = new JTextField();
			searchText.setDocument(new UppercaseDocument(40));
			searchText.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					tableModel.setSearchString(searchText.getText().trim());
				}
			});
			searchText.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					// Escape with no modifiers closes the dialog from the search field, clearing
					// the selection.
					if (event.getKeyCode() == KeyEvent.VK_ESCAPE
							&& event.getModifiers() == 0) {
						selection = null;
						MedicineSearchDialog.this.dispose();
					}
					super.keyPressed(event);
				}
			});
			searchText.putClientProperty("selectOnFocus", Boolean.FALSE);
		}
		return searchText;
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return JScrollPane
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getMedicineTable());
			// Keeping the scroll pane and its scrollbar out of focus traversal lets focus move
			// between the search field and the table without stopping on either.
			scrollPane.setFocusable(false);
			scrollPane.getVerticalScrollBar().setFocusable(false);
		}
		return scrollPane;
	}

	/**
	 * This method initializes header
	 * 
	 * @return JXHeader
	 */
	private JXHeader getHeader() {
		header = new JXHeader(
				"Search For Medicine",
				"<HTML><br>Type in the <b>Medicine Name</b> or a <b>Nappi Code</b> then press <b>Enter</b>. "
						+ "The system will search for any materials containing the Medicine Name or Nappi Code."
						+ "<br><br>Highlight the required Item (using the up / down cursor keys or mouse)"
						+ " then press <b>Enter</b><i>or</i> <b>double-click</b> to select it."
						+ "<br>If you want to exit without making a selection press the <b>Esc</b>(ape) key.</HTML>");

		return header;
	}

	/**
	 * This method initializes searchPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getSearchPanel() {
		if (searchPanel == null) {
			selectionLabel = new ValueLabel();
			// A single column with as many rows as needed: the search field above and the selected
			// medicine's name below it.
			GridLayout layout = new GridLayout(0, 1, 2, 2);
			searchPanel = new JPanel();
			searchPanel.setLayout(layout);
			searchPanel.add(getSearchText());
			searchPanel.add(selectionLabel);
		}
		return searchPanel;
	}

	/**
	 * This method initializes medicineTable
	 * 
	 * @return JTable
	 */
	private JTable getMedicineTable() {
		if (medicineTable == null) {
			medicineTable = new JTable();
			tableModel = new MedicineTableModel();
			tableModel.addTableModelListener(new javax.swing.event.TableModelListener() {

				public void tableChanged(javax.swing.event.TableModelEvent e) {
					// Selecting row 0 makes the selection listener store the first result, so
					// Enter in the table picks it without any cursor movement.
					if (tableModel.getRowCount() > 0) {
						getMedicineTable().getSelectionModel()
								.setSelectionInterval(0, 0);
					}
				}
			});
			medicineTable.setModel(tableModel);
			medicineTable.getSelectionModel().setSelectionMode(
					javax.swing.ListSelectionModel.SINGLE_SELECTION);
			medicineTable.getSelectionModel().addListSelectionListener(
					new javax.swing.event.ListSelectionListener() {

						public void valueChanged(
								javax.swing.event.ListSelectionEvent e) {
							// The selection is kept in step with the highlighted row, so closing
							// the dialog other than by Escape returns the last highlighted medicine.
							if (!e.getValueIsAdjusting()) {
								int row = medicineTable.getSelectedRow();
								selection = tableModel.getMaterialAt(row);
								selectionLabel
										.setText(selection == null ? ""
												: selection.getName());
							}
						}
					});

			medicineTable.getColumnModel().getColumn(0).setMinWidth(50);
			// Escape in the table only moves focus back to the search field, and Enter closes the
			// dialog with whatever selection the listener last stored.
			final ActionMap actionMap = medicineTable.getActionMap();
			actionMap.put("escape", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					getSearchText().requestFocus();
				}
			});
			actionMap.put("chooseRow", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					MedicineSearchDialog.this.dispose();
				}
			});
			final InputMap inputMap = medicineTable.getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					"escape");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					"chooseRow");
		}
		return medicineTable;
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			mainPanel = new JPanel();
			mainPanel.setLayout(borderLayout);
			borderLayout.setHgap(3);
			borderLayout.setVgap(3);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			mainPanel.add(getSearchPanel(), java.awt.BorderLayout.NORTH);
			mainPanel.add(getScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return mainPanel;
	}

	/*
	 * Getters / setters
	 */

	public Medicine getSelection() {
		return selection;
	}

	public void setSearchString(String searchString) {
		// Fills the field and runs the search at once; searchText and tableModel already exist
		// because the constructor's call to initialize builds both.
		searchText.setText(searchString);
		tableModel.setSearchString(searchString);
	}
}
