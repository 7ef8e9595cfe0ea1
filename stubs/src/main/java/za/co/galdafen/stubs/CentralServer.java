/* Stand-in for the maker's central server (claims, card payments, registrations, notifications), which can't be had: see the class comment. */
package za.co.galdafen.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import za.co.galdafen.utils.Encryptor;

/**
 * Stand-in for the maker's central server, which can't be had: the server the DataCenter's proxy
 * relays client connections to (comms.proxy.remoteserver/remoteport) and the NotificationProcessor
 * asks for notifications. It speaks the client's framing: a request is int type and short version
 * in clear, then the encrypted, compressed body; a response is encrypted from its int type on.
 * It holds no notifications, so a notification request (7) gets an empty list; a notification
 * acknowledgement (11) is acknowledged; a server acknowledgement (-2) gets no answer; every other
 * request (claims, card payments, registrations, scripts, services, data) is refused with an
 * error, so a card payment is never approved.
 * <p>
 * Usage: java za.co.galdafen.stubs.CentralServer [port] (default 55065).
 */
public final class CentralServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(CentralServer.class.getName());

    private final Socket socket;

    private CentralServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 55065);
        LOG.info("Central server stand-in listening on port " + server.getLocalPort());
        while (true) {
            new Thread(new CentralServer(server.accept()), "CentralServer").start();
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type;
                try {
                    type = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                in.readShort();
                DataInputStream body = new DataInputStream(new ByteArrayInputStream(readBody(in)));
                LOG.info("Request of type " + type);
                if (type == -2) {
                    continue;
                }
                answer(type, body);
            }
        } catch (IOException e) {
            LOG.warning("Connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /**
     * Reads one request body: gzip data (header, deflate data, trailer) under a fresh cipher. It is
     * inflated a byte at a time, so nothing after the body is read: the client sends nothing more
     * until it is answered.
     */
    private static byte[] readBody(DataInputStream in) throws IOException {
        DataInputStream gzip = new DataInputStream(new CipherInputStream(in, Encryptor.getDefaultInstance()
                .getDecryptionCipher()));
        gzip.readFully(new byte[10]);
        Inflater inflater = new Inflater(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] input = new byte[1];
        byte[] output = new byte[4096];
        try {
            while (!inflater.finished()) {
                if (inflater.needsInput()) {
                    input[0] = gzip.readByte();
                    inflater.setInput(input);
                }
                body.write(output, 0, inflater.inflate(output));
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        gzip.readFully(new byte[8]);
        return body.toByteArray();
    }

    private void answer(int type, DataInputStream body) throws IOException {
        DataOutputStream out = new DataOutputStream(new CipherOutputStream(socket.getOutputStream(), Encryptor
                .getDefaultInstance().getEncryptionCipher()));
        switch (type) {
            case 7: {
                long practiceId = body.readLong();
                LOG.info("No notifications for practice " + practiceId);
                out.writeInt(7);
                out.writeShort(1);
                GZIPOutputStream zip = new GZIPOutputStream(out);
                DataOutputStream list = new DataOutputStream(zip);
                list.writeShort(0);
                list.writeInt(0);
                list.flush();
                zip.finish();
                break;
            }
            case 11:
                out.writeInt(11);
                break;
            default:
                out.writeInt(-1);
                out.writeInt(1);
                out.writeUTF(type == 9 ? "The card payment was declined." : "Request type " + type
                        + " is not served by this central server.");
        }
        out.flush();
    }
}
