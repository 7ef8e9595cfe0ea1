/*
 * Holds one capitation contract (code, name, funder id, discipline) and reads, writes and deletes
 * such rows through CacheManager. Each statement is built by Strings.formatString from a keyed
 * template, with values passed through SQLUtils.valueToParam.
 */
package za.co.galdafen.administration;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public class CapitationContract {
    private String contractCode;
    private String contractName;
    private String funderId;
    private String discipline;

    /**
     * Columns are read in the order code, name, funder id, discipline, so the row needs at least
     * four fields.
     */
    private void readFromArray(Object[] arry) {
        int i = 0;
        contractCode = SQLUtils.fieldToString(arry[i++]);
        contractName = SQLUtils.fieldToString(arry[i++]);
        funderId = SQLUtils.fieldToString(arry[i++]);
        discipline = SQLUtils.fieldToString(arry[i++]);
    }

    /**
     * Lists the contracts for the current practice's discipline. It gives an empty array when no
     * rows match and null when the query fails.
     */
    public static CapitationContract[] getAll() {
        String sql = Strings.formatString("CapitationContract.GetAll", SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()));
        try {
            Object[][] arry = CacheManager.executeQuery(sql);
            CapitationContract[] results = new CapitationContract[arry.length];
            for (int i = 0; i < arry.length; i++) {
                results[i] = new CapitationContract();
                results[i].readFromArray(arry[i]);
            }
            return results;
        }
        catch (CacheException ex) {
            LogUtils.logException(ex);
            return null;
        }
    }

    /**
     * Looks up one contract's name by code, giving null when the query fails.
     */
    public static String getName(String contractCode) {
        String sql = Strings.formatString("CapitationContract.GetContractName", SQLUtils.valueToParam(contractCode));
        try {
            return (String) CacheManager.executeScalar(sql);
        }
        catch (CacheException ex) {
            LogUtils.logException(ex);
            return null;
        }
    }

    public void write() {
        Object[] params = {
                SQLUtils.valueToParam(contractCode),
                SQLUtils.valueToParam(contractName),
                SQLUtils.valueToParam(funderId),
                SQLUtils.valueToParam(discipline)
        };
        // The existence check receives all four values. If it fails, exists stays false and an
        // insert is tried.
        String sql = Strings.formatString("CapitationContract.Exists", params);
        boolean exists = false;
        try {
            exists = CacheManager.exists(sql);
        }
        catch (CacheException ex) {
            LogUtils.logException(ex);
        }
        sql = Strings.formatString(exists ? "CapitationContract.Update" : "CapitationContract.Insert", params);
        try {
            CacheManager.executeCommand(sql);
        }
        catch (CacheException ex) {
            LogUtils.logException(ex);
            // Unlike reads and delete, a failed write is rethrown unchecked after logging.
            throw new RuntimeException(ex);
        }
    }

    public void delete() {
        // A failed delete is only logged.
        String sql = Strings.formatString("CapitationContract.Delete", SQLUtils.valueToParam(contractCode), SQLUtils.valueToParam(contractName), SQLUtils.valueToParam(funderId), SQLUtils.valueToParam(discipline));
        try {
            CacheManager.executeCommand(sql);
        }
        catch (CacheException ex) {
            LogUtils.logException(ex);
        }
    }

    public String getFunderId() {
        return funderId;
    }

    public void setFunder_id(String funder_id) {
        this.funderId = funder_id;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getContractName() {
        return contractName;
    }

    @Override
    public String toString() {
        return contractName;
    }

}
