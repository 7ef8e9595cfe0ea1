/*
 * Compares one column of a data row, column 0 by default, with a search value by their string
 * forms, for AttributeComparator-based lookups.
 */
package za.co.galdafen.ui;

import za.co.galdafen.utils.AttributeComparator;

class LookupComparator implements AttributeComparator<Object[], Object>
{
   int column;
   
   LookupComparator()
   {
      this(0);
   }
   
   LookupComparator(int column)
   {
      this.column = column;
   }
   
   /**
    * @see za.co.galdafen.utils.AttributeComparator#compare(java.lang.Object, java.lang.Object)
    */
   public int compare(Object[] data, Object value)
   {
      return data[column].toString().compareTo(value.toString());
   }
}
