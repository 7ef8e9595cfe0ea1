/*
 * Warms up printing in the background through a singleton. startUp schedules a task that asks
 * JasperDocumentPrinter for a print service using a placeholder "STARTUP" document, and it logs
 * any exception instead of passing it on. shutdown cancels the task if one has been scheduled.
 */
package za.co.galdafen.printing;

import java.util.Date;
import java.util.logging.Logger;

import za.co.galdafen.oaf.printing.JasperDocumentPrinter;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.services.ScheduledTask;
import za.co.galdafen.services.Scheduler;
import za.co.galdafen.utils.logging.LogUtils;

public final class PrintServiceStarter
{
	private static final class ServiceStartTask extends ScheduledTask
	{
		public ServiceStartTask()
		{
			// The start time is the current moment, so the task is due as soon as the scheduler
			// reaches it.
			super(new Date());
		}

		public void doTask()
		{
			try
			{
				JasperDocumentPrinter.getPrintService(new JasperDocument("STARTUP", "STARTUP"), null);
			}
			catch (Exception e)
			{
				LogUtils.logException(e);
			}
		}
	}

	private static PrintServiceStarter instance;

	public synchronized static PrintServiceStarter getInstance()
	{
		if (instance == null)
			instance = new PrintServiceStarter();
		return instance;
	}

	private volatile ServiceStartTask serviceStartTask;

	public synchronized void startUp()
	{
		Logger.getLogger(getClass().getName()).info("Starting Print Service");
		Scheduler.getInstance().addTask(serviceStartTask = new ServiceStartTask());
	}

	public synchronized void shutdown()
	{
		Logger.getLogger(getClass().getName()).info("Stopping Print service");
		// The result of cancel() only decides whether "stopped" is logged. The reference is
		// cleared either way, so a later startUp schedules a fresh task.
		if (serviceStartTask != null && serviceStartTask.cancel())
		{
			Logger.getLogger(getClass().getName()).info("Print Service Stopped");
		}
		serviceStartTask = null;
	}
}
