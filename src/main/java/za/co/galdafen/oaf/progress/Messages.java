/*
 * Binds the public static String fields to same-named keys of the progress messages bundle when
 * the class loads.
 */
package za.co.galdafen.oaf.progress;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "za.co.galdafen.oaf.progress.messages"; //$NON-NLS-1$
	public static String ProgressDialog_Cancel;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
