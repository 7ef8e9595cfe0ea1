/*
 * Builds the hub screen for recording and allocating payments. The constructor arranges the entry
 * actions into four groups, and each action, when triggered, replaces the application's current
 * step. The panel is created lazily by getUI and is asked to reload payment batches on every
 * activation.
 */
package za.co.galdafen.payments.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import za.co.galdafen.oaf.AbstractUIStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;

public class RecordPaymentsStep extends AbstractUIStep
{

	private RecordPaymentsPanel ui = null;

	/**
	 * Static because it needs no step state; it opens the unallocated payments view without
	 * passing a task or parent.
	 */
	private static final class UnallocatedPaymentsAction extends AbstractAction
	{

		/**
		 * Constructor. No args
		 */
		public UnallocatedPaymentsAction()
		{
			// The HTML name renders a centred two-line label, and its underlined letter matches
			// the mnemonic set next.
			this.putValue("Name", "<html><body align=\"center\">View <b><u>U</u>nallocated<br>Payments</b></body></html>");
			this.putValue("MnemonicKey", Integer.valueOf('U'));
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent e)
		{
			Application.getInstance().setUiStep(new ViewUnalocatedPaymentsStep());
		}
	}

	private static final class OverPaidBillsAction extends AbstractAction
	{

		/**
		 * Constructor. No args
		 */
		public OverPaidBillsAction()
		{
			this.putValue("Name", "<html><body align=\"center\">View <b><u>O</u>ver Paid<br>Bills</b></body></html>");
			this.putValue("MnemonicKey", Integer.valueOf('O'));
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent e)
		{
			Application.getInstance().setUiStep(new ViewOverPaidBillsStep());
		}
	}

	/**
	 * Non-static, unlike the other two view actions, so it can pass this step's task and the step
	 * itself to the remittance view as its parent.
	 */
	private class ViewRemittancesAction extends AbstractAction
	{

		public ViewRemittancesAction()
		{
			this.putValue("Name", "<html><body align=\"center\">View / Print<b><br>Re<u>m</u>ittances</b></body></html>");
			this.putValue("MnemonicKey", Integer.valueOf('M'));
		}

		public void actionPerformed(ActionEvent e)
		{
			Application.getInstance().setUiStep(
			        new ViewRemittanceStep(RecordPaymentsStep.this.task, RecordPaymentsStep.this));
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param task the task this step belongs to
	 * @param parent the parent step
	 */
	protected RecordPaymentsStep(Task task, UIStep parent)
	{
		super(task, "Record / Allocate Payments", parent);
		// Groups are added in this order: patient payment and remittance entry, credit journal,
		// remittance viewing, then the two exception views.
		ActionGroup actionGroup = new ActionGroup();
		actionGroup.addAction(new RecordPatientPaymentAction());
		actionGroup.addAction(new RecordRemittanceAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new RecordCreditJournalAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new ViewRemittancesAction());
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(new UnallocatedPaymentsAction());
		actionGroup.addAction(new OverPaidBillsAction());
		addActionGroup(actionGroup);
	}

	public void activate()
	{
		// Batches are reloaded on every activation, including returns from child steps, before the
		// base activation runs; getUI must already have created ui.
		this.ui.loadPaymentBatches();
		super.activate();
	}

	/**
	 * {@inheritDoc}
	 */
	public JComponent getUI()
	{
		if (ui == null)
		{
			ui = new RecordPaymentsPanel();
		}
		return ui;
	}
}
