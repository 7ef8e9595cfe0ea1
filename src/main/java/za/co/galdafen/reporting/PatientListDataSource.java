/*
 * Supplies rows for the patient list report from a query held in the Strings resource, mapping
 * fixed column positions of the current record to report fields. The outstanding balance is looked
 * up per row through Account. The total account count comes from a second scalar query that runs
 * once and is then kept in accountCount.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;

public final class PatientListDataSource extends ReportDataSource {

    /**
     * -1 means the count has not been fetched yet; any value of zero or more is returned as is.
     */
    private int accountCount = -1;

    public PatientListDataSource() {
        super();
    }

    @Override
    protected String getQueryString() {
        return Strings.getString("PatientListDataSource.GetQueryString");
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        // The resource query must return its columns in this order: surname, full name, initials,
        // date of birth, account id, account name and file reference, at positions 0 to 6.
        if (field.getName().equals("surname"))
            return SQLUtils.fieldToString(records[row][0]);
        if (field.getName().equals("fullname"))
            return SQLUtils.fieldToString(records[row][1]);
        if (field.getName().equals("initials"))
            return SQLUtils.fieldToString(records[row][2]);
        if (field.getName().equals("dob"))
            return SQLUtils.fieldToDate(records[row][3]);
        if (field.getName().equals("accountid")) {
            if (records[row][4] != null) {
                // Account number -9999999 is printed as the text SUSPENSE instead of the number.
                if (SQLUtils.fieldToLong(records[row][4]) == -9999999L) {
                    return "SUSPENSE";
                }
            }
            return SQLUtils.fieldToString(records[row][4]);
        }
        if (field.getName().equals("accname"))
            return SQLUtils.fieldToString(records[row][5]);
        if (field.getName().equals("fileref"))
            return SQLUtils.fieldToString(records[row][6]);
        // A row with no account id falls through to the final null, and so does an id that
        // Account.getAccount does not resolve.
        if (field.getName().equals("outstanding") && records[row][4] != null) {
            Account account = Account.getAccount(SQLUtils.fieldToLong(records[row][4]));
            if (account != null)
                return account.getOutstandingBalance(false);
        }
        if (field.getName().equals("accountcount")) {
            if (accountCount < 0) {
                // The scalar result is turned into text and parsed as an int. Cache failures are
                // rethrown as JRException so the reporting engine sees them.
                try {
                    accountCount = Integer.parseInt(CacheManager.executeScalar(Strings
                            .getString("PatientListDataSource.getCount")).toString());
                } catch (CacheException e) {
                    throw new JRException(e);
                }
            }
            return accountCount;
        }
        return null;
    }
}
