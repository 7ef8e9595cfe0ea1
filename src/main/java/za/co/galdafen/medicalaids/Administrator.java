/*
 * Funder that holds only a code and a name. Every rate, fee, markup, procedure list and remark
 * query returns null or 0.0, and isPrivate and isWorkmansComp both return false.
 */
package za.co.galdafen.medicalaids;

public final class Administrator implements Funder {
    private String code;
    private String name;
    
    public String getChargeRate() {
        return null;
    }
    /**
     * @return Returns the code.
     */
    public String getCode() {
        return code;
    }
    /**
     * @param code The code to set.
     */
    public void setCode(String code) {
        this.code = code;
    }
    public String getDefaultChargeRate() {
        return null;
    }
    public double getDefaultConsultationFee() {
        return 0.0;
    }
    public double getDefaultHospitalVisitFee() {
        return 0.0;
    }
    /**
     * Returns the same value as getName, so an unset name shows as null here too.
     */
    public String getFullDisplayName() {
        return name;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    public double getProcedureMarkup() {
        return 0.0;
    }
    public String getProcedureSourceList(String procedureCode) {
        return null;
    }   
    public String getProcedureUnitList(String procedureCode) {
        return null;
    }
    public String[] getRemarks() {
        return null;
    }
    public boolean isPrivate() {
        return false;
    }
    public boolean isWorkmansComp() {
        return false;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
}
