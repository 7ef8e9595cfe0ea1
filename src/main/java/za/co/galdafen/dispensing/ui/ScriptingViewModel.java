/*
 * Contract for a row entry in scripting tables: status flags, a description, and named extras that
 * are merged in from a map and read back by attribute name.
 */
package za.co.galdafen.dispensing.ui;

import java.util.Map;

public interface ScriptingViewModel
{
	public static final String NODE_ATTRIBUTE_SCRIPT_TYPE          = "scriptType";
	public static final String NODE_ATTRIBUTE_SCRIPT               = "script";
	public static final String IN_FORMULARY            = "inFormulary"; //$NON-NLS-1$

	Boolean isDiscontinued();
	Boolean isInFormulary();
	Boolean isSelectable();
	String getDescription();
	Object getExtra(String attributeName);
	void addExtras(Map<String, Object> extras);
}
