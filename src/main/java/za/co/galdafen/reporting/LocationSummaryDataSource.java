/*
 * Supplies rows for the location summary report. Its query comes from the
 * "LocationSummaryReport.getQueryString" template, filled with the practice id, the date range,
 * and group, order and doctor fragments that depend only on byDoctor. getFieldValue spreads each
 * row's amount across rooms, hospital or dayclinic by a location code. It also returns VAT, and a
 * doctor name when grouping by practitioner.
 */
package za.co.galdafen.reporting;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

public class LocationSummaryDataSource extends ReportDataSource
{
  private Date reportDate;

  private Date reportEndDate;

  private boolean byDoctor;

  protected LocationSummaryDataSource(Date startDate, Date endDate, boolean byDoctor)
  {
    this.reportDate = startDate;
    this.reportEndDate = endDate;
    this.byDoctor = byDoctor;
  }

  /*
   * (non-Javadoc)
   * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
   */
  @Override
  protected String getQueryString()
  {
    String group, order;
    String doctor;

    // With byDoctor false, all three fragments are empty except the doctor, which is "NULL ". With
    // it true they become "B.DOCTORID,", "ORDER BY DOCTORID nulls first" and "B.DOCTORID ". Unlike
    // the detailed source, the order fragment here includes the ORDER BY keywords itself.
    group = order = "";
    doctor = "NULL ";

    if (byDoctor)
    {
      group += "B.DOCTORID,";
      order += "ORDER BY DOCTORID nulls first";
      doctor = "B.DOCTORID ";
    }

    // Template arguments in order: practice id, start date, end date, group, order, doctor.
    return Strings.formatString("LocationSummaryReport.getQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()),
        SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate), group, order, doctor);
  }

  /*
   * (non-Javadoc)
   * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
   */
  @Override
  public Object getFieldValue(JRField field) throws JRException
  {
    Object values[] = records[row];

    // Column 0 is the location code and column 1 the amount: code 0 fills rooms, 1 fills hospital,
    // 2 fills dayclinic. A code that does not match the requested field skips the inner if and
    // reaches the final return null.
    if (field.getName().equals("rooms"))
    {
      if (SQLUtils.fieldToInt(values[0]) == 0)
        return values[1];
    }
    else if (field.getName().equals("hospital"))
    {
      if (SQLUtils.fieldToInt(values[0]) == 1)
      {
        return values[1];
      }
    }
    else if (field.getName().equals("dayclinic"))
    {
      if (SQLUtils.fieldToInt(values[0]) == 2)
        return values[1];
    }
    else if (field.getName().equals("vat"))
    {
      return values[2];
    }
    else if (field.getName().equals("doctor"))
    {
      // Without byDoctor, and for an id that finds no doctor, the label is "Practice".
      if (!byDoctor)
        return "Practice";

      Doctor doc = Doctor.getDoctor(SQLUtils.fieldToLong(values[3]));

      if (doc != null)
      {
        return doc.getName();
      }
      else
        return "Practice";
    }
    return null;
  }
}
