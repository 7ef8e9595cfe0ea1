/*
 * Base for the account-outstanding reports. It folds query rows, one at a time, into running
 * totals of charged and outstanding amounts held in drTotalsMap. Subclasses set byDoctor while
 * building their query, before any totals are collected, because it decides both each total's map
 * key and the name it carries.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.pelvito.ISession;

public abstract class AbstractAccountOutstandingDataSource extends AbstractReportDataSource {
   public final static int    SUSPENSE_ACCOUNT_NUMBER = -9999999;
   public final static String SUSPENSE                = "SUSPENSE";
   protected boolean byDoctor;
   protected static String PRACTICE;

   static {
      PRACTICE = "Practice";
   }

   /**
    * Running totals for one doctor, or for the whole practice when not grouped by doctor.
    */
   public static final class DrTotals {
      public String drName;
      public double charged;
      public double outstanding;

   }

   protected final Settings settings;
   /**
    * Keys are doctor ids, or a single null key for the practice-wide entry; it is a HashMap, so
    * entries come back in no particular order.
    */
   protected HashMap<Long, DrTotals> drTotalsMap = new HashMap<Long, DrTotals>();


   public AbstractAccountOutstandingDataSource(ISession isession, Connection connection, final Settings settings, final Map<String, Object> parameters) {
      super(isession, connection, parameters);
      this.settings = settings;
   }


   @SuppressWarnings("unchecked")
   protected void addDoctorTotals() {
      Object[] record = records[row];
      // When not grouped by doctor the key is null, so every row adds to one entry; otherwise
      // column 6 of the row is read as the key.
      Long prId = byDoctor ? Long.valueOf(SQLUtils.fieldToLong(record[6])) : null;
      DrTotals drTotals = drTotalsMap.get(prId);

      if (drTotals == null) {
         drTotals = new DrTotals();
         // The label is Utils.coallesce over the column-7 name (null when not grouped) and the
         // PRACTICE constant.
         drTotals.drName = Utils.coallesce(new String[] {byDoctor ? SQLUtils.fieldToString(record[7]) : null, PRACTICE});
         Double charged = SQLUtils.fieldToDouble(record[3]);
         // NaN amounts count as zero; e.g. a first row with charged NaN and outstanding 120.0
         // starts the entry at 0 and 120.0, and a later row of 30.0 and 10.0 brings it to 30.0 and
         // 130.0.
         drTotals.charged = Double.isNaN(charged.doubleValue()) ? 0 : charged;
         Double outstanding = SQLUtils.fieldToDouble(record[4]);
         drTotals.outstanding = Double.isNaN(outstanding.doubleValue()) ? 0 : outstanding;
         drTotalsMap.put(prId, drTotals);
      } else {
         Double charged = SQLUtils.fieldToDouble(record[3]);
         drTotals.charged += Double.isNaN(charged) ? 0 : charged;
         Double outstanding = SQLUtils.fieldToDouble(record[4]);
         drTotals.outstanding += Double.isNaN(outstanding) ? 0 : outstanding;
         drTotalsMap.put(prId, drTotals);
      }
   }


}
