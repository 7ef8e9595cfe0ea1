package za.co.galdafen.traymonitor;

import javax.swing.Action;

/**
 * An action a monitor service offers to the tray monitor's menu. Actions with the same group id
 * belong together.
 */
public interface MonitorAction extends Action {

    /**
     * Menus add a separator wherever this id changes between neighbouring actions.
     */
    String getGroupId();
}
