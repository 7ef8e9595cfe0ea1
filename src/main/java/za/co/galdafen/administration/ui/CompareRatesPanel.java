/*
 * Panel that shows a CompareRatesTableModel in a read-only, single-selection table inside a scroll
 * pane. Building the table lazily creates the model and a persisting column model under the key
 * chargerates.compare, with every column listed as visible by default. It also enables a
 * column-control button that offers no visibility toggle for the first two columns and renders
 * Double cells with the decimal renderer. Finally it sets preferred widths: 50 for the code
 * column, 200 for the description and 65 for each rate column.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.table.ColumnControlButton;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.MaintenanceTable;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;

/**
 * A panel for viewing charge rates side by side in a special table.
 *
 */
public class CompareRatesPanel extends JPanel
{
   private JScrollPane scrollPane;

   private CompareRatesTableModel tableModel;

   private MaintenanceTable table;

   /**
    * Constructor.
    */
   public CompareRatesPanel()
   {
      init();
   }

   /**
    * Create and populate the UI components.
    */
   private void init()
   {
      setLayout(new BorderLayout());
      add(getScrollPane(), BorderLayout.CENTER);
   }

   /**
    * Get the UI elements.
    * @return JScrollPane - the scrollable table pane
    */
   private JScrollPane getScrollPane()
   {
      if (scrollPane == null)
      {
         scrollPane = new JScrollPane();
         scrollPane.setViewportView(getTable());
      }
      return scrollPane;
   }

   /**
    * Create and setup table.
    * @return the table component
    */
   private MaintenanceTable getTable()
   {
      if (table == null)
      {
         table = new MaintenanceTable();
         table.setModel(getTableModel());
         // Only the returned column model is used here; it is given all model column indices as
         // its default visible set.
         createColumnModel().setDefaultVisibleColumns(getVisibleColumns());
         table.setFillsViewportHeight(false);
         table.getTableHeader().setReorderingAllowed(true);
         table.setRowSelectionAllowed(true);
         table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         // With auto-resize off, the table keeps the preferred widths set below, and the many rate
         // columns scroll sideways in the scroll pane instead of being squeezed into the view.
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         //setup the column control
         table.setColumnControlVisible(true);
         createColumnControl();
         // rates
         table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
         // Widths are applied last, once the model has been set and the table has created its
         // columns.
         setColumnWidths();
      }
      return table;
   }
   
   /**
    * Returns the indices 0 to n-1. For example, a model with one charge rate has 1*3+2 = 5 columns
    * and gives {0,1,2,3,4}.
    */
   private int[] getVisibleColumns()
   {
      int[] v = new int[getTableModel().getColumnCount()];
      for(int i=0; i<getTableModel().getColumnCount(); i++)
         v[i] = i;
      
      return v;
   }

   private PersistingTableColumnModel createColumnModel()
   {
      return new PersistingTableColumnModel(table,"chargerates.compare",getDefaultWidths());
   }

   private int[] getDefaultWidths()
   {
      int[] w = new int[getVisibleColumns().length];
      for(int i=0; i<getVisibleColumns().length; i++)
      {
         if(i == 0) w[i] = 50;
         if(i == 1) w[i] = 200;
         if(i > 1) w[i] = 65;
      }

      return null;
   }

   @SuppressWarnings("serial")
	private void createColumnControl()
   {
      ColumnControlButton c = new ColumnControlButton(table)
      {
         @Override
         protected ColumnVisibilityAction createColumnVisibilityAction(TableColumn column)
         {
            // Returning null for model columns 0 and 1 gives them no visibility action, so the
            // control's menu offers no way to hide the code and description columns.
            if(column.getModelIndex() == 0)
               return null;
            if(column.getModelIndex() == 1)
               return null;
            return super.createColumnVisibilityAction(column);
         }
      };

      table.setColumnControl(c);
   }


   private void setColumnWidths()
   {
      // code
      getTable().getColumnModel().getColumn(CompareRatesTableModel.COLUMN_CODE).setPreferredWidth(50);

      // description
      getTable().getColumnModel().getColumn(CompareRatesTableModel.COLUMN_DESCR).setPreferredWidth(200);

      // rates
      for(int i=2; i<getTable().getColumnCount(); i++)
         getTable().getColumnModel().getColumn(i).setPreferredWidth(65);
   }

   private CompareRatesTableModel getTableModel()
   {
      if(this.tableModel == null)
      {
         // If loading from the cache fails, the error is shown and null is returned. The field
         // stays null, so the next call tries to load again.
         try
         {
            this.tableModel = new CompareRatesTableModel();
         }
         catch(CacheException e)
         {
            Application.showException(this, "Failed to load the compare rates table model", e, true);
         }
      }
      return tableModel;
   }

}
