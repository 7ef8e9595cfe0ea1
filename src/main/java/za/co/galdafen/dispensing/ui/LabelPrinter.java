/*
 * Prints dispensing labels for a bill's script items inside a wait dialog. The public methods
 * gather items from the acute and chronic scripts, or let the user pick them for a reprint, and
 * pass an array to a Worker that WaitDialog runs. For each item, the worker sets the account,
 * practice, bill, doctor and item as attributes on the "label_printer" interaction node, builds a
 * document from the "dispensing_label" definition and prints the practice's configured number of
 * copies. Only the first print may prompt. Any print error ends the loop, and a cancellation also
 * skips the optional summary label.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JPanel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.printing.PrintCancelledException;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.LineDocumentPrinter;
import za.co.galdafen.printing.linedocument.LabelDataSource;
import za.co.galdafen.printing.linedocument.LineDocument;
import za.co.galdafen.printing.linedocument.LineDocumentDefinition;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.WaitDialog;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class LabelPrinter
{
	private static final class Worker extends WaitDialog.Worker
	{
		private Bill bill;
		private ScriptItem[] scriptItems;
		private JPanel component;
		private boolean prompt;
		private boolean cancelled = false;

		private Worker(Bill bill, ScriptItem[] scriptItems, boolean prompt)
		{
			this.bill = bill;
			// Copies the array, so later changes to the caller's array do not affect the job.
			this.scriptItems = scriptItems.clone();
			this.prompt = prompt;
		}

		@Override
		public String getDescription()
		{
			return "Printing Labels";
		}

		@Override
		public JComponent getComponent()
		{
			// Builds the panel once and reuses it on later calls.
			if (component == null)
			{
				component = new JPanel();
				component.setLayout(new FlowLayout(FlowLayout.CENTER));
				component.add(new LogoLabel("pc.gif"));
				component.add(new LogoLabel("uploadarrow.gif"));
				component.add(new LogoLabel("buildreport.gif"));
			}
			return component;
		}

		@Override
		public void run()
		{
			InteractionNode rootNode = Application.getInstance().getRootNode();
			InteractionNode printerNode = rootNode.getNode("label_printer");

			for (int i = 0; i < scriptItems.length; i++)
			{
				LineDocument document = new DispensingLineDocument();
				// Each pass overwrites the same attributes on the shared node, and the label data
				// source reads the current item's values from it.
				printerNode.putAttribute("account", bill.getAccount());
				printerNode.putAttribute("practice", Practice.getInstance());
				printerNode.putAttribute("bill", bill);
				printerNode.putAttribute("doctor", bill.getDoctor());
				printerNode.putAttribute("scriptItem", scriptItems[i]);
				document.setLabelDataSource(new LabelDataSource(printerNode, "za.co.galdafen.dispensing_view"));
				LineDocumentDefinition definition = new LineDocumentDefinition("dispensing_label", 0, 0, 0, 0);
				try
				{
					// A failed definition load is only logged, and the label is still printed with
					// this definition.
					definition.load();
				}
				catch (IOException xio)
				{
					LogUtils.logException(xio);
				}
				document.setLabelDefinition(definition);
				int copies = SQLUtils.fieldToInt(Practice.getInstance().getDispensingLabelCopies());
				// A configured count below 1, such as 0, is raised to 1, so every item gets at
				// least one label.
				document.setCopies(copies < 1 ? 1 : copies);

				try
				{
					LineDocumentPrinter.printDocument(document, prompt);
				}
				catch (PrintCancelledException xcan)
				{
					// The user cancelled the printing job so bail.
					GaldaFen.showInformation(xcan.getMessage(), "Print Cancelled");
					// Records the cancellation so the summary label is not printed afterwards.
					cancelled = true;
					break;
				}
				catch (PrintException xpe)
				{
					GaldaFen.showInformation(xpe.getMessage(), "Print Failed");
					// A failed print stops the remaining labels, but the summary label can still
					// print because cancelled stays false.
					break;
				}
				catch (IOException xio)
				{
					GaldaFen.showInformation(xio.getMessage(), "Print Failed");
					break;
				}
				// After the first document, printing goes ahead without the prompt.
				prompt = false;
			}
			if (!cancelled && Practice.getInstance().isDispensingSummaryLabel())
				DispensingLabelSummaryPrinter.printLabels(bill, false);

			// Removes the node, and the attributes set on it, after the loop ends or breaks.
			rootNode.remove(printerNode);
		}

		@Override
		public boolean isInteruptable()
		{
			return true;
		}

		@Override
		public void interupt()
		{
			super.interupt();
			// Shows the user a warning after the base interrupt handling, saying the printing goes
			// on in the background.
			Application.showWarning(parentDialog, "The print job will silently continue in the background");
		}
	}

	/**
	 * Gathers the acute items and then the chronic ones, and shows them in a selection dialog.
	 * Labels print only if the dialog returns a non-empty list; null or empty prints nothing.
	 */
	public static void rePrintLabels(Bill bill, boolean promptFirst)
	{
		ArrayList<ScriptItem> scriptItems = new ArrayList<>();

		if (bill.getAcuteScriptItem() != null)
		{
			for (Enumeration<?> e = bill.getAcuteScriptItem().getScript().getItems(); e.hasMoreElements(); )
				scriptItems.add((ScriptItem)e.nextElement());
		}

		if (bill.getChronicScriptItem() != null)
		{
			for (Enumeration<?> e = bill.getChronicScriptItem().getScript().getItems(); e.hasMoreElements(); )
				scriptItems.add((ScriptItem)e.nextElement());
		}

		SelectScriptItemsDialog selectionDialog = new SelectScriptItemsDialog(scriptItems);
		selectionDialog.setVisible(true);
		List<ScriptItem> itemsThatNeedLabels = selectionDialog.getItemsThatNeedLabels();
		if (itemsThatNeedLabels != null && !itemsThatNeedLabels.isEmpty())
		{
			ScriptItem[] items = new ScriptItem[itemsThatNeedLabels.size()];
			itemsThatNeedLabels.toArray(items);
			printLabels(bill, items, promptFirst);
		}
	}

	/**
	 * Prints labels for every acute item and then every chronic item, with no selection step.
	 */
	public static void printLabels(Bill bill, boolean promptFirst)
	{
		List<ScriptItem> scriptItems = new ArrayList<>();

		if (bill.getAcuteScriptItem() != null)
		{
			for (Enumeration<?> e = bill.getAcuteScriptItem().getScript().getItems(); e.hasMoreElements(); )
				scriptItems.add((ScriptItem)e.nextElement());
		}
		if (bill.getChronicScriptItem() != null)
		{
			for (Enumeration<?> e = bill.getChronicScriptItem().getScript().getItems(); e.hasMoreElements(); )
				scriptItems.add((ScriptItem)e.nextElement());
		}

		ScriptItem[] items = new ScriptItem[scriptItems.size()];
		scriptItems.toArray(items);
		printLabels(bill, items, promptFirst);
	}

	public static void printLabels(Bill bill, ScriptItem[] items, boolean promptFirst)
	{
		// Hands the worker to a WaitDialog, which runs it.
		WaitDialog dialog = new WaitDialog(new Worker(bill, items, promptFirst));
		dialog.doWork();
	}
}
