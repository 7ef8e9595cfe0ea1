package za.co.galdafen.oaf.printing;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

import za.co.galdafen.oaf.Application;

/**
 * Lets the user pick one of the printers of this machine for a print job; the chosen printer
 * (null when the user cancelled) is kept as the selection, and the number of copies and other
 * choices go into the attribute set handed in.
 */
public class PrinterChooser {
	private final String jobName;
	private PrintService selection;

	public PrinterChooser(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * Shows the printer dialog with the given printer selected (the first printer when it is null
	 * or not one of the printers found).
	 */
	public void showPrinterChooser(PrintService defaultService, DocFlavor flavor, PrintRequestAttributeSet attributes) {
		// Cleared first so that when no dialog is shown (no printers), getSelection gives null and
		// not an earlier choice.
		selection = null;
		if (attributes == null) {
			// A null set is replaced by a local one, so none of the dialog's choices reach the
			// caller.
			attributes = new HashPrintRequestAttributeSet();
		}
		// A job name already in the set is kept.
		if (jobName != null && attributes.get(JobName.class) == null) {
			attributes.add(new JobName(jobName, null));
		}
		PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, null);
		if (services.length == 0) {
			Application.showError("No printers were found on this computer.", jobName);
			return;
		}
		if (defaultService == null || !Arrays.asList(services).contains(defaultService)) {
			defaultService = services[0];
		}
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Placed a third across and a quarter down the usable screen, e.g. 1920x1040 at 0,0 gives
		// 640,260; a cancelled dialog returns null.
		selection = ServiceUI.printDialog(null, screen.x + screen.width / 3, screen.y + screen.height / 4, services,
				defaultService, flavor, attributes);
	}

	/**
	 * The chosen printer, or null when none was chosen.
	 */
	public PrintService getSelection() {
		return selection;
	}
}
