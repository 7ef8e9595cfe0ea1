/*
 * Maintenance step for venues. It exposes a lazily built VenuePanel, an "Add Venue" action and a
 * toolbar toggle for hiding inactive venues. Both actions call into ui, so getUI must have created
 * the panel before either one fires. The toggle and the panel share the showAllVenues flag, which
 * starts true.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import za.co.galdafen.administration.ui.ChangeVenueDialog;
import za.co.galdafen.administration.ui.VenuePanel;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

final class VenueMaintenanceStep extends AbstractUIStep {
    private VenuePanel ui;
    private boolean showAllVenues = true;
    /**
     * Add New Venue action
     */
    private final class NewVenueAction extends AbstractAction {
        public NewVenueAction() {
            // The label is HTML. The underlined A matches the VK_A mnemonic.
            putValue(NAME, "<html><body align=\"center\"><u>A</u>dd <b>Venue</b</body></html>");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
        }
        
        public void actionPerformed(ActionEvent actionEvent) {
            // The dialog edits a fresh Venue. Because it is modal, isCancelled is read only after
            // the user closes it.
            ChangeVenueDialog dialog = new ChangeVenueDialog(Application.getInstance().getApplicationFrame(), new Venue());
            dialog.setVisible(true);
            if (!dialog.isCancelled()) {
                ui.refreshModel();
            }
        }
    }
    
    private final class ToggleActiveVenueAction extends AbstractAction {
        private static final String FILTER = "<html>Show/Hide <b>inactive</b> Venues</html>";
        
        public ToggleActiveVenueAction() {
            // The "toggle" key and SELECTED_KEY mark this as a two-state tool. It starts
            // unselected because showAllVenues starts true.
            putValue("toggle", Boolean.TRUE);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK));
            putValue(SMALL_ICON, Application.getInstance().getTinyIcon("showhide.png"));
            putValue(SELECTED_KEY, !showAllVenues);
            putValue(SHORT_DESCRIPTION, FILTER);
        }

        public void actionPerformed(ActionEvent e) {
            // Each press flips the flag and passes the new value to the panel. For example, the
            // first press sends false.
            showAllVenues = !showAllVenues;
            ui.refresh(showAllVenues);
            putValue(SHORT_DESCRIPTION, FILTER);
        }
    }
    
    protected VenueMaintenanceStep(String id, UIStep parent) {
        super("Venue", id, parent);
        ActionGroup actions = new ActionGroup();
        actions.addAction(new NewVenueAction());
        addActionGroup(actions);
        addTool(new ToggleActiveVenueAction());
    }

    public JComponent getUI() {
        if (ui == null)
            ui = new VenuePanel();
        return ui;
    }
    
    /**
     * Does nothing until getUI has created the panel.
     */
    public void updateActions() {
        if (ui != null)
            ui.refreshModel();
    }
    
    /**
     * Always returns false, whatever is on screen.
     */
    public boolean accept() throws ValidationException, IOException {
        return false;
    }
}
