/*
 * Main-menu step: the constructor builds action groups for billing, patients and reports, plus one
 * group for plugin menu items, and getUI lazily creates the MainMenuPanel shown for the step.
 * activate clears several entity caches, activates the main frame's navigation bar, registers the
 * panel as a notification listener and refreshes it. deactivate unregisters the panel before the
 * superclass runs. activate uses the panel field directly, so getUI must already have been called,
 * and accept returns false unconditionally.
 */
package za.co.galdafen.ui;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.ViewAccountAction;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.billing.ui.BillPatientAction;
import za.co.galdafen.claims.ui.ViewUnsentClaimsStep;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.notifications.NotificationController;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.RegisterPatientAction;
import za.co.galdafen.patient.ui.ViewPatientAction;
import za.co.galdafen.payments.ui.RecordPaymentsAction;
import za.co.galdafen.practice.User;
import za.co.galdafen.reporting.ReportsStep;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

final class MainMenuStep extends AbstractUIStep {

    private MainMenuPanel ui;

    /**
     * Opens the reports step and passes this step to it; it uses mnemonic R and stores reportsInfo
     * under the infotext property.
     */
    private final class ReportsAction extends AbstractAction {
        public ReportsAction() {
            super(Strings.getString("MainMenuStep.Reports")); //$NON-NLS-1$
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('R'));
            putValue("infotext", "reportsInfo");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getMainFrame().setUiStep(new ReportsStep(Strings.getString("Reports"), MainMenuStep.this));
        }
    }

    /**
     * Switches the main frame to the unsent-claims step, with mnemonic I.
     */
    private final class ViewBatchAction extends AbstractAction {
        public ViewBatchAction() {
            super(Strings.getString("MainMenuStep.ViewSendUnsentItems")); //$NON-NLS-1$
            putValue(Action.MNEMONIC_KEY, Integer.valueOf('I'));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getMainFrame().setUiStep(new ViewUnsentClaimsStep(Strings.getString("ViewSendUnsentClaims"), MainMenuStep.this));
        }
    }

    /**
     * Constructor for MainMenuStep
     */
    public MainMenuStep() {
	super(Strings.getString("MainMenuStep.MainMenu"), Strings.getString("MainMenuStep.Title"), null); //$NON-NLS-1$ //$NON-NLS-2$
	
	ActionGroup billing = new ActionGroup();
	billing.addAction(new BillPatientAction(this));
	
	// Record Payments is offered only when the Cutdown parameter is unset or starts with "false";
	// a value such as "true", or an empty one, hides it.
	if (Parameters.getString("Cutdown") == null || Parameters.getString("Cutdown").startsWith("false")){
		billing.addAction(new RecordPaymentsAction(this));
	}
	addActionGroup(billing);
	
	ActionGroup patient = new ActionGroup();
	patient.addAction(new RegisterPatientAction(this));
	patient.addAction(new ViewPatientAction(this));
	patient.addAction(new ViewAccountAction(this));
	addActionGroup(patient);

	ActionGroup reports = new ActionGroup();
		// reports are only available if the current user is an administrator
		if (User.getCurrentUser().isAdministrator()) {
			reports.addAction(new ReportsAction());
		}
	// The unsent-items action is added for every user, so the reports group is never empty even
	// for non-administrators.
	reports.addAction(new ViewBatchAction());

	addActionGroup(reports);
	// Plugin menu items are read only when a plugin manager exists.
	if (GaldaFen.getInstance().getPluginManager() != null) {
	    loadPluginNavigationActions();
	}

    }

    /**
     * Loads each extension of the core plugin's mainMenuItem point that has a class parameter with
     * its own plugin's class loader and creates it through its no-argument constructor. The group
     * is created and added on the first successful action, so no empty group appears. A failing
     * extension is logged and skipped, and a failure to reach the registry is logged by the outer
     * catch.
     */
    @SuppressWarnings("unchecked") 
	private void loadPluginNavigationActions() {
	try {
	    PluginManager manager = GaldaFen.getInstance().getPluginManager();
	    ExtensionPoint ep = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "mainMenuItem");
	    Collection<Extension> extensions = ep.getConnectedExtensions();
	    
	    ActionGroup group = null;
	    
	    for (Extension extension : extensions) {
		Extension.Parameter arg = extension.getParameter("class");
		Action action = null;
		if (arg != null) {
		    PluginClassLoader loader = manager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
		    try {
			Class<Action> actionClass = (Class<Action>) loader.loadClass(arg.valueAsString());
			action = actionClass.newInstance();
			if( action != null ) {
			    if( group == null ) {
				group = new ActionGroup();
				addActionGroup(group);
			    }
			    group.addAction(action);
			}
		    } catch (Exception e) {
			LogUtils.logException(e);
		    } 
		} 
	    }
	} catch (Exception e) {
	    LogUtils.logException(e);
	}
    }

    /**
     * Creates the panel once; activate and deactivate register and unregister this same instance
     * as the notification listener.
     */
    @Override
    public JComponent getUI() {
	if (ui == null){
		ui = new MainMenuPanel();
	}
	return ui;
    }

    /**
     * Override the accept method
     * 
     * @see UIStep#accept()
     */
    @Override
    public boolean accept() throws ValidationException {
	return false;
    }
    

    /**
     * Activate the Main Menu UI step - clears the cached data, activates the
     * navigation bar and starts listening for notifications.
     */
    @Override
    public void activate() {
    	// Each activation clears these five static caches before the panel is refreshed.
    	Patient.clearCache();
    	Account.clearCache();
    	Bill.clearCache();
    	Option.clearCache();
    	WorkmansCompAClaim.clearCache();
		
		GaldaFen.getMainFrame().getNavBar().activate();

		// Registers the panel for notification events and reloads it; ui is still null here unless
		// getUI ran before activate.
		NotificationController.getInstance().addNotificationListener(ui);
		ui.refresh();
	}

	@Override
	public void deactivate() {
		// Unregisters the same panel that activate registered, so the menu stops receiving
		// notification events while inactive.
		NotificationController.getInstance().removeNotificationListener(ui);
		super.deactivate();
	}
    
}
