package za.co.galdafen.oaf.printing;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Builds a report document (loads and fills its design) and tells the user when that fails.
 */
public class JasperDocumentBuilder {
	private final JasperDocument document;

	public JasperDocumentBuilder(JasperDocument document) {
		this.document = document;
	}

	/**
	 * Builds the document unless it is built already: a data source that has filled a report
	 * cannot be read a second time.
	 *
	 * @return true when the document is built
	 */
	public boolean buildDocument() {
		if (document.isBuilt()) {
			return true;
		}
		// Any exception, including runtime ones, is logged and shown here, so callers only ever
		// see false.
		try {
			document.buildReport();
			return true;
		} catch (Exception e) {
			LogUtils.logException(e);
			Application.showException("Unable to build " + document.getDocumentName(), e);
			return false;
		}
	}
}
