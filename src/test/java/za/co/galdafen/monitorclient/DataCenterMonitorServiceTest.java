/*
 * Starts the service against a local server socket and plays the DataCenter's side of a
 * one-byte-per-command protocol. setUp writes a config file into a fresh temporary home and points
 * galdafen.home at it, so the service connects to this socket. A listener puts every new property
 * value on a blocking queue. The test reads these values with timeouts, in the order they arrive.
 * tearDown stops the service, closes the socket and puts the previous home back.
 */
package za.co.galdafen.monitorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import za.co.galdafen.traymonitor.Message;
import za.co.galdafen.traymonitor.MonitorAction;

/**
 * The tray monitor's DataCenter service against a fake DataCenter monitor socket opened here.
 */
public class DataCenterMonitorServiceTest {

    /**
     * Bound to port 0 so the system picks a free port, which setUp then writes into the config.
     */
    private ServerSocket server;
    private DataCenterMonitorService service;
    /**
     * Holds the previous galdafen.home, or null if it was unset, for tearDown to restore.
     */
    private String oldHome;
    /**
     * A blocking queue lets the test thread wait, with a timeout, for values the listener adds.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = new ServerSocket(0);
        File home = new File(System.getProperty("java.io.tmpdir"), "traymonitor-test-" + System.nanoTime());
        home.mkdirs();
        FileWriter cfg = new FileWriter(new File(home, "monitor.cfg"));
        // Points the service at the loopback address and the port the server socket was given.
        cfg.write("Host=127.0.0.1\nPort=" + server.getLocalPort() + "\n");
        cfg.close();
        // setProperty returns the value it replaces, which is kept for tearDown.
        oldHome = System.setProperty("galdafen.home", home.getPath());

        service = new DataCenterMonitorService();
        // Only the new value is queued, not the property name, so events are told apart by their
        // order and their type (an Integer status or a Message).
        service.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                events.add(evt.getNewValue());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        server.close();
        // System.setProperty throws on a null value, so an unset property is cleared instead.
        if (oldHome == null) {
            System.clearProperty("galdafen.home");
        } else {
            System.setProperty("galdafen.home", oldHome);
        }
    }

    @Test
    public void followsStatusAndSendsMenuCommands() throws Exception {
        // If the service never connects, accept fails after ten seconds instead of hanging the
        // build.
        server.setSoTimeout(10000);
        service.start();
        // The service is the client, so it must be started before accept can return.
        Socket client = server.accept();
        client.setSoTimeout(10000);
        InputStream in = client.getInputStream();
        DataOutputStream out = new DataOutputStream(client.getOutputStream());

        // the monitor announces itself as client type 0
        assertEquals(0, in.read());

        // ready: DataCenter status 255 is the service's status 99
        out.write(255);
        out.flush();
        // poll returns null on timeout, which fails the comparison against the boxed 99.
        assertEquals(99, events.poll(10, TimeUnit.SECONDS));

        // each wired menu item sends its command byte
        MonitorAction[] actions = service.getActions();
        assertEquals(4, actions.length);
        int[] expected = {3, 4, 7, 12};
        for (int i = 0; i < actions.length; i++) {
            assertTrue(actions[i].isEnabled());
            // Each action writes its byte, and in.read blocks until that byte arrives, so the
            // order of the expected array must match the order of the actions.
            actions[i].actionPerformed(null);
            assertEquals(expected[i], in.read());
        }

        // the DataCenter's answer reaches the host as a message
        out.write(33);
        // writeUTF sends a two-byte length before the text, and the service splits the text at the
        // CRLF into message and details.
        out.writeUTF("Clients have Disconnected\r\n2 clients");
        out.flush();
        Message message = (Message) events.poll(10, TimeUnit.SECONDS);
        assertEquals("Clients have Disconnected", message.getMessage());
        assertEquals("2 clients", message.getDetails());
        assertEquals(Message.Severity.WARNING, message.getSeverity());

        // clients disconnected: 243 is 22
        out.write(243);
        out.flush();
        assertEquals(22, events.poll(10, TimeUnit.SECONDS));

        // the DataCenter going away is "stopped" (10); the menu commands are disabled
        client.close();
        // Closing the socket gives the service end of stream, which it reports as status 10.
        assertEquals(10, events.poll(10, TimeUnit.SECONDS));
        for (MonitorAction action : actions) {
            assertFalse(action.isEnabled());
        }
    }
}
