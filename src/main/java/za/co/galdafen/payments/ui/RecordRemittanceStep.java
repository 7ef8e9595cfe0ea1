/*
 * Edits one remittance payment batch. The constructor re-splits item allocations and registers
 * add, close, save-for-later and discard actions, while activate binds the batch to a lazily built
 * editor and pushes an interaction node that deactivate removes. Saving goes through accept(),
 * which asks for a reference through RemittanceRefDialog when it is blank and confirms reuse of a
 * reference held by a closed batch before writing in its own transaction. Closing repeats the
 * reference checks, closes the batch under a savepoint, shows print options and returns to the
 * parent step; the closing flag also reaches validate().
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public final class RecordRemittanceStep extends AbstractUIStep
{

	private InteractionNode node;

	private InteractionNode oldNode;

	/**
	 * Returns to the parent step only when accept() reports a successful save; a validation
	 * failure is shown and the user stays on this step.
	 */
	public final class SaveForLaterAction extends AcceptStepAction
	{

		public SaveForLaterAction()
		{
			super(RecordRemittanceStep.this);
			this.putValue("Name", "<b>Save Remittance</b> for <u>L</u>ater");
			this.putValue("SmallIcon", Application.getInstance().getTinyIcon("media-floppy.png"));
			this.putValue("MnemonicKey", Integer.valueOf('L'));
		}

		/*
		 * Save and Go to previous screen
		 */
		protected void acceptStep() throws ValidationException
		{
			try
			{
				if (accept())
				{
					Application.getInstance().setUiStep(getParentStep());
				}
			}
			catch (ValidationException e)
			{
				Application.showException(e);
			}
		}
	}

	public final class CloseRemittanceAction extends AcceptStepAction
	{

		/**
		 * Constructor
		 */
		public CloseRemittanceAction()
		{
			super(RecordRemittanceStep.this);
			this.putValue("Name", "<b>Accept and <u>C</u>lose</b> Remittance");
			this.putValue("MnemonicKey", Integer.valueOf('C'));
		}

		protected void acceptStep() throws ValidationException
		{
			String message = "A remittance already exists for refference " + remittance.getReferenceNumber()
			        + "\nDo you still want to use this refference number?";

			// closing is true only while actionPerformed below runs; in that case a blank
			// reference is first requested from the user, and cancelling the dialog abandons the
			// close with nothing saved.
			if (closing)
			{
				if (ValidationUtils.isBlank(remittance.getReferenceNumber()))
				{
					RemittanceRefDialog dialog = new RemittanceRefDialog(RecordRemittanceStep.this.getUI(), remittance);
					dialog.setVisible(true);
					if (dialog.isCancelled())
					{
						return;
					}
					remittance.setReferenceNumber(dialog.getRefferenceNumber());
					ui.refresh();
				}

				// Reusing a reference held by a closed remittance needs an explicit Yes; any other
				// answer closes nothing.
				if (refnoUsed(remittance.getReferenceNumber()))
				{
					if (Application.showConfirmation(message, "Duplicate Refference") == JOptionPane.YES_OPTION)
					{
						closeRemittance();
					}
				}
				else
				{
					closeRemittance();
				}
			}
			else
			{
				if (refnoUsed(remittance.getReferenceNumber()))
				{
					if (Application.showConfirmation(message, "Duplicate Refference") == JOptionPane.YES_OPTION)
					{
						closeRemittance();
					}
				}
				else
				{
					closeRemittance();
				}
			}
		}

		/**
		 * Autocommit is off so close(con) and commit() take effect together; on any exception the
		 * work is rolled back to the savepoint, or fully if none was set.
		 */
		private void closeRemittance()
		{
			Connection con = null;
			Savepoint sp = null;
			try
			{
				con = CacheManager.createConnection();
				con.setAutoCommit(false);
				sp = con.setSavepoint("closeRemittance");
				remittance.close(con);
				con.commit();
				PrintOptionsDialog dialog = new PrintOptionsDialog(Application.getInstance().getApplicationFrame(), remittance);
				dialog.setModal(true);
				dialog.setVisible(true);
				Application.getInstance().setUiStep(getParentStep());
			}
			catch (Exception e)
			{
				if (con != null)
				{
					try
					{
						if (sp != null)
						{
							con.rollback(sp);
						}
						else
						{
							con.rollback();
						}
					}
					catch (SQLException e1)
					{
						LogUtils.logException(e1);
					}
				}
				// Once the error has been shown, the step still returns to the parent even though
				// the close was rolled back.
				Application.showException(Application.getInstance().getCurrentStep().getUI(), "", e, false);
				Application.getInstance().setUiStep(getParentStep());
			}
			finally
			{
				if (con != null)
				{
					try
					{
						con.close();
					}
					catch (SQLException e)
					{
						LogUtils.logException(e);
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Any validate() or acceptStep() call made during super.actionPerformed sees closing
			// as true; the finally block resets it even when an exception escapes.
			closing = true;
			try
			{
				super.actionPerformed(e);
			}
			finally
			{
				closing = false;
			}
		}
	}

	private PaymentBatchEditor ui = null;
	private PaymentBatch remittance = null;
	/**
	 * Field initializers run after the superclass constructor, so these actions bind to an
	 * initialised step; addAction needs the remittance and is created in the constructor.
	 */
	private CloseRemittanceAction closeAction = new CloseRemittanceAction();
	private boolean closing;
	private SaveForLaterAction saveAction = new SaveForLaterAction();

	private AddPaymentsForAccountAction addAction;

	protected RecordRemittanceStep(Task task, UIStep parent, PaymentBatch remittance)
	{
		super(task, "Record Remittance", null, parent);
		this.remittance = remittance;
		ActionGroup actionGroup = new ActionGroup();
		addAction = new AddPaymentsForAccountAction(task, this, remittance);
		actionGroup.addAction(addAction);
		addActionGroup(actionGroup);

		actionGroup = new ActionGroup();
		actionGroup.addAction(closeAction);
		actionGroup.addAction(saveAction);
		actionGroup.addAction(new DiscardStepAction(this));
		addActionGroup(actionGroup);
		recalculateItemAmounts();
	}

	/**
	 * Recalculates the allocations of all remittance items that have a debit item and are not custom splits.
	 */
	private void recalculateItemAmounts()
	{
		if (remittance == null || remittance.getItems().length <= 0) { return; }
		PaymentBatchItem[] items = remittance.getItems();
		for (PaymentBatchItem item : items)
		{
			// Items without a debit item have nothing to allocate against, and custom splits keep
			// their user-entered allocations; every other item is re-split from its full amount.
			if (item.getDebitItem() == null)
			{
				continue;
			}
			// leave custom splits untouched
			if (!item.isCustomSplit())
			{
				item.calculateAllocations(item.getAmount());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public JComponent getUI()
	{
		if (ui == null)
		{
			ui = new PaymentBatchEditor();
		}
		return ui;
	}

	/**
	 * {@inheritDoc}
	 */

	public boolean accept() throws ValidationException
	{
		// When the reference is blank the dialog supplies one, and cancelling returns false
		// without saving. The chosen reference is stored on the remittance before the duplicate
		// check, so declining keeps it there and the refresh shows it for editing.
		if (ValidationUtils.isBlank(remittance.getReferenceNumber()))
		{
			RemittanceRefDialog dialog = new RemittanceRefDialog(getUI(), remittance);
			dialog.setVisible(true);
			if (!dialog.isCancelled())
			{

				String refno = dialog.getRefferenceNumber();
				remittance.setReferenceNumber(refno);
				if (refnoUsed(refno))
				{
					if (Application.showConfirmation("A remittance already exists for refference " + refno
					        + "\nDo you still want to use this refference number?", "Existing REF Found") != JOptionPane.YES_OPTION)
					{
						ui.refresh();
						return false;
					}
				}

				return saveRemittance();

			}
			return false;
		}
		if (refnoUsed(remittance.getReferenceNumber()))
		{
			if (Application.showConfirmation("A remittance already exists for refference " + remittance.getReferenceNumber()
			        + "\nDo you still want to use this refference number?", "Existing REF Found") != JOptionPane.YES_OPTION) { return false; }
		}
		return saveRemittance();
	}

	private boolean refnoUsed(String refno)
	{
		// Only a closed batch with the same reference counts as used; an open one, or no match,
		// returns false.
		PaymentBatch remittance = PaymentBatch.get(refno);
		if (remittance != null && remittance.isClosed())
			return true;
		else
			return false;
	}

	/**
	 * Returns true only after write and commit both succeed; an exception rolls back, is shown and
	 * yields false, and the connection is closed either way.
	 */
	private boolean saveRemittance()
	{
		Connection con = null;
		try
		{
			con = CacheManager.createConnection();
			con.setAutoCommit(false);
			remittance.write(con);
			con.commit();
			return true;
		}
		catch (Exception e)
		{
			if (con != null)
			{
				try
				{
					con.rollback();
				}
				catch (SQLException e1)
				{
					LogUtils.logException(e1);
				}
			}
			Application.showException(e);
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					LogUtils.logException(e);
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public ValidationResult validate()
	{

		try
		{
			// If validation throws, the error is shown and an empty result with no messages is
			// returned.
			return remittance.validate(closing);
		}
		catch (Exception e)
		{
			Application.showException(e);
			return ValidationResult.EMPTY;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean discardChanges()
	{
		return true;
	}

	private void validateItemAllocations()
	{
		if (remittance == null)
			return;
		PaymentBatchItem[] items = remittance.getItems();
		if (items == null)
			return;
		// Item results are merged and shown only when at least one error exists; warnings alone
		// produce no message.
		ValidationResult result = new ValidationResult();
		for (int i = 0; i < items.length; i++)
		{
			ValidationResult item = items[i].validate();
			result.addAllFrom(item);
		}
		if (result.hasErrors())
			Application.showValidationMessages(result);
	}

	/**
	 * {@inheritDoc}
	 */
	public void activate()
	{
		// Pushes a child interaction node named RecordRemittanceStep under the current one and
		// records the previous node so deactivate can restore it; getUI must already have built
		// ui.
		oldNode = Application.getInstance().getCurrentNode();
		node = oldNode.getNode("RecordRemittanceStep");
		Application.getInstance().setCurrentNode(node);
		node.putAttribute("feedbackProvider", ui);
		ui.setPaymentBatch(remittance);
		ui.activate();
		validateItemAllocations();
		// All three editing actions are disabled for system-generated remittances, and
		// getQuickKeys returns null for them too.
		this.saveAction.setEnabled(remittance != null && !remittance.isSystemGenerated());
		this.closeAction.setEnabled(remittance != null && !remittance.isSystemGenerated());
		this.addAction.setEnabled(remittance != null && !remittance.isSystemGenerated());
		if (remittance.isSystemGenerated())
		{
			Application
			.showWarning("<html>This is a <b>system generated</b> remittance. Editing has been disabled</html>");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deactivate()
	{
		super.deactivate();
		// Guarded by oldNode, so a second deactivate without an activate between them does
		// nothing; both nodes are cleared after the child is detached.
		if (oldNode != null)
		{
			oldNode.remove(node);
			Application.getInstance().setCurrentNode(oldNode);
			oldNode = null;
			node = null;
		}
	}

	public Action[] getQuickKeys()
	{
		if (remittance != null && remittance.isSystemGenerated())
		{
			return null;
		}
		return ui.getQuickKeys();
	}
}
