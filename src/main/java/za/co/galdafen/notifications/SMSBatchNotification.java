/*
 * High-priority notification about problem SMS batches, dated the last millisecond of today;
 * action shows the problem-batches dialog and records whether any problem batches remain.
 */
package za.co.galdafen.notifications;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.sms.ui.ViewProblemBatchesDialog;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public class SMSBatchNotification extends Notification {
    private boolean noProblembatches = false;

    public SMSBatchNotification() {
        this(null);
    }
    
    public SMSBatchNotification(Practice practice) {
        super(practice);
        
        this.priority = PRIORITY_HIGH;
        this.description = "There are SMS Batches which require your attention"; //$NON-NLS-1$
        this.date = Utils.setTimePortion(Utils.getTodaysDate(), 23, 59, 59, 999);
    }

    /**
     * Stored parameters are ignored, so parms stays null.
     */
    @Override
    protected void setParms(byte[] parms) {
    }

    /**
     * Cancelling the dialog returns false and keeps the previous flag. Otherwise the result, which
     * canDelete also returns, is true only when no problem batches remain.
     */
    @Override
    public boolean action() {
        ViewProblemBatchesDialog viewBatches = new ViewProblemBatchesDialog(GaldaFen.getMainFrame());
        viewBatches.setVisible(true);
        
        if(viewBatches.cancelled()) {
            return false;
        }
    
        noProblembatches = viewBatches.noProblembatches();
        
        return noProblembatches;
    }
    
    @Override
    public boolean canDelete() {
        return noProblembatches;
    }
}
