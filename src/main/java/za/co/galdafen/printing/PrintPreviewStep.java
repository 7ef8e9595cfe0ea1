package za.co.galdafen.printing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.Extension.Parameter;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Messages;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.JasperDocumentBuilder;
import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.oaf.printing.ReportExporter;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A {@link UIStep} for viewing a {@link JasperDocument} that has been generated from a report.
 */

public class PrintPreviewStep extends AbstractUIStep implements UIStep
{
	/**
	 * an action that will export the document to a file selected by the user
	 */
	private class ExportFileAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @see AbstractAction#AbstractAction(String)
		 */
		public ExportFileAction()
		{
			super("<html><body align=\"center\"><b>E<u>x</u>port </b>Document</body></html>");
			putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			ReportExporter.printToFile(doc);
		}
	}

	/**
	 * an action that will print the document
	 */
	private class PrintDocumentAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @see AbstractAction#AbstractAction(String)
		 */
		public PrintDocumentAction()
		{
			super(Messages.getString("PrintPreviewStep.PrintDocument"));
			putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(final ActionEvent evt)
		{
			if (doc == null)
			{
				Application.showInformation("Nothing to print.", "Print");
				return;
			}

			JasperDocumentPrinter.printDocument(doc);
		}
	}

	/**
	 * create a {@link PrintPreviewStep} for the jasper document specified.
	 * 
	 * @param doc the document to preview
	 * @param currentTask the task this step belongs to
	 * @param prevStep the previous UI step
	 * @return the previewer for the specified document
	 */
	public static final PrintPreviewStep createJasperPreview(final JasperDocument doc, final Task currentTask, final UIStep prevStep)
	{
		// The document is built before the step is created, so the preview has pages to show.
		// createJasperPrintPreview skips this and expects an already built document.
		JasperDocumentBuilder builder = new JasperDocumentBuilder(doc);
		builder.buildDocument();

		return new PrintPreviewStep(doc, doc.getDocumentName(), currentTask, prevStep);
	}

	/**
	 * create a {@link PrintPreviewStep} for the jasper document specified.
	 * 
	 * @param doc the document to preview
	 * @param stepName the name of the task this step belongs to
	 * @param prevStep the previous UI step
	 * @return the previewer for the specified document
	 */
	public static final PrintPreviewStep createJasperPreview(final JasperDocument doc, final String stepName, final UIStep prevStep)
	{
		// make sure the document is constructed
		JasperDocumentBuilder builder = new JasperDocumentBuilder(doc);
		builder.buildDocument();

		return new PrintPreviewStep(doc, doc.getDocumentName(), new SimpleTask(stepName), prevStep);
	}

	/**
	 * create a {@link PrintPreviewStep} for the jasper document specified
	 * 
	 * @param doc the document to preview
	 * @param currentTask the task this step belongs to
	 * @param prevStep the previous UI step
	 * @return the previewer for the specified document
	 */
	public static final PrintPreviewStep createJasperPrintPreview(final JasperDocument doc, final Task currentTask, final UIStep prevStep)
	{
		return new PrintPreviewStep(doc, doc.getDocumentName(), currentTask, prevStep);
	}

	protected JasperDocument doc;

	private PrintPreviewPanel ui;

	private Vector<Action> pluginActions = new Vector<Action>();

	private HashMap<String, ActionGroup> actionGroupMap = new HashMap<String, ActionGroup>();

	private boolean pluginsLoaded = false;

	protected PrintPreviewStep(final JasperDocument doc, final String stepName, final Task currentTask, final UIStep prevStep)
	{
		super(currentTask, stepName, prevStep);

		this.doc = doc;

		final ActionGroup ag = new ActionGroup();
		final PrintDocumentAction pa = new PrintDocumentAction();
		final ExportFileAction efa = new ExportFileAction();

		ag.addAction(pa);
		ag.addAction(efa);

		addActionGroup(ag);

	}

	/**
	 * @param stepName
	 *            the name of this step
	 * @param nextStepName
	 *            the name of the task this step belongs to
	 * @param previousStep
	 *            the previous UI step
	 * @param nextStep
	 *            the next UI step
	 */
	public PrintPreviewStep(String stepName, String nextStepName, UIStep previousStep, UIStep nextStep)
	{
		// This constructor adds no print or export actions and leaves doc null, so the print
		// action reports that there is nothing to print.
		super(new SimpleTask(nextStepName), stepName, previousStep, nextStep);
	}

	/**
	 * create a print preview step with the document, the step name and stepName
	 * 
	 * @param doc
	 *            the document to preview on this step
	 * @param stepName
	 *            the name of this step
	 * @param nextStepName
	 *            the name of the next step that may follow this step
	 */
	public PrintPreviewStep(final JasperDocument doc, final String stepName, final String nextStepName, final UIStep prevStep)
	{
		this(doc, stepName, new SimpleTask(nextStepName), prevStep);
	}

	public boolean accept() throws IOException
	{
		return true;
	}

	public void addExtraActions(final ActionGroup... groups)
	{
		for (final ActionGroup group : groups)
			this.addActionGroup(group);
		updateActions();
	}

	private void loadPluginNavigationActions()
	{
		try
		{
			final PluginManager pm = GaldaFen.getInstance().getPluginManager();
			final ExtensionPoint ep = pm.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "navigationAction");
			Collection<?> exts = ep.getConnectedExtensions();

			for (final Iterator<?> j = exts.iterator(); j.hasNext();)
			{
				final Extension ext = (Extension) j.next();
				final Parameter className = ext.getParameter("class");
				final Parameter actionGroupName = ext.getParameter("group");
				final Parameter stepClassName = ext.getParameter("step");

				Action action = null;

				// step class name must match the main step class for this
				// action to be added to this step
				if (stepClassName == null || !Utils.equals(this.getClass().getName(), stepClassName.valueAsString()))
					continue;

				if (className != null)
				{
					final PluginClassLoader cl = pm.getPluginClassLoader(ext.getDeclaringPluginDescriptor());
					try
					{
						// Each plugin action is created with its declaring plugin's class loader,
						// and needs a public no-argument constructor. A failure skips only that
						// one extension.
						final Object obj = cl.loadClass(className.valueAsString()).newInstance();

						action = (Action) obj;

						if (action != null)
						{
							// Actions are grouped by the "group" parameter. A null group name is a
							// valid key, so ungrouped actions share one group.
							final ActionGroup ag = actionGroupMap.get(actionGroupName == null ? null : actionGroupName.valueAsString());

							if (ag != null)
								ag.addAction(action);
							else
							{
								final ActionGroup ag2 = new ActionGroup(actionGroupName == null ? null : actionGroupName.valueAsString());
								addActionGroup(ag2);
								ag2.addAction(action);
								actionGroupMap.put(actionGroupName == null ? null : actionGroupName.valueAsString(), ag2);
							}

							pluginActions.add(action);
						}
					}
					catch (final Exception e)
					{
						LogUtils.logException(e);
					}
				}
			}
		}
		catch (final Exception e)
		{
			LogUtils.logException(e);
		}
		finally
		{
			// The flag is set even after a failure, so loading is never retried and partial
			// results are kept.
			pluginsLoaded = true;
		}
	}

	/**
	 * Returns the action groups of this step, loading any plugin action groups the first time it is called.
	 */
	public synchronized ActionGroup[] getActionGroups()
	{
		// load any plugin action groups
		if (!pluginsLoaded)
			loadPluginNavigationActions();

		// get the action groups from the ActionGroup Vector
		ActionGroup groups[] = new ActionGroup[actionGroups.size()];
		actionGroups.toArray(groups);

		return groups;
	}

	protected JasperDocument getDocument()
	{
		return doc;
	}

	protected void setDocument(JasperDocument doc)
	{
		// A null document is ignored, so the current document and view stay unchanged.
		if (doc != null)
		{
			this.doc = doc;
			if (ui != null)
				ui.setDocument(doc);
		}
	}

	/**
	 * @see za.co.galdafen.oaf.UIStep#getUI()
	 */
	@Override
	public JComponent getUI()
	{
		if (ui == null)
		{
			ui = new PrintPreviewPanel(doc);
		}
		return ui;
	}

}
