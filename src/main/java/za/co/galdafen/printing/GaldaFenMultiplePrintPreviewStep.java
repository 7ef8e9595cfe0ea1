/*
 * Previews a sorted set of Jasper documents in a UI step and prints all of them with one action.
 * The constructor copies the given map into its own TreeMap with the same comparator and registers
 * the print action. getUI builds the preview panel once and shows the first document. On the event
 * thread, the print action first looks up a print service for each distinct document name and
 * stops without printing if a lookup returns null. A SwingWorker then prints each document in key
 * order, calls the optional callback after each one and reports the outcome in done().
 */
package za.co.galdafen.printing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.components.alert.AlerterPane;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.printing.MultiplePrintPreviewPanel;
import za.co.galdafen.oaf.progress.WorkerPane;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.reports.printing.PrintCallback;
import za.co.galdafen.utils.logging.LogUtils;

public class GaldaFenMultiplePrintPreviewStep<T> extends AbstractUIStep
{
	private static final Logger LOG = Logger.getLogger(GaldaFenMultiplePrintPreviewStep.class.getName());

	protected SortedMap<T, JasperDocument> jasperDocuments;
	private MultiplePrintPreviewPanel<T> ui;
	private PrintDocumentsAction printAction;

	public GaldaFenMultiplePrintPreviewStep(SortedMap<T, JasperDocument> jasperDocuments, String nextStepName, Task currentTask, UIStep prevStep)
	{
		super(currentTask, nextStepName, prevStep);
		// Using the caller's comparator keeps the same key order, and the new map means later
		// additions to or removals from the caller's map do not change the documents this step
		// holds.
		this.jasperDocuments = new TreeMap<T, JasperDocument>(jasperDocuments.comparator());

		this.jasperDocuments.putAll(jasperDocuments);

		ActionGroup agPrint = new ActionGroup();

		printAction = new PrintDocumentsAction();
		agPrint.addAction(printAction);

		this.addActionGroup(agPrint);
	}

	@Override
	public JComponent getUI()
	{
		if (ui == null)
		{
			ui = new MultiplePrintPreviewPanel<T>(jasperDocuments);
			// The size check means showDocument(0) is only called when at least one document
			// exists.
			if (jasperDocuments.size() > 0)
				ui.showDocument(0);
		}

		return ui;
	}

	private class PrintDocumentsAction extends AbstractAction
	{

		private static final long serialVersionUID = 1L;
		/**
		 * This may stay null, in which case documents print with no per-document notification.
		 */
		private PrintCallback<T> callback;

		public PrintDocumentsAction()
		{
			putValue(AbstractAction.NAME, "<b>Print</b> Documents");
			putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		}

		public void setPrintCallback(PrintCallback<T> callback)
		{
			this.callback = callback;
		}

		public PrintCallback<T> getPrintCallback()
		{
			return callback;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final Set<Entry<T, JasperDocument>> entries = jasperDocuments.entrySet();
			Iterator<Entry<T, JasperDocument>> iter = entries.iterator();
			// Services are keyed by document name, so documents that share a name need only one
			// lookup; for example, documents named A, A and B cause two lookups.
			final Map<String, PrintService> printServices = new HashMap<String, PrintService>();

			while (iter.hasNext())
			{
				Entry<T, JasperDocument> entry = iter.next();

				JasperDocument doc = entry.getValue();

				PrintService ps = printServices.get(doc.getDocumentName());

				if (ps == null)
				{
					// This runs before the worker starts, so every lookup finishes before any
					// background printing begins, and a null result ends the action with nothing
					// sent.
					ps = JasperDocumentPrinter.getPrintService(doc, null);

					if (ps != null)
						printServices.put(doc.getDocumentName(), ps);
					else
					{
						// the user cancelled the print
						return;
					}
				}
			}

			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
			{
				@Override
				protected Void doInBackground() throws Exception
				{
					// This walks the same entry-set view as the lookup loop, so each document
					// finds the service stored under its name; each document goes out as its own
					// single-element print call.
					for (Entry<T, JasperDocument> entry : entries)
					{
						JasperDocument doc = entry.getValue();
						PrintService printService = printServices.get(doc.getDocumentName());
						JasperDocumentPrinter.printDocuments(new JasperDocument[] { doc }, printService, false);

						// The callback runs on the worker thread once that document's print call
						// has returned.
						if (callback != null)
							callback.call(doc.getContext(), doc.getDocumentName(), doc, null);

					}
					return null;
				}

				@Override
				protected void done()
				{
					// get() rethrows any exception from doInBackground as an ExecutionException,
					// which is passed to Application.showException; a cancellation is only logged.
					// The success message counts every entry in the map.
					try
					{
						get();
						// the finished documents were sent off to the
						// printers
						AlerterPane.showMessage(Application.getInstance().getApplicationFrame().getWorkArea(), String.format("%d documents sent to printer(s).", entries.size()), "Printing Documents");
					}
					catch (InterruptedException e)
					{
						AlerterPane.showMessage(Application.getInstance().getApplicationFrame().getWorkArea(), "Printing was interrupted", "Printing Documents", 2);
						LogUtils.logException(LOG, Level.WARNING, e);
					}
					catch (CancellationException e)
					{
						LogUtils.logThrowable(Level.WARNING, e);
					}
					catch (ExecutionException e)
					{
						Application.showException(e);
					}
				}

			};

			WorkerPane.showDialog(ui, "Printing Documents", worker);
		}
	}

	/**
	 * printAction is created in the constructor, so this can be called at any time afterwards; the
	 * worker reads the callback only when it runs.
	 */
	public void setPrintCallback(PrintCallback<T> callback)
	{
		printAction.setPrintCallback(callback);
	}
}
