/*
 * Runs named jobs in priority order from an in-memory queue that is backed by the jobs table in
 * the shared database. postJob, and JobLoader through it, insert or re-read rows and offer entries
 * to the queue. A single poll thread takes the next entry, marks it running, passes it to the
 * handler registered under the job's name, and deletes the row only when the handler returns
 * normally. queueLock guards the queue and the running set together, so duplicate checks by job id
 * see a consistent view. Setting the connection manager creates missing tables and schedules a
 * reload every ten minutes, but jobs are processed only after start has run.
 */
package za.co.galdafen.datacenter.jobs;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class DefaultJobManager implements JobManager
{
	private static final Logger LOG = Logger.getLogger(DefaultJobManager.class.getName());

	private static final String POLL_THREAD_NAME = "JobQueue";
	private static final String SHARED_DB_NAME = "galdafen";
	/**
	 * Milliseconds the poll thread sleeps when the queue is empty, so a newly posted job can wait
	 * up to five seconds before it is picked up.
	 */
	private static final long SLEEP_TIME = 5000;
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), the period of the recurring reload
	 * from the jobs table.
	 */
	private static final int JOBLOADER_INTERVAL = 10 * 60 * 1000;
	private static final String JOB_EXISTS_SQL = "select count(*) from jobs where id = ?";
	private static final String INVALID_JOB_EXISTS_SQL = "select count(*) from invalid_jobs where id = ?";
	private static final String INSERT_JOB_SQL = "insert into jobs (id, name,  priority, payload) values (?, ?, ?, ?)";
	private static final String INSERT_INVALID_JOB_SQL = "insert into invalid_jobs (id, name,  priority, payload) values (?, ?, ?, ?)";
	/**
	 * The table name is bound as the parameter, and the schema is fixed to public to match the
	 * public-qualified CREATE statements below.
	 */
	private static final String CHECK_TABLE_EXISTS_SQL = "select count(*) from information_schema.TABLES where TABLE_NAME=? AND TABLE_SCHEMA='public'";
	private static final String JOBS = "jobs";
	private static final String DOWNLOADS = "downloads";
	private static final String INVALID_JOBS = "invalid_jobs";
	private static final String CREATE_DOWNLOADS_TABLE_SQL = "CREATE TABLE public.downloads("
			+ "  id bigserial NOT NULL,"
			+ "  \"type\" character varying(20) NOT NULL,"
			+ "  ref character varying(45) NOT NULL"
			+ ")";
	private static final String CREATE_JOBS_TABLE_SQL = "CREATE TABLE public.jobs( " +
			 "  id character varying(64) NOT NULL, "
			+ "  \"name\" character varying(50) NOT NULL, "
			+ "  priority integer NOT NULL, "
			+ "  payload bytea NOT NULL, "
			+ "  created timestamp with time zone DEFAULT current_timestamp, "
			+ "  CONSTRAINT pk_jobs PRIMARY KEY (id)"
			+ ")";
	private static final String CREATE_INVALID_JOBS_TABLE_SQL = "CREATE TABLE public.invalid_jobs( " +
			 "  id character varying(64) NOT NULL, "
			+ "  \"name\" character varying(50) NOT NULL, "
			+ "  priority integer NOT NULL, "
			+ "  payload bytea NOT NULL, "
			+ "  created timestamp with time zone DEFAULT current_timestamp, "
			+ "  CONSTRAINT pk_invalid_jobs PRIMARY KEY (id)"
			+ ")";

	private ConnectionManager connectionManager;

	/**
	 * The head is the least entry by JobQueueEntry.compareTo, so a lower priority number is taken
	 * first: entries with priorities 5 and 1 come out 1, then 5.
	 */
	private BlockingQueue<JobQueueEntry> queue = new PriorityBlockingQueue<JobQueueEntry>();
	/**
	 * Holds entries the poll thread has taken and not yet finished; it is read and changed only
	 * while queueLock is held.
	 */
	private Set<JobQueueEntry> runningJobs = new HashSet<JobQueueEntry>();
	/**
	 * Makes the poll-then-mark-running step and postJob's two contains checks atomic, so an entry
	 * is never seen as absent from both collections while it moves between them.
	 */
	private ReentrantLock queueLock = new ReentrantLock();
	private ExecutorService executorService;
	private Thread pollThread;
	private Timer timer;

	/**
	 * Keyed by the handler's name service property; a later registration under the same name
	 * replaces the earlier one.
	 */
	private Map<String, JobHandler> handlers = Collections.synchronizedMap(new HashMap<String, JobHandler>());

	/**
	 * Callback that insertJobIfExists runs only after its commit succeeds.
	 */
	private interface OnSuccess
	{
		void onSuccess(Job job) throws Exception;
	}

	public void setConnectionManager(ConnectionManager connectionManager)
	{
		// When Utils.equals finds the new manager equal to the current one, nothing happens, so
		// the tables are not rechecked and no second recurring reload is scheduled.
		if (!Utils.equals(connectionManager, this.connectionManager))
		{
			this.connectionManager = connectionManager;

			if(connectionManager != null)
			{
				initializePersistentQueue(connectionManager);

				final JobLoader jobLoader = new JobLoader(DefaultJobManager.this);
				// The first reload runs at once (delay 0) and then repeats every
				// JOBLOADER_INTERVAL on the timer's thread.
				getTimer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						jobLoader.run();
					}
				},0, JOBLOADER_INTERVAL);
			}
		}
	}

	private void initializePersistentQueue(ConnectionManager connectionManager)
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			// Schema changes use their own serializable, non-pooled connection, which is committed
			// explicitly and closed in finally.
			connection = connectionManager.createNonPooledConnection(SHARED_DB_NAME, Connection.TRANSACTION_SERIALIZABLE);
			// Create tables on shared db
			statement = connection.prepareStatement(CHECK_TABLE_EXISTS_SQL);
			// The | checks every table, so a single call creates each of the three tables that is
			// missing; the commit runs only when one was created.
			if(createTableIfNotExists(connectionManager, connection, statement, JOBS, CREATE_JOBS_TABLE_SQL)
				| createTableIfNotExists(connectionManager, connection, statement, DOWNLOADS, CREATE_DOWNLOADS_TABLE_SQL)
				| createTableIfNotExists(connectionManager, connection, statement, INVALID_JOBS, CREATE_INVALID_JOBS_TABLE_SQL))
			{
				connection.commit();
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so the manager stays set and the reload is still scheduled
			// even if the tables could not be created.
			LogUtils.logException(LOG, e);
		}
		finally
		{
			if(statement != null)
			{
				try
				{
					statement.close();
				}
				catch (SQLException e)
				{
					LogUtils.logException(LOG, e);
				}
			}
			if(connection != null)
			{
				try
				{
					connection.close();
				}
				catch(SQLException e)
				{
					LogUtils.logException(LOG, e);
				}
			}
		}

	}

	/**
	 * Returns true only when the count query found no table named tableName and the create command
	 * ran; an empty result also gives false. The shared statement is reused by rebinding parameter
	 * 1 on each call.
	 */
	private boolean createTableIfNotExists(ConnectionManager connectionManager, Connection connection, PreparedStatement statement,
			String tableName, String command) throws SQLException
	{
		boolean isModified = false;
		statement.setString(1, tableName);
		Object[][] results = connectionManager.executePreparedQuery(connection, statement);
		if(results.length > 0 && results[0].length > 0)
		{
			int count = SQLUtils.fieldToInt(results[0][0]);
			if(count == 0)
			{
				connectionManager.executeCommand(connection, command);
				isModified = true;
			}
		}
		return isModified;
	}

	public void unsetConnectionManager(ConnectionManager connectionManager)
	{
		this.connectionManager = null;
		// A cancelled Timer cannot take new tasks, so the field is cleared and the next getTimer
		// call builds a fresh one.
		getTimer().cancel();
		timer = null;
	}

	/**
	 * Register a JobHandler. This method is called by the runtime, and you should not call it directly
	 *
	 * @param jobHandler
	 * @param serviceProperties
	 * @throws Exception
	 */
	public void addJobHandler(JobHandler jobHandler, final Map<?, ?> serviceProperties) throws Exception{
		// Handlers are found only by this name property, which must equal Job.getName() of the
		// jobs they are to run.
		String name = (String) serviceProperties.get("name");
		if(name == null){
			if (LOG.isLoggable(Level.WARNING))
			{
				LOG.warning("Failed to register JobHandler. No name property set.");
			}
		}else{
			handlers.put(name, jobHandler);

			if (LOG.isLoggable(Level.FINE))
			{
				LOG.fine("Adding Job Handler for "+name);
			}

			final JobLoader jobLoader = new JobLoader(DefaultJobManager.this);
			// A one-off reload 1 ms later re-posts persisted jobs, including any that earlier
			// found no handler under this name and were left in the table.
			getTimer().schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					jobLoader.run();
				}
			},1);
		}
	}

	/**
	 * Unregister a JobHandler. This method is called by the runtime, and you should not call it directly
	 *
	 * @param jobHandler
	 * @param serviceProperties
	 * @throws Exception
	 */
	public void removeJobHandler(JobHandler jobHandler, final Map<?, ?> serviceProperties) throws Exception{
		String name = (String) serviceProperties.get("name");
		if(name == null){
			if (LOG.isLoggable(Level.WARNING))
			{
				LOG.warning("Failed to unregister JobHandler. No name property set.");
			}
		}else{
			// Removal goes by name alone; the handler argument is not compared with the stored
			// one.
			handlers.remove(name);
		}
	}

	ConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	@Override
	public Job createJob(String name, int priority)
	{
		return new DefaultJob(name, priority);
	}

	/**
	 * Synchronized on the manager, the same monitor JobLoader holds while it re-posts, so postJob
	 * calls run one at a time.
	 */
	@Override
	public synchronized void postJob(final Job job) throws Exception
	{
		final JobQueueEntry entry = new JobQueueEntry(job);

		// Check for existence locally, if not check persistent queue
		queueLock.lock();
		try
		{
			// contains uses JobQueueEntry.equals, which compares job ids only, so a second job
			// with the same id is rejected even if its other fields differ.
			if(queue.contains(entry))
			{
				LOG.warning(job.getName() + " " + job.getId() + " already in Queue");
				return;
			}

			if(runningJobs.contains(entry))
			{
				LOG.warning(job.getName() + " " + job.getId() + " already running");
				return;
			}
		}
		finally
		{
			queueLock.unlock();
		}

		// Read once into a local, so the null check and the later use see the same manager.
		final ConnectionManager connectionManager = this.connectionManager;
		if (connectionManager == null)
		{
			throw new Exception("No Connection Manager available. Cannot queue job");
		}

		// The row is inserted only when no row with this id exists, but the entry is offered
		// either way; this is how JobLoader's re-read jobs, already in the table, reach the queue.
		insertJobIfExists(job, connectionManager, JOB_EXISTS_SQL, INSERT_JOB_SQL, new OnSuccess()
		{
			@Override
			public void onSuccess(Job job) throws Exception
			{
				queue.offer(entry);
			}
		});

	}

	/**
	 * Counts rows matching the job id with coundSql, inserts with insertSql when the count is
	 * zero, commits, then calls onSuccess. Any SQL or callback exception propagates to the caller
	 * after the statements and connection are closed.
	 */
	private void insertJobIfExists(final Job job, final ConnectionManager connectionManager, String coundSql, String insertSql, OnSuccess onSuccess)
			throws Exception
	{
		// Check & insert job into persistent queue
		PreparedStatement countStatement = null;
		PreparedStatement insertStatement = null;
		Connection connection = null;
		try
		{
			connection = connectionManager.createConnection(SHARED_DB_NAME);

			// Check existence
			countStatement = ConnectionManager.createPreparedStatement(connection, coundSql);
			countStatement.setString(1, job.getId().toString());
			boolean exists = exists(connection, countStatement);

			if(!exists)
			{
				// Nope, add
				insertStatement = ConnectionManager.createPreparedStatement(connection, insertSql);
				insertStatement.setString(1, job.getId().toString());
				insertStatement.setString(2, job.getName());
				insertStatement.setInt(3, job.getPriority());

				byte[] payload = job.getPayload();
				// getPayload must not return null here, because its length sizes the stream.
				insertStatement.setBinaryStream(4, new ByteArrayInputStream(payload), payload.length);

				insertStatement.execute();
			}

			// The commit runs even when nothing was inserted, so onSuccess runs for rows that
			// already existed too.
			connection.commit();
			if(onSuccess != null)
			{
				onSuccess.onSuccess(job);
			}

		}
		finally
		{
			if(countStatement != null)
			{
				try
				{
					countStatement.close();
				}
				catch (SQLException e)
				{
					LogUtils.logException(LOG, e);
				}
			}
			if(insertStatement != null)
			{
				try
				{
					insertStatement.close();
				}
				catch (SQLException e)
				{
					LogUtils.logException(LOG, e);
				}
			}
			if(connection != null)
			{
				try
				{
					connection.close();
				}
				catch(SQLException e)
				{
					LogUtils.logException(LOG, e);
				}
			}
		}
	}

	/**
	 * True when the first column of the first row holds a count above zero; an empty result counts
	 * as absent.
	 */
	private boolean exists(Connection connection, PreparedStatement countStatement) throws SQLException
	{
		boolean exists = false;
		Object[][] results = connectionManager.executePreparedQuery(connection, countStatement);
		if(results.length > 0 && results[0].length > 0)
		{
			int count = SQLUtils.fieldToInt(results[0][0]);
			if(count > 0)
			{
				exists = true;
			}
		}
		return exists;
	}

	/**
	 * This method is called by the runtime when the component is started, and you should not call it directly
	 * @param componentContext
	 * @throws Exception
	 */
	public void start(ComponentContext componentContext) throws Exception
	{
		if (LOG.isLoggable(Level.INFO))
		{
			LOG.info("Starting the Job Manager");
		}

		executorService = Executors.newCachedThreadPool();

		// Create poll thread
		pollThread = new Thread(new Runnable()
		{
			public void run()
			{
				// The loop ends once the thread is interrupted, whether that is seen here or
				// raised from the sleep below.
				while(!Thread.currentThread().isInterrupted())
				{
					JobQueueEntry entry = null;

					queueLock.lock();
					try
					{
						// poll and add run under one lock, so postJob finds the entry either still
						// queued or already running.
						entry = queue.poll();
						if(entry != null)
						{
							runningJobs.add(entry);
						}
					}
					finally
					{
						queueLock.unlock();
					}

					if (entry == null)
					{
						// Wait
						try
						{
							Thread.sleep(SLEEP_TIME);
						}
						catch (InterruptedException e)
						{
							LOG.info("Polling sleep interrupted");
							// Restore the flag so the loop ends
							Thread.currentThread().interrupt();
						}
					}
					else
					{
						final Job job = entry.getJob();

						// Jobs run one at a time on this thread, in queue order.
						JobHandler jobHandler = handlers.get(job.getName());
						try{
							if(jobHandler == null){
								// With no handler, the row stays in the jobs table and the entry
								// leaves the running set, so a later reload queues the job again.
								LOG.severe(String.format("Failed to process job %s ('%s'), no handler was found", job.getId().toString(), job.getName()));
							}else{
								try
								{
									if (LOG.isLoggable(Level.FINE))
									{
										LOG.fine(String.format("Processing job %s using handler %s", job.getId().toString(), job.getName()));
									}

									// deleteJob runs only after doJob returns normally; after any
									// Exception or Error the row stays and the job is retried on a
									// later reload.
									jobHandler.doJob(job);
									// Success - Remove job from persistent queue
									deleteJob(job);
								}
								catch(Exception e)
								{
									LogUtils.logException(LOG, e);
								}
								catch(Error e)
								{
									LogUtils.logThrowable(LOG, e);
								}
							}
						}finally{
							// Runs in every case, so a failed or unhandled job can be posted
							// again.
							removeRunningJob(entry);
						}
					}
				}
			}

		}, POLL_THREAD_NAME);
		// Daemon, so this thread does not keep the JVM alive.
		pollThread.setDaemon(true);
		pollThread.start();
	}

	private void removeRunningJob(JobQueueEntry entry)
	{
		queueLock.lock();
		try
		{
			runningJobs.remove(entry);
		}
		finally
		{
			queueLock.unlock();
		}
	}

	/**
	 * Deletes by job id on a pooled connection; with no connection manager it only logs, and the
	 * row stays for a later run.
	 */
	private void deleteJob(Job job) throws Exception
	{
		ConnectionManager connectionManager = this.connectionManager;
		if (connectionManager == null)
		{
			LOG.severe("No Connection Manager available. Cannot delete job.");
		}
		else
		{
			Connection connection = null;
			try
			{
				connection = connectionManager.createConnection(SHARED_DB_NAME);
				connectionManager.executeCommand(connection, String.format("delete from public.jobs where id = %s", SQLUtils.valueToParam(job.getId())));
				connection.commit();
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
						LogUtils.logException(e);
					}
					connection = null;
				}
			}
		}

	}

	/**
	 * Built lazily as a daemon timer; unsetConnectionManager and stop clear the field after
	 * cancelling it.
	 */
	private Timer getTimer(){
		if(timer == null){
			timer = new Timer("Job Seeder", true);
		}
		return timer;
	}

	/**
	 * The following life cycle stop call is called by the the runtime and should not be called directly
	 * @param componentContext
	 * @throws Exception
	 */
	public void stop(ComponentContext componentContext) throws Exception
	{
		if (LOG.isLoggable(Level.INFO))
		{
			LOG.info("Stopping the Job Manager");
		}

		if(timer != null){
			timer.cancel();
			timer = null;
		}

		if (pollThread != null)
		{
			try
			{
				// The interrupt ends the poll loop at its next check or wakes it from sleep; stop
				// does not wait for a job already inside doJob.
				pollThread.interrupt();
				pollThread = null;
			}
			catch (Exception e)
			{
				LogUtils.logException(LOG, e);
			}
		}
		if(executorService != null){
			executorService.shutdown();
			executorService = null;
		}
	}

	@Override
	public void invalidateJob(final Job job) throws Exception
	{
		final ConnectionManager connectionManager = this.connectionManager;
		if (connectionManager == null)
		{
			throw new Exception("No Connection Manager available. Cannot queue job");
		}

		// Copies the job into invalid_jobs when its id is not there yet, then deletes it from
		// jobs. The delete also runs when the id was already in invalid_jobs.
		insertJobIfExists(job, connectionManager, INVALID_JOB_EXISTS_SQL, INSERT_INVALID_JOB_SQL, new OnSuccess()
		{
			@Override
			public void onSuccess(Job job) throws Exception
			{
				// Success - Remove job from persistent queue
				deleteJob(job);
			}
		});
	}
}
