package za.co.galdafen.datacenter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * Starts the DataCenter through the launcher, in a fresh application folder laid out by
 * setup/datacenter.sh (which makes the database template), and checks that a monitor client is
 * told the DataCenter is ready. Uses PostgreSQL on 127.0.0.1:5432 as sa; the shared database
 * "galdafen" is created from the template when missing, as on the DataCenter's first start.
 */
public class LauncherTest {

    @Test
    public void monitorClientGetsReady() throws Exception {
        File home = Files.createTempDirectory("datacenter").toFile();
        Process setup = new ProcessBuilder("bash", "setup/datacenter.sh", "setup", home.getPath()).inheritIO().start();
        assertEquals(0, setup.waitFor());
        int monitorPort = freePort();
        Writer cfg = new FileWriter(new File(home, "datacenter.cfg"), true);
        cfg.write("\nmonitor.port=" + monitorPort + "\ncomms.proxy.port=" + freePort() + "\n");
        cfg.close();

        String oldHome = System.getProperty("galdafen.home");
        System.setProperty("galdafen.home", home.getPath());
        Framework framework = Launcher.start(home);
        try {
            int status = -1;
            long end = System.currentTimeMillis() + 60000;
            while (status != 255 && System.currentTimeMillis() < end) {
                try {
                    Socket socket = new Socket("127.0.0.1", monitorPort);
                    try {
                        socket.setSoTimeout(5000);
                        socket.getOutputStream().write(0);
                        InputStream in = socket.getInputStream();
                        // 240 (starting) comes first while the databases are prepared
                        while (status != 255 && (status = in.read()) >= 0) {
                        }
                    } finally {
                        socket.close();
                    }
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            assertEquals(255, status);
        } finally {
            framework.stop();
            framework.waitForStop(30000);
            if (oldHome == null) {
                System.clearProperty("galdafen.home");
            } else {
                System.setProperty("galdafen.home", oldHome);
            }
        }
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
