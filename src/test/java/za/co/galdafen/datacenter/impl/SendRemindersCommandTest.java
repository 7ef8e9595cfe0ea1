/*
 * Runs SendRemindersCommand.sendReminders against a PostgreSQL test database, with patient,
 * contact and reminder rows in a schema of their own that setUp fills and tearDown drops. The
 * command method wires sms and email helpers that share one MessagingService and the started
 * ConnectionManager, through which the helpers write event history. Tests plug in a
 * RecordingMessagingService that reports success, a subclass that reports failure, or a routing
 * service that reaches a local sms gateway over HTTP. They then check the returned count, the
 * messages sent, each reminder's lastsentdate and the history rows.
 */
package za.co.galdafen.datacenter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.billing.MoneyTestDatabase;
import za.co.galdafen.data.Strings;
import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.datacenter.messaging.AbstractOsgiMessagingServiceHelper;
import za.co.galdafen.datacenter.messaging.EmailServiceHelper;
import za.co.galdafen.datacenter.messaging.GatewaySmsSenderService;
import za.co.galdafen.datacenter.messaging.SmsServiceHelper;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.RoutingMessagingService;
import za.co.galdafen.services.messaging.SmsMessagingService;
import za.co.galdafen.stubs.SmsGateway;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Settings;

/**
 * Monitor command 12 against galdafen_test (the practice tables in a schema of their own): due,
 * unsent reminders go out through the sms and email helpers and are marked sent.
 */
public class SendRemindersCommandTest {

    /**
     * Its search_path points at reminders_test; the command reads and marks reminders through it.
     */
    private Connection connection;
    /**
     * Singleton shared with the helpers; started in setUp and shut down in tearDown around each
     * test.
     */
    private final ConnectionManager connectionManager = ConnectionManager.getInstance();
    /**
     * Filled by RecordingMessagingService; JUnit builds a new test instance per test method, so
     * each test starts with an empty list.
     */
    private final List<Message> sentMessages = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        // JDBC connections start in autocommit mode, so each setup row is committed as soon as it
        // is executed.
        connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/galdafen_test", "sa", "");
        Statement st = connection.createStatement();
        st.execute("CREATE SCHEMA IF NOT EXISTS reminders_test");
        // Unqualified names now resolve to reminders_test first, so the tables created next and
        // the inserts below land there, while tables only in public stay reachable.
        st.execute("SET search_path TO reminders_test, public");
        MoneyTestDatabase.applySchema(st);
        // Patient 15 gets no contactdetails row; the gateway test adds a reminder for that
        // patient.
        st.execute("INSERT INTO patient (patientid, surname, fullnames) VALUES (11, 'Dube', 'Anna'), (15, 'Nkosi', 'Ben')");
        st.execute("INSERT INTO contactdetails (patientid, cell) VALUES (11, '0821234567')");
        // 1: due and unsent (its text escaped as the client's Reminder.write stores it); 2: due, already
        // sent; 3: not due; 4: due, unsent, closed
        st.execute("INSERT INTO reminder (practiceid, linkid, senddate, sms, message) VALUES"
                + " (9901, 11, now() - interval '1 day', true, 'Check-up due: 50\\% off')");
        st.execute("INSERT INTO reminder (practiceid, linkid, senddate, sms, message, lastsentdate) VALUES"
                + " (9901, 12, now() - interval '1 day', true, 'Sent before', now() - interval '1 hour')");
        st.execute("INSERT INTO reminder (practiceid, linkid, senddate, email, message) VALUES"
                + " (9901, 13, now() + interval '1 day', true, 'Not yet')");
        st.execute("INSERT INTO reminder (practiceid, linkid, senddate, sms, message, active, closeddate) VALUES"
                + " (9901, 14, now() - interval '1 day', true, 'Closed', false, now())");
        st.close();
        // the helpers' event history, in galdafen_test
        Settings settings = new Settings();
        // Points the ConnectionManager at the same database; tearDown then clears practice 9901's
        // rows from public.event_history.
        settings.putString("database.url", "jdbc:postgresql://127.0.0.1:5432/galdafen_test");
        settings.putString("Cache.userName", "sa");
        connectionManager.start(settings);
    }

    @After
    public void tearDown() throws Exception {
        Statement st = connection.createStatement();
        // CASCADE drops every table in the schema, so the next setUp starts empty; the event
        // history lives outside it and is deleted on its own.
        st.execute("DROP SCHEMA reminders_test CASCADE");
        st.execute("DELETE FROM public.event_history WHERE practiceid = 9901");
        st.close();
        connection.close();
        connectionManager.shutdown();
    }

    /** The command with the DataCenter's sms and email helpers, sending through the service. */
    private SendRemindersCommand command(MessagingService service) {
        SmsServiceHelper sms = new SmsServiceHelper();
        EmailServiceHelper email = new EmailServiceHelper();
        // Both helpers get the same service and connection manager, so the sms and email sends of
        // one reminder reach one service.
        for (AbstractOsgiMessagingServiceHelper helper : new AbstractOsgiMessagingServiceHelper[] { sms, email }) {
            helper.setMessagingService(service);
            helper.setConnectionManager(connectionManager);
        }
        SendRemindersCommand command = new SendRemindersCommand();
        command.setSmsHelper(sms);
        command.setEmailHelper(email);
        return command;
    }

    @Test
    public void sendsDueUnsentRemindersAndMarksThemSent() throws Exception {
        SendRemindersCommand command = command(new RecordingMessagingService());

        // Of the four rows only reminder 1 is due, unsent and active, so the count is 1.
        assertEquals(1, command.sendReminders(connection, "practice"));

        assertEquals(1, sentMessages.size());
        Message message = sentMessages.get(0);
        // The stored text has a backslash before %, and the sent content has none, so the command
        // unescapes what it reads.
        assertEquals("Check-up due: 50% off", message.getContent().getContent());
        // The contact is keyed by the reminder's linkid 11, with type patient.
        assertEquals(Long.valueOf(11), message.getContacts().get(0).getKey());
        assertEquals("patient", message.getContacts().get(0).getType());
        assertEquals(true, message.isServiceSupported("sms"));

        Statement st = connection.createStatement();
        ResultSet rs = st.executeQuery("SELECT linkid, lastsentdate FROM reminder WHERE practiceid = 9901 ORDER BY linkid");
        // Rows come in linkid order 11 to 14: the first is marked sent now, the second keeps its
        // earlier date and is not checked, and the not-due and closed ones stay null.
        rs.next();
        assertNotNull(rs.getTimestamp(2));
        rs.next();
        rs.next();
        assertNull(rs.getTimestamp(2));
        rs.next();
        assertNull(rs.getTimestamp(2));
        st.close();

        // sent once: a second run finds nothing due
        assertEquals(0, command.sendReminders(connection, "practice"));
    }

    @Test
    public void eachSendIsInTheRemindersHistory() throws Exception {
        Statement st = connection.createStatement();
        // An email address for patient 11 plus the email flag on reminder 1 make that one reminder
        // go out on both channels, still counted once.
        st.execute("UPDATE contactdetails SET email = 'anna@home.example.com' WHERE patientid = 11");
        st.execute("UPDATE reminder SET email = true WHERE linkid = 11");
        ResultSet rs = st.executeQuery("SELECT id FROM reminder WHERE linkid = 11");
        rs.next();
        long id = rs.getLong(1);

        assertEquals(1, command(new RecordingMessagingService()).sendReminders(connection, "practice"));

        // as Update Reminder's Reminder History reads it
        rs = st.executeQuery(Strings.formatString("EventHistory.GetReminderHistory", SQLUtils.valueToParam(id),
                SQLUtils.valueToParam(9901L), SQLUtils.valueToParam("patient.reminder"), SQLUtils.valueToParam(11L)));
        // One history row per channel is expected, email before sms, with the address or number
        // each was sent to.
        List<String> sends = new ArrayList<String>();
        while (rs.next()) {
            sends.add(rs.getString("action") + " " + rs.getString("recipients") + " " + rs.getString("contact_type"));
        }
        st.close();
        assertEquals(Arrays.asList("email anna@home.example.com patient", "sms 0821234567 patient"), sends);
    }

    @Test
    public void aFailedSendIsNotInTheRemindersHistory() throws Exception {
        Statement st = connection.createStatement();
        ResultSet rs = st.executeQuery("SELECT id FROM reminder WHERE linkid = 11");
        rs.next();
        long id = rs.getLong(1);

        // The callback reports FAILURE with an exception for each message, so the command counts
        // none and the history stays empty.
        assertEquals(0, command(new RecordingMessagingService() {
            public Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) {
                for (Message m : messages) {
                    cb.call(m, m.getContacts().get(0), new Outcome<UUID>(Outcome.Type.FAILURE, "0821234567", null, "test",
                            "unreachable"), new IOException("unreachable"));
                }
                // The two-argument send still records the message and returns a SUCCESS future, so
                // only the callback carries the failure.
                return send(sourceID, messages);
            }
        }).sendReminders(connection, "practice"));

        rs = st.executeQuery(Strings.formatString("EventHistory.GetReminderHistory", SQLUtils.valueToParam(id),
                SQLUtils.valueToParam(9901L), SQLUtils.valueToParam("patient.reminder"), SQLUtils.valueToParam(11L)));
        assertFalse(rs.next());
        st.close();
    }

    @Test
    public void smsRemindersGoThroughTheRoutingServiceToTheGateway() throws Exception {
        // 5: due sms reminder for a patient without a cell number
        Statement st = connection.createStatement();
        // Reminder 5 is for patient 15, who has no cell number to send to.
        st.execute("INSERT INTO reminder (practiceid, linkid, senddate, sms, message) VALUES"
                + " (9901, 15, now() - interval '1 day', true, 'No number')");
        st.close();
        int port;
        // Port 0 makes the system pick a free port; the socket is closed so the gateway can bind
        // that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = File.createTempFile("sms", ".log");
        // The gateway gets the port and the log file that the assertions below read.
        SmsGateway.main(new String[] { String.valueOf(port), log.getPath() });
        final Settings settings = new Settings();
        settings.putString("sms.gateway.url", "http://127.0.0.1:" + port);
        GatewaySmsSenderService gateway = new GatewaySmsSenderService();
        // Only getSettings is answered, with the gateway url; every other DataCenter method
        // returns null.
        gateway.setDataCenter((DataCenter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataCenter.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getSettings") ? settings : null;
                    }
                }));
        // The routing service runs its sends on a single worker thread.
        RoutingMessagingService routing = new RoutingMessagingService(Executors.newSingleThreadExecutor());
        routing.addMessagingService(new SmsMessagingService(gateway));

        // Count 1: reminder 1 goes out, and reminder 5 has no number to send to.
        assertEquals(1, command(routing).sendReminders(connection, "practice"));

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        // Drops the log line's first tab-separated field, leaving the number and the text.
        assertEquals("0821234567\tCheck-up due: 50% off", lines.get(0).substring(lines.get(0).indexOf('\t') + 1));
        st = connection.createStatement();
        // Reminder 5 is the only due, active reminder left unsent, because no sms could go out for
        // it.
        ResultSet rs = st.executeQuery("SELECT linkid FROM reminder WHERE practiceid = 9901 AND lastsentdate IS NULL"
                + " AND senddate < now() AND active ORDER BY linkid");
        rs.next();
        assertEquals(15, rs.getLong(1));
        st.close();
    }

    /** Records the messages handed to it and reports them sent, to the callback for each contact. */
    private class RecordingMessagingService implements MessagingService {
        /**
         * Reports SUCCESS to the callback for the first contact of each message, then records the
         * messages through the two-argument send.
         */
        public Future<Outcome<UUID>> send(Long sourceID, Callback cb, Message... messages) {
            for (Message m : messages) {
                cb.call(m, m.getContacts().get(0), new Outcome<UUID>(Outcome.Type.SUCCESS, "sent", null, "test"), null);
            }
            return send(sourceID, messages);
        }

        public Future<Outcome<UUID>> send(Long sourceID, Message... messages) {
            // The command must pass practice 9901 as the source id.
            assertEquals(Long.valueOf(9901), sourceID);
            for (Message m : messages) {
                sentMessages.add(m);
            }
            // The FutureTask is run at once, so it is already done and get returns the SUCCESS
            // outcome without blocking.
            FutureTask<Outcome<UUID>> done = new FutureTask<Outcome<UUID>>(new Runnable() {
                public void run() {
                }
            }, new Outcome<UUID>(Outcome.Type.SUCCESS, "sent", null, "test"));
            done.run();
            return done;
        }

        public String getServiceId() {
            return "test";
        }
    }
}
