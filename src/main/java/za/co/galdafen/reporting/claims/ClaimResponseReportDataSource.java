/*
 * Supplies the detail rows of the claim response report. getQueryString builds a query keyed on
 * the claim number, and each row in the inherited records holds item number, message date and
 * message text in columns 0, 1 and 2. Other fields come from the claim's bill or the practice.
 * Item code and description are looked up from the bill for each row.
 */
package za.co.galdafen.reporting.claims;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.logging.LogUtils;

final class ClaimResponseReportDataSource extends ReportDataSource {
    private MedicalAidClaim claim;

    /**
     * Creates a ClaimResponseReportDataSource
     */
    public ClaimResponseReportDataSource(final MedicalAidClaim claim) {
        super();
        this.claim = claim;
    }

    /**
     * Generates the query for the response messages of this claim
     * 
     * @return the query string
     */
    @Override
    protected String getQueryString() {
        // The query text is looked up by key through Strings.formatString. The claim number, boxed
        // as a Long, is converted by SQLUtils.valueToParam and passed as its argument.
        return Strings.formatString("ClaimResponseReport.getQueryString", SQLUtils.valueToParam(Long.valueOf(claim.getNumber())));
    }

    @Override
    public Object getFieldValue(final JRField field) throws JRException {
        // Field names are matched exactly, and any unknown name yields null rather than an error.
        if (field.getName().equals("BillNo")) {
            return claim.getBill().getBillNumber();
        }
        else if (field.getName().equals("PracticeId")) {
            return Practice.getInstance().getId();
        }
        else if (field.getName().equals("ItemNo")) {
            return records[row][0];
        }
        else if (field.getName().equals("ItemCode")) {
            return getItemCode();
        }
        else if (field.getName().equals("ItemDesc")) {
            return getItemDesc();
        }
        else if (field.getName().equals("MsgDate")) {
            return records[row][1];
        }
        else if (field.getName().equals("Message")) {
            return records[row][2];
        }
        else if (field.getName().equals("dos")) {
            return claim.getBill().getDateOfService();
        }
        return null;
    }

    private String getItemCode() {
        // A null item number becomes -1 before the lookup. If the lookup finds nothing, or fails
        // with a CacheException (which is only logged), the row is labelled "General".
        int itemNo = records[row][0] == null ? -1 : SQLUtils.fieldToInt(records[row][0]);
        BillItem item = null;
        try {
            item = BillItem.getItemForBill(claim.getBill(), itemNo);
        }
        catch (CacheException e) {
            LogUtils.logException(e);
        }
        return item == null ? "General" : item.getCode();
    }

    private String getItemDesc() {
        // Repeats the same lookup as getItemCode for every description field. A missing item gives
        // an empty description.
        int itemNo = records[row][0] == null ? -1 : SQLUtils.fieldToInt(records[row][0]);
        BillItem item = null;
        try {
            item = BillItem.getItemForBill(claim.getBill(), itemNo);
        }
        catch (CacheException e) {
            LogUtils.logException(e);
        }
        return item == null ? "" : item.getDescription();
    }
}
