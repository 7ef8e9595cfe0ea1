/*
 * Supplies rows for the detailed location report. getQueryString fills the
 * "LocationReport.getQueryString" text template with the practice id, the date range, an order-by
 * fragment and a doctor column expression, all chosen from the two flags. getFieldValue maps each
 * Jasper field name onto a position in the current record, using the records and row inherited
 * from ReportDataSource.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;

public class LocationDataSource extends ReportDataSource
{
  private Date reportDate;

  private Date reportEndDate;

  private boolean byDoctor;

  private boolean byLocation;

  protected LocationDataSource(Date startDate, Date endDate, boolean byDoctor, boolean byLocation)
  {
    this.reportDate = startDate;
    this.reportEndDate = endDate;
    this.byDoctor = byDoctor;
    this.byLocation = byLocation;
  }

  /*
   * (non-Javadoc)
   * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
   */
  @Override
  protected String getQueryString()
  {
    String orderBy;
    String doctor;

    // Defaults: no extra ordering, and a literal NULL for the doctor column, so every row has no
    // doctor.
    orderBy = "";
    doctor = "NULL ";

    if (byDoctor)
    {
      // Both fragments end with a comma. With both flags set, orderBy becomes "DOCTORID nulls
      // first,I.PLACEOFSERVICE nulls first,", so practitioner sorts ahead of location.
      orderBy += "DOCTORID nulls first,";
      doctor = "B.DOCTORID ";
    }

    if (byLocation)
    {
      orderBy += "I.PLACEOFSERVICE nulls first,";
    }

    // Template arguments in order: practice id, start date, end date, order fragment, doctor
    // expression.
    return Strings.formatString("LocationReport.getQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()),
        SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(reportEndDate), orderBy, doctor);
  }

  /*
   * (non-Javadoc)
   * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
   */
  @Override
  public Object getFieldValue(JRField field) throws JRException
  {
    Object values[] = records[row];

    if (field.getName().equals("account"))
    {
      // The sentinel account -9999999 is shown as SUSPENSE. Any other value is turned into text by
      // concatenation, so a null account becomes "null".
      if (values[0] != null && SQLUtils.fieldToLong(values[0]) == -9999999l)
        return "SUSPENSE";
      else
        return values[0] + "";
    }
    if (field.getName().equals("patientName"))
    {
      try
      {
        // Column 1 holds the patient id. An IOException from the lookup is wrapped in JRException
        // so Jasper can report it.
        return Patient.getPatient(SQLUtils.fieldToLong(values[1])).getFullReversedDisplayName();
      }
      catch (IOException ioe)
      {
        throw new JRException(ioe);
      }
    }
    if (field.getName().equals("rooms"))
    {
      // Column 2 is a location code, and column 3's value goes only to the matching field: 0 is
      // rooms, 1 is hospital, 2 is dayclinic. For code 1, hospital gets values[3] while rooms and
      // dayclinic get null. A code outside 0 to 2 fills none of them.
      if (SQLUtils.fieldToInt(values[2]) == 0)
        return values[3];
      else
        return null;
    }
    if (field.getName().equals("hospital"))
    {
      if (SQLUtils.fieldToInt(values[2]) == 1)
        return values[3];
      else
        return null;
    }
    if (field.getName().equals("dayclinic"))
    {
      if (SQLUtils.fieldToInt(values[2]) == 2)
        return values[3];
      else
        return null;
    }
    if (field.getName().equals("vat"))
    {
      return values[4];
    }
    if (field.getName().equals("date"))
    {
      return values[5];
    }
    if (field.getName().equals("doctor"))
    {
      // Without byDoctor the query selects NULL for the doctor, so every row is labelled
      // "Practice".
      if (!byDoctor)
        return "Practice";

      // A doctor id that finds no doctor is also labelled "Practice".
      Doctor doctor = Doctor.getDoctor(SQLUtils.fieldToLong(values[6]));
      return doctor == null ? "Practice" : doctor.getName();
    }
    if (field.getName().equals("dos"))
    {
      return values[7];
    }

    // Field names not matched above yield null.
    return null;
  }
}
