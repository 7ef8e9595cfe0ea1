/*
 * Shows an editable table of stock transactions, with one row per stock item and a trailing blank
 * row for entering a new item. Typing a medicine name in the blank row looks up the medicine and
 * its stock item, seeds the row's counts from the stored item and appends the row. Edits to packs,
 * loose, min, max and reason are written into that row's transaction, and validation runs again
 * afterwards. Validation registers per-cell keys built from each transaction's hashCode before
 * delegating to SetStockTranValidation. commitChanges then writes each row's stock item together
 * with an adjustment transaction for the difference between the counted quantity and the quantity
 * on hand.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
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
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineLookup;
import za.co.galdafen.dispensing.ui.MedicineNameLookup;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.stock.SetStockTranValidation;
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

public class SetStockPanel extends DefaultValidatingPanel {

	private JTable				itemTable;
	private StockItemTableModel	tableModel;
	private MedicineVariantEditor variantCellEditor;
	private AdjustmentCellEditor itemCellEditor;
	private SetStockTranValidation trnValidation = new SetStockTranValidation();
	
	/**
	 * Preferred widths for the eight model columns, in column order; getItemTable applies them by
	 * index.
	 */
	private static final int	colWidths[]	= { 150, 87, 40, 50, 50, 50, 50, 104};

	public SetStockPanel() {
		setLayout( new GridLayout( 1, 0 ) );
		JPanel borderPanel = new JPanel();
		borderPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
		borderPanel.setLayout( new BorderLayout( 3, 3 ) );
		// Builds the table, the model and the editors, including variantCellEditor, so it must run
		// before itemTable is added below.
		getItemTable();
		borderPanel.add( new JScrollPane( itemTable ), BorderLayout.CENTER );
		add( borderPanel );
		refresh();
	}

	/**
	 * Builds the table on the first call only; later calls return the same instance, and
	 * tableModel and the editor fields stay null until that first call.
	 */
	private JTable getItemTable() {
		if( itemTable == null ) {
			tableModel = new StockItemTableModel();
			itemTable = new MesTable( tableModel );
			itemTable.setColumnSelectionAllowed( false );
			itemTable.getTableHeader().setReorderingAllowed( false );
			itemTable.setRowSelectionAllowed( false );
			itemTable.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
			itemCellEditor = new AdjustmentCellEditor(tableModel);
			// One AdjustmentCellEditor serves every column class, and it chooses the real editor
			// per column in getCellEditor.
			itemTable.setCellEditor( itemCellEditor );
			itemTable.setDefaultEditor(String.class, itemCellEditor);
			itemTable.setDefaultEditor(Double.class, itemCellEditor);
			itemTable.setDefaultEditor(Integer.class, itemCellEditor);
			// Integers show as plain text, other Numbers are formatted by DecimalCellRenderer,
			// null shows as empty, and anything else shows through toString.
			itemTable.setDefaultRenderer( Double.class, new DecimalCellRenderer() {
				@SuppressWarnings( "unqualified-field-access" )
				@Override
				protected void setValue( Object value ) {
					if( value instanceof Integer ) {
						setText( value.toString() );
					} else if( value instanceof Number ) {
						super.setValue( value );
					} else {
						setText( value == null ? "" : value.toString() );
					}
				}
			} );
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_PRODNAME).setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				}
			});
			// A single renderer instance is shared by the five numeric columns.
			DecimalCellRenderer r = new DecimalCellRenderer();
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_PACKS).setCellRenderer(r);
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_LOOSE).setCellRenderer(r);
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_QTY).setCellRenderer(r);
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_MIN).setCellRenderer(r);
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_MAX).setCellRenderer(r);
			// The reason column's model value is the reason id; this renderer replaces the
			// displayed text with the transaction's reason description, and shows nothing for the
			// blank entry row because getTransactionAt returns null there.
			DefaultTableCellRenderer r2 = new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					
					StockTransaction stockTran = tableModel.getTransactionAt(row);
					
					this.setText(stockTran == null ? null : stockTran.getReasonDescription());
					this.setHorizontalAlignment(SwingConstants.CENTER);
					
					return ret;
				}
			};
			itemTable.getColumnModel().getColumn(StockItemTableModel.COLUMN_REASON).setCellRenderer(r2);
			// Widths are set by model index, which works because column reordering is turned off
			// above.
			for( int i = 0; i < colWidths.length; i++ ) {
				itemTable.getColumnModel().getColumn( i ).setPreferredWidth( colWidths[i] );
			}
		}
		return itemTable;
	}

	/**
	 * Nothing needs copying, because setCellValue writes each edit straight into the row's
	 * transaction.
	 */
	public void updateModelFromFields() {
		return;
	}
	
	/**
	 * Validates each transaction in the table, keyed per cell.
	 */
	@Override
	public ValidationResult validateModel() {
		// The cell keys are rebuilt on every call so they match the current rows;
		// super.validateModel is used only if trnValidation is null.
		initializeValidatingTable();
		return trnValidation == null ? super.validateModel() : trnValidation.validate();
	}
	
	/**
	 * Hands the model's own transaction list to trnValidation and registers seven keys per
	 * transaction, in the form "trnValidation." plus a property name plus the transaction's
	 * hashCode. For example, two rows give 14 keys. No "qty" key is registered, which matches the
	 * quantity column not being editable.
	 */
	private void initializeValidatingTable() {
		trnValidation.setArrayList(tableModel.getTransactionList());
		ArrayList<String> aList = new ArrayList<String>();
		for (int i = 0; i < trnValidation.getSize(); i++) {
			aList.add(new String("trnValidation.goods" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.variant" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.min" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.max" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.reason" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.packs" + trnValidation.getStockTransaction(i).hashCode()));
			aList.add(new String("trnValidation.loose" + trnValidation.getStockTransaction(i).hashCode()));
		}
		Object[] stringArray = new Object[aList.size()];
		aList.toArray(stringArray);
		this.initializeValidatingComponent(itemTable, stringArray, false);
	}
	
	/**
	 * Holds the committed rows in transactions, plus one newItem placeholder that is not in the
	 * list. The row count is the list size plus one, and the last row is the entry row.
	 */
	private class StockItemTableModel extends ValidatingTableModel {
		
		private static final int COLUMN_PRODNAME = 0;
		private static final int COLUMN_VARIANT = 1;
		private static final int COLUMN_PACKS = 2;
		private static final int COLUMN_LOOSE = 3;
		private static final int COLUMN_QTY = 4;
		private static final int COLUMN_MIN = 5;
		private static final int COLUMN_MAX = 6;
		private static final int COLUMN_REASON = 7;

		private final String[] colNames = {"Stock Item", "Variant", "Packs", Strings.getString("loose"), Strings.getString("Qty"), Strings.getString("Min"), Strings.getString("Max"), Strings.getString("Type")};
		private ArrayList<StockTransaction> transactions = new ArrayList<StockTransaction>();
		/**
		 * The transaction behind the entry row; it is replaced with a fresh StockTransaction(0)
		 * whenever an entry-row edit starts or the placeholder moves into the list.
		 */
		private StockTransaction newItem;

		public StockItemTableModel() {
			createNewItem();
		}

		private void createNewItem() {
			newItem = new StockTransaction(0);
		}

		public StockTransaction getTransactionAt(int rowIndex) {
			// Returns null for the entry row and for any index out of range, which the reason
			// renderer relies on.
			return transactions != null && rowIndex >= 0 && rowIndex < transactions.size() ? transactions.get(rowIndex) : null;
		}
		
		@Override
		public int getColumnCount() {
			return 8;
		}

		@Override
		public int getRowCount() {
			return transactions.size() + 1;
		}

		@Override
		public String getColumnName( int col ) {
			return colNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			
			// The entry row reads as empty in every column.
			if(row >= transactions.size()) {
				return null;
			}
			
			StockTransaction tran = transactions.get(row);
			String strValue = null;
			
			try {
				switch(col) {
				case COLUMN_PRODNAME:
					strValue = tran.getProductName();
					break;
				case COLUMN_VARIANT:
					strValue = this.getVariantName(tran);
					break;
				case COLUMN_PACKS:
					// NaN marks "no value" and is returned as null, so the cell shows blank; for
					// example, an item with no stored stock item has NaN counts after
					// setStockItem.
					return Double.isNaN(tran.getPacks()) ? null : tran.getPacks();
				case COLUMN_LOOSE:
					return Double.isNaN(tran.getLoose()) ? null : tran.getLoose();
				case COLUMN_QTY:
					double qty = tran.getQuantity();
					return Double.isNaN(qty) ? null : qty;
				case COLUMN_MIN:
					return (tran == newItem || Double.isNaN(tran.getMinStockLevel()) ? null : new Double(tran.getMinStockLevel()));
				case COLUMN_MAX:
					return (tran == newItem || Double.isNaN(tran.getMaxStockLevel()) ? null : new Double(tran.getMaxStockLevel()));
				case COLUMN_REASON:
					// Returns the raw reason id; the renderer turns it into the description.
					return (tran == newItem ? null : tran.getReasonId());
				}
			} catch(Exception e) {
				// A failing getter is logged and the cell shows empty instead of breaking table
				// painting.
				LogUtils.logException(e);
				GaldaFen.getLogger(this).warning(e.getLocalizedMessage());
				return null;
			}
			return strValue;
		}

		private String getVariantName(StockTransaction tran) {
			return tran.getVariantName();
		}
		@Override
		public boolean isCellEditable(int row, int col) {
			// On the entry row only the product name can be edited; on other rows every column
			// except the quantity can be edited.
			if( row >= transactions.size() ) return col == COLUMN_PRODNAME;
			switch( col ) {
				case COLUMN_QTY:
					return false;
				default:
					return true;
			}
		}

		@Override
		public Class<?> getColumnClass( int col ) {
			switch( col ) {
				case COLUMN_REASON:
					return Integer.class;
				default:
					return String.class;
			}
		}

		@Override
		public boolean setCellValue( Object value, int row, int col ) {
			// An edit on the entry row always starts from a fresh placeholder.
			StockTransaction tran = row < transactions.size() ? transactions.get( row ) : null;
			if(tran == null) {
				createNewItem();
				tran = newItem;
			}
			try {
				switch(col) {
				case COLUMN_PRODNAME:
					// A null value fails at toString and is handled by the catch below, which
					// shows the error and returns false.
					return setMedicineName(value.toString(), row, tran);
				case COLUMN_VARIANT:
					return setVariant(value.toString(), row, tran);
				case COLUMN_PACKS:
					// A cleared cell (null) becomes NaN; any non-null value must be a Double.
					return setPacks(value == null ? Double.NaN: (Double)value, row, tran);
				case COLUMN_LOOSE:
					return setLoose(value == null ? Double.NaN: (Double)value, row, tran);
				case COLUMN_MIN:
					return setMinStock(value == null ? Double.NaN: (Double)value, row, tran);
				case COLUMN_MAX:
					return setMaxStock(value == null ? Double.NaN: (Double)value, row, tran);
				case COLUMN_REASON:
					// The value is the Integer key that TypeCellEditor returns.
					return setType((Integer)value, tran);
				}
			} catch (Exception e) {
				GaldaFen.showException(e);
				return false;
			}
			// Reached only by columns with no case above, because every handled case returns.
			fireTableCellUpdated(row, col);
			return true;
		}

		/**
		 * Looks up the medicine by the trimmed name and, if one is found, uses its stored name and
		 * attaches its stock item. A non-empty name on the entry row appends that row and starts a
		 * new placeholder. The name is then passed to the variant editor so its lookup is
		 * narrowed.
		 */
		private boolean setMedicineName( String name, int row, StockTransaction tran2 ) throws CacheException {
			name = name.trim();
			Medicine med = Medicine.getMedicine(name);
			if(med != null) {
				name = med.getName();
				setStockItem(tran2, med, StockItem.getStockItem(med.getCode()));
			}
			if( name.length() == 0 ) {
				// an empty name removes an existing row and resets the editor
				int idx = row;
				if(tran2 != newItem) {
					transactions.remove(tran2);
					fireTableRowsDeleted(idx, idx + 1);
					// After the removal, the value now at idx (the next row's name, or null for
					// the entry row) is kept in oldValue and resetValue is flagged.
					// AdjustmentCellEditor.stopCellEditing reads these to reset the name editor's
					// text.
					oldValue = getValueAt(idx, COLUMN_PRODNAME);
					resetValue = true;
					return true;
				} else {
					tran2.setProductName( name );
					return true;
				}
			}
			// The placeholder is added before createNewItem, so the list keeps this object while
			// newItem points to a fresh one.
			if( tran2 == newItem ) {
				transactions.add(tran2);
				createNewItem();
				fireTableRowsInserted(row, row);
			}
			tran2.setProductName( name );
			variantCellEditor.setMedicineName(name);
			validateModel();
			return true;
		}
			
		/**
		 * The typed text is not used; the stock item comes from the medicine selected in the
		 * variant lookup, and a null selection passes a null code to getStockItem.
		 */
		private boolean setVariant( String txt, int row, StockTransaction tran2 ) throws CacheException {
			Medicine med = variantCellEditor.getSelectedMedicine();
			setStockItem(tran2, med, StockItem.getStockItem(med == null ? null: med.getCode()));
			validateModel();
			return true;
		}

		/**
		 * Handles three cases. With no stored item, the medicine is wrapped in a new StockItem and
		 * quantity, loose, min and max are set to NaN. If the transaction had no item yet, or its
		 * quantity is NaN, the counts are seeded from stock, and max is copied only if the stored
		 * max is above 0. For example, on hand 12, min 5, max 0 gives quantity 12, loose 12, min 5
		 * and leaves max unchanged. Otherwise the existing counts are kept and only the item is
		 * swapped.
		 */
		private void setStockItem(StockTransaction tran2, Medicine med, StockItem item) {
			StockItem stockItem = item;
			if(stockItem == null) {
				stockItem = new StockItem(med);
				tran2.setStockItem(stockItem);
				tran2.setQuantity(Double.NaN);
				tran2.setLoose(Double.NaN);
				tran2.setMinStockLevel(Double.NaN);
				tran2.setMaxStockLevel(Double.NaN);
			} else if(tran2.getStockItem() == null) {
				tran2.setStockItem(stockItem);
				tran2.setQuantity(stockItem.getQuantityOnHand());
				tran2.setLoose(tran2.getQuantity());
				tran2.setMinStockLevel(stockItem.getMinStockLevel());
				if(stockItem.getMaxStockLevel() > 0) {
					tran2.setMaxStockLevel(stockItem.getMaxStockLevel());
				}
			} else if(Double.isNaN(tran2.getQuantity())) {
				tran2.setQuantity(stockItem.getQuantityOnHand());
				tran2.setLoose(tran2.getQuantity());
				tran2.setMinStockLevel(stockItem.getMinStockLevel());
				if(stockItem.getMaxStockLevel() > 0) {
					tran2.setMaxStockLevel(stockItem.getMaxStockLevel());
				}
			}
			tran2.setStockItem( stockItem );

		}

		private boolean setPacks( double packs, int row, StockTransaction tran2 ) throws Exception {
			tran2.setPacks( packs );
			// The whole row is repainted rather than one cell.
			fireTableRowsUpdated(row, row);
			validateModel();
			return true;
		}
		
		private boolean setMaxStock( double quantity, int row, StockTransaction tran2 ) throws Exception {
			tran2.setMaxStockLevel( quantity );
			validateModel();
			return true;
		}

		private boolean setLoose( double loose, int row, StockTransaction tran2 ) throws Exception {
			tran2.setLoose( loose );
			fireTableRowsUpdated(row, row);
			validateModel();
			return true;
		}

		private boolean setMinStock( double quantity, int row, StockTransaction tran2 ) throws Exception {
			tran2.setMinStockLevel( quantity );
			validateModel();
			return true;
		}

		private boolean setType( Integer typeDescription, StockTransaction tran2 ) {
			// A null reason leaves the stored reason id unchanged, but validation still runs.
			if(tran2 != null && typeDescription != null) {
				tran2.setReasonId(typeDescription.intValue());
			}
			validateModel();
			return true;
		}

		/**
		 * Maps a validation property name to its column index.
		 */
		public int getColumnIndex(String propName) {
			// Maps the property names used in the validation keys to model columns; null or an
			// unknown name gives -1.
			if( propName == null) {
				return -1; }
			if( propName.equals( "goods" )) {
				return COLUMN_PRODNAME; }
			if( propName.equals( "variant" )) {
				return COLUMN_VARIANT; }
			if( propName.equals( "packs")) {
				return COLUMN_PACKS; }
			if(propName.equals("loose")) {
				return COLUMN_LOOSE; }
			if(propName.equals("qty")) {
				return COLUMN_QTY; }
			if( propName.equals( "min" )) {
				return COLUMN_MIN; }
			if( propName.equals( "max" )) {
				return COLUMN_MAX; }
			if( propName.equals( "reason" )) {
				return COLUMN_REASON; }
			return -1;
		}
		
		public int getIndexOf(Object o) {
			if( o == null) {
				return -1; }
			int counter = 0;
			// Compares with equals and returns the list position; the entry placeholder is not in
			// the list, so it gives -1.
			for (StockTransaction stockTransaction1 : transactions) {
				if (o.equals(stockTransaction1)) {
					return counter; }
				counter++;
			}
			return -1;
		}
		
		public ArrayList<StockTransaction> getTransactionList() {
			// Returns the live list, not a copy, and both validation and commitChanges iterate it.
			return this.transactions;
		}

	}

	/**
	 * Single table editor that dispatches by model column to the name, variant, decimal or reason
	 * editor. Its constructor also creates the panel's variantCellEditor, which setMedicineName
	 * relies on.
	 */
	private class AdjustmentCellEditor extends ValidatingCellEditor {

		private MedicineNameCellEditor nameEditor;
		private TableCellEditor qtyEditor;
		private TypeCellEditor typeEditor;

		public AdjustmentCellEditor(ValidatingTableModel tableModel) {
			super( tableModel );
			nameEditor = new MedicineNameCellEditor();
			variantCellEditor = new MedicineVariantEditor();
			typeEditor = new TypeCellEditor();
			// Shows null as empty and a Double through Utils.doubleToString; any other non-null
			// value fails the cast.
			qtyEditor = new DecimalCellEditor() {
				@Override
				public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
					if( value == null ) {
						editor.setText( "" );
					} else {
						editor.setText( Utils.doubleToString( ( (Double) value ).doubleValue() ) );
					}
					return editor;
				}
			};
		}

		@Override
		protected TableCellEditor getCellEditor( int row, int col ) {
			if(table != null) {
				// Converts the view column to a model index so the switch can use the model's
				// column constants.
				col = table.convertColumnIndexToModel(col);
			}
			switch( col ) {
				case StockItemTableModel.COLUMN_PRODNAME:
					return nameEditor;
				case StockItemTableModel.COLUMN_VARIANT:
					return variantCellEditor;
				case StockItemTableModel.COLUMN_PACKS:
					return qtyEditor;
				case StockItemTableModel.COLUMN_LOOSE:
					return qtyEditor;
				case StockItemTableModel.COLUMN_QTY:
					return textCellEditor;
				case StockItemTableModel.COLUMN_MIN:
					return qtyEditor;
				case StockItemTableModel.COLUMN_MAX:
					return qtyEditor;
				case StockItemTableModel.COLUMN_REASON:
					return typeEditor;
				default:
					return textCellEditor;
			}
		}
		
		@Override
		public boolean stopCellEditing() {
			// Once the superclass has stopped editing, and if the model flagged a reset because a
			// row was removed by clearing its name, the remembered value is put back into the name
			// editor.
			boolean stopped = super.stopCellEditing();
			if(table != null) {
				int rawCol = table.getEditingColumn();
				int col = table.convertColumnIndexToModel(rawCol);
				
				if( tableModel.resetValue()) {
					switch( col ) {
					case StockItemTableModel.COLUMN_PRODNAME:
						nameEditor.setCellEditorValue(tableModel.getOldValue());
						break;
					}
				}
			}
			return stopped;
		}

	}

	/**
	 * Text editor for medicine names. F3 opens MedicineSearchDialog and copies the chosen name
	 * into the field, and a name lookup is attached to the same field.
	 */
	private static class MedicineNameCellEditor extends UppercaseTextCellEditor {
		
		public MedicineNameCellEditor() {
			editor.putClientProperty( "infotext", "medicineNameInfoText" );
			AbstractAction search = new AbstractAction() {
				@Override
				public void actionPerformed( ActionEvent evt ) {
					MedicineSearchDialog dlg = new MedicineSearchDialog();
					dlg.setVisible( true );
					if( dlg.getSelection() != null ) {
						editor.setText( dlg.getSelection().getName() );
					}
				}
			};
			editor.getActionMap().put( "search", search );
			editor.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), "search" );
			MedicineNameLookup.attachMedicineNameLookup( editor, 0, 0, 250, 150 );
		}
	}

	private static class TypeCellEditor extends UppercaseTextCellEditor {
		/**
		 * Backed by the cached "STOCK_ADJ_REASON" lookup. The field initialiser runs before the
		 * constructor body, so lkup already exists when setFixedList is called.
		 */
		private CachedLookup lkup = (CachedLookup) Lookups.attachCachedLookup( "STOCK_ADJ_REASON", editor, "DESCRIPTION, ID", 0, 0, 0, 105, 0 );

		@Override
		public Object getCellEditorValue() {
			// Returns the selected key, which the model stores as the reason id, rather than the
			// displayed text.
			return lkup.getSelectedObjectKey();
		}

		@Override
		public void setCellEditorValue( Object value ) {
			// Selects the lookup entry by its key and shows that entry's text in the field.
			lkup.selectItem( value );
			super.setCellEditorValue( lkup.getSelectedText() );
		}

		public TypeCellEditor() {
			lkup.setFixedList( true );
		}
	}
		
	/**
	 * Editor for choosing the medicine variant. When editing starts, it narrows its
	 * chronic-medicine lookup to the row's product name and preselects the row's current medicine.
	 */
	private class MedicineVariantEditor extends UppercaseTextCellEditor {
		
		private MedicineLookup lkup;
		
		public MedicineVariantEditor() {
			lkup = MedicineLookup.attachChronicMedicineLookup( editor, 0, 0, 405, 145 );
		}
		
		public void setMedicineName(String medicine) {
			lkup.setMedicineName(medicine);
		}
		
		public Medicine getSelectedMedicine() {
			return lkup.getSelectedMedicine();
		}
		
		@Override 
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// Direct indexing works because the variant cell is editable only on rows in the list,
			// never on the entry row.
			StockTransaction tran = tableModel.transactions.get(row);
			lkup.setMedicineName(tran.getProductName());
			// A medicine is preselected only when the cell has a value and the row has a stock
			// item; otherwise the selection is cleared.
			if(value != null && tran.getStockItem() != null) {
				lkup.setMedicine(tran.getStockItem().getMedicine());
			} else {
				lkup.setMedicine(null);
			}
			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	}
	

	
	/**
	 * For each row, copies the min and max onto the stock item unless they are NaN. It then builds
	 * an adjustment of the same type, whose quantity is the counted quantity minus the quantity on
	 * hand, rounded to 3 decimals; for example, 10 counted against 12.5 on hand gives -2.5. The
	 * stock item is written before the adjustment, and each row is committed on its own, so a
	 * failure on a later row leaves the earlier rows written.
	 */
	public boolean commitChanges(Connection conn) throws ValidationException, IOException, SQLException {
		for(StockTransaction stockTran : tableModel.transactions) {
			if(!Double.isNaN(stockTran.getMinStockLevel())) {
				stockTran.getStockItem().setMinStockLevel(stockTran.getMinStockLevel());
			}
			if(!Double.isNaN(stockTran.getMaxStockLevel())) {
				stockTran.getStockItem().setMaxStockLevel(stockTran.getMaxStockLevel());
			}
			StockTransaction adjust = new StockTransaction(stockTran.getType());
			adjust.setStockItem(stockTran.getStockItem());
			adjust.setQuantity(Utils.roundValue(stockTran.getQuantity() - stockTran.getStockItem().getQuantityOnHand(), 3));
			adjust.setReasonId(stockTran.getReasonId());
			adjust.setMinStockLevel(stockTran.getMinStockLevel());
			adjust.setMaxStockLevel(stockTran.getMaxStockLevel());
			adjust.setBatchNumber(stockTran.getBatchNumber());
			adjust.setExpiryDate(stockTran.getExpiryDate());
			adjust.setReference(stockTran.getReference());
			stockTran.getStockItem().write(conn);
			adjust.write(conn);
			conn.commit();
		}
		
		return true;
	}

	/**
	 * Focuses the table and, when a stock code is given and found, appends a prefilled row with
	 * reason 0 and min and max from the item. Unlike setStockItem, the max is copied here even
	 * when it is 0; a cache failure is shown as an error.
	 */
	public void activate(String stockCode, int col) {
		itemTable.requestFocus();
		if(stockCode != null) {
			try {
				StockItem item = StockItem.getStockItem(stockCode);
				if(item != null) {
					StockTransaction tran = new StockTransaction(0);
					tran.setStockItem(item);
					tran.setReasonId(0);
					tran.setMinStockLevel(item.getMinStockLevel());
					tran.setMaxStockLevel(item.getMaxStockLevel());
					// The count starts at the quantity on hand, as for an item chosen in the table.
					tran.setQuantity(item.getQuantityOnHand());
					tran.setLoose(tran.getQuantity());
					int row = tableModel.transactions.size();
					tableModel.transactions.add(tran);
					tableModel.fireTableRowsInserted(row, row);
				}
			} catch (CacheException e) {
				GaldaFen.showError("Failed to set selected item: " + e.getLocalizedMessage());
			}
		}
		
	}

}
