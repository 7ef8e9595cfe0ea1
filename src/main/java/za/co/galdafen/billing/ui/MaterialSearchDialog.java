/*
 * Modal popup in which the user types a material name or Nappi code, presses Enter to search, and
 * picks one row from the results. Enter in the search field hands the trimmed text to the inner
 * table model, which runs Material.searchMaterials and notifies the table. A model listener then
 * selects the first row, and the selection listener records that material in selection and shows
 * its name under the search field. Enter in the table closes the dialog and keeps the selection,
 * while Escape in the search field clears it first. Because the dialog is modal, callers read
 * getSelection once it has closed.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.data.Material;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.GaldaFen;

/**
 * The material search dialog is a popup presented to the user when they want to find a material.
 */
@SuppressWarnings("serial")
public final class MaterialSearchDialog extends JDialog {

	private JXHeader header = null;
	private JPanel mainPanel = null;
	private JPanel searchPanel = null;
	private JTextField searchText = null;
	private ValueLabel selectionLabel = null;
	private JScrollPane scrollPane = null;
	private JTable materialTable = null;

	/**
	 * Created together with the table in getmaterialTable; the search field listener reads it only
	 * when Enter is pressed, by which time the table exists.
	 */
	private MaterialTableModel tableModel;
	/**
	 * Last material picked in the table, or null; this is the only result callers get back.
	 */
	private Material selection = null;

	private static final class MaterialTableModel extends AbstractTableModel {

		/**
		 * Fixes the column count and headers; getValueAt uses the same index order.
		 */
		private static final String[] colNames = new String[] { "Code", "Description", "Nappi Code" };

		private String searchString;
		private Material[] materials;
		private boolean isNappiSearch;

		public String getSearchString() {
			return searchString;
		}

		public void setSearchString(String searchString) {
			// Searching twice with the same text does not run the search again, so pressing Enter
			// on unchanged text leaves the rows and the selection as they are.
			if (this.searchString == null || !this.searchString.equals(searchString)) {
				this.searchString = searchString;

				// check for what the user typed in
				materials = Material.searchMaterials(this.searchString);

				fireTableDataChanged();
			}
		}

		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		public int getRowCount() {
			return materials == null ? 0 : materials.length;
		}

		public Object getValueAt(int row, int column) {
			String val = null;
			// Rows beyond the current list, and any column other than the three, give null.
			if (row < materials.length) {
				switch (column) {
				case (0):
					val = materials[row].getCode();
					break;
				case (1):
					val = materials[row].getFullName();
					break;
				case (2):
					val = materials[row].getNappiCode();
					break;
				}
			}
			return val;
		}

		public Material getMaterialAt(int row) {
			// A negative row, which JTable gives when nothing is selected, yields null.
			return (materials == null || row < 0) ? null : materials[row];
		}
	}

	/**
	 * This is the default constructor
	 */
	public MaterialSearchDialog() {
		super(GaldaFen.getMainFrame());
		initialize();
		// Centering comes after initialize so that it uses the dialog's fixed size.
		setLocationRelativeTo(getParent());
	}

	private void initialize() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Search for Material");
		setSize(new Dimension(550, 500));
		// Modal, so showing the dialog blocks the caller until dispose runs from Escape or Enter.
		setModal(true);
		getContentPane().setLayout(new BorderLayout(1, 1));
		getContentPane().add(getHeader(), BorderLayout.NORTH);
		getContentPane().add(getMainPanel(), BorderLayout.CENTER);
	}

	private JTextField getSearchText() {
		if (searchText == null) {
			searchText = new JTextField();
			searchText.setDocument(new UppercaseDocument(40));
			searchText.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// tell the table model to filter the items
					tableModel.setSearchString(searchText.getText().trim());
				}
			});
			// Escape in the search field clears the selection and closes the dialog.
			searchText.getActionMap().put("escape", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					// Cleared before closing so getSelection reports that nothing was chosen, even
					// if a row had been highlighted.
					selection = null;
					dispose();
				}
			});
			searchText.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
			// we don't want the default 'select-all' behaviour
			searchText.putClientProperty("selectOnFocus", Boolean.FALSE);
		}
		return searchText;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getmaterialTable());
			// Neither the scroll pane nor its scroll bar takes focus, so keyboard focus moves only
			// between the search field and the table.
			scrollPane.setFocusable(false);
			scrollPane.getVerticalScrollBar().setFocusable(false); // leave this component alone !
		}
		return scrollPane;
	}

	private JXHeader getHeader() {
		header = new JXHeader(
				"Search For Material",
				"<HTML><br>Type in the <b>Material Name</b> or a <b>Nappi Code</b> then press <b>Enter</b>. "
						+ "The system will search for any materials containing the Material Name or Nappi Code.<br>"
						+ "<br>Highlight the required Item (using the up / down cursor keys or mouse) then press <b>Enter</b><i>or</i> "
						+ "<b>double-click</b> to select it.<br>If you want to exit without making a selection press the "
						+ "<b>Esc</b>(ape) key.</HTML>");
		return header;
	}

	private JPanel getSearchPanel() {
		if (searchPanel == null) {
			// The label is created here, before the table's selection listener that writes to it
			// can run.
			selectionLabel = new ValueLabel();
			// One column with as many rows as are added: the search field sits above the selection
			// label.
			GridLayout layout = new GridLayout(0, 1, 2, 2);
			searchPanel = new JPanel();
			searchPanel.setLayout(layout);
			searchPanel.add(getSearchText());
			searchPanel.add(selectionLabel);
		}
		return searchPanel;
	}

	/**
	 * This method creates the material table and initializes it as well
	 * 
	 * @return the material table
	 */
	private JTable getmaterialTable() {

		if (materialTable == null) {
			materialTable = new JTable();
			tableModel = new MaterialTableModel();
			// Whenever a search finds rows, the first one is selected, so the selection listener
			// sets selection and Enter in the table picks it without moving the cursor first; an
			// empty result selects nothing here.
			tableModel.addTableModelListener(new TableModelListener() {

				public void tableChanged(TableModelEvent e) {
					// select the first row
					if (tableModel.getRowCount() > 0)
						getmaterialTable().getSelectionModel().setSelectionInterval(0, 0);
				}
			});
			materialTable.setModel(tableModel);
			materialTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			materialTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					// Waits for the final event of a drag or key sequence so that selection is set
					// once per change.
					if (!e.getValueIsAdjusting()) {
						// set the item that's selected so that we can find it later
						int row = materialTable.getSelectedRow();
						selection = tableModel.getMaterialAt(row);
						selectionLabel.setText(selection == null ? "" : selection.getName());
					}
				}
			});
			TableColumnModel model = materialTable.getColumnModel();
			model.getColumn(0).setMaxWidth(100);
			model.getColumn(1).setMinWidth(50);
			model.getColumn(2).setMaxWidth(100);

			// setup the key bindings for escape and enter
			ActionMap actionMap = materialTable.getActionMap();

			actionMap.put("escape", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					// Escape in the table only returns focus to the search field; the dialog stays
					// open and the current selection is kept.
					getSearchText().requestFocus();
				}
			});
			actionMap.put("chooseRow", new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					// Closes with whatever material the selection listener last stored.
					dispose();
				}
			});
			InputMap inputMap = materialTable.getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
			// Bound in the table's focused input map, these take Enter and Escape ahead of the
			// table's own default bindings.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "chooseRow");
		}
		return materialTable;
	}

	/**
	 * This method initializes mainPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			BorderLayout borderLayout = new BorderLayout();
			mainPanel = new JPanel();
			mainPanel.setLayout(borderLayout);
			// The gaps and the empty border leave three pixels between the search panel, the table
			// and the dialog edge.
			borderLayout.setHgap(3);
			borderLayout.setVgap(3);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			mainPanel.add(getSearchPanel(), BorderLayout.NORTH);
			mainPanel.add(getScrollPane(), BorderLayout.CENTER);
		}
		return mainPanel;
	}

	public Material getSelection() {
		return selection;
	}
}
