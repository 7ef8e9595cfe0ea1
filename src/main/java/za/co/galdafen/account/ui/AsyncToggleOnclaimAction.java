/*
 * Provides a Swing Action that, after a confirmation, moves the outstanding balance of the chosen
 * bill items either wholly onto the medical aid or wholly off it, running the database work on a
 * SwingWorker. Subclasses supply the row check, the items, the direction and the handling of each
 * changed item, which is published to processChunks on the event thread as it is adjusted.
 * Starting a new run cancels the previous worker.
 */
package za.co.galdafen.account.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.SwingWorker;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.oaf.Application;

/**
 * Asynchronously shift the full balance for items to/from the medical aid.
 */
public abstract class AsyncToggleOnclaimAction implements Action
{
	class Worker extends SwingWorker<Iterable<BillItem>, BillItem>
	{
		@Override
		protected Iterable<BillItem> doInBackground() throws Exception
		{
			Iterable<BillItem> items = getItems();
			Connection connection = null;
			if (items != null)
			{
				try
				{
					connection = CacheManager.createConnection(false);
					for (BillItem item : items)
					{
						BillItem.BillItemTotals bills = item.getTotals(connection);
						if (bills.balanceOutstanding > 0)
						{
							// Target on-claim amount: the full outstanding balance toward the
							// medical aid, otherwise 0. Example: balance 150 with medical aid
							// outstanding 50 gives target 150, a change of 100 toward the aid, or
							// target 0, a change of 50 away from it.
							double targetMedicalAid = getDirection() == LiabilityAdjuster.Direction.Medical_Aid ? bills.balanceOutstanding : 0;
							// Items already within 0.001 of the target are skipped and not
							// published.
							if (Math.abs(bills.medicalAidOutstanding - targetMedicalAid) > 0.001)
							{
								new LiabilityAdjuster().manuallyAdjustOnclaimAmount(connection, item, targetMedicalAid);
								publish(item);
							}
						}
					}
					// One commit after the loop; if any adjustment throws, the commit is skipped
					// and the connection is still closed in finally.
					connection.commit();
				}
				finally
				{
					if (connection != null)
					{
						connection.close();
						connection = null;
					}
				}
			}

			return items;
		}

		@Override
		protected void process(List<BillItem> chunks)
		{
			processChunks(chunks);
		}

		/**
		 * Shows the user a failure of doInBackground, in which case nothing was committed; a
		 * worker cancelled by a later request is passed over.
		 */
		@Override
		protected void done()
		{
			try
			{
				get();
			}
			catch (InterruptedException | CancellationException ignore)
			{
			}
			catch (ExecutionException e)
			{
				Application.showThrowable(null, "Failed to change the liability", e.getCause());
			}
		}
	}

	private Map<String, Object>	values		= new HashMap<>();
	private boolean				enabled		= true;
	private Worker				worker;

	protected AsyncToggleOnclaimAction()
	{
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if (isRowSelected())
		{
			String liabilityLabel = getDirection() == LiabilityAdjuster.Direction.Medical_Aid ? "on claim?" : "patient liable?";

			if (0 == Application.showConfirmation("Shift the balance for the selected item/s to " + liabilityLabel, "Change Liability"))
			{
				executeWorker();
			}
		}
	}

	private void executeWorker()
	{
		if (worker != null)
		{
			// Cancels with interruption; the old worker's done then sees a CancellationException
			// and shows nothing.
			worker.cancel(true);
		}
		worker = new Worker();
		worker.execute();
	}

	@Override
	public Object getValue(String key)
	{
		return values.get(key);
	}

	@Override
	public void putValue(String key, Object value)
	{
		values.put(key, value);
	}

	@Override
	public void setEnabled(boolean b)
	{
		enabled = b;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Listeners are not kept, so setEnabled and putValue fire no property change events.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
	}

	protected abstract boolean isRowSelected();

	/**
	 * Called from doInBackground, so implementations run on the worker thread, not the event
	 * thread.
	 */
	protected abstract Iterable<BillItem> getItems();

	protected abstract LiabilityAdjuster.Direction getDirection();

	protected abstract void processChunks(List<BillItem> chunks);

}
