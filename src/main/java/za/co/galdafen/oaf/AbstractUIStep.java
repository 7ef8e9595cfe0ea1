/*
 * Base implementation of a UI step. Each step holds its task, title, the step before it and an
 * optional parent, along with the action groups and tools that subclasses register. getParentStep
 * falls back along the chain of previous steps when no parent was given. activate moves keyboard
 * focus into the step's UI, or into the application frame's initial component when getUI returns
 * null. Most other methods return permissive defaults such as true, null or nothing, for
 * subclasses to override.
 */
package za.co.galdafen.oaf;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Medical EDI Services")
public abstract class AbstractUIStep implements UIStep
{
    protected Task              task;
    protected UIStep            previousStep;
    protected UIStep            parentStep;
    private String              title;
    /**
     * Backed by a Vector, so each single add or toArray call is synchronized on the list itself;
     * subclasses fill it through addActionGroup.
     */
    protected final List<ActionGroup> actionGroups;
    private List<Action>        tools;
    protected String            description;

    protected AbstractUIStep(Task task, String title, UIStep previousStep)
    {
        this(task, title, previousStep, null);
    }

    protected AbstractUIStep(Task task, String title, UIStep previousStep, UIStep parentStep)
    {
        super();
        this.task      = task;
        this.actionGroups = new Vector<ActionGroup>();
        this.tools     = new Vector<Action>();
        this.title     = title;
        this.previousStep = previousStep;
        this.parentStep = parentStep;
    }

    public Task getCurrentTask()
    {
        return task;
    }

    public String getTitle()
    {
        return title;
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#getActionGroups()
     */
    public synchronized ActionGroup[] getActionGroups()
    {
        // Copies the groups into a new array sized to the list, so replacing elements of the
        // result does not change the step's own list.
        ActionGroup[] groups = new ActionGroup[this.actionGroups.size()];
        this.actionGroups.toArray(groups);
        return groups;
    }

    public synchronized Action[] getTools()
    {
        Action[] acts = new Action[this.tools.size()];
        this.tools.toArray(acts);
        return acts;
    }

    protected void addActionGroup(ActionGroup group)
    {
        this.actionGroups.add(group);
    }

    protected void addTool(Action action)
    {
        this.tools.add(action);
    }

    protected void addToggleTool(Action action)
    {
        // Sets the toggle property to true on the action; this property is the only thing that
        // sets it apart from a tool added with addTool.
        action.putValue("toggle", true);
        this.tools.add(action);
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#getPreviousStep()
     */
    public UIStep getPreviousStep()
    {
        return this.previousStep;
    }

    public void deactivate()
    {
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#getParentStep()
     */
    public UIStep getParentStep()
    {
        // A step with no parent of its own asks its previous step, which may in turn ask its own.
        // The result is the parent of the nearest earlier step that has one, or null if no step in
        // the chain has one.
        if (this.parentStep == null && this.previousStep != null)
        {
            return this.previousStep.getParentStep();
        }

        return this.parentStep;
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#getShortcuts()
     */
    public Action[] getShortcuts()
    {

        return null;
    }

    public void updateActions()
    {

    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#activate()
     */
    public void activate()
    {
        JComponent component = getUI();

        if (component == null)
        {
            // A step without its own UI uses the frame's initial component as the container to
            // search for focus.
            component = Application.getInstance().getApplicationFrame().getInitialComponent();
        }

        // The default focus traversal policy picks the first focusable component inside the
        // container. When there is none, child is null and focus stays where it was.
        Component child = KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy().getFirstComponent(component);

        if (child != null)
        {
            child.requestFocus();
        }
    }

    /*
     * (non-Javadoc)
     * @see za.co.galdafen.oaf.UIStep#getQuickKeys()
     */
    public Action[] getQuickKeys()
    {

        return null;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean preValidate()
    {
        return true;
    }

    public boolean discard()
    {
        return true;
    }

    public String getModule()
    {
        return null;
    }

    @Override
    public boolean checkSecurity()
    {
        return true;
    }
}
