/*
 * Feeds a Jasper report one row per record from a query built with the current practice's id. Each
 * field read maps a column of the current row: column 0 is the account id, column 1 the name, and
 * column 2 a type code. The type code becomes text through a map of account types built once in
 * the constructor. The outstanding amount is looked up for each account as the field is read.
 */
package za.co.galdafen.reporting;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.AccountTypes;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public class AccountTypesDataSource extends ReportDataSource
{
   private Map<Integer, String> typeDescriptions;

   public AccountTypesDataSource()
   {
      AccountTypes.Types[] types = AccountTypes.getTypes();
      // The map is sized to the number of types; if a code repeats, the description of its last
      // entry wins.
      typeDescriptions = new HashMap<Integer, String>(types.length);
      for (int i = 0; i < types.length; i++)
      {
         typeDescriptions.put(types[i].code, types[i].description);
      }
   }

   @Override
   protected String getQueryString()
   {
      return za.co.galdafen.data.Strings.formatString("AccountTypesDataSource.getQueryString", SQLUtils
            .valueToParam(Practice.getInstance().getId()));
   }

   @Override
   public Object getFieldValue(JRField field) throws JRException
   {
      if (field.getName().equals("accountId"))
      {
         // the suspense account is stored under a fixed id
         if (records[row][0] != null && SQLUtils.fieldToLong(records[row][0]) == -9999999L)
            return "SUSPENSE";
         else
            return records[row][0] + "";
      }
      else if (field.getName().equals("accountName"))
         return records[row][1];
      else if (field.getName().equals("accountType"))
      {
         if (records[row][2] == null)
            return null;
         // A type value that is not an integer string throws NumberFormatException, and a code
         // missing from the map yields null.
         Integer typeCode = Integer.parseInt(records[row][2].toString());
         return typeDescriptions.get(typeCode);
      }
      else if (field.getName().equals("outstandingAmt"))
      {
         // Rows with a null id report a balance of 0.0, and a cache failure during the lookup is
         // rethrown as JRException.
         double balance = 0.00;
         if (records[row][0] != null)
         {
            try
            {
               Account acct = Account.getAccount(SQLUtils.fieldToLong(records[row][0]));
               balance = acct.getOutstandingBalance(true);
            }
            catch (CacheException e)
            {
               throw new JRException(e);
            }
         }

         return balance;
      }

      // Any other field name yields null.
      return null;
   }

}
