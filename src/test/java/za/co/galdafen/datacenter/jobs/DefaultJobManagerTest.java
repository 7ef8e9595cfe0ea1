/*
 * Tests DefaultJobManager against PostgreSQL through the ConnectionManager singleton. setUp starts
 * the connection manager, runs the bundled schema.sql and deletes leftover rows for the test job
 * name, then builds a manager that has not been started. The first test calls start, addJobHandler
 * and setConnectionManager in that order, and blocks its handler on latches to see the job stored
 * while it runs and removed after. The second drops the tables and expects setConnectionManager to
 * create all three again.
 */
package za.co.galdafen.datacenter.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Settings;

/**
 * The persistent job queue on PostgreSQL: a posted job is stored in the jobs table, run by the
 * handler registered under its name, and removed from the table once the handler is done.
 */
public class DefaultJobManagerTest {

    /**
     * Handlers are registered and leftovers deleted under this name, keeping the test's rows apart
     * from other jobs.
     */
    private static final String JOB_NAME = "test.defaultjobmanager";

    private ConnectionManager connectionManager;
    private DefaultJobManager jobManager;

    @Before
    public void setUp() throws Exception {
        Settings settings = new Settings();
        // every database name maps to the test database
        settings.putString("database.url", "jdbc:postgresql://127.0.0.1:5432/galdafen_test");
        settings.putString("Cache.userName", "sa");
        connectionManager = ConnectionManager.getInstance();
        assertTrue(connectionManager.start(settings));

        InputStream in = getClass().getResourceAsStream("/za/co/galdafen/datacenter/sql/schema.sql");
        // The \A delimiter matches only at the start of input, so next returns the whole script as
        // one token.
        String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Connection connection = connectionManager.createConnection("galdafen");
        try {
            Statement statement = connection.createStatement();
            statement.execute(schema);
            statement.close();
            PreparedStatement delete = connection.prepareStatement("delete from jobs where name = ?");
            delete.setString(1, JOB_NAME);
            delete.execute();
            delete.close();
            // Commits the schema and the delete so the job manager's own connections see them.
            connection.commit();
        } finally {
            connection.close();
        }
        jobManager = new DefaultJobManager();
    }

    @After
    public void tearDown() throws Exception {
        jobManager.stop(null);
        jobManager.unsetConnectionManager(connectionManager);
        connectionManager.shutdown();
    }

    @Test
    public void postedJobIsStoredRunAndRemoved() throws Exception {
        final AtomicReference<Job> handled = new AtomicReference<Job>();
        // started tells the test the handler has the job; release holds the handler inside doJob
        // so the row can be checked while the job runs.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        jobManager.start(null);
        jobManager.addJobHandler(new JobHandler() {
            @Override
            public void doJob(Job job) throws Exception {
                handled.set(job);
                started.countDown();
                // The wait is capped at 10 seconds, so a failed assertion that skips
                // release.countDown does not block the handler forever.
                release.await(10, TimeUnit.SECONDS);
            }
        }, Collections.singletonMap("name", JOB_NAME));
        // Set last, after start and the handler registration.
        jobManager.setConnectionManager(connectionManager);

        Job job = jobManager.createJob(JOB_NAME, 1);
        job.setPayload(new byte[]{1, 2, 3});
        jobManager.postJob(job);

        assertTrue("job not run", started.await(20, TimeUnit.SECONDS));
        assertEquals(job.getId(), handled.get().getId());
        assertArrayEquals(new byte[]{1, 2, 3}, handled.get().getPayload());
        // While doJob is blocked, the job's row is still in the table.
        assertEquals(1, countStored(job));

        release.countDown();
        // Polls every 100 ms for up to 10 seconds, since the row is removed on the manager's
        // thread after doJob returns.
        long end = System.currentTimeMillis() + 10000;
        while (countStored(job) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("job still stored after it ran", 0, countStored(job));
    }

    @Test
    public void missingTablesAreAllCreated() throws Exception {
        Connection connection = connectionManager.createConnection("galdafen");
        try {
            Statement statement = connection.createStatement();
            // The commit below makes the drop visible before the manager checks for the tables.
            statement.execute("drop table jobs, downloads, invalid_jobs");
            statement.close();
            connection.commit();
            // Setting the connection manager alone must bring the tables back; the count looks in
            // the public schema only.
            jobManager.setConnectionManager(connectionManager);

            ResultSet result = connection.createStatement().executeQuery("select count(*) from information_schema.tables"
                + " where table_name in ('jobs', 'downloads', 'invalid_jobs') and table_schema = 'public'");
            result.next();
            assertEquals(3, result.getInt(1));
        } finally {
            connection.close();
        }
    }

    /**
     * Matches the id as text: 1 while the job is stored, 0 once it is removed.
     */
    private int countStored(Job job) throws Exception {
        Connection connection = connectionManager.createConnection("galdafen");
        try {
            PreparedStatement statement = connection.prepareStatement("select count(*) from jobs where id = ?");
            statement.setString(1, job.getId().toString());
            ResultSet result = statement.executeQuery();
            result.next();
            return result.getInt(1);
        } finally {
            connection.close();
        }
    }
}
