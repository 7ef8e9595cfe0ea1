/*
 * Swing panel for entering a goods transfer note: a header row with supplier, transfer date and
 * transfer number, above a table of line items. All of it reads and writes one GoodsTransferNote
 * held in the panel. The table model shows the note's items plus one trailing blank row for
 * adding. Entering a name in that blank row appends the item to the note and starts a new blank
 * row. updateModelFromFields copies the header fields into the note and updateFieldsFromModel does
 * the reverse. validateModel re-registers per-item validation keys before validating the note.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.billing.ui.MedicineSearchDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.stock.GoodsTransferLineItem;
import za.co.galdafen.stock.GoodsTransferNote;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.MonthYearCellEditor;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Holds one GoodsTransferNote created in initialise; every header and table edit writes straight
 * into it.
 */
class GoodsTransferedPanel extends DefaultValidatingPanel
{
	public static final int CHRONIC_MEDICINES = 1;

	private GoodsTransferNote goodsTransferNote;

	/**
	 * Scratch reference that calcTotals reuses as it walks the note's items.
	 */
	private GoodsTransferLineItem item = null;

	/**
	 * Sum of getPrice over the note's items, rebuilt from zero on each calcTotals call.
	 */
	private double totalPrice = 0;

	/**
	 * Kept so updateModelFromFields opens no second supplier dialog while one is still visible.
	 */
	private SupplierDetailsDialog supplierDetailsDialog = null;

	/**
	 * Preferred widths in column order (goods, variant, pack qty, qty), applied by index in
	 * getItemTable.
	 */
	private static final int[] colWidths =
	{ 160, 125, 60, 60 };

	private TitledPanel goodsInwardPanel;

	private JPanel goodsPanel;

	private JPanel fillerPanel;

	private JTextField supplierText;

	private JDateChooser dateChooser;

	private JTextField goodsTransferNo;

	private JTable itemTable;

	private GoodsItemTableModel tableModel;

	/**
	 * Created inside GoodsItemCellEditor's constructor, so it stays null until getItemTable has
	 * built the cell editor; setMedicineName and setVariant depend on that having happened.
	 */
	private MedicineVariantEditor variantCellEditor;

	private GoodsItemCellEditor itemCellEditor;

	/**
	 * Rows are the note's items followed by one extra row backed by newItem; getItemAt maps any
	 * index outside the note to that extra row.
	 */
	private class GoodsItemTableModel extends ValidatingTableModel
	{
		private final String[] colNames =
		{ "Goods", "Variant", Strings.getString("PackQty"), Strings.getString("Qty") };

		/**
		 * Blank item shown in the last row; it joins the note only once a non-empty name is
		 * entered for it.
		 */
		private GoodsTransferLineItem newItem;

		public GoodsItemTableModel()
		{
			super();
			createNewItem();
		}

		private void createNewItem()
		{
			newItem = new GoodsTransferLineItem();
		}

		@Override
		public int getColumnCount()
		{
			return colNames.length;
		}

		@Override
		public int getRowCount()
		{
			// One more than the item count for the add row, so an empty note still shows 1 row.
			return goodsTransferNote.getItemCount() + 1;
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			return colNames[columnIndex];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			GoodsTransferLineItem item = getItemAt(rowIndex);
			try
			{
				switch (columnIndex)
				{
					case 0:
						return item.getProductName();
					case 1:
						return item.getVariantName();
					case 2:
						// Quantity columns stay blank on the add row instead of showing the blank
						// item's numbers.
						return (item == newItem ? null : new Double(item.getPackQuantity()));
					case 3:
						// A NaN quantity is shown as 0.
						return (item == newItem ? null : new Double(new Double(item.getQuantity()).isNaN() ? 0 : new Double(item.getQuantity()).doubleValue()));
				}
			}
			catch (Exception ex)
			{
				LogUtils.logException(ex);
				GaldaFen.getLogger(this).warning(ex.getLocalizedMessage());
			}
			return null;
		}

		/**
		 * Only the goods cell of the add row can be edited, so a new line always starts with a
		 * name.
		 */
		@Override

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			GoodsTransferLineItem p = getItemAt(rowIndex);
			if (rowIndex >= goodsTransferNote.getItemCount())
			{
				// the last line for adding new items
				return columnIndex == 0;
			}
			switch (columnIndex)
			{
				case 0:
					return true;

				case 1:
					// Variant is editable only once the row has a non-empty product name, which
					// the variant editor passes to its lookup.
					return (p == null) ? false : ((p.getProductName() == null) ? false : p.getProductName().length() > 0);
				case 2:
					// Pack quantity becomes editable only after a name or variant entry has
					// attached a stock item.
					return p.getStockItem() != null;
				case 3:
					// Qty is never typed; setPackQty derives it from the pack quantity.
					return false;
			}
			return false;
		}

		public Class< ? > getColumnClass(int c)
		{
			switch (c)
			{
				case 0:
				case 1:
					return String.class;
			}
			return Double.class;
		}

		/**
		 * Dispatches each edit by column; any exception is shown to the user and the edit reports
		 * failure. Columns with no case fire a plain cell-updated event and report success.
		 */
		public boolean setCellValue(Object aValue, int rowIndex, int columnIndex)
		{
			GoodsTransferLineItem p = getItemAt(rowIndex);

			try
			{
				switch (columnIndex)
				{
					case 0:
						return setMedicineName(aValue.toString(), rowIndex, p);
					case 1:
						return setVariant(aValue.toString(), rowIndex, p);
					case 2:
						// A cleared pack quantity arrives as null and is passed on as -1.
						return setPackQty((aValue == null ? -1 : ((Double) aValue).doubleValue()), rowIndex, p);
				}
			}
			catch (Exception e)
			{
				GaldaFen.showException(e);
				return false;
			}
			fireTableCellUpdated(rowIndex, columnIndex);
			return true;
		}

		/**
		 * @param medicineNameString
		 * @param rowIndex
		 * @param p
		 * @throws CacheException
		 */
		private boolean setMedicineName(String medicineNameString, int rowIndex, GoodsTransferLineItem p) throws CacheException
		{
			// A known medicine replaces the typed text with its stored name and attaches the stock
			// item for its code, or a new StockItem wrapping it if none exists. An unknown name is
			// still stored as free text and the row's existing stock item is left in place.
			String medicineName = medicineNameString.trim();
			Medicine medicine = Medicine.getMedicine(medicineName);
			if (medicine != null)
			{
				medicineName = medicine.getName();

				StockItem stockItem = StockItem.getStockItem(medicine.getCode());
				if (stockItem == null)
				{
					stockItem = new StockItem(medicine);
				}
				p.setStockItem(stockItem);
			}
			p.setProductName(medicineName);

			// An empty name deletes an existing row, while on the add row it just leaves the blank
			// item blank.
			if (medicineName.length() == 0)
			{
				int tmpIndex = rowIndex;
				if (p != newItem)
				{
					goodsTransferNote.removeItem(p);
					fireTableRowsDeleted(tmpIndex, tmpIndex + 1);
					// oldValue and resetValue are read by GoodsItemCellEditor.stopCellEditing,
					// which loads the name now at this index (the row that moved up) into the name
					// editor.
					oldValue = getValueAt(tmpIndex, 0);
					resetValue = true; // lets the cell editor reset its value
					return true;
				}
				p.setProductName(medicineName);
				return true;
			}
			else
			{
				// This means that this is a new medicine item
				if (p == newItem)
				{
					// Order matters: the item joins the note before createNewItem replaces
					// newItem, so p stays in the note and a fresh blank row follows it.
					goodsTransferNote.addItem(p);
					createNewItem();
					fireTableRowsInserted(rowIndex, rowIndex);
				}
			}
			// Primes the variant lookup with the chosen name for the next variant edit.
			variantCellEditor.setMedicineName(medicineName);

			validateModel();
			return true;
		}

		/**
		 * Price is the medicine's unit price times the given count, with VAT added by
		 * Utils.addVAT, or 0 when no medicine is attached. setPackQty passes the unit quantity
		 * here, not the pack count.
		 */
		private double calcItemPrice(GoodsTransferLineItem p, double packQty)
		{
			double newPrice = 0;
			if (p.getStockItem() != null && p.getStockItem().getMedicine() != null)
			{
				newPrice = Utils.addVAT(p.getStockItem().getMedicine().getUnitPrice() * packQty);
			}
			return newPrice;
		}

		private boolean setVariant(String aValue, int rowIndex, GoodsTransferLineItem p) throws CacheException
		{
			// The typed aValue is not used; the item takes the medicine picked in the variant
			// lookup. With no pick, a null code goes to StockItem.getStockItem, and if that
			// returns null a StockItem is built around a null medicine.
			Medicine medicine = variantCellEditor.getSelectedMedicine();
			if (Practice.getInstance().isDosageInstructionsInStock() && medicine != null)
			{
				// When the practice keeps dosage instructions in stock, the picked medicine's last
				// dosage label is set to a single space.
				medicine.setLastDosageLabel(" ");
			}
			StockItem stockItem = StockItem.getStockItem((medicine == null ? null : medicine.getCode()));
			if (stockItem == null)
			{
				stockItem = new StockItem(medicine);
			}
			p.setStockItem(stockItem);
			validateModel();
			return (true);
		}

		/**
		 * For an existing row with a medicine, qty is the pack count times the dispensing pack
		 * size, so 2 packs of 30 give 60. The price is then taken from that qty and the totals are
		 * recomputed. On the add row, qty is not recalculated.
		 */
		private boolean setPackQty(double aDouble, int rowIndex, GoodsTransferLineItem p) throws Exception
		{
			// if this is an existing line item
			if ((p != newItem) && p.getStockItem() != null && p.getStockItem().getMedicine() != null)
			{
				// (re) calculating qty
				p.setQuantity(aDouble * p.getStockItem().getMedicine().getDispensingPackSize());
			}
			p.setPackQuantity(aDouble);
			p.setPrice(calcItemPrice(p, p.getQuantity()));
			calcTotals();
			return (true);
		}

		public GoodsTransferLineItem getItemAt(int index)
		{
			// Any index outside 0..count-1, including -1, maps to the add row.
			return (index >= 0 && index < goodsTransferNote.getItemCount()) ? goodsTransferNote.getItem(index) : newItem;
		}

		/**
		 * @see za.co.galdafen.oaf.components.table.ValidatingTableModel#getColumnIndex(java.lang.String)
		 */
		public int getColumnIndex(String colName)
		{
			// Maps the lower-case key stems used in initializeValidatingTable to model columns; an
			// unknown name gives -1.
			if (colName.equals("goods"))
				return 0;
			if (colName.equals("variant"))
				return 1;
			if (colName.equals("packqty"))
				return 2;
			if (colName.equals("qty"))
				return 3;
			return -1;
		}

		/**
		 * @see za.co.galdafen.oaf.components.table.ValidatingTableModel#getIndexOf(java.lang.Object)
		 */
		public int getIndexOf(Object item)
		{
			// Linear equals search over the note's items; null and the blank add row both give -1.
			if (item == null)
				return -1;
			for (int i = 0; i < goodsTransferNote.getItemCount(); i++)
			{
				if (item.equals(goodsTransferNote.getItem(i)))
					return i;
			}
			return -1;
		}
	}

	/**
	 * Picks a real editor per column. Its constructor also creates the panel's variantCellEditor
	 * and the inherited dateCellEditor.
	 */
	private class GoodsItemCellEditor extends ValidatingCellEditor
	{
		/**
		 * Name Editor
		 */
		private MedicineNameCellEditor nameEditor;

		private TableCellEditor qtyEditor;

		public GoodsItemCellEditor(ValidatingTableModel tableModel)
		{
			super(tableModel);
			nameEditor = new MedicineNameCellEditor();
			variantCellEditor = new MedicineVariantEditor();
			dateCellEditor = new MonthYearCellEditor();
			// Null shows as an empty field so add-row quantities start blank; any other value is
			// formatted by Utils.doubleToString.
			qtyEditor = new DecimalCellEditor()
			{
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
				{
					if (value == null)
					{
						editor.setText("");
					}
					else
					{
						editor.setText(Utils.doubleToString((Double) value));
					}
					return editor;
				}
			};
		}

		protected TableCellEditor getCellEditor(int row, int column)
		{
			if (table != null)
			{
				// Switches on the model index so the mapping follows the model's columns rather
				// than the view's.
				column = table.convertColumnIndexToModel(column);
			}
			switch (column)
			{
				case 0:
					return nameEditor;
				case 1:
					return variantCellEditor;
				case 2:
					return qtyEditor;
				case 3:
					return qtyEditor;
				default:
					return textCellEditor;
			}
		}

		@Override
		public boolean stopCellEditing()
		{
			// After the base commit, if the model's resetValue() reports true (set when clearing a
			// name deleted a row), the name editor is loaded with the model's old value.
			boolean res = super.stopCellEditing();

			if (table != null)
			{
				int editingColumn = table.getEditingColumn();
				int modelColumn = table.convertColumnIndexToModel(editingColumn);
				if (tableModel.resetValue())
				{
					switch (modelColumn)
					{
						case 0:
							nameEditor.setCellEditorValue(tableModel.getOldValue());
							break;
					}
				}
			}
			return res;
		}
	}

	/**
	 * Upper-case name editor with a name lookup attached. F3 opens a medicine search, and a chosen
	 * medicine's name only replaces the editor text; the edit is not committed.
	 */
	private static class MedicineNameCellEditor extends UppercaseTextCellEditor
	{
		public MedicineNameCellEditor()
		{
			super();
			editor.putClientProperty("infotext", "medicineNameInfoText");
			// Configure the search action
			AbstractAction searchAction = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					MedicineSearchDialog searchDialog = new MedicineSearchDialog();
					searchDialog.setVisible(true);
					// Closing the dialog with no selection leaves the typed text untouched.
					if (searchDialog.getSelection() != null)
					{
						editor.setText(searchDialog.getSelection().getName());
					}
				}
			};
			editor.getActionMap().put("search", searchAction);
			editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "search");
			// Attach the lookup
			MedicineNameLookup.attachMedicineNameLookup(editor, 0, 0, 250, 120);
		}
	}

	/**
	 * Non-static because it reads the panel's tableModel to find the row being edited.
	 */
	private class MedicineVariantEditor extends UppercaseTextCellEditor
	{
		private StockMedicineLookup lookup;

		public MedicineVariantEditor()
		{
			super();
			lookup = StockMedicineLookup.attachChronicMedicineLookup(editor, 0, 0, 460, 120);
		}

		public void setMedicineName(String aValue)
		{
			lookup.setMedicineName(aValue);
		}

		public Medicine getSelectedMedicine()
		{
			return lookup.getSelectedMedicine();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			int rowIndex = row;
			Medicine medicine = null;
			// The lookup always gets the row's product name; its medicine is set only when the
			// cell already holds a variant, so an empty cell starts with no selection.
			if (tableModel.getItemAt(rowIndex).getStockItem() != null)
			{
				medicine = tableModel.getItemAt(rowIndex).getStockItem().getMedicine();
			}
			lookup.setMedicineName(tableModel.getItemAt(rowIndex).getProductName());
			if (value != null)
			{
				lookup.setMedicine(medicine);
			}
			else
			{
				lookup.setMedicine(null);
			}
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}

	/**
	 * initialise must run first: the table model built in getGoodsPanel reads the note's item
	 * count.
	 */
	public GoodsTransferedPanel()
	{
		super();
		initialise();
		// Build the screen
		setLayout(new BorderLayout());
		add(getGoodsInwardPanel(), BorderLayout.NORTH);
		add(getGoodsPanel(), BorderLayout.CENTER);
		// Must follow getGoodsPanel, because getTotalsPanel passes itemTable to TableMirrorLayout
		// and itemTable is created there.
		add(getSouthPanel(), BorderLayout.SOUTH);
		refresh();
	}

	private JPanel getSouthPanel()
	{
		// Built once: the totals row on top and a fixed 80x100 filler below.
		if (fillerPanel == null)
		{
			fillerPanel = new JPanel();
			fillerPanel.setLayout(new BorderLayout());
			fillerPanel.add(getTotalsPanel(), BorderLayout.NORTH);

			JPanel filler = new JPanel();
			filler.setPreferredSize(new Dimension(80, 100));
			fillerPanel.add(filler, BorderLayout.SOUTH);
		}
		return fillerPanel;
	}

	private JPanel getTotalsPanel()
	{
		JPanel totalsPanel = new JPanel();
		// Each label is added with a constraint naming one item table column index from 0 to 3 and
		// a span of 1.
		totalsPanel.setLayout(new TableMirrorLayout(totalsPanel, itemTable));
		ValueLabel lblTotals = new ValueLabel("Totals");
		ValueLabel lblTotalUnits = new ValueLabel();
		ValueLabel lblQty = new ValueLabel();
		ValueLabel lblTotalPrice = new ValueLabel();
		TableMirrorLayout.Constraint constraint0 = new TableMirrorLayout.Constraint();
		constraint0.columnIndex = 0;
		constraint0.colSpan = 1;
		TableMirrorLayout.Constraint constraint1 = new TableMirrorLayout.Constraint();
		constraint1.columnIndex = 1;
		constraint1.colSpan = 1;
		TableMirrorLayout.Constraint constraint2 = new TableMirrorLayout.Constraint();
		constraint2.columnIndex = 2;
		constraint2.colSpan = 1;
		TableMirrorLayout.Constraint constraint3 = new TableMirrorLayout.Constraint();
		constraint3.columnIndex = 3;
		constraint3.colSpan = 1;
		totalsPanel.add(lblTotals, constraint0);
		totalsPanel.add(lblTotalUnits, constraint1);
		totalsPanel.add(lblQty, constraint2);
		totalsPanel.add(lblTotalPrice, constraint3);
		return totalsPanel;
	}

	private JPanel getGoodsPanel()
	{
		if (goodsPanel == null)
		{
			goodsPanel = new JPanel();
			goodsPanel.setLayout(new BorderLayout());
			JScrollPane scrollPane = new JScrollPane(getItemTable());
			goodsPanel.add(scrollPane, BorderLayout.CENTER);
		}
		return goodsPanel;
	}

	private void initialise()
	{
		// getNextTransferNo is called on the new, empty note before it is dated with the current
		// time.
		goodsTransferNote = new GoodsTransferNote();
		goodsTransferNote.getNextTransferNo();
		goodsTransferNote.setTransferDate(new Date());
	}

	/**
	 * This method initializes goodsInwardPanel
	 * 
	 * @return TitledPanel
	 */
	private TitledPanel getGoodsInwardPanel()
	{
		if (goodsInwardPanel == null)
		{
			// Two-row grid: labels in row 0 and their fields in row 1, one grid column per field,
			// each field taking an equal 0.1 share of spare width.
			goodsInwardPanel = new TitledPanel("Goods Outwards");
			goodsInwardPanel.setLayout(new GridBagLayout());

			GridBagConstraints lblSupplier = new GridBagConstraints();
			lblSupplier.gridx = 0;
			lblSupplier.gridy = 0;
			lblSupplier.anchor = GridBagConstraints.WEST;
			lblSupplier.insets = new Insets(0, 0, 0, 1);
			lblSupplier.fill = GridBagConstraints.NONE;
			GridBagConstraints txtSupplier = new GridBagConstraints();
			txtSupplier.gridx = 0;
			txtSupplier.gridy = 1;
			txtSupplier.anchor = GridBagConstraints.WEST;
			txtSupplier.insets = new Insets(0, 0, 0, 1);
			txtSupplier.fill = GridBagConstraints.HORIZONTAL;
			txtSupplier.weightx = 0.1;

			GridBagConstraints lblDueDate = new GridBagConstraints();
			lblDueDate.gridx = 1;
			lblDueDate.gridy = 0;
			lblDueDate.anchor = GridBagConstraints.WEST;
			lblDueDate.insets = new Insets(0, 0, 0, 1);
			lblDueDate.fill = GridBagConstraints.NONE;
			GridBagConstraints txtDueDate = new GridBagConstraints();
			txtDueDate.gridx = 1;
			txtDueDate.gridy = 1;
			txtDueDate.anchor = GridBagConstraints.WEST;
			txtDueDate.insets = new Insets(0, 0, 0, 1);
			txtDueDate.fill = GridBagConstraints.HORIZONTAL;
			txtDueDate.weightx = 0.1;

			GridBagConstraints lblReceiptNo = new GridBagConstraints();
			lblReceiptNo.gridx = 2;
			lblReceiptNo.gridy = 0;
			lblReceiptNo.anchor = GridBagConstraints.WEST;
			lblReceiptNo.insets = new Insets(0, 0, 0, 1);
			lblReceiptNo.fill = GridBagConstraints.NONE;
			GridBagConstraints txtReceiptNo = new GridBagConstraints();
			txtReceiptNo.gridx = 2;
			txtReceiptNo.gridy = 1;
			txtReceiptNo.anchor = GridBagConstraints.WEST;
			txtReceiptNo.insets = new Insets(0, 0, 0, 1);
			txtReceiptNo.fill = GridBagConstraints.HORIZONTAL;
			txtReceiptNo.weightx = 0.1;

			GridBagConstraints lblSpare1 = new GridBagConstraints();
			lblSpare1.gridx = 3;
			lblSpare1.gridy = 0;
			lblSpare1.anchor = GridBagConstraints.WEST;
			lblSpare1.insets = new Insets(0, 0, 0, 1);
			lblSpare1.fill = GridBagConstraints.NONE;
			GridBagConstraints spare1 = new GridBagConstraints();
			spare1.gridx = 3;
			spare1.gridy = 1;
			spare1.anchor = GridBagConstraints.WEST;
			spare1.insets = new Insets(0, 0, 0, 1);
			spare1.fill = GridBagConstraints.HORIZONTAL;
			spare1.weightx = 0.1;

			GridBagConstraints lblSpare2 = new GridBagConstraints();
			lblSpare2.gridx = 4;
			lblSpare2.gridy = 0;
			lblSpare2.anchor = GridBagConstraints.WEST;
			lblSpare2.insets = new Insets(0, 0, 0, 1);
			lblSpare2.fill = GridBagConstraints.NONE;
			GridBagConstraints spare2 = new GridBagConstraints();
			spare2.gridx = 4;
			spare2.gridy = 1;
			spare2.anchor = GridBagConstraints.WEST;
			spare2.insets = new Insets(0, 0, 0, 1);
			spare2.fill = GridBagConstraints.HORIZONTAL;
			spare2.weightx = 0.1;

			goodsInwardPanel.add(new FieldLabel("Supplier"), lblSupplier);
			goodsInwardPanel.add(getSupplierText(), txtSupplier);

			goodsInwardPanel.add(new FieldLabel("Transfer Date"), lblDueDate);
			goodsInwardPanel.add(getDateChooser(), txtDueDate);

			goodsInwardPanel.add(new FieldLabel("Transfer. No."), lblReceiptNo);
			goodsInwardPanel.add(getGoodsReceiptText(), txtReceiptNo);
		}
		return goodsInwardPanel;
	}

	/**
	 * This method initializes itemTable
	 * 
	 * @return JTable
	 */
	private JTable getItemTable()
	{
		if (itemTable == null)
		{
			// tableModel is assigned here, so tableModel, itemCellEditor and variantCellEditor
			// exist only after this first call.
			itemTable = new MesTable((tableModel = new GoodsItemTableModel()));
			itemTable.setColumnSelectionAllowed(false);
			itemTable.setRowSelectionAllowed(false);
			itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			itemTable.getTableHeader().setReorderingAllowed(false);
			itemCellEditor = new GoodsItemCellEditor(tableModel);
			// One ValidatingCellEditor serves String, Double and Date cells and picks the real
			// editor per column.
			itemTable.setCellEditor(itemCellEditor);
			itemTable.setDefaultEditor(String.class, itemCellEditor);
			itemTable.setDefaultEditor(Double.class, itemCellEditor);
			itemTable.setDefaultEditor(java.util.Date.class, itemCellEditor);
			itemTable.setDefaultRenderer(java.util.Date.class, new DateCellRenderer(za.co.galdafen.utils.Utils.getDefaultDateFormatPattern()));

			itemTable.setDefaultRenderer(Double.class, new DecimalCellRenderer()
			{
				// Integers print without decimals, other numbers use the renderer's default
				// format, and anything else prints its text or blank for null.
				protected void setValue(Object value)
				{
					if (value instanceof Integer)
					{
						setText(value.toString());
						return;
					}
					else if (value instanceof Number)
					{
						super.setValue(value);
					}
					else
					{
						this.setText((value == null) ? "" : value.toString());
					}
				}
			});

			DecimalCellRenderer unitPriceRenderer = new DecimalCellRenderer(Strings.getString("DecimalCellRenderer.Pattern"));
			// Column 3 (qty) uses the pattern from the resource strings instead of the default
			// Double renderer.
			itemTable.getColumnModel().getColumn(3).setCellRenderer(unitPriceRenderer);

			for (int i = 0; i < colWidths.length; i++)
			{
				itemTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
			}

		}
		return itemTable;
	}

	/**
	 * This method initializes goodsReceiptText
	 * 
	 * @return JTextField
	 */
	private JTextField getGoodsReceiptText()
	{
		// Read-only and unfocusable; its text is set from the note in updateFieldsFromModel.
		if (goodsTransferNo == null)
		{
			goodsTransferNo = new JTextField(12);
			goodsTransferNo.setDocument(new NumberDocument(12));
			goodsTransferNo.setHorizontalAlignment(JTextField.CENTER);
			goodsTransferNo.setEditable(false);
			goodsTransferNo.setFocusable(false);
		}
		return goodsTransferNo;
	}

	/**
	 * This method initializes dateChooser
	 * 
	 * @return JDateChooser
	 */
	private JDateChooser getDateChooser()
	{
		if (dateChooser == null)
		{
			dateChooser = new JDateChooser();
			// Selectable dates run from 1 January 2000 up to the moment the chooser is created;
			// the chooser is registered for validation under goodsTransferNote.date.
			dateChooser.setMinSelectableDate(new GregorianCalendar(2000, 0, 1).getTime());
			dateChooser.setMaxSelectableDate(new Date());
			dateChooser.setDateFormatString("dd/MM/yyyy");
			dateChooser.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			initializeValidatingComponent(dateChooser, "goodsTransferNote.date", false);
		}
		return dateChooser;
	}

	/**
	 * This method initializes supplier
	 * 
	 * @return JTextField
	 */
	private JTextField getSupplierText()
	{
		if (supplierText == null)
		{
			supplierText = new JTextField(30);
			supplierText.setDocument(new UppercaseDocument(30));
			// Names are forced to upper case with a 30-character limit, with a supplier name
			// lookup attached, and registered under goodsTransferNote.supplier.
			SupplierNameLookup.attach(supplierText, 0, 0, 300, 100);
			initializeValidatingComponent(supplierText, "goodsTransferNote.supplier", false);
		}
		return supplierText;
	}

	protected void calcTotals()
	{
		// Starts from zero on every call, so it can safely follow any edit.
		totalPrice = 0d;
		for (int i = 0; i < goodsTransferNote.getItemCount(); i++)
		{
			item = goodsTransferNote.getItem(i);
			totalPrice += item.getPrice();
		}
	}

	protected void updateFieldsFromModel()
	{
		// The transfer number is turned into text by concatenating it with an empty string.
		supplierText.setText(getSupplier() == null ? "" : getSupplier().getSupplierName());
		dateChooser.setDate(goodsTransferNote.getTransferDate());
		goodsTransferNo.setText(goodsTransferNote.getTransferNumber() + "");

		calcTotals();
		tableModel.fireTableDataChanged();
	}

	public void updateModelFromFields()
	{
		if (goodsTransferNote != null)
		{
			// A name that matches no supplier is offered for creation only while the supplier
			// field has focus and no dialog is showing. Otherwise the note's supplier becomes
			// null.
			String supplierString = supplierText.getText().trim();
			Supplier aSupplier = null;
			if (supplierString != null && supplierString.trim().length() > 0)
			{
				aSupplier = Supplier.getSupplier(supplierString);
				if (supplierText.hasFocus())
				{
					if (aSupplier == null)
					{
						if (supplierDetailsDialog == null || !supplierDetailsDialog.isVisible())
						{
							aSupplier = new Supplier();
							aSupplier.setSupplierName(supplierString);
							supplierDetailsDialog = new SupplierDetailsDialog(aSupplier, true);
							supplierDetailsDialog.setVisible(true);
							// Cancelled gives no supplier; confirmed writes the new supplier and
							// puts its stored name back into the field.
							if (supplierDetailsDialog.isCancelled())
							{
								aSupplier = null;
								supplierDetailsDialog.setVisible(false);
							}
							else if (supplierDetailsDialog.getSupplier() != null)
							{
								aSupplier = supplierDetailsDialog.getSupplier();
								aSupplier.write();
								supplierText.setText(aSupplier.getSupplierName());
								supplierDetailsDialog.setVisible(false);
							}
						}
					}
				}
			}
			setSupplier(aSupplier);
			if (dateChooser != null)
			{
				dateChooser.validate();
				// With no valid date, the editor's raw text is stripped of slashes. If exactly
				// eight characters remain, they are split 2/2/4 and rejoined with slashes for
				// Utils.stringToDate.
				if (dateChooser.getDate() == null || !dateChooser.isValid())
				{
					String dChooserText = ((JTextFieldDateEditor) dateChooser.getDateEditor().getUiComponent()).getText().trim();
					dChooserText = dChooserText.replaceAll("/", "");
					if (dChooserText.length() == 8)
					{
						String dString = dChooserText.substring(0, 2) + "/" + dChooserText.substring(2, 4) + "/" + dChooserText.substring(4, 8);
						try
						{
							dateChooser.setDate(Utils.stringToDate(dString));
							dateChooser.validate();
						}
						catch (ParseException e)
						{
							// TODO need to give some sort of feedback here
						}
					}
				}
				// The note gets whatever the chooser now holds, which may be null.
				goodsTransferNote.setTransferDate(dateChooser.getDate());
			}
		}
	}

	public ValidationResult validateModel()
	{
		return (validateModel(false));
	}

	/**
	 * Re-registers the per-item keys before validating the note, since rows may have been added or
	 * removed since the last call.
	 */
	public ValidationResult validateModel(boolean ui)
	{
		initializeValidatingTable();
		return goodsTransferNote == null ? super.validateModel() : goodsTransferNote.validate();
	}

	/**
	 * Registers the validation keys of every line item's cells with the item table.
	 */
	private void initializeValidatingTable()
	{
		if (goodsTransferNote != null)
		{
			// Each key joins a column stem with the item's hashCode. The add row gets no keys and
			// no qty key is built.
			ArrayList colNames = new ArrayList();
			for (int i = 0; i < goodsTransferNote.getItemCount(); i++)
			{
				colNames.add(new String("goodsTransferNote.goods" + goodsTransferNote.getItem(i).hashCode()));
				colNames.add(new String("goodsTransferNote.variant" + goodsTransferNote.getItem(i).hashCode()));
				colNames.add(new String("goodsTransferNote.packqty" + goodsTransferNote.getItem(i).hashCode()));
			}
			Object[] cols = new Object[colNames.size()];
			colNames.toArray(cols);
			initializeValidatingComponent(itemTable, cols, false);
		}
	}

	public void activate()
	{
		// Focus goes to the supplier field while it is empty, otherwise to the item table.
		if (supplierText.getText() == null || supplierText.getText().length() < 1)
		{
			supplierText.requestFocus();
		}
		else
		{
			itemTable.requestFocus();
		}
	}

	/**
	 * Reads through to the note, so this fails if the note is null.
	 */
	public Supplier getSupplier()
	{
		return goodsTransferNote.getSupplier();
	}

	public void setSupplier(Supplier supplier)
	{
		goodsTransferNote.setSupplier(supplier);
	}

	/**
	 * Returns the live note, not a copy, so callers see and change the panel's state.
	 */
	GoodsTransferNote getGoodsTransferNote()
	{
		return goodsTransferNote;
	}
}
