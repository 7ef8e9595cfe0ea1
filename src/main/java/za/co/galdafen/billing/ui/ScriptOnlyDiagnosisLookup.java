/*
 * Popup lookup for a text field that lists the diagnoses already entered on a ScriptHeaderPanel,
 * narrowed to those whose full code starts with the typed text. Typing goes through find into the
 * table model's setFilter, which rebuilds the rows from the header's primary and secondary
 * diagnoses, sorts them by full code and notifies the table. attach builds the lookup and wires a
 * FilteredLookupController that refreshes and shows the popup whenever the field gains focus.
 * Selection reads back as the chosen diagnosis's full code.
 */
package za.co.galdafen.billing.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.ui.AbstractLookup;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.ui.FilteredLookupController;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

public final class ScriptOnlyDiagnosisLookup extends AbstractLookup {

   public final static class ScriptOnlyLookupTableModel extends AbstractLookupTableModel {

      private ScriptHeaderPanel scriptHeader;
      private Diagnosis[] diagnoses;
      private String filter;
      /**
       * Held as Object, created on the first sort and reused, and cast back to a Diagnosis
       * comparator when sorting.
       */
      private Object comparator;

      public ScriptOnlyLookupTableModel(ScriptHeaderPanel scriptHeader) {
         this.scriptHeader = scriptHeader;
      }

      /*
       * (non-Javadoc)
       * @see za.co.galdafen.ui.AbstractLookupTableModel#find(java.lang.String)
       */
      public int find(String input) {
         if (input == null || input.length() == 0)
            return -1;

         return 0;
      }

      /*
       * (non-Javadoc)
       * @see za.co.galdafen.ui.LookupTableModel#indexOf(java.lang.String)
       */
      public int indexOf(String code) {
         if (diagnoses == null)
            return -1;

         // Matches codes ignoring case, the same order sort() leaves the array in, which a search
         // over sorted data depends on.
         int index = Utils.binarySearch(diagnoses, code, new AttributeComparator<Diagnosis, String>() {

            @Override
            public int compare(Diagnosis o1, String o2) {
               return o1.getFullCode().compareToIgnoreCase(o2);
            }

         });

         return index >= 0 ? index : -1;
      }

      /*
       * (non-Javadoc)
       * @see za.co.galdafen.ui.AbstractLookupTableModel#getKey(int)
       */
      public Object getKey(int index) {
         if (index < 0)
            return null;

         // A negative index, such as a missing selection, yields null before the array is read.
         return diagnoses[index].getFullCode();
      }

      /*
       * (non-Javadoc)
       * @see javax.swing.table.TableModel#getRowCount()
       */
      public int getRowCount() {
         if (diagnoses == null)
            return 0;

         return diagnoses.length;
      }

      /*
       * (non-Javadoc)
       * @see javax.swing.table.TableModel#getColumnCount()
       */
      public int getColumnCount() {
         return 1;
      }

      /*
       * (non-Javadoc)
       * @see javax.swing.table.TableModel#getValueAt(int, int)
       */
      public Object getValueAt(int rowIndex, int columnIndex) {
         if (diagnoses != null) {
            // Single column showing each diagnosis's display name.
            return diagnoses[rowIndex].getDisplayName();
         }

         return null;
      }

      public Diagnosis getDiagnosis(int rowIndex) {
         // Out-of-range rows, including the -1 a table reports when nothing is selected, give null
         // rather than an exception.
         if (diagnoses == null || rowIndex < 0 || rowIndex >= diagnoses.length)
            return null;

         return diagnoses[rowIndex];
      }

      public String getFilter() {
         return filter;
      }

      public void setFilter(String filter) {
         // An unchanged non-null filter skips the rebuild; for example setFilter("J0") twice
         // refreshes once, while a null filter refreshes each time it is set.
         if (this.filter != null && filter != null && this.filter.equals(filter))
            return;

         this.filter = filter;
         refresh();
      }

      private void refresh() {
         if (filter == null || filter.length() == 0)
            diagnoses = null;

         diagnoses = getscriptHeaderDiagnoses();

         sort();

         fireTableDataChanged();
      }

      /**
       * Orders rows by full code ignoring case, so the popup list reads alphabetically.
       */
      private void sort() {
         if (diagnoses == null)
            return;

         if (comparator == null) {
            comparator = new Comparator<Diagnosis>() {

               public int compare(Diagnosis o1, Diagnosis o2) {
                  return (o1.getFullCode().compareToIgnoreCase(o2.getFullCode()));
               }
            };
         }

         Arrays.sort(diagnoses, (Comparator<Diagnosis>) comparator);
      }

      /**
       * A null filter becomes an empty prefix, which matches every diagnosis; the prefix test
       * itself is case-sensitive. Example: filter "J0", primary "J06.9", secondaries "J45.0",
       * null, "J02.9" gives J06.9 and J02.9, which sort() turns into J02.9, J06.9.
       */
      private Diagnosis[] getscriptHeaderDiagnoses() {
         // A set, so a diagnosis given as both primary and secondary appears once, as Diagnosis
         // equality decides.
         Set<Diagnosis> diagnoses = new HashSet<Diagnosis>(8);
         String prefix = filter == null ? "" : filter;

         if (scriptHeader.getPrimaryDiagnosis() != null
               && scriptHeader.getPrimaryDiagnosis().getFullCode().startsWith(prefix)) {
            diagnoses.add(scriptHeader.getPrimaryDiagnosis());
         }

         // The header must return a non-null array here; null entries in it are skipped.
         Diagnosis[] d = scriptHeader.getSecondaryDiagnoses();
         for (int i = 0; i < d.length; i++) {
            if (d[i] != null && d[i].getFullCode().startsWith(prefix)) {
               diagnoses.add(d[i]);
            }
         }

         return diagnoses.toArray(new Diagnosis[diagnoses.size()]);
      }
   }

   /**
    * 
    * @param scriptHeader
    * @param component
    * @param xOffset
    * @param yOffset
    * @param width
    * @param height
    * @return ScriptOnlyDiagnosisLookup
    */
   public final static ScriptOnlyDiagnosisLookup attach(ScriptHeaderPanel scriptHeader, JTextComponent component,
         int xOffset, int yOffset, int width, int height) {
      ScriptOnlyDiagnosisLookup dl = getLookup(scriptHeader, component, width, height);

      new FilteredLookupController(component, dl, xOffset, yOffset) {
         public void focusGained(FocusEvent t) {
            // Places the popup just below the field at the x offset, converted to screen
            // coordinates, after find has rebuilt the list from the current text.
            Point loc = new Point(x, y + editor.getSize().height);
            SwingUtilities.convertPointToScreen(loc, editor);
            lookup.find(editor.getText());
            showPopup(loc);
         }
      }.setFixedList(false);

      return dl;
   }

   private static ScriptOnlyDiagnosisLookup getLookup(ScriptHeaderPanel scriptHeader, JTextComponent component,
         int width, int height) {

      // A width of 0 means the popup takes the field's preferred width.
      Dimension d = new Dimension(width == 0 ? component.getPreferredSize().width : width, height);

      return new ScriptOnlyDiagnosisLookup(scriptHeader, d);
   }

   private ScriptOnlyDiagnosisLookup(ScriptHeaderPanel scriptHeader, Dimension dimension) {
      super(dimension, false, false);
      setTableModel(new ScriptOnlyLookupTableModel(scriptHeader));
   }

   public String getSelectedText() {
      Diagnosis d = getSelectedDiagnosis();
      return d == null ? null : d.getFullCode();
   }

   private Diagnosis getSelectedDiagnosis() {
      return ((ScriptOnlyLookupTableModel) tableModel).getDiagnosis(lookupTable.getSelectedRow());
   }

   public Object getSelectedObjectKey() {
      Diagnosis d = getSelectedDiagnosis();
      return d == null ? null : d.getFullCode();
   }

   public void find(String str) {

      // Clearing the text also clears the selection before the filter is applied.
      if (str == null || str.length() == 0)
         lookupTable.getSelectionModel().clearSelection();

      ((ScriptOnlyLookupTableModel) tableModel).setFilter(str);
   }

   /**
    * Rebuilds from the header even when the filter has not changed, which setFilter would skip.
    */
   public void refresh() {
      ((ScriptOnlyLookupTableModel) tableModel).refresh();
   }
}
