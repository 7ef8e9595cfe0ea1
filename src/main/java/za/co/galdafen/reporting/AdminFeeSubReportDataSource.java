/*
 * Supplies rows for the admin fee sub-report covering the calendar month that contains the given
 * report date. Its query is built from the practice id and the month's start and end.
 */
package za.co.galdafen.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.practice.Practice;

public class AdminFeeSubReportDataSource extends PeriodEndReportDataSource
{

   private Date startDate;
   private Date endDate;

   public AdminFeeSubReportDataSource(Date reportDate)
   {
      Calendar cal = Calendar.getInstance();
      cal.setTime(reportDate);
      // Truncates to midnight on day 1 of the report date's month in the default time zone; for a
      // report date on day 17 of month 12 at 14:05, the start is day 1 of month 12 at
      // 00:00:00.000.
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
      cal.set(Calendar.MILLISECOND, 0);
      startDate = cal.getTime();
      // The end is the first instant of the next month, and add rolls the year, so month 12 gives
      // day 1 of month 1 of the following year.
      cal.add(Calendar.MONTH, 1);
      endDate = cal.getTime();
      parameters = new HashMap<String, Object>();
      parameters.put("ReportDate", reportDate);
   }

   @Override
   protected String getQueryString()
   {
      return za.co.galdafen.data.Strings.formatString("AdminFeeSubReport.getQueryString", SQLUtils
            .valueToParam(Practice.getInstance().getId()), SQLUtils.valueToParam(startDate), SQLUtils
            .valueToParam(endDate));
   }

   @Override
   public Object getFieldValue(JRField field) throws JRException
   {
      Object[] record = records[row];
      if (field.getName().equals("code"))
         return record[0];
      else if (field.getName().equals("description"))
         return record[1];
      else if (field.getName().equals("qty"))
      {
         // A null quantity is replaced by 0 before conversion.
         Object qtyVal = record[2] == null ? 0 : record[2];
         return SQLUtils.fieldToInt(qtyVal);
      }
      else if (field.getName().equals("charged"))
         return record[3];
      else if (field.getName().equals("vat"))
         return record[4];
      else if (field.getName().equals("writeOff"))
         return record[5];
      else if (field.getName().equals("type"))
         return record[6];
         
      // Any other field name yields null.
      return null;
   }

}
