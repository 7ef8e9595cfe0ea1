/*
 * Contract for one step of the user interface. It exposes a title, a description and parent and
 * previous steps, together with hooks for validation, activation, deactivation, discarding and
 * security checks. It also provides the step's component and the action groups, tools, shortcuts
 * and quick keys it offers.
 */
package za.co.galdafen.oaf;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.utils.Copyright;

@Copyright("2006 Acme Software. All rights reserved")
public interface UIStep {
	public String getTitle();
    public String getDescription();
    public UIStep getParentStep(); 
	public UIStep getPreviousStep(); 
	public boolean preValidate();
	public void activate();
	public void deactivate();
	public boolean discard();
	public Task getCurrentTask();
	public JComponent getUI();
	public ActionGroup[] getActionGroups();
	public Action[] getTools();
	public Action[] getShortcuts();
	public Action[] getQuickKeys();
	public void updateActions();
	public boolean checkSecurity();
}
