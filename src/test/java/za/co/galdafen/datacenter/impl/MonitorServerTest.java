/*
 * Each test starts a MonitorServerImpl on a free port written to datacenter.cfg in a temporary
 * application folder, with a proxy BundleContext. The tests talk to it over a loopback socket with
 * DataInput and DataOutput framing. Setup and teardown share the port, server, context and the
 * earlier folder property. The tests cover the status greeting, a refused licence check, that an
 * application client cannot disconnect the clients, and where property files may be written.
 */
package za.co.galdafen.datacenter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import za.co.galdafen.utils.Utils;

/**
 * The monitor protocol: MonitorServerImpl listening on the port from datacenter.cfg, a
 * MonitorWorker per connection answering the client's type byte with the status, and custom
 * commands run by name.
 */
public class MonitorServerTest {

    /**
     * Holds the earlier value of the folder property, or null, so stopServer can restore it or
     * clear it.
     */
    private String oldHome;
    private MonitorServerImpl server;
    private BundleContext context;
    private int port;

    @Before
    public void startServer() throws Exception {
        File home = Files.createTempDirectory("monitor").toFile();
        // Binding port 0 lets the system choose a free port, and closing the probe leaves that
        // port for the server.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        Properties cfg = new Properties();
        cfg.setProperty("monitor.port", String.valueOf(port));
        OutputStream out = new FileOutputStream(new File(home, "datacenter.cfg"));
        cfg.store(out, null);
        out.close();
        oldHome = System.getProperty(Utils.APPLICATION_FOLDER_PROPERTY);
        // This is set before start so that the server reads the temporary datacenter.cfg.
        System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, home.getPath());

        // no framework here: a context with no services registered
        context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BundleContext.class},
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Every method returns null, so service lookups find nothing; a method with a
                    // primitive return type would throw through the proxy.
                    return null;
                }
            });
        server = new MonitorServerImpl();
        server.addCommand(new CheckLicenseCommand());
        server.start(context);
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped before the folder property is restored.
        server.stop(context);
        if (oldHome == null) {
            System.clearProperty(Utils.APPLICATION_FOLDER_PROPERTY);
        } else {
            System.setProperty(Utils.APPLICATION_FOLDER_PROPERTY, oldHome);
        }
    }

    @Test
    public void answersStatusAndRefusesLicenceCheck() throws Exception {
        Socket socket = connect();
        try {
            socket.getOutputStream().write(0); // monitor client
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals("no DataCenter bound: stopped", 254, in.read());

            // 15, command name, data length, data: the licence name
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataOutputStream(data).writeUTF("galdafen.core");
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(15);
            out.writeUTF("galdafen.checklicense");
            // The length prefix lets the server read exactly the UTF-encoded licence name that
            // follows.
            out.writeInt(data.size());
            out.write(data.toByteArray());
            out.flush();

            assertEquals(15, in.read());
            assertEquals("galdafen.checklicense", in.readUTF());
            // The reply echoes 15 and the command name, then an int and a status byte that go
            // unchecked, an int that must be 1, the message and a result byte; a result of 1 or 2
            // would mean the licence was accepted.
            in.readInt();
            in.readByte(); // status
            assertEquals(1, in.readInt());
            String message = in.readUTF();
            int resultCode = in.read();
            assertFalse("licence accepted: " + message, resultCode == 1 || resultCode == 2);
            // The refusal message must name the licence that was asked about.
            assertTrue(message, message.contains("galdafen.core"));
        } finally {
            socket.close();
        }
    }

    @Test
    public void applicationClientCannotDisconnectTheClients() throws Exception {
        Socket socket = connect();
        try {
            socket.getOutputStream().write(1); // application client
            // An application client gets the same 254 greeting after its type byte.
            assertEquals(254, socket.getInputStream().read());
            socket.getOutputStream().write(3); // disconnect clients
            // No reply to byte 3 is read, so the pause gives the worker time to act before the
            // check that connections are still allowed.
            Thread.sleep(500);
            assertTrue(server.isClientConnectionsAllowed());
        } finally {
            socket.close();
        }
    }

    @Test
    public void writesPropertiesOnlyInsideTheWorkingDirectory() throws Exception {
        // outside sits in a fresh temporary directory, while inside is a relative path under
        // target in the working directory.
        File outside = new File(Files.createTempDirectory("outside").toFile(), "put.properties");
        File inside = new File("target", "monitor-put.properties");
        // Deleting first means that exists() below proves this run wrote the file.
        inside.delete();
        Socket socket = connect();
        try {
            socket.getOutputStream().write(0); // monitor client
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(254, in.read());
            // A refused write must answer false and create no file.
            assertFalse(putProperties(socket, outside.getPath()));
            assertFalse(outside.exists());
            assertTrue(putProperties(socket, inside.getPath()));
            assertTrue(inside.exists());
        } finally {
            socket.close();
        }
    }

    /**
     * Sends 6, the file name, a false flag, the length and the stored properties text, then
     * expects 6 echoed and a boolean result.
     */
    private boolean putProperties(Socket socket, String filename) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Properties properties = new Properties();
        properties.setProperty("key", "value");
        properties.store(data, null);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.write(6);
        out.writeUTF(filename);
        out.writeBoolean(false);
        out.writeInt(data.size());
        out.write(data.toByteArray());
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(6, in.read());
        return in.readBoolean();
    }

    private Socket connect() throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A read timeout makes a silent server fail the test with an exception instead of hanging
        // it.
        socket.setSoTimeout(10000);
        return socket;
    }
}
