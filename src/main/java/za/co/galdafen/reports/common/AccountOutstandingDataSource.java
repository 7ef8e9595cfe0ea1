/*
 * Detail form of the account-outstanding report: each next call moves one row through the query
 * result, and getFieldValue maps field names onto that row's columns. When grouped by doctor, it
 * also adds each row to the doctor totals as the cursor reaches it. On the last row it hands the
 * finished map to the AccountOutstandingSummaryDataSource stored under the parameter of that name,
 * so the summary is filled only once the detail has been read to its end.
 */
package za.co.galdafen.reports.common;

import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.pelvito.ISession;

public class AccountOutstandingDataSource extends AbstractAccountOutstandingDataSource {

   public AccountOutstandingDataSource(ISession isession, Connection connection, final Settings settings, Map<String, Object> parameters) {
      super(isession, connection, settings, parameters);
   }

   @Override
   public String getQueryString() {
      Object[] params = new Object[] {
         SQLUtils.valueToParam(settings.getString("practiceId")),
         SQLUtils.valueToParam(Utils.getDatePortion(Utils.getTomorrowsDate()))
      };
      // Set during build, before the first row is read, so every field and total below sees the
      // same grouping.
      byDoctor = settings.getBoolean("byDoctor");


      return byDoctor ? Strings.formatString("AccountOutstanding.getByDoctor", params) :
                        Strings.formatString("AccountOutstanding.getQueryString", params);
   }

   @SuppressWarnings("boxing")
   @Override
   public Object getFieldValue(JRField jrField) throws JRException {
      Object[] record = records[row];

      if (jrField.getName().equals("billNo")) {
         return record[0];
      } else if (jrField.getName().equals("accountNo")) {
         // An account number equal to SUSPENSE_ACCOUNT_NUMBER is shown as SUSPENSE; a null column
         // skips the comparison and goes to fieldToString.
         return (record[1] != null && SQLUtils.fieldToLong(record[1]) == SUSPENSE_ACCOUNT_NUMBER ? SUSPENSE : SQLUtils.fieldToString(record[1]));
      } else if (jrField.getName().equals("accountName")) {
         return record[2];
      } else if (jrField.getName().equals("charged")) {
         return SQLUtils.fieldToDouble(record[3]);
      } else if (jrField.getName().equals("outstanding")) {
         return SQLUtils.fieldToDouble(record[4]);
      } else if (jrField.getName().equals("billDate")) {
         return record[5];
      } else if (jrField.getName().equals("doctor")) {
         // Same label rule as the doctor totals, so detail rows and summary rows carry matching
         // names.
         return Utils.coallesce(new String[] {byDoctor ? SQLUtils.fieldToString(record[7]) : null, PRACTICE});
      } else if (jrField.getName().equals("byDoctor")) {
         return Boolean.valueOf(byDoctor);
      }
      return null;
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean next() throws JRException {
      if (records == null) {
         build();
      }
      row++;
      // Totals grow one row per call, so a map handed over before the last row would be
      // incomplete.
      if (byDoctor && records != null && row < records.length) {
         addDoctorTotals();
         // row + 1 == length marks the last row; e.g. with 3 records the map is handed over at row
         // 2. With no records, or when not grouped by doctor, nothing is handed over, and the
         // summary's iterator stays null.
         if (row + 1 == records.length) {
            // last one has been added
            ((AccountOutstandingSummaryDataSource)parameters.get("AccountOutstandingSummaryDataSource")).setMap(drTotalsMap);
         }
      }
      return records != null && row < records.length;
   }

}
