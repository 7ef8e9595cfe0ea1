/*
 * Base for actions that ask for a month and then show a Jasper report, built by the subclass, in a
 * print preview step linked to the owning step.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;

abstract class MonthEndGraphReportAction extends AbstractAction
{
	private UIStep step;

	MonthEndGraphReportAction(UIStep step)
	{
		this.step = step;
	}

	protected abstract JasperDocument getReport(Date date, boolean byDoctor, boolean practice);

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ReportMonthGraphChooser dialog = new ReportMonthGraphChooser(GaldaFen.getMainFrame());
		dialog.setVisible(true);

		// A null date leaves the screen as it is and builds no report.
		Date date = dialog.getReportDate();
		// The show-graphs choice is passed on as the practice flag.
		boolean practice = dialog.getShowGraphs();
		boolean byDoctor = dialog.getByDoctor();

		if(date != null)
		{
			JasperDocument doc = getReport(date, byDoctor, practice);
			GaldaFen.getMainFrame().setUiStep(
				PrintPreviewStep.createJasperPreview(doc, this.step.getCurrentTask(), this.step));
		}
	}
}
