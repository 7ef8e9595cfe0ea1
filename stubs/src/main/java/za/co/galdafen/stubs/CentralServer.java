/* Stand-in for the maker's central server (claims, card payments, registrations, notifications), which can't be had: see the class comment. */
package za.co.galdafen.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import za.co.galdafen.service.xml.Message;
import za.co.galdafen.service.xml.ObjectFactory;
import za.co.galdafen.service.xml.ResponseMessage;
import za.co.galdafen.service.xml.Status;

import za.co.galdafen.utils.Encryptor;

/**
 * Stand-in for the maker's central server, which can't be had: the server the DataCenter's proxy
 * relays client connections to (comms.proxy.remoteserver/remoteport) and the NotificationProcessor
 * asks for notifications. It speaks the client's framing: a request is int type and short version
 * in clear, then the encrypted, compressed body; a response is encrypted from its int type on.
 * Every answer is worked out from the request it answers, in the layout the client's reader for
 * that request reads:
 * <ul>
 * <li>notification request (7): an empty list (it holds no notifications);</li>
 * <li>claim (8): the claim's own items, each accepted when it claims a positive quantity at a
 * positive price (paid to the provider at the claimed price less its discount), else pended; the
 * claim is confirmed when every item is accepted, else it has an initial result. A real-time
 * claim's answer is followed by the client's one-byte acknowledgement, which is read;</li>
 * <li>card payment (9): declined, always: no card payment is ever approved;</li>
 * <li>claim reversal (10): the claim named is reversed, confirmed when the client waits for the
 * outcome, else sent to the switch;</li>
 * <li>notification acknowledgement (11): acknowledged;</li>
 * <li>practice registration (12): the practice named is registered;</li>
 * <li>service request (15): refused in the service's own response message (no service is offered
 * here), with the request's type, number and practice;</li>
 * <li>every other request (scripts, data): an error reply.</li>
 * </ul>
 * <p>
 * Usage: java za.co.galdafen.stubs.CentralServer [port] (default 55065).
 */
public final class CentralServer implements Runnable {

    private static final Logger LOG = Logger.getLogger(CentralServer.class.getName());

    private static long lastPracticeId;

    private static long lastReference;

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
                short version = in.readShort();
                DataInputStream body = new DataInputStream(new ByteArrayInputStream(readBody(in)));
                LOG.info("Request of type " + type);
                answer(type, version, body);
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

    private void answer(int type, short version, DataInputStream body) throws IOException {
        DataOutputStream out = new DataOutputStream(new CipherOutputStream(socket.getOutputStream(), Encryptor
                .getDefaultInstance().getEncryptionCipher()));
        switch (type) {
            case 7: {
                long practiceId = body.readLong();
                LOG.info("No notifications for practice " + practiceId);
                DataOutputStream list = open(out, 7, (short) 1);
                list.writeShort(0);
                list.writeInt(0);
                list.close();
                break;
            }
            case 8:
                boolean realtime = claim(version, body, out);
                out.flush();
                if (realtime) {
                    // the client's acknowledgement of a real-time claim's answer: one byte, 0x80
                    LOG.info("Claim answer acknowledged: " + socket.getInputStream().read());
                }
                return;
            case 9:
                cardPayment(body, out);
                break;
            case 10:
                reversal(body, out);
                break;
            case 11:
                out.writeInt(11);
                break;
            case 12:
                register(body, out);
                break;
            case 15:
                service(version, body, out);
                break;
            default:
                out.writeInt(-1);
                out.writeInt(1);
                out.writeUTF("Request type " + type + " is not served by this central server.");
        }
        out.flush();
    }

    /**
     * Starts a response of the given type: int type, short version, then the compressed body the
     * returned stream writes. Its close finishes the body and leaves the connection open.
     */
    private static DataOutputStream open(DataOutputStream out, int type, short version) throws IOException {
        out.writeInt(type);
        out.writeShort(version);
        final GZIPOutputStream zip = new GZIPOutputStream(out);
        return new DataOutputStream(zip) {
            @Override
            public void close() throws IOException {
                flush();
                zip.finish();
            }
        };
    }

    /**
     * A claim (8), as SubmitClaimRequest writes it, answered as SubmitClaimResponse reads it:
     * int result (2, processed), true, then the claim response details in the request's version
     * (from version 12 on: short version, long practice id, long claim id first, and amounts per
     * item). Returns whether the claim was real-time, so that the client acknowledges the answer.
     */
    private boolean claim(short version, DataInputStream in, DataOutputStream out) throws IOException {
        boolean realtime = in.readBoolean();
        in.readUTF(); // the client's database
        long claimNo = in.readLong();
        long billNo = in.readLong();
        int practiceId = in.readInt();
        String doctor = in.readUTF() + " " + in.readUTF() + " (practice " + in.readUTF() + ")";
        String referrer = in.readUTF() + " " + in.readUTF() + " (practice " + in.readUTF() + ")";
        referrer = referrer.trim().startsWith("(") ? "no one" : referrer;
        String mainMember = readPerson(in);
        String membership = in.readUTF();
        String option = in.readUTF();
        in.readByte(); // 1 when the patient is the main member
        String patient = readPerson(in) + ", dependant " + in.readUTF();
        long account = in.readLong();
        in.readUTF(); // authorisation number
        in.readByte(); // charge rate indicator
        in.readUTF(); // procedure source list
        in.readUTF(); // primary diagnosis
        for (int i = in.readInt(); i > 0; i--) {
            in.readUTF(); // secondary diagnoses
        }
        in.readByte(); // unit of measure
        in.readInt(); // place of service
        in.readByte(); // workmen's compensation
        in.readLong(); // date of service
        // the additional bill fields (count, then name and value pairs); the client leaves the
        // block out when it cannot make it, and the items follow at once: the int read is then
        // the item count and the first item number, more fields than the bytes left could hold
        in.mark(Integer.MAX_VALUE);
        int fields = in.readInt();
        if (fields < 0 || fields * 4L > in.available()) {
            in.reset();
            fields = 0;
        }
        for (int i = 0; i < fields; i++) {
            in.readUTF();
            in.readUTF();
        }
        int count = in.readShort();

        List<double[]> items = new ArrayList<double[]>();
        int pended = 0;
        double benefit = 0;
        double discount = 0;
        for (int i = 0; i < count; i++) {
            double[] item = readItem(in);
            boolean accepted = item[1] > 0 && item[3] > 0;
            pended += accepted ? 0 : 1;
            benefit += accepted ? item[3] - item[2] : 0;
            discount += accepted ? item[2] : 0;
            items.add(item);
        }
        LOG.info("Claim " + claimNo + " (bill " + billNo + ", account " + account + ") of " + patient + " by "
                + doctor + ": " + count + " items, " + pended + " pended");

        DataOutputStream answer = open(out, 8, version);
        answer.writeInt(2);
        answer.writeBoolean(true);
        if (version > 11) {
            answer.writeShort(version);
            answer.writeLong(practiceId);
            answer.writeLong(claimNo);
        }
        answer.writeLong(claimNo);
        answer.writeInt(pended == 0 ? 3 : 2);
        answer.writeLong(System.currentTimeMillis());
        answer.writeDouble(benefit);
        answer.writeDouble(discount);
        answer.writeDouble(0); // levies
        answer.writeUTF(option + "/" + membership + "/" + claimNo); // funder reference
        answer.writeUTF(practiceId + "/" + claimNo); // switch reference
        answer.writeInt(3);
        answer.writeUTF("Member " + mainMember + ", membership " + membership + " on option " + option);
        answer.writeUTF("Treating doctor " + doctor + ", referred by " + referrer);
        answer.writeUTF((count - pended) + " of " + count + " items accepted, " + pended + " pended");
        answer.writeInt(count);
        for (double[] item : items) {
            boolean accepted = item[1] > 0 && item[3] > 0;
            answer.writeInt((int) item[0]);
            answer.writeInt(accepted ? 3 : 2);
            answer.writeUTF(accepted ? "ACCEPTED" : "PENDED");
            answer.writeInt(1);
            answer.writeUTF(accepted ? "Paid to the provider at the claimed price less discount"
                    : "Pended: no quantity or price claimed");
            if (version > 11) {
                answer.writeDouble(item[3]); // expected
                answer.writeDouble(item[3]); // tariff
                answer.writeDouble(accepted ? item[3] - item[2] : 0); // to the provider
                answer.writeDouble(0); // to the member
                answer.writeInt(0); // parameters
            }
        }
        answer.close();
        return realtime;
    }

    /** A person's block of a claim: names, initials, surname, gender, birth date, id number. */
    private static String readPerson(DataInputStream in) throws IOException {
        String name = in.readUTF();
        in.readUTF();
        name += " " + in.readUTF();
        in.readChar();
        in.readLong();
        in.readUTF();
        return name;
    }

    /**
     * One claimed item as BillItem.writeToOutputStream and its subclasses write it; returns item
     * number, quantity, discount and price. After the common part (short item number, UTF code,
     * short type, UTF authorisation, double quantity, discount and price, UTF diagnosis, a byte, a
     * flag and the changed description) comes what the item's type adds.
     */
    private static double[] readItem(DataInputStream in) throws IOException {
        int itemNo = in.readShort();
        in.readUTF();
        int type = in.readShort();
        in.readUTF();
        double[] item = {itemNo, in.readDouble(), in.readDouble(), in.readDouble()};
        in.readUTF();
        in.readByte();
        if (in.readBoolean()) {
            in.readUTF();
        }
        switch (type) {
            case 0: // consultation
            case 1: // procedure
            case 2: { // anaesthetic: price modifiers and times
                int modifiers = in.readShort();
                if (in.readBoolean()) {
                    in.readLong();
                    in.readLong();
                    in.readInt();
                }
                for (int i = 0; i < modifiers; i++) {
                    in.readUTF();
                    in.readUTF();
                    in.readDouble();
                    in.readDouble();
                    in.readLong();
                    in.readLong();
                    in.readInt();
                    in.readDouble();
                    in.readByte();
                }
                break;
            }
            case 3: // material: its code
                in.readUTF();
                break;
            case 4: // acute script
            case 5: { // chronic script: number, type, items
                in.readUTF();
                in.readBoolean();
                for (int i = in.readInt(); i > 0; i--) {
                    in.readUTF();
                    in.readDouble();
                    in.readDouble();
                    in.readShort();
                    in.readUTF();
                }
                break;
            }
            case 6: // modifier: description, times, quantity, parent, third party, units
                in.readUTF();
                in.readLong();
                in.readLong();
                in.readInt();
                in.readDouble();
                in.readInt();
                in.readBoolean();
                in.readUTF();
                in.readUTF();
                in.readUTF();
                in.readDouble();
                in.readByte();
                break;
            default: // fee, debit note, interest: nothing more
        }
        return item;
    }

    /**
     * A card payment (9), as CreditCardPaymentRequest writes it (long practice id, int card type,
     * UTF card number, UTF CVV, UTF expiry MMyyyy, int budget months, long cents, UTF holder, int
     * budget months), answered as CreditCardPaymentResponse reads it: long reference, UTF provider
     * reference, int status, UTF status description, UTF result code, UTF result description, UTF
     * authorisation code. The status is always 2, declined: no card provider stands behind this
     * server, so no payment is ever approved, and there is no provider reference or authorisation.
     */
    private static void cardPayment(DataInputStream in, DataOutputStream out) throws IOException {
        long practiceId = in.readLong();
        in.readInt();
        String card = in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        long cents = in.readLong();
        String holder = in.readUTF();
        String amount = String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
        String ending = card.substring(Math.max(0, card.length() - 4));
        LOG.info("Card payment of " + amount + " for practice " + practiceId + " declined");

        DataOutputStream answer = open(out, 9, (short) 1);
        answer.writeLong(nextReference());
        answer.writeUTF("");
        answer.writeInt(2);
        answer.writeUTF("DECLINED");
        answer.writeUTF("");
        answer.writeUTF("Payment of " + amount + " by " + holder + " with the card ending " + ending
                + " declined: this central server approves no card payments");
        answer.writeUTF("");
        answer.close();
    }

    private static synchronized long nextReference() {
        return ++lastReference;
    }

    /**
     * A claim reversal (10), as ReverseClaimRequest version 2 writes it (boolean wait, long
     * practice id, long claim number, long account number, UTF plan, UTF option), answered as
     * ReverseClaimResponse reads it: int result (2, processed), true, then the reversal details:
     * long claim number, int status, UTF status text, long date, UTF funder and switch references
     * (as the claim's answer gave them), int count of messages, each UTF. The reversal is confirmed
     * (3) when the client waits for the outcome, else it is sent to the switch (1).
     */
    private static void reversal(DataInputStream in, DataOutputStream out) throws IOException {
        boolean wait = in.readBoolean();
        long practiceId = in.readLong();
        long claimNo = in.readLong();
        long account = in.readLong();
        String plan = in.readUTF();
        String option = in.readUTF();
        LOG.info("Claim " + claimNo + " of practice " + practiceId + " reversed");

        DataOutputStream answer = open(out, 10, (short) 2);
        answer.writeInt(2);
        answer.writeBoolean(true);
        answer.writeLong(claimNo);
        answer.writeInt(wait ? 3 : 1);
        answer.writeUTF(wait ? "CLAIM REVERSAL CONFIRMED" : "SENT TO SWITCH");
        answer.writeLong(System.currentTimeMillis());
        answer.writeUTF(option + "/" + claimNo);
        answer.writeUTF(practiceId + "/" + claimNo);
        answer.writeInt(1);
        answer.writeUTF("Claim " + claimNo + " of account " + account + " on " + plan + " option " + option
                + (wait ? " reversed" : " sent for reversal"));
        answer.close();
    }

    /**
     * A service request (15), as SubmitServiceRequest writes it (int size, short version, UTF
     * service name, UTF request message XML), answered as SubmitServiceResponse reads it: int
     * length, then the response message XML as one UTF string. No service is offered here: the
     * response message has the request's type (else the service name), number, practice and
     * version, status code -1 (rejected) and says so.
     */
    private static void service(short version, DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt();
        in.readShort();
        String name = in.readUTF();
        String xml = in.readUTF();
        ResponseMessage response = new ResponseMessage();
        StringWriter text = new StringWriter();
        try {
            JAXBContext context = JAXBContext.newInstance("za.co.galdafen.service.xml");
            Message request = context.createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), Message.class).getValue();
            response.setType(request.getType() == null ? name : request.getType());
            response.setRequestno(request.getRequestno());
            response.setResponseno(request.getRequestno());
            response.setPracticeid(request.getPracticeid());
            response.setVersion(request.getVersion() == null ? version : request.getVersion());
            response.setStatuscode(-1);
            response.setDate(new Date());
            Status status = new Status();
            status.setCode(-1);
            status.setValue("Service " + name + " is not offered by this central server");
            response.setStatus(status);
            response.setResponses(new ResponseMessage.Responses());
            context.createMarshaller().marshal(new ObjectFactory().createMessage(response), text);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
        LOG.info("Service request " + response.getRequestno() + " (" + name + ") of practice "
                + response.getPracticeid() + " refused");

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        new DataOutputStream(message).writeUTF(text.toString());
        DataOutputStream answer = open(out, 15, version);
        answer.writeInt(message.size());
        message.writeTo(answer);
        answer.close();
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
        DataOutputStream answer = open(out, 12, (short) 1);
        answer.writeLong(id);
        answer.writeInt(1);
        answer.writeLong(id);
        answer.writeUTF(fields[0]);
        answer.writeUTF(fields[1]);
        answer.writeBoolean(true);
        answer.close();
    }
}
