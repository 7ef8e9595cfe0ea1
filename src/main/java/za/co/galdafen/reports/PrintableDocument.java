package za.co.galdafen.reports;

import java.awt.Insets;

import javax.print.DocFlavor;
import javax.print.attribute.standard.Media;

/**
 * A document that is sent to a printer: its name (which also picks the printer remembered for
 * it), the number of copies and how the printer is to take it.
 */
public interface PrintableDocument {

	String getDocumentName();

	int getCopies();

	void setCopies(int copies);

	/**
	 * The paper to print on, or null for the printer's default.
	 */
	Media getMedia();

	/**
	 * The number of pages, or -1 when unknown.
	 */
	int getPageCount();

	/**
	 * The margins, or null for none.
	 */
	Insets getMargin();

	/**
	 * How the printer is to receive the document's data. The data handed to the printer must match
	 * this flavor.
	 */
	DocFlavor getDocFlavor();
}
