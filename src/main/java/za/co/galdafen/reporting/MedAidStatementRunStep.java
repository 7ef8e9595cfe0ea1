/*
 * Hosts the medical aid statement run screen: a panel created on the first getUI call, plus three
 * action groups for printing statements, printing invoices and loading or saving named settings.
 * The print actions read the panel's query and options and hand them to the statement or invoice
 * run. The settings actions pass what a dialog returns to the panel. The actions all dereference
 * the panel, so getUI must have created it before any action fires.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.practice.User;
import za.co.galdafen.reports.common.ReportSettingDetails;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * UI Step for the medical aid statement run.
 */
final class MedAidStatementRunStep extends AbstractUIStep
{
	/**
	 * Setting type under which this screen's settings are saved and listed; both dialogs and the
	 * saved details use it.
	 */
	private static final String MED_AID_STATEMENT_RUN = "MED_AID_STATEMENT_RUN";

	private MedAidStatementRunPanel ui;

	private final class PrintAction extends AbstractAction
	{
		public PrintAction()
		{
			// The HTML label renders as two centred lines with the mnemonic letter underlined.
			this.putValue(Action.NAME, "<html><body align=\"center\"><b><u>P</u>rint</b><br>Statements</body></html>");
			this.putValue(Action.MNEMONIC_KEY, (int) 'P');
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The third flag limits the run to unsupported claims; the invoice run takes only the
			// query and the outstanding-bills flag.
			MedAidStatementRun.print(ui.getQuery(), ui.getOutstandingBills(), ui.getOnlyUnsupportedClaims());
		}
	}

	private final class PrintInvoicesAction extends AbstractAction
	{
		public PrintInvoicesAction()
		{
			this.putValue(Action.NAME, "<html><body align=\"center\"><b>Print</b><br><u>I</u>nvoices</body></html>");
			this.putValue(Action.MNEMONIC_KEY, (int) 'I');
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			MedAidInvoiceRun.print(ui.getQuery(), ui.getOutstandingBills());
		}
	}

	private final class LoadSettingsAction extends AbstractAction
	{
		public LoadSettingsAction()
		{
			this.putValue(Action.NAME, "<html><body align=\"center\"><b><u>L</u>oad Settings</b></body></html>");
			this.putValue(Action.MNEMONIC_KEY, (int) 'L');
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			LoadSettingsDialog lsd = new LoadSettingsDialog(GaldaFen.getMainFrame());
			lsd.setType(MED_AID_STATEMENT_RUN);
			lsd.setVisible(true);

			// The result is read after setVisible returns; a cancelled choice leaves the panel's
			// settings unchanged.
			if(lsd.isCancelled())
			{
				return;
			}

			ui.refreshSettings(lsd.getSettings());
		}
	}

	private final class SaveSettingsAction extends AbstractAction
	{
		public SaveSettingsAction()
		{
			this.putValue(Action.NAME, "<html><body align=\"center\"><b><u>S</u>ave Settings</b></body></html>");
			this.putValue(Action.MNEMONIC_KEY, (int) 'S');
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			SaveSettingsDialog ssd = new SaveSettingsDialog(GaldaFen.getMainFrame());

			ReportSettingDetails details = new ReportSettingDetails();
			ssd.setType(MED_AID_STATEMENT_RUN);
			// Type and owner are filled in beforehand so the saved record is filed under this
			// screen and the current user.
			details.setType(MED_AID_STATEMENT_RUN);
			details.setUserId(User.getCurrentUser().getId());
			ssd.setSettingDetails(details);
			ssd.setVisible(true);

			if(ssd.isCancelled())
			{
				return;
			}

			// The panel's values are written under the chosen settings only after the dialog is
			// confirmed.
			ui.saveSettings(ssd.getSettings());
		}
	}

	protected MedAidStatementRunStep(String parm1, UIStep parm2)
	{
		super("Medical Aid Statement Run", parm1, parm2);

		ActionGroup printActions = new ActionGroup();
		printActions.addAction(new PrintAction());
		this.addActionGroup(printActions);

		ActionGroup printInvoiceActions = new ActionGroup();
		printInvoiceActions.addAction(new PrintInvoicesAction());
		this.addActionGroup(printInvoiceActions);

		ActionGroup settingsActions = new ActionGroup();
		settingsActions.addAction(new LoadSettingsAction());
		settingsActions.addAction(new SaveSettingsAction());
		this.addActionGroup(settingsActions);
	}

	@Override
	public boolean accept() throws ValidationException, IOException
	{
		// Always returns false without validating.
		return false;
	}

	@Override
	public JComponent getUI()
	{
		// The panel is created once, on first request, and reused on later calls.
		if(this.ui == null)
		{
			this.ui = new MedAidStatementRunPanel();
		}

		return this.ui;
	}
}
