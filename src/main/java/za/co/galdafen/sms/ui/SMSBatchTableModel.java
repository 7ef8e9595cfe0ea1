package za.co.galdafen.sms.ui;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.messaging.SmsBatch;

/**
 * Provides the chance to view SMS Batches that failed to be sent.
 */
public class SMSBatchTableModel extends AbstractTableModel 
   {

   /**
    * Table entry to keep track of whether it is selected to be resent or not.
    */
   private class Entry 
      {

      /**
       * The resend mark lives in the model, not in the table's row selection. Several batches can
       * be marked even though the dialog allows only single row selection.
       */
      protected boolean selected = false;
      protected SmsBatch batch;

      /**
       * Main constructor.
       */
      public Entry (SmsBatch batch) 
         {
         this.batch = batch;
         }
      }

   /**
    * Rows keep the order of the array passed in. No rows are added or removed later, so no row
    * events are fired.
    */
   private List<Entry> entries = new ArrayList<Entry> ();

   // Column names
   private static String[] columnNames = new String[]
      {
      "Resend",
      "Date",
      "Message",
      "Size",
      "Status"
      };

   /**
    * Main constructor.
    * @param batchs Unsent / failed SMS Batches.
    */
   public SMSBatchTableModel (SmsBatch[] batchs) 
      {
      super();
      // A null array throws NullPointerException here; an empty array gives an empty table.
      for (SmsBatch b:batchs)
         {
         entries.add(new Entry(b));
         }
      }


   /**
    * Get the row count
    */
   public int getRowCount() 
      {
      return entries.size();
      }


   /**
    * Get the number of columns
    */
   public int getColumnCount() 
      {
      return columnNames.length;
      }


   /**
    * Get the value of a specified cell
    */
   public Object getValueAt(int rowIndex, int columnIndex) 
      {
      Object value = null;
      if (entries != null)
         {
         // A row outside 0 to getRowCount()-1 throws IndexOutOfBoundsException.
         Entry entry = entries.get(rowIndex);
         // Column order must match columnNames, getColumnClass and colWidths in
         // ViewProblemBatchesDialog. An unknown column yields null.
         switch (columnIndex)
            {
            case 0: 
               {
               // Autoboxed to Boolean, which matches getColumnClass, so the check-box renderer and
               // editor are used.
               value = entry.selected;
               break;
               }
            case 1: 
               {
               value = entry.batch.getBatchDate();
               break;
               }
            case 2: 
               {
               value = entry.batch.getMessage();
               break;
               }
            case 3: 
               {
               value = entry.batch.getBatchCount();
               break;
               }
            case 4: 
               {
               value = entry.batch.getStatusMessage();
               break;
               }
            default: {}
            }
         }
      return value;
      }


   /**
    * Indicates whether or not the cell can be edited.
    */
   public boolean isCellEditable(int row, int column) 
      {
      boolean result = false;
      // Only the resend column is editable. The dialog's check-box renderer relies on this to
      // enable the box.
      if (column == 0)
         {
         result = true;
         }
      return result;
      }


   /**
    * Sets the value of the specified cell
    */
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) 
      {
      if (entries != null)
         {
         Entry entry  = entries.get(rowIndex);
         if (columnIndex == 0) // Is it the selected checkbox.
            {
            // Switch the current value.
            entry.selected = !entry.selected;
            fireTableCellUpdated(rowIndex, columnIndex);
            }
         }
      }


   public String getColumnName(int column) 
      {
      return columnNames[column];
      }


   public Class<?> getColumnClass(int columnIndex) 
      {
      Class<?> ref = String.class;
      switch (columnIndex)
         {
         case 0:
            {
            ref = Boolean.class;
            break;
            }
         case 1:
            {
            // This is java.sql.Date, a subclass of java.util.Date. JTable's renderer lookup walks
            // up to the java.util.Date renderer the dialog registers.
            ref = Date.class;
            break;
            }
         default: {}
         }
      return ref;
      }


   /**
    * Access the {@link SmsBatch} for the row at the supplied index.
    */
   public SmsBatch getSMSBatchAt(int index) 
      {
      // A negative or too-large index returns null instead of throwing. The index is a model row
      // index.
      Entry e = (index >= 0 && index < entries.size() ? entries.get((index > entries.size() ? (index - 1) : index)) : null);
      SmsBatch d = null;
      if (e != null)
         {
         d = e.batch;
         }
      return d;
      }


   /**
    * Get the list of all selected {@link SmsBatch}.
    */
   public SmsBatch[] getSelectedBatches() 
      {
      List<SmsBatch> m = new ArrayList<SmsBatch> ();
      for (Entry e:entries)
         {
         if (e.selected) m.add(e.batch);
         }
      // Follows table row order. Returns an empty array, not null, when nothing is ticked.
      return m.toArray(new SmsBatch[m.size()]);
      }
   }
