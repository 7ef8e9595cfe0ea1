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
 * acknowledgement (11) is acknowledged; a practice registration (12) registers the practice it
 * names; a server acknowledgement (-2) gets no answer; every other request (claims, card payments,
 * scripts, services, data) is refused with an error, so a card payment is never approved.
 * <p>
 * Usage: java za.co.galdafen.stubs.CentralServer [port] (default 55065).
 */
public final class CentralServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(CentralServer.class.getName());

    private static long lastPracticeId;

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
            case 12:
                register(body, out);
                break;
            default:
                out.writeInt(-1);
                out.writeInt(1);
                out.writeUTF(type == 9 ? "The card payment was declined." : "Request type " + type
                        + " is not served by this central server.");
        }
        out.flush();
    }

    /**
     * A practice registration (12), in either of the client's layouts: [long customer id,] long
     * practice id, boolean new, UTF number, UTF name, UTF type, UTF VAT number. The practice is
     * registered under its own id (a new one when it has none: the next free id of this run) and
     * the answer lists it as the customer's one active practice: long id, int count, then per
     * practice long id, UTF number, UTF name, boolean active.
     */
    private static synchronized void register(DataInputStream body, DataOutputStream out) throws IOException {
        body.mark(Integer.MAX_VALUE);
        String[] fields = null;
        long id = 0;
        for (boolean withCustomer : new boolean[] {true, false}) {
            body.reset();
            try {
                if (withCustomer) {
                    body.readLong();
                }
                id = body.readLong();
                body.readBoolean();
                fields = new String[] {body.readUTF(), body.readUTF(), body.readUTF(), body.readUTF()};
                if (body.available() == 0) {
                    break;
                }
            } catch (IOException e) {
                // not this layout
            }
            fields = null;
        }
        if (fields == null) {
            throw new IOException("Unreadable practice registration");
        }
        if (id <= 0) {
            id = ++lastPracticeId;
        }
        lastPracticeId = Math.max(lastPracticeId, id);
        LOG.info("Practice " + id + " (" + fields[0] + ", " + fields[1] + ") registered");
        out.writeInt(12);
        out.writeShort(1);
        GZIPOutputStream zip = new GZIPOutputStream(out);
        DataOutputStream answer = new DataOutputStream(zip);
        answer.writeLong(id);
        answer.writeInt(1);
        answer.writeLong(id);
        answer.writeUTF(fields[0]);
        answer.writeUTF(fields[1]);
        answer.writeBoolean(true);
        answer.flush();
        zip.finish();
    }
}
