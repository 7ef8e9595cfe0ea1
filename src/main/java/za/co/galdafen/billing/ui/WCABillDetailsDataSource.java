/*
 * Feeds a Jasper report a single record built from a workman's compensation bill's claim and that
 * claim's employer. next toggles a flag, so the first call reports a record and the second ends
 * the data. getFieldValue maps each report field name to one claim or employer value.
 */
package za.co.galdafen.billing.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;

public class WCABillDetailsDataSource implements JRDataSource
{
   private WCABillDetails details;
   /**
    * Flips on every call to next (true, false, true and so on), so a report that reads until next
    * returns false sees exactly one row.
    */
   private boolean printed = false;
   
   public WCABillDetailsDataSource(WCABillDetails details)
   {
      this.details = details;
   }

   /**
    * Prepares the current record to start returning table data
    * (if there is any data).
    * 
    * @return true if a table record is available, false otherwise
    */
   public boolean next() throws JRException
   {
      printed = !printed;
      return printed;
   }

   /**
    * Returns the value of a specified field from the current record.
    * 
    * @param field
    *           the field definition
    * @return an object containing the field value
    */
   public Object getFieldValue(JRField field) throws JRException
   {
      WorkmansCompAClaim claim = details.getClaim();
      // Looked up again for each field request; a missing claim or employer makes every field that
      // depends on it null instead of failing.
      Employer emp = claim == null ? null : claim.getEmployer();

      // Names are matched exactly, with case, against the field names defined in the report.
      if (field.getName().equals("name"))
      {
         return emp == null ? null : emp.getEmployerName();
      }
      if (field.getName().equals("regNo"))
      {
         return emp == null ? null : emp.getRegNo();
      }
      if (field.getName().equals("employeeNo"))
      {
         return claim == null ? null : claim.getEmployeeNumber();
      }
      if (field.getName().equals("addr1"))
      {
         return emp == null ? null : emp.getAddr1();
      }
      if (field.getName().equals("addr2"))
      {
         return emp == null ? null : emp.getAddr2();
      }
      if (field.getName().equals("city"))
      {
         return emp == null ? null : emp.getCity();
      }
      if (field.getName().equals("postCode"))
      {
         return emp == null ? null : emp.getPostCode();
      }
      if (field.getName().equals("email"))
      {
         return emp == null ? null : emp.getEmail();
      }
      if (field.getName().equals("tel"))
      {
         return emp == null ? null : emp.getPhone();
      }
      if (field.getName().equals("cell"))
      {
         return emp == null ? null : emp.getCell();
      }
      if (field.getName().equals("fax"))
      {
         return emp == null ? null : emp.getFax();
      }
      if (field.getName().equals("claimRef"))
      {
         return claim == null ? null : claim.getClaimRef();
      }
      if (field.getName().equals("accidentDate"))
      {
         return claim == null ? null : claim.getDateOfAccident();
      }
      if (field.getName().equals("accidentDetails"))
      {
         return claim == null ? null : claim.getDetailsOfAccident();
      }
      // Any field name not matched above also yields null.
      return null;
   }
}
