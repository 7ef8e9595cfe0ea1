package za.co.galdafen.monitorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.galdafen.comms.client.CommsSessionAdapter;
import za.co.galdafen.comms.client.CommsSessionEvent;
import za.co.galdafen.core.session.CommsException;
import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.traymonitor.AbstractMonitorService;
import za.co.galdafen.traymonitor.MonitorAction;

/**
 * The tray monitor's DataCenter service against a real DataCenter, started here as
 * setup/datacenter.sh does (the Launcher in a fresh application folder, on free ports of this
 * machine, as LauncherTest starts it), with an application client connected through the client's
 * own CommsSession. Uses PostgreSQL on 127.0.0.1:5432 as sa.
 */
public class DataCenterMonitorLiveTest {

    private static Process dataCenter;
    private static File home;
    private static int monitorPort;

    @BeforeClass
    public static void startDataCenter() throws Exception {
        home = Files.createTempDirectory("monitor-dc").toFile();
        // Setup must exit with 0 before its datacenter.cfg is extended.
        Process setup = new ProcessBuilder("bash", "setup/datacenter.sh", "setup", home.getPath()).inheritIO().start();
        assertEquals(0, setup.waitFor());
        monitorPort = freePort();
        // This appends to the file setup wrote. The leading newline keeps the first setting off a
        // last line that lacks one.
        Writer cfg = new FileWriter(new File(home, "datacenter.cfg"), true);
        cfg.write("\nmonitor.port=" + monitorPort + "\ncomms.proxy.port=" + freePort() + "\ncomms.proxy.remoteport="
            + freePort() + "\n");
        cfg.close();
        // the tray monitor's settings in its own application folder
        cfg = new FileWriter(new File(home, "monitor.cfg"));
        // monitor.cfg is written fresh and points the tray monitor at the DataCenter's monitor
        // port.
        cfg.write("Host=127.0.0.1\nPort=" + monitorPort + "\n");
        cfg.close();

        // the OSGi framework's jar first, as setup/datacenter.sh orders the class path
        List<String> front = new ArrayList<String>();
        List<String> rest = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("org.apache.felix.framework") ? front : rest).add(entry);
        }
        // The Felix jar comes first, then the other entries in their original order.
        front.addAll(rest);
        // its single-instance lock in its own folder, so a DataCenter running elsewhere on this
        // machine does not stop this one
        dataCenter = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            String.join(File.pathSeparator, front), "-Dgaldafen.home=" + home.getPath(),
            "-Djava.io.tmpdir=" + home.getPath(), "za.co.galdafen.datacenter.Launcher").directory(home)
                .redirectErrorStream(true).redirectOutput(new File(home, "datacenter.log")).start();
    }

    @AfterClass
    public static void stopDataCenter() throws Exception {
        if (dataCenter != null) {
            // destroy asks the process to end, and after 20 seconds it is killed.
            dataCenter.destroy();
            if (!dataCenter.waitFor(20, TimeUnit.SECONDS)) {
                dataCenter.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    public void menuCommandsDisconnectAndAllowClients() throws Exception {
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
        // The previous value is restored in the finally. A null one is cleared instead, since
        // setProperty rejects null.
        String oldHome = System.setProperty("galdafen.home", home.getPath());
        DataCenterMonitorService service = new DataCenterMonitorService();
        service.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only status changes are queued, for awaitStatus.
                if (AbstractMonitorService.PROPERTY_STATUS.equals(evt.getPropertyName())) {
                    statuses.add((Integer) evt.getNewValue());
                }
            }
        });
        final CommsSession session = CommsSession.getInstance();
        // CommsSession is shared, so its host and monitor port are saved here and put back in the
        // finally.
        String oldHost = session.getDatacenterHost();
        int oldMonitorPort = session.getMonitorPort();
        session.setDatacenterHost("127.0.0.1");
        session.setMonitorPort(monitorPort);
        final BlockingQueue<Integer> commands = new LinkedBlockingQueue<Integer>();
        CommsSessionAdapter client = new CommsSessionAdapter() {
            @Override
            public void commandReceived(CommsSessionEvent evt) {
                commands.add(evt.getCommand());
            }
        };
        session.addSessionListener(client);
        try {
            service.start();
            // ready: the DataCenter's 255 (after 240 while it starts) is 99
            awaitStatus(statuses, 99, 120);
            // The actions are taken by index: [0] is Disconnect Clients and [1] is Allow Clients
            // to Connect.
            MonitorAction[] actions = service.getActions();
            session.connect();

            // Disconnect Clients: the connected client is told to shut down (1) and does so, and
            // the DataCenter is then "clients disconnected" (243 -> 22) and refuses a new client
            actions[0].actionPerformed(null);
            Integer command;
            do {
                // Other commands are skipped. A 20-second timeout gives null, which fails the
                // assertion below.
                command = commands.poll(20, TimeUnit.SECONDS);
            } while (command != null && command != 1);
            assertEquals(Integer.valueOf(1), command);
            // The client obeys the shutdown command by closing its session.
            session.shutdown();
            awaitStatus(statuses, 22, 20);
            try {
                session.connect();
                fail("the DataCenter accepted a client while clients are disconnected");
            } catch (CommsException e) {
                // The reason for the refusal is carried in the cause.
                assertEquals("The DataCenter Server is not accepting Connections", e.getCause().getMessage());
            }

            // Allow Clients to Connect: running again (255 -> 99) and a client connects
            actions[1].actionPerformed(null);
            awaitStatus(statuses, 99, 20);
            session.connect();
        } finally {
            session.removeSessionListener(client);
            session.shutdown();
            session.setDatacenterHost(oldHost);
            session.setMonitorPort(oldMonitorPort);
            service.stop();
            if (oldHome == null) {
                System.clearProperty("galdafen.home");
            } else {
                System.setProperty("galdafen.home", oldHome);
            }
        }
    }

    /**
     * Waits for the service's status to become the given one, passing over those before it.
     */
    private static void awaitStatus(BlockingQueue<Integer> statuses, int wanted, int seconds) throws Exception {
        // The deadline is fixed once, and each poll waits only for the time left. Statuses passed
        // over are consumed, so the next wait sees only later ones; datacenter.log holds the
        // DataCenter's output for a failed wait.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Integer status = null;
        while (System.currentTimeMillis() < end) {
            status = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (status != null && status == wanted) {
                return;
            }
        }
        fail("status " + wanted + " not reached, last " + status + "; see " + home + "/datacenter.log");
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed before the number is used,
        // so it is only a port that was free just then.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
