/*
 * Summary form of the account-outstanding report: instead of one row per account it yields one row
 * per doctor total, or a single practice total. The first next call runs the query, passes every
 * row through addDoctorTotals, and then walks the map's keys. getFieldValue reads the entry for
 * the current key.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.pelvito.ISession;

public class AccountOSSummaryDataSource extends AbstractAccountOutstandingDataSource {
   private Long key;
   private Iterator<Long> iter;


   public AccountOSSummaryDataSource(ISession isession, Connection connection, final Settings settings, Map<String, Object> parameters) {
      super(isession, connection, settings, parameters);
   }

   @Override
   public String getQueryString() {
      Object[] params = new Object[] {
         SQLUtils.valueToParam(settings.getString("practiceId")),
         SQLUtils.valueToParam(Utils.getDatePortion(Utils.getTomorrowsDate()))
      };
      // byDoctor is set here, inside build, so it is fixed before addDoctorTotals reads it.
      byDoctor = settings.getBoolean("byDoctor");

      return byDoctor ? Strings.formatString("AccountOutstanding.getByDoctor", params) :
                        Strings.formatString("AccountOutstanding.getQueryString", params);
   }

   @SuppressWarnings("boxing")
   @Override
   public Object getFieldValue(JRField jrField) throws JRException {
      // A null key is the real key of the single entry when not grouped by doctor.
      DrTotals ohd = drTotalsMap.get(key);

      if (jrField.getName().equals("drName")) {
         return ohd.drName;
      } else if (jrField.getName().equals("charged")) {
         return ohd.charged;
      } else if (jrField.getName().equals("outstanding")) {
         return ohd.outstanding;
      }
      return null;
   }

   /**
    * On the first call, loads all records and accumulates the per-doctor totals,
    * then iterates over those totals.
    */
   @SuppressWarnings("unchecked")
   @Override
   public boolean next() throws JRException {
      if (records == null) {
         build();
         // If the query failed, records stays null and the map stays empty, so next returns false
         // at once.
         if (records != null) {
            for (row = 0; row < records.length; row++) {
               addDoctorTotals();
            }
         }
         // The cursor is only used for the totals loop; fields here are read from the map, not
         // from row.
         row = -1;
         iter = drTotalsMap.keySet().iterator();
      }
      if (iter == null) {
         return false;
      }
      if (iter.hasNext()) {
         key = iter.next();
         return true;
      }
      return false;
   }

}
