package za.co.galdafen.ui;

import java.util.Comparator;

import za.co.galdafen.dispensing.ui.ScriptingViewModel;

/**
 * Represents a named collection of drugs that are preferred to be prescribed instead of other alternative drugs that
 * get the same result.
 */
public interface PreferredDrugProvider {

	String getName();
	
	String getDescription();

	/**
	 * Orders scripting rows so that preferred drugs can be ranked.
	 */
	Comparator<ScriptingViewModel> getComparator();
}
