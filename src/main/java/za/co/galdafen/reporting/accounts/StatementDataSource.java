/*
 * Supplies statement report fields for one account and report date. getQueryString fills a named
 * query template with the practice id, the report date and the account number. getFieldValue then
 * maps each field name onto the current row, where columns 0 to 3 hold the date, the description,
 * the amount and the amount on claim.
 */
package za.co.galdafen.reporting.accounts;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;

public class StatementDataSource extends ReportDataSource {

  private Account account;

  private Date reportDate;

  public StatementDataSource(Account account, Date reportDate) {
    this.account = account;
    // The date is cloned so that later changes to the caller's Date do not alter the query.
    this.reportDate = reportDate == null ? null : (Date) reportDate.clone();
  }

  public Object getFieldValue(JRField field) throws JRException {
    if (field.getName().equals("lineDate")) {
      return records[row][0];
    } else if (field.getName().equals("description")) {
      return records[row][1];
    } else if (field.getName().equals("amount")) {
      return records[row][2];
    } else if (field.getName().equals("onClaim")) {
      return new Double(getOnClaim());
    } else if (field.getName().equals("due")) {
      // Due is the amount minus the clamped on-claim value. An amount of 150.00 with 40.00 on
      // claim gives 110.00, and an on-claim value of -5.00 counts as 0, giving 150.00.
      double amt = SQLUtils.fieldToDouble(records[row][2]);
      return new Double(Utils.roundDecimalValue(amt - getOnClaim()));
    }
    return null;
  }

  // Amount on claim for the current row, never negative
  private double getOnClaim() {
    return records[row][3] == null ? 0.00D : Math
        .max(0.00D, ((Number) records[row][3]).doubleValue());
  }

  protected String getQueryString() {
    return Strings.formatString("StatementDataSource.GetQueryString", SQLUtils.valueToParam(Practice
        .getInstance().getId()), SQLUtils.valueToParam(reportDate), SQLUtils.valueToParam(account
        .getNumber()));
  }
}
