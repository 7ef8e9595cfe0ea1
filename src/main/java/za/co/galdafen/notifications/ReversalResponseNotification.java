/*
 * Notification for a received claim reversal response; its parameter bytes decode into
 * ReversalResponseDetails, which drive the description, the claim update and the details dialog.
 */
package za.co.galdafen.notifications;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.claims.ReversalResponseDetails;
import za.co.galdafen.patient.ui.ReversalDetailsDialog;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ReversalResponseNotification extends Notification {
    private ReversalResponseDetails details = new ReversalResponseDetails();

    @Override
    public String getDescription() {
        // Starts with a fixed text and appends the claim account's name and number when a claim
        // number is set and the claim is found. A cache error is logged and the plain text is
        // kept.
        String ret = "Claim Reversal response received";
        try {
            if(details.getClaimNo() > Long.MIN_VALUE) {
                Claim claim = Claim.getClaim(details.getClaimNo());
                
                if(claim != null)
                    ret += " for "+claim.getAccount().getName()+" ("+claim.getAccount().getNumber()+")";
            }
        } catch(CacheException e) {
            LogUtils.logException(e);
        }
        
        return ret;
    }

    /**
     * A null array leaves both parms and details unchanged. Otherwise the bytes are kept so that
     * write stores them again, and a read error is logged.
     */
    @Override
    protected void setParms(byte[] parms) {
        if(parms == null)
            return;

        this.parms = parms;

        ByteArrayInputStream is = new ByteArrayInputStream(parms);

        try {
            details.readFromStream(is);
        } catch(IOException e) {
            Logger.getLogger(ClaimResponseNotification.class.getName()).severe(e.getMessage()); 

            LogUtils.logException(e);
        }
    }

    @Override
    public boolean action() {
        // Only an unread notification updates the claim from the reversal details; the details
        // dialog is shown either way and the method always returns true.
        if(!read) {
            try {
                MedicalAidClaim claim = (MedicalAidClaim) Claim.getClaim(details.getClaimNo());
    
                if(claim != null) {
                    claim.updateFromReversalDetails(CacheManager.getConnection(), details);
                }
            } catch(Exception e) {
                GaldaFen.showException(e);
            }
         }
        ReversalDetailsDialog resp = new ReversalDetailsDialog(details);
        resp.setVisible(true);
        return true;
    }
    
    @Override
    public boolean canDelete() {
        // Deletable only once marked read.
        return read;
    }
    
    /**
     * True when the details' claim cannot be found or has no bill.
     */
    public boolean hasMissingClaimOrBill() {
        MedicalAidClaim claim = (MedicalAidClaim) Claim.getClaim(details.getClaimNo());
        if(claim==null) return true;
        if(claim.getBill()==null) return true;
        return false;
    }
    
}
