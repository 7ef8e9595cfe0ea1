package za.co.galdafen.datacenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.comms.client.CommsSessionListener;
import za.co.galdafen.comms.client.custom.CustomMessage;
import za.co.galdafen.comms.client.custom.CustomMessageEvent;
import za.co.galdafen.comms.client.custom.CustomMessageListener;
import za.co.galdafen.comms.client.custom.CustomMessageProcessor;
import za.co.galdafen.comms.old.CreditCardPaymentRequest;
import za.co.galdafen.comms.old.CreditCardPaymentResponse;
import za.co.galdafen.core.session.CommsException;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.core.session.DataRequest;
import za.co.galdafen.payments.CreditCardDetails;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.service.ServiceRequestImpl;
import za.co.galdafen.service.SubmitServiceRequest;
import za.co.galdafen.service.SubmitServiceResponse;
import za.co.galdafen.services.messaging.ContactBuilder;
import za.co.galdafen.services.messaging.MessageBuilder;

/**
 * Starts the DataCenter as setup/datacenter.sh does (the Launcher: Felix with SCR, in a fresh
 * application folder laid out by the setup script, working folder = that folder), with the
 * central-server and SMS-gateway stand-ins on free ports of this machine, and has a client use
 * each of its jobs: the client's own code (CommsSession, CustomMessageProcessor) where it has
 * one. Uses PostgreSQL on 127.0.0.1:5432 as sa with the
 * databases the DataCenter names, "galdafen" and "practice1", created from the template when
 * missing. Every process started here is ended in tearDown.
 */
public class LauncherTest {

    /**
     * Holds each started process in start order; tearDown ends them in that order.
     */
    private static final List<Process> PROCESSES = new ArrayList<Process>();
    private static File home;
    private static File centralLog;
    /**
     * The gateway writes one line per SMS here, with tab-separated fields, the first being the
     * message id.
     */
    private static File smsLog;
    private static int monitorPort;
    private static int proxyPort;
    /**
     * These fields keep the singleton's previous settings so that tearDown can restore them for
     * code that runs later in this JVM.
     */
    private static int oldProxyPort;
    private static CommsSession session;
    private static String oldHost;
    private static int oldMonitorPort;

    @BeforeClass
    public static void startDataCenter() throws Exception {
        home = Files.createTempDirectory("datacenter").toFile();
        Process setup = new ProcessBuilder("bash", "setup/datacenter.sh", "setup", home.getPath()).inheritIO().start();
        // A failed setup, with a nonzero exit, stops the class before any process is started.
        assertEquals(0, setup.waitFor());
        monitorPort = freePort();
        int centralPort = freePort();
        int smsPort = freePort();
        // The file is opened for append so the setup script's own settings stay. The leading
        // newline keeps the first added key on its own line even when the file lacks a final
        // newline.
        Writer cfg = new FileWriter(new File(home, "datacenter.cfg"), true);
        proxyPort = freePort();
        cfg.write("\nmonitor.port=" + monitorPort + "\ncomms.proxy.port=" + proxyPort + "\ncomms.proxy.remoteport="
            + centralPort + "\nsms.gateway.url=http://127.0.0.1:" + smsPort + "\n");
        cfg.close();
        centralLog = new File(home, "central.log");
        smsLog = new File(home, "sms.log");
        start(centralLog, "za.co.galdafen.stubs.CentralServer", String.valueOf(centralPort));
        // The gateway's console output goes to gateway.log, and the sms.log path is passed as an
        // argument for it to write to.
        start(new File(home, "gateway.log"), "za.co.galdafen.stubs.SmsGateway", String.valueOf(smsPort), smsLog.getPath());
        // its single-instance lock in its own folder, so a DataCenter running elsewhere on this
        // machine does not stop this one
        start(new File(home, "datacenter.log"), "-Dgaldafen.home=" + home.getPath(), "-Djava.io.tmpdir=" + home.getPath(),
            "za.co.galdafen.datacenter.Launcher");

        // This is the same singleton that the client code and every test here use.
        session = CommsSession.getInstance();
        oldHost = session.getDatacenterHost();
        oldMonitorPort = session.getMonitorPort();
        oldProxyPort = session.getDatacenterPort();
        session.setDatacenterHost("127.0.0.1");
        session.setMonitorPort(monitorPort);
        session.setDatacenterPort(proxyPort);

        int status = -1;
        // The DataCenter gets 90 seconds to report ready.
        long end = System.currentTimeMillis() + 90000;
        // Each try opens a new monitor connection. While the Launcher is not yet listening, the
        // IOException leads to a 500 ms pause and another try. If the stream ends before 255
        // arrives, readStatusUntil returns -1 and the loop reconnects.
        while (status != 255 && System.currentTimeMillis() < end) {
            try {
                Socket socket = monitor();
                try {
                    // 240 (starting) comes first while the databases are prepared
                    status = readStatusUntil(socket.getInputStream(), 255);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        // The failure message names the DataCenter's log to read.
        assertEquals("DataCenter ready; see " + home + "/datacenter.log", 255, status);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The session is null if startDataCenter failed before getInstance.
        if (session != null) {
            session.shutdown();
            session.setDatacenterHost(oldHost);
            session.setMonitorPort(oldMonitorPort);
            session.setDatacenterPort(oldProxyPort);
        }
        for (Process process : PROCESSES) {
            // destroy asks the process to end; after 20 seconds without exit, destroyForcibly
            // kills it and the wait continues until it is gone.
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    public void monitorClientGetsReady() throws Exception {
        Socket socket = monitor();
        try {
            // Once ready, the first byte after the opening handshake is 255.
            assertEquals(255, socket.getInputStream().read());
        } finally {
            socket.close();
        }
    }

    @Test
    public void practiceListFromPraclist() throws Exception {
        // The server list has exactly one entry, of the form "name|title".
        assertArrayEquals(new String[] {"practice1|Practice 1"}, session.getServerList());
    }

    @Test
    public void licenceIsRefused() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length and then the modified UTF-8 bytes.
        new DataOutputStream(data).writeUTF("GaldaFen");
        CustomMessageEvent reply = custom("galdafen.checklicense", data.toByteArray());
        assertEquals(2, reply.getCode());
        assertEquals("No License found for GaldaFen", reply.getMessageText());
    }

    @Test
    public void versionIsCheckedAgainstInstalledProduct() throws Exception {
        // the client's request (GaldaFen.checkVersion): title, product, minimum version, build
        CustomMessageEvent reply = custom("galdafen.checkversion", versionRequest("5.3.7", 90));
        // Version 5.3.7 with build 90 is accepted, with code 1 and sub-code 1. Build 91 is refused
        // with code 2 and sub-code 3, and version 5.4 with build 90 is refused with code 2.
        assertEquals(1, reply.getCode());
        assertEquals(1, reply.getSubCode());
        assertEquals("Version for Database Upgrade is valid.", reply.getMessageText());

        reply = custom("galdafen.checkversion", versionRequest("5.3.7", 91));
        assertEquals(2, reply.getCode());
        assertEquals(3, reply.getSubCode());
        // the refusal names the DataCenter's version (its bundle's Implementation-Version)
        assertTrue(reply.getMessageText(), reply.getMessageText().contains(" v5.3.7 "));
        reply = custom("galdafen.checkversion", versionRequest("5.4", 90));
        assertEquals(2, reply.getCode());
    }

    @Test
    public void notificationsAreFetchedFromTheCentralServer() throws Exception {
        // The count is taken first so that lines from earlier tests are not counted.
        int before = count(centralLog, "Request of type 7");
        Socket socket = monitor();
        try {
            InputStream in = socket.getInputStream();
            assertEquals(255, in.read());
            // Byte 7 sent on the monitor socket must be answered with 245 and then 255.
            socket.getOutputStream().write(7);
            assertEquals(245, in.read());
            assertEquals(255, in.read());
        } finally {
            socket.close();
        }
        assertTrue(count(centralLog, "Request of type 7") > before);
    }

    @Test
    public void proxyRelaysClientRequestToCentralServer() throws Exception {
        int before = count(centralLog, "Request of type 16");
        try {
            session.sendRequest(new DataRequest(4711L, "era_batch_request", DataRequest.Action.POST));
            fail("the central server stand-in serves no data requests");
        } catch (CommsException e) {
            // its error answer, relayed back by the proxy
            assertEquals("Request type 16 is not served by this central server.", e.getMessage());
        }
        // Exactly one new type-16 line means the proxy forwarded the request once.
        assertEquals(before + 1, count(centralLog, "Request of type 16"));
    }

    @Test
    public void cardPaymentIsDeclined() throws Exception {
        // Practice 1 is set as the current instance before the request is built.
        Practice.setInstance(practice(1));
        CreditCardDetails card = new CreditCardDetails();
        card.setCardType(1);
        card.setCardNo("4000123412341234");
        card.setCvv("123");
        card.setExpiryDate(new Date());
        card.setHolder("A Patient");

        CreditCardPaymentResponse response = (CreditCardPaymentResponse) session
            .simpleSendRequest(new CreditCardPaymentRequest(card, 250.5));

        // A decline carries an empty authorisation code.
        assertEquals(CreditCardPaymentResponse.STATUS_DECLINED, response.getStatus());
        assertEquals("", response.getAuthorisationCode());
        // worked out from the request: amount (cents), holder, card
        assertTrue(response.getResultDescription(), response.getResultDescription()
            .startsWith("Payment of 250.50 by A Patient with the card ending 1234 declined"));
    }

    @Test
    public void serviceRequestIsAnsweredInItsResponseMessage() throws Exception {
        Practice.setInstance(practice(1));
        ServiceRequestImpl request = new ServiceRequestImpl();
        request.setId(31);
        request.setServiceName("eligibility");
        request.setXml("<message type=\"eligibility\" requestno=\"31\" practiceid=\"1\" version=\"2\"/>");

        SubmitServiceResponse response = (SubmitServiceResponse) session
            .simpleSendRequest(new SubmitServiceRequest(request));

        // the client's reader checks the practice and reads the message's type, status and date
        assertEquals("eligibility", response.getServiceName());
        assertEquals(-1, response.getStatus());
        assertEquals("Service eligibility is not offered by this central server", response.getStatusText());
        assertTrue(response.getXml(), response.getXml().contains("requestno=\"31\""));
    }

    @Test
    public void smsIsHandedToTheGateway() throws Exception {
        // A random UUID makes the text unique, so count finds only this test's line.
        String text = "Appointment " + UUID.randomUUID();
        ContactBuilder contact = new ContactBuilder();
        contact.setName("Patient");
        contact.setType("sms");
        contact.addValue("cell", "0821234567");
        MessageBuilder message = new MessageBuilder();
        message.setSummary(text);
        message.setContacts(contact.toContact());
        // the request ClientSmsSenderService.send writes: user, password, the messages
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(data);
        // The field order must match what the DataCenter reads: a false flag and the user, then
        // the password's length in chars (6) followed by the chars at two bytes each, then a
        // message count of 1 and the serialized message.
        out.writeBoolean(false);
        out.writeUTF("practice");
        out.writeInt(6);
        out.writeChars("secret");
        out.writeInt(1);
        out.writeObject(message.toMessage());
        out.close();

        CustomMessageEvent reply = custom("messaging.sendsms", data.toByteArray());

        assertEquals(1, reply.getCode());
        assertEquals(1, reply.getSubCode());
        // Exactly one gateway line holds the cell number and text, separated by tabs.
        assertEquals(1, count(smsLog, "\t0821234567\t" + text));
        // the reply carries the outcome with the gateway's id for the message
        String id = Files.readAllLines(smsLog.toPath(), StandardCharsets.UTF_8).get(0).split("\t")[0];
        assertTrue(reply.getMessageText(), reply.getMessageText().contains(id));
    }

    @Test
    public void notifyIsPushedAsDataUpdate() throws Exception {
        // commandReceived may run on a different thread; the blocking queue passes the data
        // across, and poll below waits on it.
        final BlockingQueue<byte[]> updates = new ArrayBlockingQueue<byte[]>(10);
        CommsSessionListener listener = new CommsSessionListener() {
            public void sessionConnected(CommsSessionEvent evt) {
            }

            public void sessionDisconnected(CommsSessionEvent evt) {
            }

            public void stateChanged(CommsSessionEvent evt) {
            }

            public void notifiyMessage(CommsSessionEvent evt) {
            }

            public void commandReceived(CommsSessionEvent evt) {
                // Only command 37, a data update, is recorded.
                if (evt.getCommand() == 37) {
                    updates.add(evt.getData());
                }
            }
        };
        session.addSessionListener(listener);
        // The session must be connected for pushed commands to arrive; the finally block removes
        // the listener and shuts the session down again.
        session.connect();
        try {
            Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/practice1", "sa", "");
            try {
                // as the reactor's triggers announce a change
                PreparedStatement notify = db.prepareStatement("SELECT reaktor.notify(?, ?, ?, ?, ?)");
                notify.setLong(1, 5);
                notify.setString(2, "patients");
                notify.setLong(3, 42);
                notify.setLong(4, 7);
                notify.setString(5, "changed");
                notify.execute();
            } finally {
                db.close();
            }
            // The wait lasts up to 20 seconds; poll returns null on timeout, which the next
            // assertion reports.
            byte[] update = updates.poll(20, TimeUnit.SECONDS);
            assertTrue("no data update", update != null);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(update));
            assertEquals("/practice1", in.readUTF());
            assertEquals(5, in.readLong());
            assertEquals("patients", in.readUTF());
            assertEquals(42, in.readLong());
            assertEquals(7, in.readLong());
            assertEquals("changed", in.readUTF());
        } finally {
            session.removeSessionListener(listener);
            session.shutdown();
        }
    }

    /**
     * Builds a practice with default settings and only its id set.
     */
    private static Practice practice(long id) {
        Practice practice = Practice.createNewPractice();
        practice.setPracticeId(id);
        return practice;
    }

    /**
     * The fields are written in the order the DataCenter reads them: title, product, version as
     * UTF strings, then the build as a four-byte int.
     */
    private static byte[] versionRequest(String version, int build) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeUTF("GaldaFen");
        out.writeUTF("Database Upgrade");
        out.writeUTF(version);
        out.writeInt(build);
        return data.toByteArray();
    }

    /**
     * Sends a custom monitor message as the client does and returns its last reply.
     */
    private static CustomMessageEvent custom(String type, byte[] data) throws IOException {
        // sendMessage must have delivered exactly one reply through the listener by the time it
        // returns; no reply, or more than one, fails the assertion.
        final List<CustomMessageEvent> replies = new ArrayList<CustomMessageEvent>();
        CustomMessage message = new CustomMessage();
        message.setRequestType(type);
        message.setLen(data.length);
        message.setData(data);
        // A new processor is made for each call but bound to the shared session, so each listener
        // sees only this call's replies.
        CustomMessageProcessor processor = new CustomMessageProcessor(session);
        processor.addMessageListener(new CustomMessageListener() {
            public void messageUpdated(CustomMessageEvent event) {
                replies.add(event);
            }
        });
        processor.sendMessage(message);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    /**
     * A monitor (tray) connection.
     */
    private static Socket monitor() throws IOException {
        // The 30-second read timeout makes a silent DataCenter end a read with an IOException
        // instead of hanging. The byte 0 opens the connection as a monitor.
        Socket socket = new Socket("127.0.0.1", monitorPort);
        socket.setSoTimeout(30000);
        socket.getOutputStream().write(0);
        return socket;
    }

    /**
     * Reads bytes until the wanted one or the end of the stream. For example, 240, 240, 255
     * returns 255, while a stream that ends first returns -1.
     */
    private static int readStatusUntil(InputStream in, int wanted) throws IOException {
        int status = -1;
        while (status != wanted && (status = in.read()) >= 0) {
        }
        return status;
    }

    private static int count(File file, String text) throws IOException {
        if (!file.exists()) {
            return 0;
        }
        int count = 0;
        // Each line counts once, even if it holds the text several times.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            count += line.contains(text) ? 1 : 0;
        }
        return count;
    }

    /**
     * Starts a java program with this test's class path (the OSGi framework's jar first, as
     * setup/datacenter.sh orders it), in the application folder, its output to the given file.
     */
    private static void start(File log, String... args) throws IOException {
        List<String> front = new ArrayList<String>();
        List<String> rest = new ArrayList<String>();
        // Framework entries move to the front of the class path; the other entries keep their
        // relative order.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("org.apache.felix.framework") ? front : rest).add(entry);
        }
        front.addAll(rest);
        List<String> command = new ArrayList<String>();
        // The child runs on the same Java runtime as the test.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(String.join(File.pathSeparator, front));
        // Specification versions starting with "1." are Java 8 and earlier, which do not accept
        // --add-opens.
        if (!System.getProperty("java.specification.version").startsWith("1.")) {
            // as setup/datacenter.sh: json-io reads and writes JDK classes' fields
            for (String open : new String[] {"java.lang", "java.util", "java.util.concurrent.atomic"}) {
                command.add("--add-opens");
                command.add("java.base/" + open + "=ALL-UNNAMED");
            }
        }
        for (String arg : args) {
            command.add(arg);
        }
        // The child runs in the application folder, with stderr merged into stdout and written to
        // the log file, which each start truncates.
        ProcessBuilder builder = new ProcessBuilder(command).directory(home).redirectErrorStream(true);
        builder.redirectOutput(log);
        PROCESSES.add(builder.start());
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed before returning so that
        // a child process can bind to it.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
