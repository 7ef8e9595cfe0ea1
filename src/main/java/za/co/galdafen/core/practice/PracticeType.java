/*
 * Describes one practice type with its procedure and price lists, anaesthetic settings, referral
 * rule and consultation codes, all read from the database; there is no public constructor. The
 * available types are loaded into a static map keyed by type code on the first call to getType or
 * getAvailableTypes and kept from then on. getType falls back to a single-row query for codes
 * outside that map. The standard consultation codes and hospital visits are fetched per instance
 * on first request and kept in that instance.
 */
package za.co.galdafen.core.practice;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public final class PracticeType
{

  public static final String TYPE_CODE_ANAESTHETICS = "10";
  public static final String TYPE_CODE_SPECIALIST = "99";
  public static final String TYPE_CODE_GP = "14";
  /**
   * Static cache filled by loadTypes; null means not loaded yet. Only types returned by the
   * available-types query are stored here.
   */
  private static HashMap<String, PracticeType> types = null;
  private String typeCode;
  private String name;
  private String discipline;
  private String procList;
  private String priceList;
  private String chargeRateId;
  private String anaestheticModifierCode;
  private double anaestheticMultiplier;
  private boolean referralRequired;
  private boolean supported;
  private String defaultConsultationCode;
  private String[] standardConsultationCodes;
  private String[] standardHospitalVisits;
  /**
   * Derived in readFromArray rather than read from a column: true for every type code except the
   * GP code.
   */
  private boolean specialist;

  private PracticeType()
  {
  }

  @Override
  public String toString()
  {
      return typeCode + " - " + name;
  }

  @Override
  public boolean equals(Object obj)
  {
      // Two types with the same non-null code are equal even when loaded separately, such as one
      // from the map and one from the fallback query in getType; hashCode uses the same code so
      // the two agree.
      if(typeCode != null && obj != null && obj instanceof PracticeType)
          return typeCode.equals(((PracticeType)obj).typeCode);
      return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
      if(typeCode == null) return super.hashCode();
      return typeCode.hashCode();
  }

  public static PracticeType getType(String typeCode) throws SQLException
  {
    // If loadTypes throws, the exception propagates before types is assigned, so it stays null and
    // the next call retries the load.
    if (types == null)
      loadTypes();

    PracticeType practiceType = types.get(typeCode);

    // A code missing from the map is looked up directly. The result is not added to the map, so
    // each call for such a code runs the query again, and null is returned when no row exists.
    if (practiceType == null)
    {
      String query = Strings.formatString("PracticeType.Get", SQLUtils.valueToParam(typeCode));
      Connection conn = null;

      try
      {
        conn = ConnectionManager.getInstance().createReadOnlyConnection();

        Object[][] rs = ConnectionManager.getInstance().executeQuery(conn, query);

        if (rs.length > 0)
        {
          practiceType = new PracticeType();
          practiceType.readFromArray(rs[0]);
        }
      }
      finally
      {
        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException sQLException)
          {
          }
          conn = null;
        }
      }
    }

    return practiceType;
  }

  private static void loadTypes() throws SQLException
  {

    String query = Strings.getString("PracticeType.GetAvailable");
    Connection conn = null;

    try
    {
      conn = ConnectionManager.getInstance().createReadOnlyConnection();

      Object[][] rs = ConnectionManager.getInstance().executeQuery(conn, query);

      // The map is built fresh from the result, so if a code appears twice, the row read last
      // wins.
      types = new HashMap<String, PracticeType>(rs.length);

      for (int i = 0; i < rs.length; i++)
      {
        PracticeType practiceType = new PracticeType();
        practiceType.readFromArray(rs[i]);
        types.put(practiceType.typeCode, practiceType);
      }
    }
    finally
    {
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException sQLException)
        {
        }
        conn = null;
      }
    }
  }

  private void readFromArray(Object[] params)
  {
    int i = 0;
    // Columns are consumed strictly in order; defaultConsultationCode comes before supported in
    // the row, and the multiplier and boolean columns are converted by SQLUtils.
    typeCode = SQLUtils.fieldToString(params[i++]);
    name = SQLUtils.fieldToString(params[i++]);
    discipline = SQLUtils.fieldToString(params[i++]);
    procList = SQLUtils.fieldToString(params[i++]);
    priceList = SQLUtils.fieldToString(params[i++]);
    chargeRateId = SQLUtils.fieldToString(params[i++]);
    anaestheticModifierCode = SQLUtils.fieldToString(params[i++]);
    anaestheticMultiplier = SQLUtils.fieldToDouble(params[i++]);
    referralRequired = SQLUtils.fieldToBoolean(params[i++]);
    defaultConsultationCode = SQLUtils.fieldToString(params[i++]);
    supported = SQLUtils.fieldToBoolean(params[i++]);
    // For example codes 10 and 99 both give true; only 14 gives false.
    specialist = !TYPE_CODE_GP.equals(typeCode);
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the discipline
   */
  public String getDiscipline()
  {
    return discipline;
  }

  /**
   * @return the procList
   */
  public String getProcList()
  {
    return procList;
  }

  /**
   * @return the priceList
   */
  public String getPriceList()
  {
    return priceList;
  }

  /**
   * @return the chargeRateId
   */
  public String getChargeRateId()
  {
    return chargeRateId;
  }

  /**
   * @return the supported
   */
  public boolean isSupported()
  {
    return supported;
  }

  /**
   * @return the typeCode
   */
  public String getTypeCode()
  {
    return typeCode;
  }

  public static PracticeType[] getAvailableTypes() throws SQLException
  {
    if (types == null)
      loadTypes();

    PracticeType[] ptypes = new PracticeType[types.size()];
    // The array follows the HashMap's iteration order, not the order of the query.
    return types.values().toArray(ptypes);
  }

  /**
   * @return the anaestheticModifierCode
   */
  public String getAnaestheticModifierCode()
  {
    return anaestheticModifierCode;
  }

  /**
   * @return the anaestheticMultiplier
   */
  public double getAnaestheticMultiplier(int anaestheticCharges)
  {
    return anaestheticMultiplier;
  }

  /**
   * @return the referralRequired
   */
  public boolean isReferralRequired()
  {
    return referralRequired;
  }

  /**
   * @return the defaultConsultationCode
   */
  public String getDefaultConsultationCode()
  {
    return defaultConsultationCode;
  }

  /**
   * @return the standardConsultationCodes
   */
  public String[] getStandardConsultationCodes()
  {
    if (standardConsultationCodes == null)
    {
      String query = Strings.formatString("PracticeType.GetStandardConsultationCodes", SQLUtils.valueToParam(typeCode));
      Connection conn = null;

      try
      {
        conn = ConnectionManager.getInstance().createReadOnlyConnection();

        Object[][] rs = ConnectionManager.getInstance().executeQuery(conn, query);
        // Allocated before the loop, so an empty result is cached as an empty array and the null
        // check skips the query on later calls.
        standardConsultationCodes = new String[rs.length];
        for (int i = 0; i < rs.length; i++)
          standardConsultationCodes[i] = SQLUtils.fieldToString(rs[i][0]);
      }
      catch (SQLException sQLException)
      {
        // Query errors are logged and not rethrown; the getter then returns whatever the field
        // holds, and while it is still null a later call runs the query again.
        Logger.getLogger(PracticeType.class.getName()).severe(sQLException.getMessage());
        LogUtils.logException(sQLException);
      }
      finally
      {
        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException sQLException)
          {
          }
          conn = null;
        }
      }
    }

    return standardConsultationCodes;
  }

  /**
   * @return the standardHospitalVisits
   */
  public String[] getStandardHospitalVisits()
  {
    if (standardHospitalVisits == null)
    {
      String query = Strings.formatString("PracticeType.GetStandardHospitalVisits", SQLUtils.valueToParam(typeCode));
      Connection conn = null;

      try
      {
        conn = ConnectionManager.getInstance().createReadOnlyConnection();

        Object[][] rs = ConnectionManager.getInstance().executeQuery(conn, query);
        standardHospitalVisits = new String[rs.length];
        for (int i = 0; i < rs.length; i++)
          standardHospitalVisits[i] = SQLUtils.fieldToString(rs[i][0]);
      }
      catch (SQLException sQLException)
      {
        Logger.getLogger(PracticeType.class.getName()).severe(sQLException.getMessage());
        LogUtils.logException(sQLException);
      }
      finally
      {
        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException sQLException)
          {
          }
          conn = null;
        }
      }
    }

    return standardHospitalVisits;
  }

  public boolean isStandardConsultationCode(String code)
  {
    // Called only for its side effect of loading the cached array the loop reads.
    getStandardConsultationCodes();
    for (int i = 0; i < standardConsultationCodes.length; i++)
    {
      // Matching uses exact String.equals, so case and spacing must agree.
      if (standardConsultationCodes[i].equals(code))
        return true;
    }
    return false;
  }

  public boolean isStandardHospitalVisit(String code)
  {
    getStandardHospitalVisits();
    for (int i = 0; i < standardHospitalVisits.length; i++)
    {
      if (standardHospitalVisits[i].equals(code))
        return true;
    }
    return false;
  }

  public boolean isSpecialist()
  {
    return specialist;
  }
  
  /**
   * @return whether this is an anaesthetics or GP practice type
   */
  public boolean canDoAnaesthetics()
  {
    // The two literals are the values of TYPE_CODE_ANAESTHETICS and TYPE_CODE_GP.
    return this.typeCode.equals("10") || this.typeCode.equals("14");
  }
}
