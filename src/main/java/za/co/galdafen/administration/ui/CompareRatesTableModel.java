/*
 * Read-only table model with one row per unit value code. After the code and description columns
 * come three rate columns per charge rate, one for each place of service. Both arrays are loaded
 * once in the constructor from ChargeRate, and each rate cell asks the matching ChargeRate for the
 * unit's value at that place of service.
 */
package za.co.galdafen.administration.ui;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.ChargeRate;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.PlaceOfService;

public class CompareRatesTableModel extends AbstractTableModel
{
   private ChargeRate[] chargeRates;
   /**
    * Each row holds a unit code at index 0 and its description at index 1.
    */
   private String[][] units;

   public static final int COLUMN_CODE = 0;
   public static final int COLUMN_DESCR = 1;

   public CompareRatesTableModel() throws CacheException
   {
      init();
   }

   private void init() throws CacheException
   {
      chargeRates = ChargeRate.getAll();
      units = ChargeRate.getAllUnitValueCodes();
   }

   @Override
	public String getColumnName(int col)
   {
      if(col == COLUMN_CODE)
         return "Code";
      if(col == COLUMN_DESCR)
         return "Description";
      if(col > 1)
      {
         // Rate columns start at index 2. The offset o picks the charge rate as o/3 and the place
         // of service as o%3. For example, column 7 gives o=5, charge rate index 1 and remainder
         // 2, so the header is that rate's code followed by " (DC)".
         int o = col - 2;
         if(o % 3 == 0)
         {
            int i = (o / 3);
            return chargeRates[i < 0 ? 0 : i].getChargeRateCode() + " (R)";
         }
         if(o % 3 == 1)
         {
            int i = (o - 1) / 3;
            return chargeRates[i < 0 ? 0 : i].getChargeRateCode() + " (H)";
         }
         if(o % 3 == 2)
         {
            int i = (o - 2) / 3;
            return chargeRates[i < 0 ? 0 : i].getChargeRateCode() + " (DC)";
         }
      }

      return "";
   }

   @Override
	public Class<?> getColumnClass(int col)
   {
      switch(col)
      {
         case COLUMN_CODE:
         case COLUMN_DESCR:
            return String.class;
      }
      return Double.class;
   }

   @Override
	public boolean isCellEditable(int row, int col)
   {
      return false;
   }

   @Override
	public int getRowCount()
   {
      return units.length;
   }

   @Override
	public int getColumnCount()
   {
      // Two fixed columns plus three per charge rate; for example, 4 charge rates give 14 columns.
      return chargeRates.length * 3 + 2;
   }

   @Override
	public Object getValueAt(int row, int col)
   {
      String unit = units[row][0];
      if(col == COLUMN_CODE)
         return unit;
      if(col == COLUMN_DESCR)
         return units[row][1];

      int o = col - 2;

      if(o % 3 == 0)
      {
         int i = (o / 3);
         // The place of service is passed by its enum ordinal. The remainders 0, 1 and 2 map to
         // rooms, hospital and day clinic, the same order as the headers.
         return chargeRates[i].getUnitValue(unit, PlaceOfService.ROOMS.ordinal());
      }
      if(o % 3 == 1)
      {
         int i = (o - 1) / 3;
         return chargeRates[i].getUnitValue(unit, PlaceOfService.HOSPITAL.ordinal());
      }
      if(o % 3 == 2)
      {
         int i = (o - 2) / 3;
         return chargeRates[i].getUnitValue(unit, PlaceOfService.DAY_CLINIC.ordinal());
      }

      return null;
   }

}
