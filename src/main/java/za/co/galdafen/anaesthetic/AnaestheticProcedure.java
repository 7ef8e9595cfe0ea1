/*
 * Procedure subtype for anaesthetics. Both factory methods create an empty instance and let the
 * inherited getProcedure fill it for the given code, rates, date and place of service; they differ
 * only in whether a bill is passed. It always reports itself as needing a duration and as
 * time-based.
 */
package za.co.galdafen.anaesthetic;

import java.util.Date;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.medicalaids.PlaceOfService;

public class AnaestheticProcedure extends Procedure {

  public static AnaestheticProcedure getAnaestheticProcedure(String code, String sourceList, String chargeRate, Date date,
      PlaceOfService pos, String unitList) {
    return (AnaestheticProcedure) getProcedure(new AnaestheticProcedure(), code, sourceList,
    		"010", chargeRate, date, true, pos, unitList,
        null);
  }

  public static AnaestheticProcedure getAnaestheticProcedure(String code, String sourceList, String chargeRate, Date date,
      PlaceOfService pos, String unitList, Bill bill) {
    return (AnaestheticProcedure) getProcedure(new AnaestheticProcedure(), code, sourceList,
    		"010", chargeRate, date, true, pos, unitList,
        bill);
  }

  /**
   * pos must not be null, because its ordinal is passed to the price lookup.
   */
  public double getDefaultPrice(String code, Date date, PlaceOfService pos) throws Exception {
    return getPrice(code, 0, date, pos.ordinal());
  }

  public boolean isDurationRequired() {
    return true;
  }

  public boolean isTimeBased() {
    return true;
  }

}
