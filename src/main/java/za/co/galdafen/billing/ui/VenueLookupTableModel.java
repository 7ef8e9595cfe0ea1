/*
 * Supplies a two-column Swing table of venues, icon then name, loaded once at construction and
 * sorted by name without regard to case. That sort order lets find and indexOf binary-search the
 * same array with a matching name comparison. getIndexOf, getKey and getVenue address the array by
 * position instead. Icons come from a static cache in the nested controller, which loads each one
 * from the venue's image resource the first time it is asked for. At design time no venues are
 * loaded, so the model reports no rows.
 */
package za.co.galdafen.billing.ui;

import java.beans.Beans;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.AbstractLookupTableModel;
import za.co.galdafen.utils.AttributeComparator;
import za.co.galdafen.utils.Utils;

/**
 * Lookup table model for venues, sorted by name
 */
public class VenueLookupTableModel extends AbstractLookupTableModel
{
   private static final long serialVersionUID = 1L;

   /**
    * Static icon cache keyed by venue id, shared by every model in the process; it is used through
    * its static methods only.
    */
   public static final class VenueController
   {

      /**
       * Weak keys let the map drop an entry once its boxed id is no longer strongly referenced,
       * and the icon is then loaded again on the next request.
       */
      private static Map<Long, Icon> venueIcons = new WeakHashMap<Long, Icon>();

      public static Icon getIconForVenue(Venue venue)
      {
         if (venue == null)
         {
            return null;
         }
         // A cached icon is returned first; otherwise an icon is built only when the venue names
         // an image, so a venue without one returns null and is looked up again each time.
         Icon icon = venueIcons.get(venue.getId());
         if (icon == null && (venue.getImageLocation() != null))
         {
            icon = new ImageIcon(Application.getInstance().getResourceUrl(venue.getImageLocation()));
            setIconForVenue(venue, icon);
         }
         return icon;
      }

      public static void setIconForVenue(Venue venue, Icon icon)
      {
         venueIcons.put(venue.getId(), icon);
      }
   }
   /**
    * Stays null at design time, and the accessors that check for null then treat the model as
    * empty.
    */
   Venue[] venues = null;

   /**
    * @param allVenues true to list all venues, false to list only the active ones
    */
   public VenueLookupTableModel(Boolean allVenues)
   {
      super();
      if (!Beans.isDesignTime())
      {
         if (allVenues)
         {
            venues = Venue.getAllVenues();
         }
         else
         {
            venues = Venue.getActiveVenues(false);
         }
         // Must match the case-insensitive name comparison used by the binary searches in find and
         // indexOf, or those searches can return wrong rows.
         Arrays.sort(venues, new Comparator<Venue>()
         {

            public int compare(Venue venue1, Venue venue2)
            {
               return venue1.getName().compareToIgnoreCase(venue2.getName());
            }
         });
      }
   }

   /**
    * @see javax.swing.table.TableModel#getRowCount()
    */
   public int getRowCount()
   {
      if (venues == null)
      {
         return 0;
      }
      return venues.length;
   }

   /**
    * @see javax.swing.table.TableModel#getColumnCount()
    */
   public int getColumnCount()
   {
      return 2;
   }

   /**
    * @param rowIndex
    * @param columnIndex
    * @see javax.swing.table.TableModel#getValueAt(int, int)
    */
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      Object value = null;
      if (venues != null)
      {
         Venue venue = venues[rowIndex];
         // Column 0 yields the cached venue icon and column 1 the name; any other column leaves
         // value null.
         switch (columnIndex)
         {
            case 0:
            {
               value = VenueController.getIconForVenue(venue);
               break;
            }
            case 1:
            {
               value = venue.getName();
               break;
            }
         }
      }

      return value;
   }

   /**
    * @param value
    * @return the index of the first venue whose name is not before the value, or -1
    */
   public int find(String value)
   {
      if (value == null)
      {
         return -1;
      }

      int index = Utils.binarySearch(venues, value, new AttributeComparator<Venue, String>()
      {

         public int compare(Venue venue, String str)
         {
            return venue.getName().compareToIgnoreCase(str);
         }
      });

      // A miss comes back negative and becomes the position where the value would be inserted,
      // e.g. -3 becomes 2, so a partial name selects the first venue sorting at or after it.
      if (index < 0)
      {
         index = Math.abs(index) - 1;
      }

      // A value that sorts after every venue gives an index equal to the array length, which is
      // reported as -1.
      if (index >= venues.length)
      {
         index = -1;
      }

      return index;
   }

   /**
    * Get the primary key for the record at the row index
    * 
    * @param rowIndex
    * @return NULL if rowIndex is negative, a Long otherwise
    */
   public Object getKey(int rowIndex)
   {
      if (rowIndex < 0)
      {
         return null;
      }
      return venues[rowIndex].getId();
   }

   public Venue getVenue(int rowIndex)
   {
      return rowIndex < 0 ? null : venues[rowIndex];
   }

   /**
    * Unlike find, only an exact case-insensitive name match counts; a near miss returns -1 rather
    * than an insertion point.
    */
   public int indexOf(String value)
   {
      if (venues == null)
      {
         return -1;
      }
      int index = Utils.binarySearch(venues, value, new AttributeComparator<Venue, String>()
      {

         public int compare(Venue venue, String str)
         {
            return venue.getName().compareToIgnoreCase(str);
         }
      });

      if (index >= 0)
      {
         return index;
      }

      return -1;
   }

   @Override
   public Class<?> getColumnClass(int columnIndex)
   {
      if (columnIndex == 0)
      {
         return JLabel.class;
      }
      return String.class;
   }

   /**
    * @see javax.swing.table.AbstractTableModel#getColumnName(int)
    */
   public String getColumnName(int column)
   {
      switch (column)
      {
         case 0:
         {
            return " ";
         }
         case 1:
         {
            return "Venue";
         }
         default:
         {
            return super.getColumnName(column);
         }
      }
   }

   /**
    * Scans linearly with equals, so it does not depend on the name sort; it returns the first
    * match, or -1 when there is none or venues is null.
    */
   public int getIndexOf(Venue venue)
   {
      if (venues != null)
      {
         for (int t = 0; t < venues.length; t++)
         {
            if (venues[t].equals(venue))
            {
               return t;
            }
         }
      }
      return -1;
   }
}
