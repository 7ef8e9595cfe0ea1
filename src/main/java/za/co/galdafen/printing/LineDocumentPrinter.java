package za.co.galdafen.printing;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import za.co.galdafen.oaf.printing.AboutToPrintDialog;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.printing.encoding.Encoding;
import za.co.galdafen.printing.encoding.GraphicsEncoder;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * 
 * This class is a convenience class for printing line documents.
 * 
 */
public final class LineDocumentPrinter
{

	private static final Logger logger = Logger.getLogger(LineDocumentPrinter.class.getName());

	/**
	 * Maps each document name to the printer last used for it. It is loaded lazily from the
	 * "LinePrinters" preferences node on the first print, and stays null until then.
	 */
	private static Map<String, String> printerMap;
	/**
	 * These fields are static and shared by every document and thread. The last dialog's copies
	 * and landscape choice carry over to later prints that show no dialog.
	 */
	private static int copies = 1;
	/**
	 * This set is never cleared, so each job's attributes are added on top of those left by
	 * earlier prints in this JVM.
	 */
	private static PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
	private static boolean landscape = false;
	private static String printerName;

	/**
	 * Prints the document using the printer stored for it, prompting for a
	 * printer only if none has been stored yet.
	 * 
	 * @param document
	 *            the document to print
	 * @return true if the document was sent to the printer
	 * @throws PrintCancelledException
	 *             if the print is cancelled
	 * @throws PrintException
	 * @throws IOException
	 */
	public static final boolean printDocument(final LineDocument document) throws PrintCancelledException, PrintException, IOException
	{
		return LineDocumentPrinter.printDocument(document, false);
	}

	/**
	 * This method prints the {@link LineDocument} specified to the printer
	 * chosen. A dialog will be displayed to choose the printer to use if the
	 * printer has not been defined for the document.
	 * 
	 * @param document
	 *            the document to print
	 * @param showDialog
	 *            whether to show the print dialog before printing
	 * @return true if the document prints okay. This method will block until a
	 *         PrintEvent is received indicating that the print is complete, or
	 *         at most 4 seconds
	 * @throws PrintCancelledException
	 *             if the print is cancelled
	 * @throws PrintException
	 * @throws IOException
	 */
	public static final boolean printDocument(final LineDocument document, boolean showDialog) throws PrintCancelledException, PrintException, IOException
	{
		if (printerMap == null)
			LineDocumentPrinter.loadPrinterMap();

		// fetch the print service and do any necessary setup
		LineDocumentPrinter.copies = document.getCopies();

		// print the requested number of copies
		{
			// This call may show the printer chooser and the about-to-print dialog, which can
			// overwrite the document's copies. The loop below therefore reads getCopies() after it
			// returns.
			final PrintService printService = getPrintService(document,
					showDialog);
			if (printService == null)
			{
				return false;
			}
			String printer = printService.getAttribute(PrinterName.class).getValue();

			for (int i = 0; i < document.getCopies(); i++)
			{
				// The label source is rewound before each copy so that every copy prints the same
				// labels from the start.
				if (document.getLabelDataSource() != null)
					document.getLabelDataSource().reset();

				// check for printData format
				final DocPrintJob docPrintJob = printService.createPrintJob();
				final DocAttributeSet docAttributes = new HashDocAttributeSet();
				docAttributes.addAll(docPrintJob.getAttributes());
				attributes.addAll(docPrintJob.getAttributes());

				if (document.getEncoding().equals(Encoding.GRAPHICS))
				{
					final PrinterJob printerJob = PrinterJob.getPrinterJob();
					printerJob.setJobName(document.getDocumentName() == null ? "GaldaFen Printing" : document.getDocumentName());

					try
					{
						printerJob.setPrintService(printService);
					}
					catch (final PrinterException e)
					{
						throw new PrintException(e);
					}

					printerJob.defaultPage();
					PageFormat format = printerJob.getPageFormat(new HashPrintRequestAttributeSet());

					PageFormat pf = format;
					final Paper paper = pf.getPaper();

					// set the size of the image to print
					double w = document.getLabelDefinition().getHeight() / 25.4 * 72;
					double l = document.getLabelDefinition().getWidth() / 25.4 * 72;

					int orientation = PageFormat.LANDSCAPE;
					if (!landscape)
					{
						orientation = PageFormat.PORTRAIT;
						w = document.getLabelDefinition().getWidth() / 25.4 * 72;
						l = document.getLabelDefinition().getHeight() / 25.4 * 72;
					}

					pf.setOrientation(orientation);

					// The imageable area is clipped to the paper so that a label larger than the
					// paper cannot exceed it.
					paper.setImageableArea(0, 0, Math.min(w, paper.getWidth()), Math.min(paper.getHeight(), l));
					pf.setPaper(paper);

					GraphicsEncoder encoder = new GraphicsEncoder(document);
					printerJob.setPrintable(encoder, pf);

					try
					{
						printerJob.print(attributes);
					}
					catch (final PrinterException e)
					{
						throw new PrintException(e);
					}
				}
				else
				{
					final PrinterJob printerJob = PrinterJob.getPrinterJob();

					printerJob.setJobName(document.getDocumentName() == null ? "GaldaFen Printing" : document.getDocumentName());

					try
					{
						printerJob.setPrintService(printService);
					}
					catch (final PrinterException e)
					{
						throw new PrintException(e);
					}

					final byte[] printData = document.encode(printService);
					final ByteArrayInputStream bais = new ByteArrayInputStream(printData);
					final SimpleDoc simpleDoc = new SimpleDoc(bais, document.getDocFlavor(), docAttributes);

					// create a print job listener and wait for our print job
					// to be
					// completed before continuing
					final PrintJobListener listener = new PrintJobListener()
					{
						// Each listener wakes the thread waiting in the synchronized block below.
						// Notifying while holding the listener's monitor keeps wait and notify on
						// the same object.
						private void signal()
						{
							synchronized (this)
							{
								this.notifyAll();
							}
						}

						public void printJobRequiresAttention(final PrintJobEvent pje)
						{
							signal();
						}

						public void printJobNoMoreEvents(final PrintJobEvent pje)
						{
							signal();
						}

						public void printJobFailed(final PrintJobEvent pje)
						{
							signal();
						}

						public void printJobCompleted(final PrintJobEvent pje)
						{
							signal();
						}

						public void printJobCanceled(final PrintJobEvent pje)
						{
							signal();
						}

						public void printDataTransferCompleted(final PrintJobEvent pje)
						{
							if (logger.isLoggable(Level.FINEST))
								logger.finest("Printer Data transfer completed");
						}
					};

					docPrintJob.addPrintJobListener(listener);

					// print the document waiting for it to complete
					synchronized (listener)
					{
						docPrintJob.print(simpleDoc, attributes);
						logger.finest("LineDocumentPrinter.printDocument()");
						try
						{
							// The wait is capped at 4 seconds, and returns the same way on
							// timeout, failure or cancellation. An interrupt is swallowed, and the
							// thread's interrupt flag stays cleared.
							listener.wait(4000); // Wait for 4 seconds
						}
						catch (final InterruptedException e)
						{
						}
					}
					docPrintJob.removePrintJobListener(listener);
				}
			}

			// The printer is remembered only after every copy was submitted without an exception,
			// so a failed print does not store the choice.
			Preferences p = Preferences.userNodeForPackage(GaldaFen.class).node("LinePrinters");
			if (document.getDocumentName() != null)
				p.put(document.getDocumentName(), printer);
			printerMap.put(document.getDocumentName(), printer);
		}
		return true;
	}

	private static void loadPrinterMap()
	{
		printerMap = new HashMap<String, String>();
		Preferences p = Preferences.userNodeForPackage(GaldaFen.class).node("LinePrinters");

		try
		{
			String keys[] = p.keys();

			for (int i = 0; i < keys.length; i++)
			{
				final String printer = p.get(keys[i], null);

				printerMap.put(keys[i], printer);
			}
		}
		catch (BackingStoreException e)
		{
			LogUtils.logException(e);
		}
	}

	private final static PrintService getPrintService(final LineDocument document, boolean showDialog) throws PrintCancelledException
	{
		return getPrintService(document, showDialog, false);
	}

	private final static PrintService getPrintService(final LineDocument document, boolean showDialog, boolean refresh) throws PrintCancelledException
	{
		PrintService service = null;

		final DocFlavor docFlavor = document.getDocFlavor();
		final HashPrintRequestAttributeSet hashPrintRequestAttributeSet = new HashPrintRequestAttributeSet();

		// This sets the static printerName that the rest of this method, and the recursive call,
		// read and write.
		printerName = printerMap.get(document.getDocumentName());

		// With no stored printer the dialog is forced, so a first print always asks the user.
		if (printerName == null && !showDialog)
		{
			showDialog = true;
		}

		if (refresh)
			printerName = null;

		if (showDialog)
		{
			// The system chooser is shown only when no printer is known yet. Otherwise the
			// about-to-print dialog confirms the stored one.
			if (printerName == null || printerName.trim().length() < 1)
			{
				final PrinterJob pj = PrinterJob.getPrinterJob();
				if (pj.printDialog())
				{
					// only let the user print if they have chosen a printer
					PrintService ps = pj.getPrintService();
					if (ps == null)
						throw new PrintCancelledException("Print Cancelled");
					printerName = pj.getPrintService().getAttribute(PrinterName.class).getValue();
					if (printerName == null)
						throw new PrintCancelledException("Print Cancelled no printer name");

				}
				else
				{
					throw new PrintCancelledException("Print Cancelled");
				}
			}

			AboutToPrintDialog dialog = new AboutToPrintDialog(GaldaFen.getMainFrame(), document, printerName, true);

			dialog.setVisible(true);
			if (dialog.isCancelled())
				throw new PrintCancelledException("Print Cancelled");

			if (dialog.isChangePrinter())
			{
				// The recursive call passes refresh=true, which clears printerName and shows the
				// chooser again. Its returned service is ignored, and only the static printerName,
				// copies and landscape it set are used afterwards.
				getPrintService(document, showDialog, true);
			}
			copies = dialog.getCopies();
			landscape = dialog.isLandscape();
		}
		// The copies are written back to the document, because printDocument loops on getCopies().
		document.setCopies(copies);

		// find the print service that matches the printer name chosen
		while (service == null)
		{
			final PrintService[] services = LineDocPrintServiceLookup.lookupPrintServices(docFlavor, hashPrintRequestAttributeSet);

			for (int j = 0; j < services.length && service == null; j++)
			{
				// printerName is set here: with no stored name the chooser is forced above, and
				// "choose another printer" starts the lookup again from the chooser.
				if (printerName.equals(services[j].getAttribute(PrinterName.class).getValue()))
					service = services[j];
			}

			if (service == null)
			{
				// ask users what to do, if the print service does not exist
				String[] opt = { Strings.getString("Cancel"), Strings.getString("Retry"),
						Strings.getString("DocumentPrinter.ChooseAnotherPrinter") };

				final int res = GaldaFen.showError(Strings.formatString("DocumentPrinter.UnableToPrint", printerName),
						Strings.getString("DocumentPrinter.PrintServiceNotFound"), opt);
				switch (res)
				{
				case 0:
				// A result of -1, such as when the error dialog is closed, is treated like Cancel.
				case -1:
					throw new PrintCancelledException("Print Cancelled");

				case 2:
					// After "choose another printer" the chooser is shown again so that a new
					// printer is picked and looked up.
					printerName = null;
					return getPrintService(document, true, true);
				}
			}
		}
		return service;
	}

	/**
	 * Reset the printer for the document specified. This causes the next time
	 * that the document is printed the user will be prompted for the printer to
	 * use and this will then be reassigned.
	 * 
	 * @param documentName
	 *            the document name to remove the printer preference from
	 */
	public static void resetPrinter(String documentName)
	{
		Preferences p = Preferences.userNodeForPackage(GaldaFen.class).node("LinePrinters");
		p.remove(documentName);
		if (printerMap != null)
			printerMap.remove(documentName);
	}
}
