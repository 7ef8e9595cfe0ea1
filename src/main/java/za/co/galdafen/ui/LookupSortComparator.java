/*
 * Orders data rows by the string form of one column, column 0 by default, matching how
 * LookupComparator compares a row with a search value.
 */
package za.co.galdafen.ui;

import java.io.Serializable;
import java.util.Comparator;

class LookupSortComparator implements Comparator<Object[]>, Serializable
{
   private int column;

   LookupSortComparator()
   {
      this(0);
   }

   LookupSortComparator(int column)
   {
      this.column = column;
   }

   /**
    * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
    */
   public int compare(Object[] d1, Object[] d2)
   {
      return d1[column].toString().compareTo(d2[column].toString());
   }
}
