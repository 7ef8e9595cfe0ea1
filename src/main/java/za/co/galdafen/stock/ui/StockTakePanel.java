/*
 * Shows a stock take's line items in a seven-column table. Only the packs and loose columns (2 and
 * 3) can be edited; the on-hand, actual and variance columns are read back from each
 * StockTakeLineItem. The inner table model reads and writes the items of the panel's stockTake
 * field, so setStockTake followed by refresh swaps the whole table. ItemCellEditor sends the two
 * editable columns to a decimal editor. Pressing space while editing runs autoFillCell, which
 * writes the item's quantity into loose, zeroes packs and moves to the next row.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.stock.StockTake;
import za.co.galdafen.stock.StockTakeLineItem;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Panel showing the line items of a stock take in an editable table.
 * <p>
 *
 */
public class StockTakePanel extends JPanel {
  
  /**
   * Background for the packs, loose and variance columns, so the cells the user fills in and their
   * result stand out from the rest.
   */
  private static final Color HILITE_COLOR = new Color(241,248,255);
  
  /**
   * Key shared by the table's action map and input map; getItemTable binds the space keystroke to
   * it.
   */
  private static final String AUTO_FILL_ACTION = "autoFill";
  public static final int CHRONIC_MEDICINES = 1;
  
  private MesTable itemTable;
  private StockTakeTableModel tableModel;
  private StockTake stockTake;
  /**
   * Kept as a field so autoFillCell can push a value into the open decimal editor.
   */
  private ItemCellEditor itemCellEditor;
  
  /**
   * Preferred widths by column index, applied in order to the model's seven columns; the name
   * column gets the most room.
   */
  private static final int[] colWidths =  new int[] {250, 60, 55, 55, 55, 55, 55};

  public StockTakePanel(StockTake stockTake) {
    this.stockTake = stockTake;
    
    setLayout(new GridLayout(1, 0));
    
    JPanel tablePanel = new JPanel();
    tablePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    tablePanel.setLayout(new BorderLayout(3, 3));
    
    // getItemTable must run before refresh, because it creates tableModel, which refresh fires on.
    tablePanel.add(new JScrollPane(getItemTable()), BorderLayout.CENTER);
    add(tablePanel);
    
    refresh();
  }

  /**
   * Builds the table once and caches it; later calls return the same instance. The model is
   * assigned inside the MesTable constructor call, so the table, tableModel and itemCellEditor all
   * share one model.
   */
  private MesTable getItemTable() {
    if(itemTable == null) {
      itemTable = new MesTable(tableModel = new StockTakeTableModel());
      itemTable.setColumnSelectionAllowed(false);
      itemTable.setRowSelectionAllowed(false);
      itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      
      // The action asks the model for a follow-up action and runs it with the same event. A null
      // result (nothing being edited, or a column other than packs or loose) does nothing.
      itemTable.getActionMap().put(AUTO_FILL_ACTION, new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          Action action = null;
    
          if((action = autoFillCell()) != null) {
            action.actionPerformed(e);
          }
        }
      });
      
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the space key fire while focus is in the cell
      // editor's component inside the table, not only on the table itself.
      itemTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), AUTO_FILL_ACTION);
      
      itemCellEditor = new ItemCellEditor(tableModel);
      
      // One editor serves both column classes and picks the decimal or text editor per column in
      // getCellEditor.
      itemTable.setCellEditor(itemCellEditor);
      itemTable.setDefaultEditor(String.class, itemCellEditor);
      itemTable.setDefaultEditor(Double.class, itemCellEditor);
      
      DecimalCellRenderer numberRenderer = new DecimalCellRenderer("0.#") {
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
          
          // Only packs and loose get the highlight. Other columns reset to the table background,
          // because this single renderer instance is shared by columns 1 to 5 and would otherwise
          // keep the last colour set.
          if(column != 2 && column != 3) {
            setBackground(table.getBackground());
          } else {
            setBackground(HILITE_COLOR);
          }
          
          return super.getTableCellRendererComponent(table, value, isSelected,
              hasFocus, row, column);
        }
      };
      
      itemTable.getColumnModel().getColumn(1).setCellRenderer(numberRenderer);
      itemTable.getColumnModel().getColumn(2).setCellRenderer(numberRenderer);
      itemTable.getColumnModel().getColumn(3).setCellRenderer(numberRenderer);
      itemTable.getColumnModel().getColumn(4).setCellRenderer(numberRenderer);
      itemTable.getColumnModel().getColumn(5).setCellRenderer(numberRenderer);
      // Variance column: non-zero values are drawn red and zero or empty values grey, so any
      // non-zero variance stands out.
      itemTable.getColumnModel().getColumn(6).setCellRenderer(new DecimalCellRenderer("+0.#;-0.#") {
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {

          setBackground(HILITE_COLOR);
          
          if(value != null && ((Number)value).doubleValue() != 0) {
            setForeground(Color.RED);
          } else {
            setForeground(Color.GRAY);
          }
          
          return super.getTableCellRendererComponent(table, value, isSelected,
              hasFocus, row, column);
        }
      });
      
      // Iterates over colWidths, so the array must not be longer than the table's seven columns.
      for(int i = 0; i < colWidths.length; i++) {
        itemTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
      }
    }
    
    return itemTable;
  }
  
  private Action autoFillCell() {
    return tableModel.autoFillCell();
  }
  
  /**
   * TableModel for the StocckTake form.
   * <p>
   *
   */
  private class StockTakeTableModel extends ValidatingTableModel {
    private final String[] colNames = {
        "Stock Item", //$NON-NLS-1$
        Strings.getString("PackSize"), //$NON-NLS-1$
        Strings.getString("Packs"), //$NON-NLS-1$
        Strings.getString("loose"), //$NON-NLS-1$
        Strings.getString("OnHand"), //$NON-NLS-1$
        Strings.getString("Actual"), //$NON-NLS-1$
        Strings.getString("Var")}; //$NON-NLS-1$
    
    private StockTakeLineItem newItem;
    
    @Override
    public int getColumnCount() {
      return 7;
    }
    
    /**
     * Returns null when no cell is being edited. For the edited row it sets loose to the on-hand
     * quantity and packs to 0. For column 2 or 3 it then loads the new value into the decimal
     * editor and returns the table's selectNextRow action. Example: quantity 12 gives loose 12 and
     * packs 0, so editing column 2 shows 0 and editing column 3 shows 12.
     */
    public Action autoFillCell() {
      if(!itemTable.isEditing()) {
        return null;
      }
      
      int row = itemTable.getEditingRow();
      int col = itemTable.getEditingColumn();
      
      if(row < 0 || col < 0) {
        return null;
      }
      
      ActionMap am = itemTable.getActionMap();
      StockTakeLineItem item = stockTake.getItem(row);
      
      // The item is changed directly, bypassing setCellValue, so this method fires no table event
      // itself.
      item.setLoose(item.getQuantity());
      item.setPacks(0);
      
      switch(col) {
      case 2: //packs
        itemCellEditor.setCellEditorValue(item.getPacks());
        return am.get("selectNextRow"); //$NON-NLS-1$
      case 3: //loose
        itemCellEditor.setCellEditorValue(item.getLoose());
        return am.get("selectNextRow"); //$NON-NLS-1$
      }
      
      return null;
    }
    
    /**
     * Reports no rows when no stock take is set, which is how setStockTake(null) empties the view.
     */
    public int getRowCount() {
      return stockTake == null ? 0 : stockTake.getItemCount();
    }
    
    @Override
    public String getColumnName(int column) {
      return colNames[column];
    }
    
    /**
     * A NaN in packs, loose, actual or variance is returned as null, so the cell shows empty. Any
     * exception while reading an item is logged, and the cell shows empty.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
      StockTakeLineItem item = getItemAt(rowIndex);
      
      try {
        switch (columnIndex) {
        case 0:
			return item.getStockItem().getMedicine().getFullName();
        case 1:
			return item.getStockItem().getMedicine().getDispensingPackSize();
        case 2: //packs
          return Double.isNaN(item.getPacks()) ? null : item.getPacks();
        case 3: //loose
          return Double.isNaN(item.getLoose()) ? null : item.getLoose();
        case 4: //quantity
          return item.getQuantity();
        case 5: //actual
          return Double.isNaN(item.getActual()) ? null : item.getActual();
        case 6: //variance
          return Double.isNaN(item.getVariance()) ? null : item.getVariance();
        }
      } catch (Exception e) {
		LogUtils.logException(e);
		GaldaFen.getLogger(this).warning(e.getLocalizedMessage());
        return null;
      }
      
      return null;
    }
    
    /**
     * Only packs and loose are editable. An index outside 0 to 6 falls through to true.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      switch (columnIndex) {
      
      case 0: //name
      case 1: //pack size
        return false;
        
      case 2: //packs
      case 3: //loose
        return true;
        
      case 4: //qty
      case 5: //actual
      case 6: //var
        return false;
      }
      
      return true;
    }
    
    /**
     * Declaring Double for columns 2 to 6 makes the table use the Double default editor registered
     * in getItemTable.
     */
    public Class<?> getColumnClass(int col) {
      switch(col) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        return Double.class;
      default:
        return String.class;
      }
    }
    
    @Override
    public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
      StockTakeLineItem item = getItemAt(rowIndex);
      
      try {
        switch (columnIndex) {
        
        case 2: //packs
          return setPacks(value == null ? Double.NaN : ((Double)value).doubleValue(), rowIndex, item);
        case 3: //loose
          return setLoose(value == null ? Double.NaN : ((Double)value).doubleValue(), rowIndex, item);
        }
      } catch (Exception e) {
        GaldaFen.showException(e);
        return false;
      }
      
      fireTableCellUpdated(rowIndex, columnIndex);
      return true;
    }
    
    /**
     * Fires an update for the whole row, not just the cell, so the quantity, actual and variance
     * cells of that row are redrawn from the item.
     */
    private boolean setPacks(double packs, int row, StockTakeLineItem item) throws Exception {
      item.setPacks(packs);
      fireTableRowsUpdated(row, row);
      return true;
    }
    
    private boolean setLoose(double loosePacks, int row, StockTakeLineItem item) throws Exception {
      item.setLoose(loosePacks);
      fireTableRowsUpdated(row, row);
      return true;
    }
    
    /**
     * An index outside the stock take returns the newItem field instead of reading the item list.
     */
    public StockTakeLineItem getItemAt(int rowIndex) {
      return (rowIndex >= 0 && rowIndex < stockTake.getItemCount()) ? stockTake.getItem(rowIndex) : newItem;
    }
    
    /**
     * Maps lower-case column keys to the fixed indices; an unknown key gives -1.
     */
    public int getColumnIndex(String name) {
      if (name.equals("stockitem")) { //$NON-NLS-1$
        return 0;
      }
      
      if (name.equals("packsize")) { //$NON-NLS-1$
        return 1;
      }
      
      if (name.equals("packs")) { //$NON-NLS-1$
        return 2;
      }
      
      if (name.equals("loose")) { //$NON-NLS-1$
        return 3;
      }
      
      if (name.equals("onhand")) { //$NON-NLS-1$
        return 4;
      }
      
      if (name.equals("actual")) { //$NON-NLS-1$
        return 5;
      }
      
      if (name.equals("var")) { //$NON-NLS-1$
        return 6;
      }
      
      return -1;
    }
    
    /**
     * Searches the stock take's items in order using equals; null or no match gives -1.
     */
    public int getIndexOf(Object value) {
      if(value == null) {
        return -1;
      }
      
      int i;
      for(i = 0; i < stockTake.getItemCount(); i++) {
        if(value.equals(stockTake.getItem(i))) {
          return i;
        }
      }
      
      return -1;
    }
  }
  
  /**
   * Uses the given model for validation and replaces the inherited decimal editor with one that
   * ignores typed spaces.
   */
  static final class ItemCellEditor extends ValidatingCellEditor {
    private static class NoBeepDecimalEditor extends DecimalCellEditor {
      public NoBeepDecimalEditor() {
        // Accepts values between -999999.99 and 999999.99. A lone space is dropped before
        // insertion, so the space that triggers auto-fill is not inserted into the number.
        editor.setDocument(new DecimalDocument(999999.99, -999999.99) {
          @Override
          public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if(str.equals(" ")) { //$NON-NLS-1$
              return;
            }
             
            super.insertString(offs, str, a);
          }
        });
      }
    }
    
    public ItemCellEditor(StockTakeTableModel model) {
      super(model);
      decimalCellEditor =  new NoBeepDecimalEditor();
    }
    
    /**
     * Packs and loose use the decimal editor; every other column gets the inherited text editor,
     * although those columns are not editable.
     */
    @Override
    protected TableCellEditor getCellEditor(int row, int col) {
      switch(col) {
      
      case 2: //packs
      case 3: //loose
        return decimalCellEditor;
      }
     
      return textCellEditor;
    }
    
    /**
     * Called by autoFillCell to replace the value in the open decimal editor.
     */
    public void setCellEditorValue(Double value) {
      decimalCellEditor.setCellEditorValue(value);
    }
  }
  
  /**
   * Fires a full data change, so row count and values are reread from the current stock take.
   */
  final void refresh() {
    tableModel.fireTableDataChanged();
  }
  
  /**
   * With includeUninitialised true, the first item whose actual value is NaN shows an error and
   * returns false. With false, no item is checked and the result is true.
   */
  public boolean validateAll(boolean includeUninitialised) {
    for(int i = 0; i < stockTake.getItemCount(); i++) {
      StockTakeLineItem item = stockTake.getItem(i);
      
      if(includeUninitialised && Double.isNaN(item.getActual())) {
        GaldaFen.showValidationError("Stock Levels must be entered for all items." + //$NON-NLS-1$
            "<br><br>If you need to exit use the <b>Save Stock Take for Later</b> option" + //$NON-NLS-1$
            " or <b>Discard</b> your changes<br>"); //$NON-NLS-1$
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * On a non-empty table, selects row 0 and column 2 (packs), requests focus and returns true. An
   * empty table returns false, so the caller can fall back to its own activation.
   */
  boolean activate() {
    if(tableModel.getRowCount() > 0) {
      itemTable.getSelectionModel().setSelectionInterval(0, 0);
      itemTable.getColumnModel().getSelectionModel().setSelectionInterval(2, 2);
      itemTable.requestFocus();
      return true;
    }
    
    return false;
  }

  public void setStockTake(StockTake stockTake) {
    this.stockTake = stockTake;
    refresh();
  }
}
