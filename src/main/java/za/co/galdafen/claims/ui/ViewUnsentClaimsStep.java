/*
 * Builds the "Unsent Claims" screen step. The step combines a lazily created UnsentClaimsPanel
 * with toolbar action groups for sending, refreshing, allocating claim responses, plugin-supplied
 * actions, reminders and unsent messages. The constructor registers the groups in a fixed order.
 * Send and Refresh act on the panel field that getUI fills, so getUI must have run before they
 * fire. When a Bill is selected in the panel, the main frame's current step is replaced with that
 * bill's history step, with this step as its parent.
 */
package za.co.galdafen.claims.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.BillHistoryStep;
import za.co.galdafen.messaging.ui.ViewUnsentMessagesStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reminders.ui.ViewPendingRemindersDialog;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewUnsentClaimsStep extends AbstractUIStep {
    private UnsentClaimsPanel ui;
    /**
     * Holds the plugin-supplied actions collected by loadExtensionActions. Each action that loads
     * is also placed in its own toolbar group.
     */
    private ArrayList<Action> actions = new ArrayList<Action>();

    public ViewUnsentClaimsStep(String task, UIStep parent) {
        super("Unsent Claims", task, parent, parent);

        final ActionGroup actionGroup = new ActionGroup();

        actionGroup.addAction(new SendClaimsAction());

        addActionGroup(actionGroup);

        final ActionGroup refreshGroup = new ActionGroup();
        refreshGroup.addAction(new RefreshAction());

        addActionGroup(refreshGroup);

        final ActionGroup claimResponseGroup = new ActionGroup();
        claimResponseGroup.addAction(new UnProcessedClaimResponseAction());

        addActionGroup(claimResponseGroup);

        // Called here so that the plugin group lands after the claim-response group and before the
        // reminders group. Moving this call moves where that group appears.
        loadExtensionActions();

        final ActionGroup remindersGroup = new ActionGroup();
        remindersGroup.addAction(new ViewRemindersAction());

        addActionGroup(remindersGroup);

        final ActionGroup messagesGroup = new ActionGroup();
        messagesGroup.addAction(new ViewUnsentMessagesAction());

        addActionGroup(messagesGroup);

    }

    // load actions from plugins
    private void loadExtensionActions() {
        final PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();

        // Every extension connected to the core plugin's unsentItemAction point may name an Action
        // class in its "class" parameter. Extensions without that parameter are skipped.
        final ExtensionPoint unsentItemAction = pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "unsentItemAction");

        // The double cast turns the registry's raw collection into a typed one. The cast is
        // unchecked.
        for (Extension extension : (Collection<Extension>) (Collection) unsentItemAction.getConnectedExtensions()) {
            final Extension.Parameter classParameter = extension.getParameter("class");
            Action action = null;

            if (classParameter != null) {
                // The class is resolved through the declaring plugin's own class loader, so it is
                // found on that plugin's classpath.
                final PluginClassLoader pluginClassLoader = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
                try {
                    // newInstance needs an accessible no-argument constructor. Any failure,
                    // including a ClassCastException for a class that is not an Action, is shown
                    // to the user and that extension is skipped.
                    action = (Action) pluginClassLoader.loadClass(classParameter.valueAsString()).newInstance();
                } catch (Exception e) {
                    GaldaFen.showException(e);
                }
            }

            if (action != null) {
                actions.add(action);
            }
        }

        // No group is added when no plugin action loaded.
        if (actions.size() > 0) {
            final ActionGroup group = new ActionGroup();

            for (Action action : actions) {
                group.addAction(action);
            }

            addActionGroup(group);
        }

    }

    @Override
    public JComponent getUI() {
        // The panel and its selection listener are created once and then reused on every later
        // call.
        if (ui == null) {
            ui = new UnsentClaimsPanel();

            ui.addObjectSelectionListener(new ObjectSelectionListener() {
                public void objectSelected(ObjectSelectionEvent event) {
                    // Selections that are not a Bill are ignored.
                    if (event.getSelection() instanceof Bill) {
                        final Bill selection = ((Bill) event.getSelection());
                        billChosen(selection);
                    }
                }
            });
        }

        return ui;
    }

    @Override
    public boolean accept() throws ValidationException, IOException {
        // Returns false without checking anything, whatever the panel holds.
        return false;
    }

    private void billChosen(Bill bill) {
        try {
            // Any exception while building the history step is reported as fatal.
            GaldaFen.getMainFrame().setUiStep(BillHistoryStep.createBillHistoryStep(bill, task, this));
        } catch (Exception e) {
            GaldaFen.showFatalException("Failed to load Bill History", e);
        }
    }

    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            // The underlined letter in the label matches the mnemonic key set on the next line, as
            // it does in the other actions.
            super("<b><u>R</u>efresh</b>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
        }

        public void actionPerformed(ActionEvent event) {
            ui.refresh();
        }
    }

    private class SendClaimsAction extends AbstractAction {
        public SendClaimsAction() {
            super("<b><u>S</u>end</b>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);

        }

        public void actionPerformed(ActionEvent actionEvent) {
            ui.sendClaims();
        }
    }

    private static class ViewRemindersAction extends AbstractAction {
        public ViewRemindersAction() {
            super("<u>V</u>iew <b>Reminders</b>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);

        }

        public void actionPerformed(ActionEvent actionEvent) {
            final ViewPendingRemindersDialog dialog = new ViewPendingRemindersDialog(GaldaFen.getMainFrame());
            dialog.setVisible(true);

            // Reminders are updated only when the dialog was not cancelled.
            if (dialog.cancelled()) return;

            dialog.updateReminders();

        }
    }

    private static class ViewUnsentMessagesAction extends AbstractAction {
        public ViewUnsentMessagesAction() {
            super("Unsent <b><u>M</u>essages</b>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);

        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The new step gets a fresh task, and its parent is whatever step the main frame
            // currently shows.
            getMainFrame().setUiStep(new ViewUnsentMessagesStep(new SimpleTask("Unsent Messages"), getMainFrame().getUiStep()));
        }
    }

    private static class UnProcessedClaimResponseAction extends AbstractAction {
        public UnProcessedClaimResponseAction() {
            super("<u>A</u>llocate <br><b>Claim Responses</b>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);

        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The claim-response step is given the title text and the main frame's current step as
            // its parent.
            getMainFrame().setUiStep(new UnprocessedClaimResponsesStep("Unsent Claims", getMainFrame().getUiStep()));
        }
    }


}
