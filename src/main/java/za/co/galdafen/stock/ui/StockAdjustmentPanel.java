/*
 * A panel with an editable table in which each row is a pending stock adjustment for one medicine,
 * followed by an always-blank last row used to add items. StockAdjTableModel keeps the
 * StockTransaction rows and applies edits, while AdjustmentCellEditor hands each column to its own
 * editor; the name and variant editors bind rows to Medicine and StockItem records through
 * lookups. The variant editor is created inside AdjustmentCellEditor's constructor, so
 * getItemTable must run before the model's name and variant handlers. commitChanges validates all
 * rows, then writes each row's stock item and a new transaction built from its adjustment.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.billing.ui.MedicineSearchDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineLookup;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.stock.StockTransaction;
import za.co.galdafen.ui.CachedLookup;
import za.co.galdafen.ui.Lookups;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

@SuppressWarnings("serial")
public class StockAdjustmentPanel extends JPanel {

	private JTable itemTable;
	private StockAdjTableModel tableModel;
	private MedicineVariantEditor variantCellEditor;
	private AdjustmentCellEditor itemCellEditor;
	/**
	 * Signed display format with at most two decimals: 5 shows as "+5" and -2.5 as "-2.5"; used
	 * for the On Hand text.
	 */
	private DecimalFormat nf = new DecimalFormat("+#0.##;-#0.##");
	/**
	 * Preferred pixel widths for the six columns, in model column order.
	 */
	private static final int[] colWidths = { 150, 107, 80, 75, 100, 75 };

	public StockAdjustmentPanel() {

		setLayout(new VerticalLayout(1));

		JPanel itemPanel = new JPanel();
		itemPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		itemPanel.setLayout(new BorderLayout(3, 3));
		itemPanel.add(new JScrollPane(getItemTable()), BorderLayout.CENTER);
		add(itemPanel);

		// tableModel is set here only because getItemTable has already run above.
		refresh();
	}

	private JTable getItemTable() {
		if (itemTable == null) {
			// The model is created and stored as a side effect, so every member that uses
			// tableModel relies on this method having been called first.
			itemTable = new MesTable(tableModel = new StockAdjTableModel());
			itemTable.setColumnSelectionAllowed(false);
			itemTable.setRowSelectionAllowed(false);
			itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			/*
			 * Add the default cell editors. The AdjustmentCellEditor picks the
			 * editor for each column.
			 */
			itemCellEditor = new AdjustmentCellEditor(tableModel);
			// The same editor is registered for all three column classes; it picks the real editor
			// per column.
			itemTable.setCellEditor(itemCellEditor);
			itemTable.setDefaultEditor(String.class, itemCellEditor);
			itemTable.setDefaultEditor(Double.class, itemCellEditor);
			itemTable.setDefaultEditor(Integer.class, itemCellEditor);

			/*
			 * Add the cell renderers. Integers are shown as plain text, other
			 * numbers use the signed decimal format.
			 */
			itemTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer("+#0.##;-#0.##") {
						@Override
						protected void setValue(Object value) {
							// Integers print without the signed format, other numbers as e.g.
							// "+3", and anything else as its text, or blank for null.
							if (value instanceof Integer) {
								setText(value.toString());
							} else if (value instanceof Number) {
								super.setValue(value);
							} else {
								setText(value == null ? "" : value.toString());
							}
						}
					});

			// Name
			itemTable.getColumnModel().getColumn(StockAdjTableModel.COLUMN_PRODNAME).setCellRenderer(
					new DefaultTableCellRenderer() {
						@Override
						public Component getTableCellRendererComponent(
								JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int column) {
							return super
									.getTableCellRendererComponent(table,
											value, isSelected, hasFocus, row,
											column);
						}

					});

			DecimalCellRenderer decimalRenderer = new DecimalCellRenderer(
					"+#0.##;-#0.##");

			// On Hand
			itemTable.getColumnModel().getColumn(StockAdjTableModel.COLUMN_CURRENT).setCellRenderer(
					new DefaultTableCellRenderer());

			// Adjustment
			itemTable.getColumnModel().getColumn(StockAdjTableModel.COLUMN_ADJUSTMENT).setCellRenderer(
					decimalRenderer);

			// Balance
			itemTable.getColumnModel().getColumn(StockAdjTableModel.COLUMN_BALANCE).setCellRenderer(
					decimalRenderer);

			DefaultTableCellRenderer reasonRenderer = new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					Component tableCellRendererComponent = super
							.getTableCellRendererComponent(table, value,
									isSelected, hasFocus, row, column);

					// The model value here is the reason id; the shown text is replaced by the
					// transaction's reason description, and the blank add row, which has no
					// transaction, shows nothing.
					StockTransaction transaction = tableModel
							.getTransactionAt(row);

					setText(transaction == null ? null : transaction
							.getReasonDescription());
					setHorizontalAlignment(SwingConstants.CENTER);

					// super returns this renderer itself, so the text and alignment set afterwards
					// are what get painted.
					return tableCellRendererComponent;
				}
			};

			itemTable.getColumnModel().getColumn(StockAdjTableModel.COLUMN_REASON).setCellRenderer(
					reasonRenderer);

			// Set the column widths.
			for (int i = 0; i < colWidths.length; i++) {
				// View and model column indexes coincide at this point, so colWidths follows the
				// COLUMN_ constants.
				itemTable.getColumnModel().getColumn(i).setPreferredWidth(
						colWidths[i]);
			}

		}

		return itemTable;
	}

	/**
	 * Table model over the pending adjustments; validation of edits goes through setCellValue,
	 * which the ValidatingTableModel base calls.
	 */
	private class StockAdjTableModel extends ValidatingTableModel {

		private static final int COLUMN_PRODNAME = 0;
		private static final int COLUMN_VARIANT = 1;
		private static final int COLUMN_CURRENT = 2;
		private static final int COLUMN_ADJUSTMENT = 3;
		private static final int COLUMN_REASON = 4;
		private static final int COLUMN_BALANCE = 5;

		private final String[] colNames = {
				"Stock Item",
				"Variant",
				Strings.getString("OnHand"),
				Strings.getString("Adjustment"),
				Strings.getString("Type"),
				Strings.getString("Balance") };

		/**
		 * One entry per real row, with the row index equal to the list index; the row after the
		 * last entry is the add row.
		 */
		private ArrayList<StockTransaction> transactions = new ArrayList<StockTransaction>();
		private StockTransaction newItem;

		public StockAdjTableModel() {
		}

		public StockTransaction getTransactionAt(int row) {
			// Returns null for the add row or any out-of-range row, so renderers can call it for
			// every row.
			return (transactions == null || row < 0 || row >= transactions
					.size()) ? null : transactions.get(row);
		}

		@Override
		public int getColumnCount() {
			return 6;
		}

		@Override
		public int getRowCount() {
			// Allow for an extra row at the bottom of the table
			return transactions.size() + 1;
		}

		@Override
		public String getColumnName(final int col) {
			return colNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object retVal = null;

			// The add row has no entry and shows blank in every column.
			if (row >= transactions.size()) {
				return retVal;
			}

			StockTransaction entry = transactions.get(row);

			try {

				switch (col) {
				case COLUMN_PRODNAME:
					retVal = entry.getProductName();
					break;
				case COLUMN_VARIANT:
					retVal = getVariantName(entry);
					break;
				case COLUMN_CURRENT:
					// A NaN quantity or adjustment means not set and shows blank; e.g. an on-hand
					// of 12 is returned as the text "+12".
					retVal = (Double.isNaN(entry.getQuantity())) ? null : nf
							.format(entry.getQuantity());
					break;
				case COLUMN_ADJUSTMENT:
					retVal = (Double.isNaN(entry.getAdjustment())) ? null
							: new Double((entry.getAdjustment()));
					break;
				case COLUMN_REASON:
					retVal = (entry == newItem) ? null : new Integer(entry
							.getReasonId());
					break;
				case COLUMN_BALANCE:
					retVal = (Double.isNaN(entry.getBalance())) ? null
							: new Double(entry.getBalance());
					break;
				}
			} catch (Exception e) {
				// A failing getter is logged and the cell shows blank instead of breaking
				// painting.
				LogUtils.logException(e);
				GaldaFen.getLogger(this).warning(e.getLocalizedMessage());
			}
			return retVal;
		}

		private String getVariantName(StockTransaction entry) {
			String retVal = null;

			if (entry != null) {
				retVal = entry.getVariantName();
			}
			return retVal;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Allow for an extra row at the bottom of the table
			if (row >= transactions.size()) {
				// On the add row only the name can be edited; a valid name there creates the
				// entry.
				return (col == COLUMN_PRODNAME);
			}

			switch (col) {
			case COLUMN_CURRENT:
			case COLUMN_BALANCE:
				return false;
			default:
				return true;
			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
			case COLUMN_ADJUSTMENT:
			case COLUMN_BALANCE:
				return Double.class;
			case COLUMN_REASON:
				return Integer.class;
			default:
				return String.class;
			}
		}

		@Override
		public boolean setCellValue(Object value, int row, int col) {

			// entry is null when the add row is being edited.
			StockTransaction entry = row < transactions.size() ? transactions
					.get(row) : null;

			try {

				switch (col) {
				case COLUMN_PRODNAME:
					return setMedicineName(value.toString(), row, entry);
				case COLUMN_VARIANT:
					return setVariant(value.toString(), row, entry);
				case COLUMN_ADJUSTMENT:
					// A cleared adjustment is stored as NaN, which then displays blank.
					return adjustStock(value == null ? Double.NaN
							: ((Double) value).doubleValue(), row, entry);
				case COLUMN_REASON:
					return setType((Integer) value, entry);
				}
			} catch (Exception e) {
				GaldaFen.showException(e);
				return false;
			}

			fireTableCellUpdated(row, col);
			return true;
		}

		/**
		 * An exact medicine match replaces the typed text with the medicine's name and binds the
		 * entry, created if this is the add row, to its StockItem, building a new StockItem when
		 * none exists and copying its on-hand quantity.
		 */
		private boolean setMedicineName(String n, int row, StockTransaction entry)
				throws CacheException {

			String name = n.trim();
			Medicine med = Medicine.getMedicine(name);

			if (med != null) {

				name = med.getName();

				StockItem item = StockItem.getStockItem(med.getCode());

				if (item == null) {
					item = new StockItem(med);

				}

				if (entry == null) {
					entry = createStockTransaction(row);
				}

				entry.setStockItem(item);
				entry.setQuantity(item.getQuantityOnHand());
			}

			// A blank name removes an existing row and is a no-op on the add row.
			if (name.length() == 0) {
				// Delete the row if this is an existing row
				if (entry == null) {
					return true;
				}

				transactions.remove(entry);
				fireTableRowsDeleted(row, row);
				return true;
			}

			// A name missing from the MED007 cache's NAME column gets a second getMedicine check;
			// if that also fails the edit is rejected and focus returns to the name cell.
			if (CacheManager.exists("MED007", "NAME",
					SQLUtils.valueToParam(name)) == false) {
				Medicine m = Medicine.getMedicine(name);
				if (m == null) {
					GaldaFen.showValidationError("Medicine does not exist.");
					setTableFocus(row, COLUMN_PRODNAME);
					return false;
				}
				name = m.getName();
			}

			// Reached for the add row when no exact medicine was found but the name passed the
			// check above; the new entry has a name but no stock item until a variant is chosen.
			if (entry == null) {
				entry = createStockTransaction(row);
			}

			entry.setProductName(name);

			// Points the variant lookup at this product so the Variant column offers its variants.
			variantCellEditor.setMedicineName(name);

			return true;
		}

		private StockTransaction createStockTransaction(int row) {
			StockTransaction entry;
			entry = new StockTransaction(0);
			transactions.add(entry);
			// The entry is appended, so row is the add row index, which equals the list size
			// before the add.
			fireTableRowsInserted(row, row);
			return entry;
		}

		private boolean setVariant(String n, int row, StockTransaction entry)
				throws CacheException {

			// The chosen medicine comes from the lookup's selection; the typed text is only
			// checked for being non-blank.
			Medicine med = variantCellEditor.getSelectedMedicine();

			String name = n.trim();
			if (name.equals("")) {
				GaldaFen.showValidationError("Variant cannot be blank.");
				return false;
			}

			if (med == null) {
				GaldaFen.showValidationError("Medicine does not exist");
				return false;
			}

			if (Practice.getInstance().isDosageInstructionsInStock()) {
				med.setLastDosageLabel(" ");
			}

			StockItem item = entry.getStockItem();

			// The stock item is replaced only when missing or for a different medicine; a newly
			// created StockItem is attached without changing the row's on-hand quantity.
			if ((item == null)
					|| (!item.getMedicine().getCode().equals(med.getCode()))) {
				item = StockItem.getStockItem(med.getCode());
				if (item == null) {
					entry.setStockItem(new StockItem(med));
				} else {
					entry.setStockItem(item);
					entry.setQuantity(item.getQuantityOnHand());
				}
			}
			return true;
		}

		private boolean adjustStock(double adjust, int row, StockTransaction entry)
				throws Exception {
			// Balance is not set here; the whole row is repainted so every column rereads the
			// entry.
			entry.setAdjustment(adjust);
			fireTableRowsUpdated(row, row);
			return true;
		}

		/**
		 * Stops at the first failing row and focuses it; a row fails with no stock item, with a
		 * set maximum level below the minimum, or with a negative reason id, meaning none chosen.
		 */
		public boolean validateItems() {

			for (StockTransaction transaction : transactions) {
				if (transaction.getStockItem() == null) {
					GaldaFen.showValidationError("Stock Item is invalid");
					setTableFocus(transactions.indexOf(transaction),
							COLUMN_PRODNAME);
					return false;
				}
				if (!Double.isNaN(transaction.getMaxStockLevel())
						&& transaction.getMaxStockLevel() < transaction
								.getMinStockLevel()) {
					GaldaFen
							.showValidationError("Maximum Stock Level cannot ne less than Minimum Stock Level");
					setTableFocus(transactions.indexOf(transaction),
							COLUMN_BALANCE);
					return false;
				}
				if (transaction.getReasonId() < 0) {
					GaldaFen.showValidationError("An Adjustment Type must be selected");
					setTableFocus(transactions.indexOf(transaction), 7);
					return false;
				}
			}
			return true;
		}

		private void setTableFocus(int row, int col) {
			// Selects the cell through row and column selection rather than starting an edit.
			itemTable.requestFocus();
			itemTable.getSelectionModel().setSelectionInterval(row, row);
			itemTable.getColumnModel().getSelectionModel()
					.setSelectionInterval(col, col);
		}

		private boolean setType(Integer typeVal, StockTransaction entry) {

			// Null or negative ids are rejected and the row keeps its previous reason.
			if (typeVal == null || typeVal.intValue() < 0) {
				GaldaFen.showValidationError("Invalid Reason selected");
				return false;
			}

			entry.setReasonId((typeVal).intValue());
			return true;
		}

		/**
		 * Return the model column index matching this name. Return -1 if not
		 * found.
		 */
		public int getColumnIndex(String colName) {
			if (colName == null) {
				return -1;
			}
			if (colName.equals("prodname")) {
				return COLUMN_PRODNAME;
			}
			if (colName.equals("variant")) {
				return COLUMN_VARIANT;
			}
			if (colName.equals("current")) {
				return COLUMN_CURRENT;
			}
			if (colName.equals("adjustment")) {
				return COLUMN_ADJUSTMENT;
			}
			if (colName.equals("reason")) {
				return COLUMN_REASON;
			}
			if (colName.equals("balance")) {
				return COLUMN_BALANCE;
			}

			return -1;
		}

		/**
		 * Linear search by equals; -1 for null or when nothing matches.
		 */
		public int getIndexOf(Object o) {
			if (o == null) {
				return -1;
			}
			int pos = 0;
			for (StockTransaction tran : transactions) {
				if (o.equals(tran)) {
					return pos;
				}
				++pos;
			}
			return -1;
		}
	}

	/**
	 * A single editor for the whole table; getCellEditor chooses the editor that handles each
	 * column.
	 */
	private class AdjustmentCellEditor extends ValidatingCellEditor {
		private MedicineNameCellEditor nameEditor = new MedicineNameCellEditor();
		private TableCellEditor qtyEditor;
		private TypeCellEditor typeEditor = new TypeCellEditor();

		public AdjustmentCellEditor(final ValidatingTableModel tableModel) {
			super(tableModel);
			// Creates the panel's variantCellEditor as a side effect; the model's name and variant
			// handlers depend on it.
			variantCellEditor = new MedicineVariantEditor();

			// Bounds passed to DecimalCellEditor are 999999.99 and -9999999.99; editing starts
			// from Utils.doubleToString of the value rather than the signed display format, or
			// empty for null.
			qtyEditor = new DecimalCellEditor(999999.99, -9999999.99) {
				@Override
				public Component getTableCellEditorComponent(JTable table,
						Object value, boolean isSelected, int row, int col) {

					if (value == null) {
						editor.setText("");
					} else {
						editor.setText(Utils.doubleToString((Double) value));
					}

					return editor;
				}
			};
		}

		@Override
		protected TableCellEditor getCellEditor(int row, int col) {
			switch (col) {
			case StockAdjTableModel.COLUMN_PRODNAME:
				return nameEditor;
			case StockAdjTableModel.COLUMN_VARIANT:
				return variantCellEditor;
			case StockAdjTableModel.COLUMN_ADJUSTMENT:
				return qtyEditor;
			case StockAdjTableModel.COLUMN_REASON:
				return typeEditor;
			default:
				// On Hand and Balance fall through to the shared text editor, although the model
				// keeps them read-only.
				return textCellEditor;
			}
		}

		@Override
		public boolean stopCellEditing() {
			// After the base class commits, a true resetValue from the model puts the model's old
			// value back into the name editor; other columns are not restored here.
			boolean retVal = super.stopCellEditing();

			if (table != null) {
				int editingColumn = table.getEditingColumn();
				// The editing column is a view index and is converted before matching model column
				// constants.
				int col = table.convertColumnIndexToModel(editingColumn);
				if (tableModel.resetValue()) {
					switch (col) {
					case StockAdjTableModel.COLUMN_PRODNAME:
						nameEditor.setCellEditorValue(tableModel.getOldValue());
						break;
					}
				}
			}

			return retVal;
		}

	}

	/*
	 * Medicine name field. F3 opens the medicine search dialog.
	 */
	private static class MedicineNameCellEditor extends
			UppercaseTextCellEditor {
		public MedicineNameCellEditor() {
			editor.putClientProperty("infotext", "medicineNameInfoText");
			/*
			 * Invoke Medicine Search Dialog
			 */
			AbstractAction searchMedicineAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					MedicineSearchDialog msd = new MedicineSearchDialog();
					msd.setVisible(true);
					// The field is left as typed when the search ends without a selection.
					if (msd.getSelection() != null) {
						editor.setText((msd.getSelection()).getName());
					}
				}
			};
			editor.getActionMap().put("search", searchMedicineAction);
			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
					"search");
			MedicineNameLookup.attachMedicineNameLookup(editor, 0, 0, 250, 150);
		}

	}

	/*
	 * The Reason field lookup has been set to a fixed list. Only values in the
	 * list can be used.
	 */
	private static class TypeCellEditor extends UppercaseTextCellEditor {
		/**
		 * Lookup over STOCK_ADJ_REASON showing DESCRIPTION with ID as the key; the editor's value
		 * is the selected key, not the typed text.
		 */
		private CachedLookup lookup = (CachedLookup) Lookups.attachCachedLookup(
				"STOCK_ADJ_REASON", editor, "DESCRIPTION, ID", 0, 0, 0, 105, 0);

		@Override
		public Object getCellEditorValue() {
			// setType casts this key to Integer.
			return lookup.getSelectedObjectKey();
		}

		@Override
		public void setCellEditorValue(Object value) {
			// Selecting by id and then showing the selected text makes an existing reason appear
			// as its description when editing starts.
			lookup.selectItem(value);
			super.setCellEditorValue(lookup.getSelectedText());
		}

		public TypeCellEditor() {
			super();
			lookup.setFixedList(true);
		}
	}

	/*
	 * Medicine Name or Variant field. The editor is linked to the Medicine
	 * lookup.
	 */
	private class MedicineVariantEditor extends UppercaseTextCellEditor {

		private MedicineLookup lookup;

		public MedicineVariantEditor() {
			super();
			lookup = MedicineLookup.attachChronicMedicineLookup(editor, 0, 0,
					405, 145);
		}

		public void setMedicineName(String name) {
			lookup.setMedicineName(name);
		}

		public Medicine getSelectedMedicine() {
			return lookup.getSelectedMedicine();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// The add row is not editable in this column, so row always names an existing entry.
			StockTransaction entry = tableModel.transactions.get(row);
			lookup.setMedicineName(entry.getProductName());
			// A cell that has a value preselects the entry's current medicine; otherwise the
			// lookup starts with nothing selected.
			if ((value != null) && (entry.getStockItem() != null)) {
				lookup.setMedicine(entry.getStockItem().getMedicine());
			} else {
				lookup.setMedicine(null);
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}
	}

	final void refresh() {
		tableModel.fireTableDataChanged();
	}

	public boolean validateAll(boolean bOnCheck) {
		return tableModel.validateItems();
	}

	public boolean commitChanges(Connection con) throws ValidationException,
			IOException, SQLException {

		// Nothing is written unless every row validates.
		if (validateAll(true) == false) {
			return false;
		}

		for (StockTransaction entry : tableModel.transactions) {
			// The new transaction's quantity is the row's adjustment, not its on-hand figure;
			// type, reason, batch, expiry and reference are copied from the row.
			StockTransaction transaction = new StockTransaction(entry.getType());
			transaction.setStockItem(entry.getStockItem());
			transaction.setQuantity(entry.getAdjustment());
			transaction.setReasonId(entry.getReasonId());
			transaction.setBatchNumber(entry.getBatchNumber());
			transaction.setExpiryDate(entry.getExpiryDate());
			transaction.setReference(entry.getReference());

			// Stock item then transaction are written and committed per row, so if a later row
			// throws, earlier rows stay committed and the exception reaches the caller.
			entry.getStockItem().write(con);
			transaction.write(con);
			con.commit();
		}

		return true;
	}

	public void activate() {
		// itemTable exists because the constructor always builds it.
		itemTable.requestFocus();
	}
}
