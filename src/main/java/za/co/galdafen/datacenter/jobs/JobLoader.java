/*
 * Re-reads every row of the jobs table and posts each one back through DefaultJobManager.postJob.
 * postJob skips ids that are already queued or running, and skips the insert because the row
 * exists. It runs on the manager's timer: once when a connection manager is set, every ten minutes
 * after that, and once after each handler registration.
 */
package za.co.galdafen.datacenter.jobs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

class JobLoader implements Runnable
{
	private static final Logger LOG = Logger.getLogger(JobLoader.class.getName());

	private DefaultJobManager jobManager;

	JobLoader(DefaultJobManager jobManager)
	{
		this.jobManager = jobManager;
	}

	@Override
	public void run()
	{
		ConnectionManager connectionManager = jobManager.getConnectionManager();
		if(connectionManager != null)
		{
			Connection connection = null;
			try
			{
				connection = connectionManager.createConnection("galdafen");
				Object[][] results = connectionManager.executeQuery(connection, "select id, name, priority, payload, created from jobs");
				// Holding the manager's monitor, the one postJob synchronizes on, keeps other
				// posts out until the whole batch is queued.
				synchronized (jobManager)
				{
					for (Object[] record : results)
					{
						// Fields are read by position, so i must follow the select's column order:
						// id, name, priority, payload, created.
						int i = 0;
						DefaultJob job = new DefaultJob();
						job.setId(UUID.fromString(SQLUtils.fieldToString(record[i++])));
						job.setName(SQLUtils.fieldToString(record[i++]));
						job.setPriority(SQLUtils.fieldToInt(record[i++]));
						job.setPayload(SQLUtils.fieldToByteArray(record[i++]));
						job.setCreated(SQLUtils.fieldToDate(record[i++]));

						jobManager.postJob(job);
					}
				}
			}
			catch(Exception e)
			{
				// One bad row, such as an id that UUID.fromString rejects, stops the rest of this
				// pass; the remaining rows are tried again on the next run.
				LogUtils.logException(LOG, e);
			}
			finally
			{
				if(connection != null)
				{
					try
					{
						connection.close();
					}
					catch (SQLException e)
					{
						LogUtils.logException(LOG, e);
					}
					connection = null;
				}
			}
		}
		else
		{
			if(LOG.isLoggable(Level.INFO))
			{
				LOG.info("Connection Manager is not available");
			}
		}
	}

}
