/*
 * Prints a requested number of copies of a medicine label as background work shown in a
 * WaitDialog, started through printLabels. The Worker supplies the dialog's description and icon
 * panel; its run method builds a new MedicineLineDocument for each copy, fed from the
 * "label_printer" interaction node, loads the "medicine_label" definition and sends the document
 * to LineDocumentPrinter. The node carries the label data and the current practice as attributes
 * and is removed from the root node after the copy loop ends.
 */
package za.co.galdafen.administration;

import java.awt.FlowLayout;
import java.io.IOException;

import javax.print.PrintException;
import javax.swing.JComponent;
import javax.swing.JPanel;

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

//==========================================================================================
public class LabelPrinter
{

	//------------------------------------------------------------------------------
	private static final class Worker extends WaitDialog.Worker
	{

		/**
		 * Built lazily by getComponent on first use and then reused.
		 */
		private JPanel component;
		private MedicineLabelData medicineLabelData;


		//------------------------------------------------------------------------------
		private Worker(MedicineLabelData medicineLabelData)
		{
			this.medicineLabelData = medicineLabelData;
		}


		//------------------------------------------------------------------------------
		public String getDescription()
		{
			return "Printing Labels";
		}


		//------------------------------------------------------------------------------
		public javax.swing.JComponent getComponent()
		{
			if(component == null)
			{
				component = new JPanel();
				component.setLayout(new java.awt.FlowLayout(FlowLayout.CENTER));
				component.add(new LogoLabel("pc.gif"));
				component.add(new LogoLabel("uploadarrow.gif"));
				component.add(new LogoLabel("buildreport.gif"));
			}

			return component;
		}


		//------------------------------------------------------------------------------
		@Override
		public void run()
		{
			// Looked up once and shared by every copy; the same two attributes are put on it again
			// in each pass.
			InteractionNode node = Application.getInstance().getRootNode().getNode("label_printer");

			// A count of zero or less prints nothing and goes straight to removing the node.
			for(int i = 0; i < medicineLabelData.getNoOfLabelsToPrint(); i++)
			{
				LineDocument lineDocument = new MedicineLineDocument();

				node.putAttribute("medicinelabel", medicineLabelData);
				node.putAttribute("practice", Practice.getInstance());
				lineDocument.setLabelDataSource(new LabelDataSource(node, "za.co.galdafen.medicine_view"));

				// The definition is reloaded for each copy; if loading fails the error is shown
				// and run returns at once, skipping the node removal at the end.
				LineDocumentDefinition labelDefinition = new LineDocumentDefinition("medicine_label", 0, 0, 0, 0);

				try
				{
					labelDefinition.load();
				}
				catch (IOException e)
				{
					GaldaFen.showError(e.getMessage());

					return;
				}

				lineDocument.setLabelDefinition(labelDefinition);

				// Only the first copy offers a cancel option: for three labels, copy 0 gets true
				// and copies 1 and 2 get false.
				boolean showCancel = (i == 0);

				try
				{
					LineDocumentPrinter.printDocument(lineDocument, showCancel);
				}
				catch (PrintCancelledException e)
				{
					// A cancelled copy is reported and stops the remaining copies; a failed copy is
					// reported and the loop moves on to the next copy.
					GaldaFen.showInformation(e.getMessage(), "Print Cancelled");
					break;
				}
				catch (PrintException e)
				{
					GaldaFen.showException(e);
				}
				catch (IOException e)
				{
					GaldaFen.showException(e);
				}
			}

			// Also reached after a cancelled copy breaks out of the loop.
			Application.getInstance().getRootNode().remove(node);
		}


		//------------------------------------------------------------------------------
		@Override
		public boolean isInteruptable()
		{
			// Tells the WaitDialog that this work cannot be interrupted.
			return false;
		}
	}


	//------------------------------------------------------------------------------
	public static void printLabels(MedicineLabelData medicineLabelData)
	{
		// Each call wraps the label data in a new Worker and starts it through the dialog's
		// doWork.
		new WaitDialog(new Worker(medicineLabelData)).doWork();
	}
}
