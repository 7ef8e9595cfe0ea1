/*
 * Base scripting view model holding a string-keyed map of extra values, a bound extraInfoLoaded
 * flag, and a nullable discontinued flag that subclasses set.
 */
package za.co.galdafen.dispensing.ui;

import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.oaf.components.AbstractViewModel;

public abstract class AbstractScriptingViewModel extends AbstractViewModel implements ScriptingViewModel {
	public static final String PROPERTYNAME_EXTRA_INFO_LOADED = "extraInfoLoaded";
	public static final String PROPERTYNAME_IN_FORMULARY = "inFormulary";

	private final Map<String, Object> extras = new HashMap<String, Object>();
	boolean extraInfoLoaded;
	protected Boolean discontinued;

	public abstract String getDescription();

	@Override
	public abstract Boolean isSelectable();

	public boolean isExtraInfoLoaded() {
		return extraInfoLoaded;
	}

	public void setExtraInfoLoaded(boolean extraInfoLoaded) {
		// Fires a change event only when the flag actually changes, so repeated calls with the
		// same value stay silent.
		if (!this.extraInfoLoaded == extraInfoLoaded) {
			boolean oldValue = this.extraInfoLoaded;
			this.extraInfoLoaded = extraInfoLoaded;
			changeSupport.firePropertyChange(PROPERTYNAME_EXTRA_INFO_LOADED, oldValue, extraInfoLoaded);
		}
	}

	@Override
	public Object getExtra(String key) {
		return extras.get(key);
	}
	
	public void putExtra(String key, Object extra) {
		extras.put(key, extra);
	}

	public Boolean isInFormulary() {
		// Null when no in-formulary extra was stored; a value of another type under that key fails
		// the cast.
		return (Boolean) getExtra(PROPERTYNAME_IN_FORMULARY);
	}

	public void addExtras(Map<String,Object> map) {
		extras.putAll(map);
	}

	public Boolean isDiscontinued() {
		return discontinued;
	}
}
