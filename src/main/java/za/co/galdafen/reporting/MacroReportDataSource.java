/*
 * Supplies rows for the macro report from a fixed query text kept under
 * "MacroReportDataSource.getQueryString", with no parameters. Five record columns are mapped in
 * turn to name, code, description, quantity and linkItem.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.data.Strings;

public class MacroReportDataSource extends ReportDataSource
{
  protected MacroReportDataSource()
  {
  }

  /*
   * (non-Javadoc)
   * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
   */
  @Override
  protected String getQueryString()
  {
    return Strings.getString("MacroReportDataSource.getQueryString");
  }

  /*
   * (non-Javadoc)
   * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
   */
  @Override
  public Object getFieldValue(JRField field) throws JRException
  {
    if (field.getName().equals("name"))
      return records[row][0];
    if (field.getName().equals("code"))
      return records[row][1];
    if (field.getName().equals("description"))
      return records[row][2];
    if (field.getName().equals("quantity"))
      return records[row][3];
    if (field.getName().equals("linkItem"))
    {
      // Only a value equal to Boolean true gives true. Null, false or a non-Boolean such as the
      // Integer 1 all give false.
      if (records[row][4] != null && records[row][4].equals(true))
        return true;
      else
        return false;
    }

    // Field names not matched above yield null.
    return null;
  }
}
