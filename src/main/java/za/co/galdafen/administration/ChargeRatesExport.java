/*
 * Holds a table of rows for export under the fixed name Charge Rates; setData keeps the array
 * reference as given and getData returns it.
 */
package za.co.galdafen.administration;

public class ChargeRatesExport implements Export
{
  private static final String NAME_CHARGE_RATES = "Charge Rates";

  private Object[][] data;

  @Override
  public Object[][] getData()
  {
    return data;
  }

  @Override
  public String getName()
  {
    return NAME_CHARGE_RATES;
  }

  @Override
  public void setData(Object[][] data)
  {
    this.data = data;
  }

}
