/*
 * A named, ordered list of Swing actions. It can be read as an array, changed one action at a
 * time, cleared, or enabled and disabled as a whole. The name is null when the no-argument
 * constructor is used.
 */
package za.co.galdafen.oaf;

import java.util.ArrayList;

import javax.swing.Action;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Medical EDI Services. All rights reserved")
public class ActionGroup
{
    private ArrayList<Action> actions;
    private String name;

    public ActionGroup()
    {
        this(null);
    }
    
    public ActionGroup(String name)
    {
        this.name = name;
        this.actions = new ArrayList<Action>();
    }
    
    public Action[] getActions()
    {
        // Builds a new array, so replacing elements of the result does not change the group.
        Action[] actions = new Action[this.actions.size()];
        this.actions.toArray(actions);
        return actions;
    }

    public void addAction(Action action)
    {
        this.actions.add(action);
    }
    
    public void removeAction(Action action)
    {
        // If the same action was added twice, this removes only the first matching entry and
        // leaves the other in place.
        this.actions.remove(action);
    }
    
    public void removeAllActions()
    {
        this.actions.clear();
    }
    
    /**
     * Method setEnabled.
     * 
     * To enable or disable all actions
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
        if (this.actions != null)
        {
            for (Action action : this.actions)
            {
                // Applies the same enabled state to every action in the group, in the order they
                // were added.
                action.setEnabled(enabled);
            }
        }
    }

    public String getName()
    {
        return this.name;
    }

    
    
    public int size()
    {
        return actions.size();
    }

}
