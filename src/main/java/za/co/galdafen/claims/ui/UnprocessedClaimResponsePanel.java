/*
 * Shows unprocessed claim responses in a six-column table and tells registered listeners which
 * response the user double-clicks. The private table model loads its rows from
 * ClaimResponseDetails.getUnprocessedItems when it is built and again on each refresh. A double
 * click reads the selected row and looks up its response in the model. It then passes the response
 * in an ObjectSelectionEvent to each ObjectSelectionListener, which is how the owning step learns
 * what to process.
 */
package za.co.galdafen.claims.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.LabelCellRenderer;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;

public class UnprocessedClaimResponsePanel extends JPanel {
  private ClaimResponseTableModel tableModel;
  private JTable claimResponseTable;

  public UnprocessedClaimResponsePanel() {
    setLayout(new BorderLayout());
    this.claimResponseTable = new JTable(this.tableModel = new ClaimResponseTableModel());
    JScrollPane scrollPane = new JScrollPane(this.claimResponseTable);

    // One width per column, in colNames order. The loop indexes the column model directly, so this
    // array must not be longer than the model's column count.
    int[] colWidths = {60, 220, 60, 60, 100, 60};
    for (int i = 0; i < colWidths.length; i++) {
      this.claimResponseTable.getColumnModel().getColumn(i).setMinWidth(colWidths[i]);

      this.claimResponseTable.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
    }
    this.claimResponseTable.setDefaultRenderer(JLabel.class, new LabelCellRenderer());
    this.claimResponseTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
    this.claimResponseTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
    // Keeps the requested viewport small. The scroll pane sits in the BorderLayout centre and
    // still grows to the space it is given.
    this.claimResponseTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
    this.claimResponseTable.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            // Only double clicks select a response; a single click just moves the table selection.
            if (e.getClickCount() > 1) {
              UnprocessedClaimResponsePanel.this.claimResponseSelected();
            }
          }
        });
    add(scrollPane, "Center");
  }

  private void claimResponseSelected() {
    int row = this.claimResponseTable.getSelectedRow();
    // getSelectedRow returns -1 when nothing is selected, so a double click on an empty table
    // fires nothing.
    if (row > -1) {
      fireObjectSelected((row < 0) ? null : this.tableModel.getClaimResponseAt(row));
    }
  }

  public void refresh() {
    this.tableModel.refresh();
  }

  private static class ClaimResponseTableModel
    extends AbstractTableModel {
    private ClaimResponseDetails[] items;
    private static final String[] colNames = {
      "Acc No", "Acc Name",
      "Claim No", "Date",
      "Status", "Benefit"
    };
    public ClaimResponseTableModel() {
      refresh();
    }

    public ClaimResponseDetails getClaimResponseAt(int row) {
      return (row > -1 && row < this.items.length) ? this.items[row] : null;
    }

    /**
     * On a CacheException the error is shown and the previous rows are kept, because items is
     * replaced only when the load succeeds.
     */
    final void refresh() {
      try {
        this.items = ClaimResponseDetails.getUnprocessedItems();
        fireTableDataChanged();
      } catch (CacheException e) {
        Application.showException(e);
      }
    }

    public int getColumnCount() { return colNames.length; }

    /**
     * Reports zero rows while items is still null, for example when the first load failed.
     */
    public int getRowCount() { return (this.items == null) ? 0 : this.items.length; }

    public Object getValueAt(int row, int col) {
      // A row whose response has no claim shows blank in every column.
      if (this.items[row].getClaim() != null) {
        Claim claim = this.items[row].getClaim();
        ClaimResponseDetails resp = this.items[row];
        switch (col) {
          case 0:
            return claim.getAccount().getNumber();
          case 1:
            return claim.getAccount().getName();
          case 2:
            return resp.getClaimNo();
          case 3:
            return claim.getClaimDate();
          case 4:
            return resp.getStatusDescription();
          case 5:
            return Double.valueOf(resp.getTotalBenefit());
        }
      }
      return null;
    }

    public String getColumnName(int col) {
      return colNames[col];
    }

    /**
     * The declared types pick the renderer. Double gets the decimal renderer and Date gets the
     * dd/MM/yyyy renderer registered in the constructor, while account and claim numbers are
     * declared Long.
     */
    public Class<?> getColumnClass(int column) {
      switch (column) {
        case 0:
          return Long.class;
        case 1:
          return String.class;
        case 2:
          return Long.class;
        case 3:
          return Date.class;
        case 4:
          return String.class;
        case 5:
          return Double.class;
      }
      return super.getColumnClass(column);
    }
  }

  public void addObjectSelectionListener(ObjectSelectionListener l) {
    this.listenerList.add(ObjectSelectionListener.class, l);
  }

  public void removeObjectSelectionListener(ObjectSelectionListener l) {
    this.listenerList.remove(ObjectSelectionListener.class, l);
  }

  private void fireObjectSelected(Object selection) {
    Object[] listeners = this.listenerList.getListenerList();
    ObjectSelectionEvent event = null;
    // The listener list stores class and listener in pairs, so the loop steps back by two. The
    // event is created once, only if a matching listener exists, and all listeners share it.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ObjectSelectionListener.class) {
        if (event == null) {
          event = new ObjectSelectionEvent(this, selection);
        }
        ((ObjectSelectionListener)listeners[i + 1]).objectSelected(event);
      }
    }
  }
}
