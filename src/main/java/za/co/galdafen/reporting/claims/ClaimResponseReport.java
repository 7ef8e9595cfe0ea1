/*
 * Prints a funder's response to one medical aid claim. The constructor copies account, address,
 * scheme, main member, patient and claim values into parms straight away. buildReport later
 * supplies a ClaimResponseReportDataSource for the per-message rows and then delegates to
 * JasperDocument.
 */
package za.co.galdafen.reporting.claims;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.common.Address;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * Report that prints the response we got back from the funder in a friendly, formatted format.
 */
public class ClaimResponseReport extends JasperDocument {
    private MedicalAidClaim claim;

    /**
     * The account may be null, but the claim's bill and that bill's patient are dereferenced
     * without checks, so both must be present.
     */
    public ClaimResponseReport(MedicalAidClaim claim) {
        super("Claim Response Details", "reports/ClaimResponse.jasper");
        this.claim = claim;
        parms = new HashMap<String, Object>();
        Account acc = claim.getAccount();
        parms.put("title", "Claim Response Details \nTerugvoer Van Mediese Fonds");
        parms.put("practiceName", Practice.getInstance().getName());
        parms.put("practiceNo", Practice.getInstance().getNumber());
        parms.put("reportDate", new java.util.Date());
        String s = null;
        // A normal account number is printed as digits, so 1042 becomes "1042". The number
        // -9999999 prints as "SUSPENSE", and a missing account gives null.
        if (acc == null || acc.getNumber() != -9999999)
            s = acc == null ? null : acc.getNumber() + "";
        else
            s = "SUSPENSE";
        parms.put("accNo", s);
        parms.put("accName", acc == null ? null : acc.getName());
        Address addr = acc == null ? null : acc.getAddress();
        // When there is no address, the four address keys are left out of parms entirely rather
        // than set to null.
        if (addr != null) {
            parms.put("accAddr1", addr.getLine1());
            parms.put("accAddr2", addr.getLine2());
            parms.put("accCity", addr.getCity());
            parms.put("accPCode", addr.getPostCode());
        }
        Option option = claim.getBill().getMedicalAidOption();
        if (option != null)
            parms.put("scheme", option.getFullDisplayName());
        MedicalAidMembership membership = claim.getBill().getPatient().getMedicalAidMembership();
        // The main member is shown only when the patient's membership is on the same option the
        // bill was claimed under. Because equals is called on the membership's option, any
        // membership that exists must have a non-null option.
        if (membership != null && membership.getOption().equals(option)) {
            parms.put("mainMember", membership.getMainMember() == null ? "Unknown" : membership.getMainMember().getShortDisplayName());
        }
        parms.put("membershipNo", claim.getMedicalAidNumber());
        parms.put("authNum", claim.getBill().getAuthorisationNumber());
        parms.put("claimDate", claim.getClaimDate());
        parms.put("claimStatus", claim.getStatusDescription());
        parms.put("claimedAmount", claim.getBill().getTotalPrice());
        parms.put("expectedAmount", claim.getInitialAmount());
        parms.put("benefitAmount", claim.getAmount());
        parms.put("funderRef", claim.getFunderReference());
        parms.put("switchRef", claim.getSwitchReference());
        parms.put("surname", claim.getBill().getPatient().getFullReversedDisplayName());
        parms.put("dob", claim.getBill().getPatient().getDateOfBirth());
        parms.put("depNo", claim.getDependantNumber());
        parms.put("idNo", claim.getBill().getPatient().getIdNumber());
    }

    @Override
    public void buildReport() throws JRException, FileNotFoundException {
        // The data source is created only if none was set, so a prepared one is kept.
        if (dataSource == null)
            dataSource = new ClaimResponseReportDataSource(claim);
        super.buildReport();
    }
}
