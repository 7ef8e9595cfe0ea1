/*
 * Localised strings for the alert components. When the class loads, NLS fills each public static
 * String field from the bundle entry whose key matches that field's name.
 */
package za.co.galdafen.oaf.components.alert;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "za.co.galdafen.oaf.components.alert.messages";

	public static String AlerterPane_23;

	public static String AlerterPane_35;

	public static String AlerterPane_Error;

	public static String AlerterPane_Ready;

	public static String AlertUserSettingsPanel_AlertOptions;

	public static String AlertUserSettingsPanel_AlwaysHide;

	public static String AlertUserSettingsPanel_HideForSession;

	public static String AlertUserSettingsPanel_Show;
	public static String ConfigureAlertsAction_AlertSettings;
	public static String ConfigureAlertsAction_Configure;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so the constructor is private and no instances are made.
	 */
	private Messages() {
	}

}
