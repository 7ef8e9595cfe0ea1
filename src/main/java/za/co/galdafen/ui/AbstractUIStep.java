package za.co.galdafen.ui;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.CommittingUIStep;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.events.UIStepListener;
import za.co.galdafen.plugins.PluginHelper;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * This abstract class takes care of some routine functionality that is common
 * to most of the UIStep implementations in this application, and it also
 * introduces some functionality which will be common to most UIStep
 * implementations in this application.
 */
public abstract class AbstractUIStep extends za.co.galdafen.oaf.AbstractUIStep
        implements CommittingUIStep {

    private HashMap<String, ActionGroup> 	actionGroupMap = new HashMap<String, ActionGroup>();
    private boolean		pluginsLoaded;
    private Vector<Action>		pluginActions = new Vector<Action>();

    /**
     * Constructor.
     * 
     * @param name
     * @param taskName
     * @param parentStep
     */
    protected AbstractUIStep(String name, String taskName, UIStep parentStep) {
        this(name, new SimpleTask(taskName), parentStep);
    }

    /**
     * Constructor.
     * 
     * @param name
     * @param taskName
     * @param parentStep
     * @param previousStep
     */
    protected AbstractUIStep(String name, String taskName, UIStep parentStep,
            UIStep previousStep) {
        this(name, new SimpleTask(taskName), parentStep, previousStep);
    }

    /**
     * Constructor.
     * 
     * @param name
     * @param task
     * @param parentStep
     */
    protected AbstractUIStep(String name, Task task, UIStep parentStep) {
        this(name, task, parentStep, null);
    }

    /**
     * Constructor.
     * 
     * @param name
     * @param task
     * @param parentStep
     * @param previousStep
     */
    protected AbstractUIStep(String name, Task task, UIStep parentStep,
            UIStep previousStep) {
        this(task, name, parentStep, previousStep);
    }

    /**
     * Constructor.
     * 
     * @param task
     * @param name
     * @param parentStep
     * @param previousStep
     */
    protected AbstractUIStep(Task task, String name, UIStep parentStep,
            UIStep previousStep) {
        super(task, name, parentStep, previousStep);
    }

    /**
     * Accept this application step.
     * @return false if step should not accept step itself if no new processing is required.
     * @exception ValidationException if step can't be accpted at this time as it doesn't
     * pass validation.
     * @exception IOException if step can not be accepted as data can't be saved.
     */
    public abstract boolean accept() throws ValidationException, IOException;

    /**
     * Should just abort the current step, passing control back to the previous step.
     */
    public final void abort() {
    	// Nothing is discarded and the step does not change unless the user confirms with Yes.
    	if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(), Strings.getString("UIStep.AbortPrompt"), Strings.getString("GaldaFen"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	        discardChanges();
	        doAbort();
    	}
    }

    /**
     * Do the abort.
     */
    private void doAbort() {
        // Control goes back to the previous step when there is one, otherwise to the parent. When
        // both are null, the abort leaves the current step showing.
        UIStep step = previousStep == null ? parentStep : previousStep;
        if (step != null)
            ((GaldaFenFrame)Application.getInstance().getApplicationFrame()).setUiStep(step);
    }

    /**
     * Prepares the step for being entered.
     * @deprecated
     */
    public void prepare() {
        updateActions();
    }

    /**
     * Accessor method for the Main Frame property.
     * @return GaldaFenFrame
     */
    protected final static GaldaFenFrame getMainFrame() {
        return GaldaFen.getMainFrame();
    }

    /**
     * Update the available actions for this UI step.
     * Subclasses should override this method to update all their
     * actions and Action groups to ensure they still apply in the
     * current context.
     */
    public void updateActions() {
    }

    /**
     * Utility method for updating a given key for all loaded plugin actions.
     * 
     * @param key
     * @param value
     */
    protected final void updatePluginActions(String key, Object value) {
    	// Changes only actions created by plugins. Actions the step added itself are left alone.
    	for (Iterator iter = pluginActions.iterator(); iter.hasNext(); ) {
    		((Action)iter.next()).putValue(key, value);
    	}
    }

    /**
     * Activate the step.
     */
    public void activate() {
        GaldaFenFrame mainFrame = GaldaFen.getMainFrame();
        if (mainFrame != null && mainFrame.getNavBar() != null)
            mainFrame.getNavBar().activate();
    }

    /**
     * Deactivate the step.
     */
    public void deactivate() {
        // do nothing by default
    }

    /**
     * Is the current user allowed to access this step?
     * @return true by default.
     */
    public boolean isUserAllowed() {
        return true;
    }

    /**
     * Discard any changes made to the step.
     * @return true.
     */
    public boolean discardChanges() {
        return true;
    }

    /**
     * Discard any changes made to the step.
     * @return true.
     */
    public boolean discard() {
        return discardChanges();
    }

    /**
     * There won't be any listeners to worry about in this application.
     * @param listener
     */
    public void addStepListener(UIStepListener listener) {
    }

    /**
     * There won't be any listeners to worry about in this application.
     * @param listener
     */
    public void removeStepListener(UIStepListener listener) {
    }

    /**
     * You can't fail.
     * @return true.
     */
    public boolean preValidate() {
        // preValidate always succeeds, but it refreshes the actions through prepare first.
        prepare();
        return true;
    }

    /**
     * Do the validation stuff for the UI Step.
     * @return an empty validation result by default.
     */
    public ValidationResult validate() {
        return ValidationResult.EMPTY;
    }

	/**
	 * 'Load actions from plugins'.  This method is called only when
	 * someone tries to access the ActionGroups for this UIStep.
	 */
	private void loadPluginNavigationActions() {
		PluginManager	pm = GaldaFen.getInstance().getPluginManager();
		PluginHelper	helper = new PluginHelper(pm);
		Collection		availableExtensions = helper.getAvailableExtensions("navigationAction");
		
		try {
			for (Iterator iter = availableExtensions.iterator(); iter.hasNext(); ) {
				Extension	extension = (Extension)iter.next();
			
				try {
					Action action = null;
					Class cls = helper.getClassParameter(extension, "class");
					Class step = helper.getClassParameter(extension, "step");
					
					// An extension applies only when both class parameters resolve and this step's
					// runtime class is the declared step type or a subclass of it. Anything else
					// is skipped without logging.
					if ((cls == null) || (step == null) || !step.isAssignableFrom(getClass()))
						// Skip to next extension:
						continue;
					
					// Each matching extension gets a fresh action instance. A failure here or
					// later for one extension is logged, and the loop moves on to the next one.
					action = (Action)cls.newInstance();
					
					String groupName = helper.getStringParameter(extension, "group");
					// Groups are looked up by name, so plugin actions naming the same group share
					// one ActionGroup. When no group has that name, one is created and registered
					// through addActionGroup, which also puts it in the map.
					ActionGroup group = actionGroupMap.get(groupName);
					
					if (group == null) {
						group = new ActionGroup(groupName);
						addActionGroup(group);
					}
						
					group.addAction(action);
					pluginActions.add(action);
					
				} catch (Exception e) {
					LogUtils.logException(e);
				}			
			}
		} finally {
			// The flag is set even when the extension loop throws, so a failed load is never
			// retried.
			pluginsLoaded = true;
		}
	}

	/**
     * Accessor method for the groups of navigation actions
     * that are currently active.
     * @return the currently active action groups.
     */
    public synchronized ActionGroup[] getActionGroups() {
		// The size check comes before loading, so plugin actions only ever join a step that
		// already has groups.
		if(!pluginsLoaded && actionGroups.size() > 0)
			loadPluginNavigationActions();
		ActionGroup[] groups = new ActionGroup[actionGroups.size()];
		actionGroups.toArray(groups);
		return groups;
    }
    
    /**
     * Add an action group to this step.
     * 
     * @param group the group.
     */
    protected final void addActionGroup(ActionGroup group) {
    	// Only named groups go into the name map. A group with a null name is still added to the
    	// step, but plugins can never find it by name.
    	super.addActionGroup(group);
    	if (group.getName() != null) {
    		actionGroupMap.put(group.getName(),group);
    	}
    }

    /**
     * Accessor method for the current task being handled by this UI step.
     * @return the current task.
     * @deprecated
     */
    public Task getTask() {
        return getCurrentTask();
    }

}
