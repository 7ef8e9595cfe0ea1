/*
 * Read-only view of a medical aid funder: code and names, remarks, charge rates, default fees,
 * procedure markup, per-procedure source and unit lists, and the isPrivate and isWorkmansComp
 * flags.
 */
package za.co.galdafen.medicalaids;

public interface Funder {
    String getCode();

    String getName();

    String getFullDisplayName();

    String[] getRemarks();

    String getChargeRate();

    String getDefaultChargeRate();

    double getDefaultConsultationFee();

    double getDefaultHospitalVisitFee();

    double getProcedureMarkup();

    boolean isPrivate();

    boolean isWorkmansComp();

    /**
     * Get the source names for the given procedure code.
     */
    String getProcedureSourceList(String procedureCode);

    String getProcedureUnitList(String procedureCode);
}
