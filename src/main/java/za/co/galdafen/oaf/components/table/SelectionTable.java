package za.co.galdafen.oaf.components.table;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import za.co.galdafen.utils.Copyright;

/**
 * A JTable sub-class that provides for extra selection capabilities.
 */
@Copyright("2007 Example Vendor")
public class SelectionTable extends JXTable {

  private static final String CHOOSE_ROW = "chooseRow";

  private Action selectRowAction;

  /**
   * Constructs a default <code>SelectionTable</code> that is initialized
   * with a default data model, a default column model, and a default
   * selection model.
   *
   * @see #createDefaultDataModel
   * @see #createDefaultColumnModel
   * @see #createDefaultSelectionModel
   */
  public SelectionTable() {
    super();
    initialize();
  }

  /**
   * Constructs a <code>SelectionTable</code> with <code>numRows</code>
   * and <code>numColumns</code> of empty cells using
   * <code>DefaultTableModel</code>.  The columns will have
   * names of the form "A", "B", "C", etc.
   *
   * @param numRows the number of rows the table holds
   * @param numColumns the number of columns the table holds
   *
   * @see javax.swing.table.DefaultTableModel
   */
  public SelectionTable(int numRows, int numColumns) {
    super(numRows, numColumns);
    initialize();
  }

  /**
   * Constructs a <code>SelectionTable</code> with <code>rowData</code>
   * and <code>columnNames</code>.
   *
   * @see javax.swing.table.DefaultTableModel
   */
  public SelectionTable(final Object[][] rowData, final Object[] columnNames) {
    super(rowData, columnNames);
    initialize();
  }

  /**
   * Constructs a <code>SelectionTable</code> with the given data model and column model.
   *
   * @param dataModel    the data model for the new table
   * @param columnModel  the column model for the new table
   */
  public SelectionTable(final TableModel dataModel, final TableColumnModel columnModel) {
    super(dataModel, columnModel);
    initialize();
  }

  /**
   * Constructs a <code>SelectionTable</code> with the given data model, column model and 
   * selection model.
   *
   * @param dataModel       the data model for the new table
   * @param columnModel     the column model for the new table
   * @param selectionModel  the selection model for the new table
   */
  public SelectionTable(final TableModel dataModel, final TableColumnModel columnModel, final ListSelectionModel selectionModel) {
    super(dataModel, columnModel, selectionModel);
    initialize();
  }

  /**
   * Constructs a <code>SelectionTable</code> with the given data model.
   *
   * @see #createDefaultDataModel
   * @see #createDefaultColumnModel
   * @see #createDefaultSelectionModel
   */
  public SelectionTable(final TableModel dataModel) {
    super(dataModel);
    initialize();
  }

  private void initialize() {
    // A preferred viewport size of zero lets the enclosing layout decide how big the table is.
    this.setPreferredScrollableViewportSize(new Dimension(0, 0));
    // Only single selection is allowed, so the row-choosing action always works on one row.
    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  /**
   * Binds Enter, Space and a double left click to the action. Each call adds new mouse and focus
   * listeners, so calling it more than once stacks them.
   */
  public void setSelectRowAction(Action action) {
    selectRowAction = action;
    this.getActionMap().put(CHOOSE_ROW, action);
    this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW);
    this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW);
    this.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          if (e.getClickCount() > 1) {
            // Reads the field rather than the parameter, so the action that was most recently set
            // is the one that runs.
            selectRowAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
          }
        }
      }
    });
    this.addFocusListener(new FocusAdapter() {
      @Override public void focusGained(FocusEvent e) {
        int row = SelectionTable.this.getSelectedRow();
        // Gaining focus with no row selected selects the first row, so keyboard choosing has a
        // target.
        if (row < 0 && SelectionTable.this.getRowCount() > 0) {
          row = 0;
        }
        // An empty table leaves row at -1 here.
        selectionModel.setSelectionInterval(row, row);
      }
    });
  }

}
