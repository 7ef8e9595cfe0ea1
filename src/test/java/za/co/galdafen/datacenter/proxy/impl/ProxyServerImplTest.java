/*
 * Starts a ProxyServerImpl on a free port, with settings from a proxied DataCenter, and plays both
 * the client and the central server over loopback sockets. The test checks the 128 byte sent on
 * connect, a request relayed from client to server, the client's half-close passed on, a reply
 * still relayed back after it, and the server's close passed through to the client.
 */
package za.co.galdafen.datacenter.proxy.impl;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import za.co.galdafen.datacenter.DataCenter;
import za.co.galdafen.utils.Settings;

/**
 * The proxy: a client connecting to the proxy port is told 128 once the central server is
 * connected, after which the bytes of both directions are relayed, including the end of the
 * client's requests.
 */
public class ProxyServerImplTest {

    @Test
    public void relaysBytesBothWays() throws Exception {
        // Port 0 picks a free port, which is read back for the remoteport setting.
        ServerSocket central = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Bound and closed at once only to learn a free port number for the proxy.
        ServerSocket probe = new ServerSocket(0);
        int proxyPort = probe.getLocalPort();
        probe.close();

        final Settings settings = new Settings();
        settings.putString("comms.proxy.remoteserver", "127.0.0.1");
        settings.putInt("comms.proxy.remoteport", central.getLocalPort());
        settings.putInt("comms.proxy.port", proxyPort);
        settings.putInt("comms.threadpool.coresize", 2);
        // Only getSettings is answered; every other DataCenter method returns null.
        DataCenter dataCenter = (DataCenter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DataCenter.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getSettings") ? settings : null;
                }
            });

        ProxyServerImpl proxyServer = new ProxyServerImpl();
        proxyServer.setDataCenter(dataCenter);
        proxyServer.start();
        Socket client = new Socket(InetAddress.getLoopbackAddress(), proxyPort);
        Socket server = null;
        try {
            // The 10 second timeouts make a missing relay fail the test instead of blocking it.
            client.setSoTimeout(10000);
            central.setSoTimeout(10000);
            server = central.accept();
            server.setSoTimeout(10000);
            DataInputStream clientIn = new DataInputStream(client.getInputStream());
            // accept above returns only once the proxy has dialed the central server, and this
            // byte confirms it to the client.
            assertEquals("central server connected", 128, clientIn.read());

            DataOutputStream clientOut = new DataOutputStream(client.getOutputStream());
            clientOut.writeUTF("request");
            clientOut.flush();
            DataInputStream serverIn = new DataInputStream(server.getInputStream());
            assertEquals("request", serverIn.readUTF());

            // the client is done sending; the central server sees the end and still answers
            client.shutdownOutput();
            // The end of stream shows the proxy passed on the half-close while keeping the socket
            // open, since the reply below still comes back.
            assertEquals(-1, serverIn.read());
            DataOutputStream serverOut = new DataOutputStream(server.getOutputStream());
            serverOut.writeUTF("response");
            serverOut.flush();
            assertEquals("response", clientIn.readUTF());

            server.close();
            // Closing the server side reaches the client as end of stream.
            assertEquals(-1, clientIn.read());
        } finally {
            client.close();
            if (server != null) {
                server.close();
            }
            central.close();
            proxyServer.stop();
        }
    }
}
