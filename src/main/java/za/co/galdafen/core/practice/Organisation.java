/*
 * Represents an organisation row with an id, a name and a customer id, loaded through static
 * finders and saved by write. getAll and getOrganisation open their own read-only connection, turn
 * each result row into an instance with readFromArray and close the connection in a finally block.
 * write uses a connection the caller supplies: it validates first, then picks insert or update,
 * and after an insert takes the generated key as the new id. Long.MIN_VALUE marks an id or
 * customer id that has not been set, and both saving and equality depend on it.
 */
package za.co.galdafen.core.practice;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.core.Entity;
import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;
import za.co.galdafen.utils.validation.ValidationUtils;

@Copyright(value = "2007 Example Health Systems")
public final class Organisation implements Entity
{

  /**
   * Long.MIN_VALUE means not yet stored; write treats it as a reason to insert, and equals treats
   * it as having no identity.
   */
  private long id = Long.MIN_VALUE;
  private String name = null;
  private long customerId = Long.MIN_VALUE;
  private Validator validator = null;

  private static final class OrganisationValidator implements Validator
  {

    private Organisation organisation = null;

    public OrganisationValidator(Organisation organisation)
    {
      this.organisation = organisation;
    }

    public ValidationResult validate(Object target) { return validate(); } // Validator 2.x entry
    public ValidationResult validate()
    {
      EntityValidationSupport support = new EntityValidationSupport(this, "Organisation");

      // customerId is private and assigned only in readFromArray, so an instance not loaded from a
      // row always reports this error.
      if (organisation.customerId == Long.MIN_VALUE)
        support.addError("customerId", "Customer ID is a required field");
      if (ValidationUtils.isBlank(organisation.name))
        support.addError("name", "Name is a required field");

      return support.getResult();
    }
  }

  public final static Organisation[] getAll() throws SQLException
  {
    String query = Strings.getString("Organisation.GetAll");
    Connection conn = null;
    Organisation[] orgs = null;

    try
    {
      conn = ConnectionManager.getInstance().createReadOnlyConnection();
      // Each row must hold id, name and customer id in the order readFromArray reads them; a query
      // with no rows gives an empty array, not null.
      Object[][] params = ConnectionManager.getInstance().executeQuery(conn, query);
      orgs = new Organisation[params.length];
      for (int i = 0; i < params.length; i++)
      {
        orgs[i] = new Organisation();
        orgs[i].readFromArray(params[i]);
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
        catch (SQLException ex)
        {
          // A failure while closing is logged rather than thrown, so it cannot replace the loaded
          // result or an exception already leaving the try block.
          LogUtils.logException(ex);
        }
        conn = null;
      }
    }

    return orgs;
  }

  public final static Organisation getOrganisation(long organisationId) throws SQLException
  {
    Organisation org = null;

    Connection conn = null;
    try
    {
      conn = ConnectionManager.getInstance().createReadOnlyConnection();
      String query = Strings.formatString("Organisation.Get", SQLUtils.valueToParam(Long.valueOf(organisationId)));
      Object[][] params = ConnectionManager.getInstance().executeQuery(conn, query);
      // Only the first row is used; when the query returns none the method returns null.
      if (params.length > 0)
      {
        org = new Organisation();
        org.readFromArray(params[0]);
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

    return org;
  }

  @Override
  public ValidationResult validate() throws SQLException
  {
    return getValidator().validate(this);
  }

  private Validator getValidator()
  {
    if (validator == null)
      validator = new OrganisationValidator(this);
    return validator;
  }

  private void readFromArray(Object[] params)
  {
    int i = 0;
    // The index advances after each read, so the row's columns must appear in exactly this order.
    id = SQLUtils.fieldToLong(params[i++]);
    name = SQLUtils.fieldToString(params[i++]);
    customerId = SQLUtils.fieldToLong(params[i++]);
  }

  @Override
  public void write(Connection conn) throws ValidationException, SQLException
  {
    ValidationResult result = validate();
    if (result.hasErrors())
      throw new ValidationException(result);

    // An id that is set but not found in the database is also inserted, so a stale id creates a
    // new row instead of updating nothing.
    boolean insert = id == Long.MIN_VALUE;
    if (!insert)
    {
      String exists = Strings.formatString("Organisation.Exists", SQLUtils.valueToParam(Long.valueOf(id)));

      insert = !ConnectionManager.getInstance().exists(conn, exists);
    }
    String sql = Strings.formatString((insert) ? "Organisation.Insert" : "OrganisationUpdate",
      SQLUtils.valueToParamDefault(Long.valueOf(id)),
      SQLUtils.valueToParam(name),
      SQLUtils.valueToParam(Long.valueOf(customerId)));

    Object[] generatedIds = ConnectionManager.getInstance().executeUpdate(conn, sql);
    // The generated key is taken only when no id was set; an existing id is kept even when its row
    // had to be inserted again.
    if (id == Long.MIN_VALUE && generatedIds.length > 0)
      id = SQLUtils.fieldToLong(generatedIds[0]);
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return the id
   */
  public long getId()
  {
    return id;
  }

  /**
   * @return the customerId
   */
  public long getCustomerId()
  {
    return customerId;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into a 31-based hash; for example id 5 gives 31 * 1 + 5 = 36. All
    // unsaved instances share the hash of Long.MIN_VALUE.
    result = prime * result + (int) (id ^ (id >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Organisation other = (Organisation) obj;
    if (id != other.id)
      return false;
    // Two distinct instances that both still hold the unset id are not equal, so an unsaved
    // organisation matches only itself.
    if (id != Long.MIN_VALUE)
      return true;
    return false;
  }
}
