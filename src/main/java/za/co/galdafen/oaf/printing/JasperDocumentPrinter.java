package za.co.galdafen.oaf.printing;

import java.awt.EventQueue;
import java.util.prefs.Preferences;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Prints report documents through javax.print. The printer last used for a document name is
 * remembered in the user's preferences and used again for documents of that name.
 */
public final class JasperDocumentPrinter {

	private JasperDocumentPrinter() {
	}

	private static Preferences printers() {
		// Stored under this class's package in the user preferences, child node JasperPrinters:
		// the key is the document name, the value the printer name.
		return Preferences.userNodeForPackage(JasperDocumentPrinter.class).node("JasperPrinters");
	}

	/**
	 * The printer remembered for documents of this name, or null.
	 */
	public static String getPrinterName(String documentName) {
		// Preferences.get throws on a null key, so a null name returns null without a lookup.
		return documentName == null ? null : printers().get(documentName, null);
	}

	public static String getPrinterName(JasperDocument doc) {
		return getPrinterName(doc.getDocumentName());
	}

	private static void rememberPrinter(JasperDocument doc, PrintService service) {
		// A null service, as from a cancelled chooser, leaves the earlier entry in place.
		if (doc.getDocumentName() != null && service != null) {
			printers().put(doc.getDocumentName(), service.getName());
		}
	}

	private static PrintService findService(String printerName) {
		if (printerName != null) {
			// Matched by exact name; a remembered printer that is no longer installed gives null.
			for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
				if (printerName.equals(service.getName())) {
					return service;
				}
			}
		}
		return null;
	}

	/**
	 * The printer to print the document on: the named one, else the one remembered for the
	 * document. When there is neither, the user is asked on the event thread (null when the user
	 * cancels) and the machine's default printer is used elsewhere.
	 */
	public static PrintService getPrintService(JasperDocument doc, String printerName) {
		PrintService service = findService(printerName != null ? printerName : getPrinterName(doc));
		if (service != null) {
			return service;
		}
		// Off the event thread no dialog is shown; the default printer is returned, which is null
		// when the machine has none.
		if (!EventQueue.isDispatchThread()) {
			return PrintServiceLookup.lookupDefaultPrintService();
		}
		PrinterChooser chooser = new PrinterChooser(doc.getDocumentName());
		chooser.showPrinterChooser(PrintServiceLookup.lookupDefaultPrintService(), null, null);
		service = chooser.getSelection();
		rememberPrinter(doc, service);
		return service;
	}

	/**
	 * Prints the document after letting the user confirm or change the printer and the copies.
	 *
	 * @return true when it was sent to the printer
	 */
	public static boolean printDocument(JasperDocument doc) {
		return printDocuments(new JasperDocument[] { doc });
	}

	public static boolean printDocument(JasperDocument doc, PrintService service) throws PrintException {
		return printDocuments(new JasperDocument[] { doc }, service, false);
	}

	/**
	 * Prints the document; errors are shown to the user.
	 *
	 * @param interactive true to let the user confirm or change the printer first
	 * @return true when it was sent to the printer
	 */
	public static boolean printDocument(JasperDocument doc, PrintService service, boolean interactive) {
		try {
			return printDocuments(new JasperDocument[] { doc }, service, interactive);
		} catch (PrintException e) {
			LogUtils.logException(e);
			Application.showException("Unable to print " + doc.getDocumentName(), e);
			return false;
		}
	}

	/**
	 * Prints the documents on the printer of the first one, which the user confirms first.
	 */
	public static boolean printDocuments(JasperDocument[] docs) {
		if (docs.length == 0) {
			return false;
		}
		// Only the first document's remembered printer is looked up; the others print wherever the
		// first does.
		PrintService service = findService(getPrinterName(docs[0]));
		if (service == null) {
			service = PrintServiceLookup.lookupDefaultPrintService();
		}
		try {
			return printDocuments(docs, service, true);
		} catch (PrintException e) {
			LogUtils.logException(e);
			Application.showException("Unable to print " + docs[0].getDocumentName(), e);
			return false;
		}
	}

	/**
	 * Builds (where needed) and prints the documents, each in its own number of copies.
	 *
	 * @param interactive true to let the user confirm or change the printer and the copies once,
	 *            for all the documents
	 * @return false when the user cancelled or a document could not be built
	 */
	public static boolean printDocuments(JasperDocument[] docs, PrintService service, boolean interactive)
			throws PrintException {
		if (docs.length == 0) {
			return false;
		}
		// -1 means no count was chosen, so each document then prints its own count.
		int copies = -1;
		// A null service forces the chooser even when interactive is false.
		if (interactive || service == null) {
			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			// Pre-fills the dialog with the first document's copies; the dialog writes the user's
			// choice back into this set.
			attributes.add(new Copies(Math.max(1, docs[0].getCopies())));
			PrinterChooser chooser = new PrinterChooser(docs[0].getDocumentName());
			chooser.showPrinterChooser(service, null, attributes);
			service = chooser.getSelection();
			if (service == null) {
				return false;
			}
			Copies chosen = (Copies) attributes.get(Copies.class);
			copies = chosen == null ? 1 : chosen.getValue();
		}
		for (JasperDocument doc : docs) {
			// Stops at the first document that fails to build; the documents before it have
			// already printed, yet false is returned.
			if (!doc.isBuilt() && !new JasperDocumentBuilder(doc).buildDocument()) {
				return false;
			}
			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			// E.g. a chosen count of 3 prints every document 3 times; with no choice, a document
			// with 0 copies prints once.
			attributes.add(new Copies(copies > 0 ? copies : Math.max(1, doc.getCopies())));
			JRPrintServiceExporter exporter = new JRPrintServiceExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, doc.getJasperPrint());
			exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, service);
			exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, attributes);
			// Both dialogs are off because the printer and copies were settled above.
			exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
			exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
			try {
				exporter.exportReport();
			} catch (JRException e) {
				// Wrapped so callers handle a single exception type; documents printed before this
				// one stay printed.
				PrintException pe = new PrintException("Unable to print " + doc.getDocumentName());
				pe.initCause(e);
				throw pe;
			}
			// Remembered only after a successful export, under each document's own name.
			rememberPrinter(doc, service);
		}
		return true;
	}

	/**
	 * Saves the document to a file the user chooses.
	 */
	public static void printToFile(JasperDocument doc) {
		ReportExporter.printToFile(doc);
	}

	/**
	 * Saves the document as a PDF file at the given path.
	 *
	 * @return true when the file was written
	 */
	public static boolean printToFile(JasperDocument doc, String pdfPath) {
		// Builds only when the document is not yet built.
		if (!new JasperDocumentBuilder(doc).buildDocument()) {
			return false;
		}
		try {
			ReportExporter.export(doc.getJasperPrint(), pdfPath, false);
			return true;
		} catch (JRException e) {
			LogUtils.logException(e);
			Application.showException("Unable to save " + pdfPath, e);
			return false;
		}
	}
}
