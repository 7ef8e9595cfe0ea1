/*
 * High-priority notification about active reminders; opening it shows the active-reminders dialog,
 * and it becomes deletable only once that dialog reports none remain.
 */
package za.co.galdafen.notifications;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reminders.ui.ViewActiveRemindersDialog;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

public class ReminderNotification extends Notification {
    private boolean noActiveReminders = false;

    public ReminderNotification() {
        this(null);
    }
    
    public ReminderNotification(Practice practice) {
        super(practice);
        
        this.priority = PRIORITY_HIGH;
        this.description = "There are active Reminders which require your attention"; //$NON-NLS-1$
        // Dated today at 23:59:59.999, the last millisecond of the day.
        this.date = Utils.setTimePortion(Utils.getTodaysDate(), 23, 59, 59, 999);
    }

    /**
     * Ignores stored parameters, so parms stays null.
     */
    @Override
    protected void setParms(byte[] parms) {
    }

    /**
     * Returns false if the dialog was cancelled. Otherwise it applies the dialog's reminder
     * updates and returns whether no active reminders remain, which canDelete then repeats.
     */
    @Override
    public boolean action() {
        ViewActiveRemindersDialog viewReminders = new ViewActiveRemindersDialog(GaldaFen.getMainFrame());
        viewReminders.setVisible(true);
        
        if(viewReminders.cancelled()) {
            return false;
        }
    
        viewReminders.updateReminders();
        
        noActiveReminders = viewReminders.noActiveReminders();
        
        return noActiveReminders;
    }
    
    @Override
    public boolean canDelete() {
        return noActiveReminders;
    }
}
