package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.utils.Copyright;

/*
 * Interface that all plugins for data sources must implement.
 */
@Copyright("2007 Sample Vendor Ltd. All rights reserved")
public interface DataSourcePlugin {
  /**
   * Returns the value for the named report field, for the objects passed in through setObjects.
   */
  public Object getFieldValue(JRField field) throws JRException;
  public void setObjects(Object[] o);
  public String getName();
}
