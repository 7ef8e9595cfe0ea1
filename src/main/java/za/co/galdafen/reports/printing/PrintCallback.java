package za.co.galdafen.reports.printing;

import za.co.galdafen.reports.JasperDocument;

/**
 * Told about each document of a batch once it has been built or printed.
 *
 * @param <T> the context the document was made for (e.g. the account of a statement)
 */
public interface PrintCallback<T> {

	/**
	 * @param context the context the document belongs to
	 * @param name the document's name
	 * @param doc the document, or null when it could not be made
	 * @param error the failure, or null on success
	 */
	void call(T context, String name, JasperDocument doc, Throwable error);
}
