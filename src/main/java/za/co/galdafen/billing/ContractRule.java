/*
 * Finds the contract price rule for a funder, place of service, procedure group, date and
 * discipline by reading one cached query row into ten fields. When a funder has no row, the search
 * climbs from option to plan to scheme, and then to an administrator built from the scheme's
 * administrator code and name. The other members are plain accessors and a toString.
 */
package za.co.galdafen.billing;

import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Administrator;
import za.co.galdafen.medicalaids.Funder;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.utils.logging.LogUtils;

public class ContractRule {

    private String contractCode;
    private int pos;
    private short procGroup;
    /**
     * ConsultationRule returns this as the item price, without markup, when a contract applies.
     */
    private double price;
    private String capListCode;
    private boolean feeForService;
    private long chargeRateId;
    private Date effDate;
    private Date discDate;
    private String discipline;

    public ContractRule() {
    }

    /**
     * Recursive: each step queries its own funder and, when no row comes back, calls itself with
     * the parent. For example, an option with no row tries its plan, then the plan's scheme, then
     * the administrator, whose type ends the chain with null.
     */
    public static ContractRule getContractRule(Funder funder, int POS, 
            short procedureGroup, Date date, String discipline) {

        ContractRule contractRule = null;

        String sql = Strings.formatString("ContractRule.GetContractRule",
                SQLUtils.valueToParam(funder.getCode()),
                SQLUtils.valueToParam(Integer.valueOf(POS)),
                SQLUtils.valueToParam(Short.valueOf(procedureGroup)),
                SQLUtils.valueToParam(date),
                SQLUtils.valueToParam(discipline));
        try {
            // Only the first matching row is read; cache errors are logged and no rule is
            // returned, so the lookup does not move up to the parent funder.
            Object[][] data = CacheManager.executeQuery(sql);
            if (data.length > 0) {
                contractRule = new ContractRule();
                contractRule.readFromArray(data[0]);
            }
        } catch (CacheException ce) {
            LogUtils.logException(ce);
            return null;
        }
        if (contractRule == null) {
            // Fall back to the parent funder: option -> plan -> scheme -> administrator
            Funder parentFunder;
            if (funder instanceof Option) {
                parentFunder = ((Option)funder).getPlan();
            } else if (funder instanceof Plan) {
                parentFunder  = ((Plan)funder).getScheme();
            } else if (funder instanceof Scheme) {
                Scheme scheme = (Scheme) funder;
                // The administrator is made fresh from the scheme's code and name, and only its
                // code feeds the query.
                Administrator administrator = new Administrator();
                administrator.setCode(scheme.getAdministratorCode());
                administrator.setName(scheme.getAdministrator());
                parentFunder = administrator;
            } else {
                // Administrators and any other funder type are the top of the chain, so the null
                // result is returned here.
                return contractRule;
            }
            contractRule = getContractRule(parentFunder, POS, procedureGroup, date, discipline);
        }
        return contractRule;
    }

    /**
     * Columns are read by position in this fixed order, so the query's select list must keep the
     * same ten columns in the same order.
     */
    private void readFromArray(Object[] data) {
        int cc = 0;
        contractCode = SQLUtils.fieldToString(data[cc++]);
        pos = SQLUtils.fieldToInt(data[cc++]);
        procGroup = SQLUtils.fieldToShort(data[cc++]);
        price = SQLUtils.fieldToDouble(data[cc++]);
        capListCode = SQLUtils.fieldToString(data[cc++]);
        feeForService = SQLUtils.fieldToBoolean(data[cc++]);
        chargeRateId = SQLUtils.fieldToLong(data[cc++]);
        effDate = SQLUtils.fieldToDate(data[cc++]);
        discDate = SQLUtils.fieldToDate(data[cc++]);
        discipline = SQLUtils.fieldToString(data[cc++]);
    }

    public short getProcGroup() {
        return procGroup;
    }

    public void setProcGroup(short procGroup) {
        this.procGroup = procGroup;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCapListCode() {
        return capListCode;
    }

    public void setCapListCode(String capListCode) {
        this.capListCode = capListCode;
    }

    public boolean isfeeForService() {
        return feeForService;
    }

    public void setIsFeeForService(boolean feeForService) {
        this.feeForService = feeForService;
    }

    public long getChargeRateId() {
        return chargeRateId;
    }

    public void setChargeRateId(long chargeRateId) {
        this.chargeRateId = chargeRateId;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date date) {
        this.effDate = date;
    }

    public Date getDiscDate() {
        return discDate;
    }

    public void setDiscDate(Date discDate) {
        this.discDate = discDate;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    @Override
    public String toString() {
        // The fields are joined with two spaces, in the same order readFromArray reads them.
        return this.contractCode +"  "+ this.pos +"  "+ this.procGroup +"  "+ this.price+"  "+this.capListCode +"  "+ this.feeForService+"  "+ this.chargeRateId+"  "+ this.effDate +"  "+ this.discDate +"  "+this.discipline ;
    }
}
