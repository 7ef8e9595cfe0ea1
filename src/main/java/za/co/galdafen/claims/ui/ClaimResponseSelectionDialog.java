/*
 * Shows a modal, non-resizable table of claims (number, claim date, status description) and
 * records which one the user picks. The constructor wires up the table, its keyboard bindings and
 * the Ok and Cancel buttons, then selects the first row, packs the dialog and centres it on the
 * main frame. Because the dialog is modal, setVisible(true) blocks until tableItemChosen or Cancel
 * disposes it. The caller then reads getSelectedMedicalAidClaim, which is null after Cancel or a
 * plain window close. The nested ClaimTableModel reads rows straight from the array passed in, and
 * getIndex maps a claim back to its row.
 */
package za.co.galdafen.claims.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

/**
 * Modal dialog to choose a claim from a list.
 * 
 * @see MedicalAidClaim
 */
public class ClaimResponseSelectionDialog extends JDialog {

	/**
	 * Key shared by the table's action map and input map, so Enter and Space both run
	 * tableItemChosen.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	/**
	 * Preferred and minimum pixel widths for the three columns, by column position.
	 */
	private static final int[] colWidths = new int[] { 30, 40, 150 };

	private JTable table;

	private ClaimTableModel tableModel;

	/**
	 * Set only by tableItemChosen and cleared by Cancel, so it stays null unless a row is actually
	 * chosen.
	 */
	private MedicalAidClaim selectedMedicalAidClaim = null;

	/**
	 * Constructs a modal dialog that allows the user to select one of the claims.
	 * 
	 * @param claims
	 *            medical aid claims to select from
	 */
	public ClaimResponseSelectionDialog(MedicalAidClaim[] claims) {
		// Modal with the main frame as owner, so setVisible(true) does not return until dispose is
		// called.
		super(GaldaFen.getMainFrame(), true);
		setTitle("Choose a Claim");
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		table = new JTable(tableModel = new ClaimTableModel(claims));
		table.setPreferredScrollableViewportSize(new Dimension(550, 100));
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only a bare Enter moves focus out of the table; Enter with Shift, Ctrl or any
				// other modifier does not match here.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
					table.transferFocus();
				}
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// On focus, row 0 is selected when rows exist and no lead row is set, so the
				// Enter/Space binding and the Ok button have a row to take.
				if (tableModel.getRowCount() > 0 && table.getSelectionModel().getLeadSelectionIndex() < 0) {
					table.getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});

		setTableColumnWidths();

		DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
		// Only String columns get this plain renderer; the Date column keeps JTable's default date
		// renderer.
		table.setDefaultRenderer(String.class, tcr);

		table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings fire while the table or anything
		// inside it has focus, and each put replaces any earlier binding for the same keystroke in
		// that map.
		InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

		JScrollPane sp = new JScrollPane(table);
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		JButton button;
		final ActionListener chooseItemAction = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItemChosen();
			}
		};

		button = new JButton("Ok");
		button.setMnemonic('o');
		button.setDefaultCapable(true);
		button.addActionListener(chooseItemAction);
		// As the root pane's default button, Ok also runs chooseItemAction when Enter is pressed
		// elsewhere in the dialog.
		getRootPane().setDefaultButton(button);
		buttonPanel.add(button);
		button = new JButton("Cancel");
		button.setMnemonic('c');
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				selectedMedicalAidClaim = null;
				dispose();
			}
		});
		buttonPanel.add(button);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Selects row 0 before packing when the list is not empty.
		refresh();
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	/**
	 * Applies colWidths by position; the loop is bounded by the array length, not the model's
	 * column count, so it needs the model to have at least three columns.
	 */
	private void setTableColumnWidths() {
		TableColumnModel model = table.getColumnModel();
		for (int i = 0; i < colWidths.length; i++) {
			TableColumn column = model.getColumn(i);
			column.setPreferredWidth(colWidths[i]);
			column.setMinWidth(colWidths[i]);
			if (i > 2) {
				column.setMaxWidth(colWidths[i]);
			}
		}
	}

	protected void tableItemChosen() {
		// The lead index is used, not getSelectedRow, so a row marked by
		// setselectedMedicalAidClaim or by keyboard movement counts. With no lead (-1), a
		// validation message is shown and the dialog stays open.
		int selectedIndex = table.getSelectionModel().getLeadSelectionIndex();
		if (selectedIndex < 0) {
			GaldaFen.showValidationError("Please select a Claim from the list.");
			return;
		}
		selectedMedicalAidClaim = tableModel.getMedicalAidClaim(selectedIndex);
		dispose();
	}

	/**
	 * Refreshes the table and selects the first row if nothing is selected.
	 */
	final void refresh() {
		tableModel.refresh();
		if (table.getSelectedRow() < 0 && tableModel.getRowCount() > 0) {
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	/**
	 * Returns the selected claim
	 * 
	 * @return the selected claim or <code>null</code> if none was chosen
	 */
	public MedicalAidClaim getSelectedMedicalAidClaim() {
		return selectedMedicalAidClaim;
	}

	/**
	 * Returns the claim's row in the model's array, found with equals, or -1 for null or an
	 * unknown claim.
	 */
	public int getIndex(MedicalAidClaim claim) {
		return tableModel.getIndexOf(claim);
	}

	/**
	 * Model for the claim table
	 */
	private static final class ClaimTableModel extends AbstractTableModel {

		private MedicalAidClaim[] claims;

		/**
		 * Constructs a Table model given the initial set of claims
		 * 
		 * @param claims
		 *            claims for this model
		 */
		public ClaimTableModel(MedicalAidClaim[] claims) {
			// The array is kept as given, not copied, and rows are read from it on every call.
			this.claims = claims;
		}

		private static final String[] colNames = new String[] { "Claim No", "Claim Date", "Status Description" };

		/**
		 * Column 1 reports Date so that JTable picks its date renderer; any index beyond 2 gives
		 * null.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return String.class;
			case 1:
				return Date.class;
			case 2:
				return String.class;
			default:
				return null;
			}
		}

		/**
		 * Gets the claim at the specified row index.
		 * 
		 * @param rowIndex
		 *            row index
		 * @return the claim at the specified row index or <code>null</code>
		 */
		public MedicalAidClaim getMedicalAidClaim(int rowIndex) {
			// A negative index gives null, but an index at or past the array length still throws
			// ArrayIndexOutOfBoundsException.
			if (claims != null && rowIndex >= 0) {
				return claims[rowIndex];
			}
			return null;
		}

		public int getColumnCount() {
			return colNames.length;
		}

		public int getRowCount() {
			return claims.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return claims[rowIndex].getNumber();
			case 1:
				return claims[rowIndex].getClaimDate();
			case 2:
				return claims[rowIndex].getStatusDescription();
			default:
				return null;
			}
		}

		/**
		 * Tells listeners that all rows may have changed, so the JTable redraws every row.
		 */
		final void refresh() {
			fireTableDataChanged();
		}

		public String getColumnName(int column) {
			return colNames[column];
		}

		public int getIndexOf(MedicalAidClaim claim) {
			int index = -1;
			if (claim != null) {
				// Stops at the first equal element, so with duplicates the lowest index wins; e.g.
				// a claim equal to entries 1 and 3 gives 1.
				for (int i = 0; i < claims.length && index < 0; i++) {
					if (claim.equals(claims[i])) {
						index = i;
					}
				}
			}
			return index;
		}
	}

	/**
	 * Moves the anchor and lead to the claim's row without changing which rows are selected, and
	 * tableItemChosen reads this lead index.
	 */
	public void setselectedMedicalAidClaim(MedicalAidClaim claim) {
		int index = tableModel.getIndexOf(claim);
		table.getSelectionModel().setAnchorSelectionIndex(index);
		table.getSelectionModel().setLeadSelectionIndex(index);
	}

}
