/*
 * Account chooser panel with a "mesdim.gif" logo label added after construction.
 */
package za.co.galdafen.administration;

import za.co.galdafen.account.ui.AccountChooserPanel;
import za.co.galdafen.ui.LogoLabel;

class ViewAccountPanel extends AccountChooserPanel {

    public ViewAccountPanel() {
        add(new LogoLabel("mesdim.gif"));
    }
}
