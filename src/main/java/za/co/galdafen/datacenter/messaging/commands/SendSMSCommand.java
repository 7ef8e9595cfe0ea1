/*
 * Handles a custom monitor command that reads SMS credentials and serialized messages from a
 * client stream, sends them through the bound SMS sender service, and writes back a framed binary
 * reply. execute reads the request in a fixed order and collects one result map per callback
 * invocation. It then serializes the send outcome and those maps as JSON and uses splitString to
 * cut the JSON into pieces that writeUTF accepts. The connection manager and sender fields are set
 * and cleared by the binding methods at the end and read by execute.
 */
package za.co.galdafen.datacenter.messaging.commands;

import com.cedarsoftware.util.io.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import za.co.galdafen.datacenter.MonitorCommand;
import za.co.galdafen.datacenter.MonitorServer;
import za.co.galdafen.datacenter.client.DataCenterConstants;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.services.Outcome;
import za.co.galdafen.services.messaging.Contact;
import za.co.galdafen.services.messaging.Message;
import za.co.galdafen.services.messaging.MessagingService;
import za.co.galdafen.services.messaging.SmsSenderService;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2008 Sample Works Ltd. All rights reserved")
public class SendSMSCommand implements MonitorCommand {

	private static final Logger LOG = Logger.getLogger(SendSMSCommand.class.getName());
	// A unique message type name to identify this method
	private static final String GALDAFEN_SENDSMS = "messaging.sendsms";

	private ConnectionManager connMgr;
	private SmsSenderService smsService;

	private static final int MAX_UTF8_SIZE =  65535;

	/**
	 * Accepts only classes directly in java.lang, java.util or the messaging package; [^.]+
	 * forbids further dots, so subpackages are refused, and array descriptors, which start with
	 * '[', never match.
	 */
	private static final Pattern MESSAGE_CLASSES = Pattern.compile("(java\\.lang|java\\.util|za\\.co\\.galdafen\\.services\\.messaging)\\.[^.]+");

	@Override
	public void execute(MonitorServer monitorServer, InputStream in, OutputStream out) throws IOException { 
		LOG.info("Processing Bulk SMS Command");

		ObjectInputStream i = new ObjectInputStream(in) {
			// only the classes a message and its contacts are made of are read from the client
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!MESSAGE_CLASSES.matcher(desc.getName()).matches())
					throw new InvalidClassException(desc.getName(), "not part of a message");
				return super.resolveClass(desc);
			}
		};

		// Read credentials
		String userName = i.readBoolean() ? null : i.readUTF();

		char[] password = new char[i.readInt()];
		for (int c = 0; c < password.length; c++)
			password[c] = i.readChar();

		int count = i.readInt();

		LOG.info( String.format("user='%s', pwd='%s', msg_count=%d", userName, "****", count)) ;

		Message[] messages = new Message[count];

		// Read the messages
		try {
			for (int c = 0; c < messages.length; c++)
				messages[c] = (Message)i.readObject();
		} catch (ClassNotFoundException x) {
			throw new IOException(x);
		}

		if(LOG.isLoggable(Level.INFO) ){
			LOG.info("Messages : "+ Arrays.toString(messages));
		}

		// The request is fully read before this check, so without a connection manager the input
		// is consumed and no reply is written.
		if (connMgr != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream r = new DataOutputStream(baos);

			String json = null;
			// A failed send leaves flags 2 and 11 in the reply; a successful one gives 1 and 1.
			byte successFlag = 2;
			byte sendStatus = 1;
			MessagingService.Callback  callback = null;
			try {
                List<HashMap> results = new ArrayList<>(messages.length);
				// Each call adds one map to results; the maps are serialized after send returns,
				// so only calls made by then appear.
				callback = new MessagingService.Callback() {
					@Override
					public void call(Message message, Contact to,
							Outcome<UUID> outcome, Throwable exception) {
						HashMap<String, Object> result = new HashMap<>();
						result.put("message",message);
						result.put("contact",to);
						result.put("outcome",outcome);
						result.put("throwable",exception);
						results.add(result);
					}};
				Outcome<?> outcome = smsService.send(userName, password, callback, messages);
				StringBuilder sb = new StringBuilder();
				// The outcome JSON and the results JSON are concatenated with no separator.
				sb.append(JsonWriter.toJson(outcome));
				sb.append(JsonWriter.toJson(results));

				json = sb.toString();
				successFlag = 1;
			} catch (Exception e) {
				sendStatus = 11;
				LogUtils.logException(e);
			}

			// The success/fail flag
			r.writeByte(successFlag);

			// The JSON result, split into chunks that fit writeUTF
			List<String> chunks = splitString(json);
			// On failure json is null, splitString returns an empty list, and the count written is
			// 0.
			r.writeInt(chunks.size());
			for (String s : chunks)
			r.writeUTF(s);

			// 1 - sent without exception
			// 11- exception while sending
			r.write(sendStatus);
			// The body is buffered first so that its byte length can precede it as the size field.
			r.flush();

			// Create an output stream and wrap it in a data output
			DataOutputStream o = new DataOutputStream(out);

			// Write the command code
			o.write(getCommand());

			// Write the message type
			o.writeUTF(GALDAFEN_SENDSMS);

			// Size of the message
			o.writeInt(baos.size());

			// Add the content
			o.write(baos.toByteArray());
			o.flush();
			LOG.finest("Result sent");
		} else 
			throw new IOException("Failed to queue reminders for sending, no connection manager available.");
	}

	/**
	 * Slices the UTF-8 bytes into pieces of at most 32767 bytes (65535 / 2) without splitting a
	 * character; null gives an empty list.
	 */
	private static List<String> splitString(String sIn) {
		List<String> list = new ArrayList<>();
		if (sIn == null)
			return list;
		String sOut;
		try {
			final Charset cs = Charset.forName("UTF-8");
			final CharsetDecoder decoder = cs.newDecoder();
			final byte[] utf = sIn.getBytes("UTF-8");
			int pos = 0;
			while (pos < utf.length) {
				// writeUTF uses modified UTF-8, which can take up to twice the standard UTF-8 size
				int size = Math.min(utf.length - pos, MAX_UTF8_SIZE / 2);
				// An incomplete character at the end of the slice is dropped here and starts the next chunk
				ByteBuffer utfBuffer = ByteBuffer.wrap(utf, pos, size);
				// Each decoded char consumes at least one input byte, so size chars is always
				// enough room.
				CharBuffer out = CharBuffer.allocate(size);
				// Because decode is told the input ends here, a truncated final sequence counts as
				// malformed, and IGNORE drops it instead of failing.
				decoder.onMalformedInput(CodingErrorAction.IGNORE);
				decoder.decode(utfBuffer, out, true);
				decoder.flush(out);
				sOut = new String(out.array(), 0, out.position());
				list.add(sOut);
				// Advancing by the re-encoded length rewinds over a dropped partial character: a
				// 32767-byte slice ending in 2 bytes of a 3-byte character decodes to 32765 bytes,
				// so the next slice starts at that character.
				pos += sOut.getBytes("UTF-8").length;
				// Reset lets the same decoder start fresh on the next slice after flush.
				decoder.reset();
			}
		} catch (UnsupportedEncodingException  e) {
			// Every Java platform must support UTF-8, so this path is not expected; the list built
			// so far is returned.
			LogUtils.logException(LOG, e);
		}
		return list;
	}

	@Override
	public int getCommand() {
		// execute sends this with write(int), so only its low 8 bits reach the client.
		return DataCenterConstants.COMMAND_CUSTOM;
	}

	public String getDescription() {
		return null;
	} 

	public String getDisplayName() {
		return "Send a Bulk SMS";
	}

	public String getName() {
		return SendSMSCommand.GALDAFEN_SENDSMS;
	}

	/*
	 * SCR Implementaion
	 */
	public void setConnectionManager(ConnectionManager cm) {
		// Service-binding hooks; execute reads these fields without synchronization.
		connMgr = cm;
	}

	public void unsetConnectionManager(ConnectionManager cm) {
		// Clears the field only when the departing service matches the held one, so unbinding an
		// older instance leaves a newer one in place.
		if (Utils.equals(connMgr, cm))
			connMgr = null;
	}

	public void setSmsSenderService(SmsSenderService s) {
		smsService = s;
	}

	public void unsetSmsSenderService(SmsSenderService s) {
		// Same rule as the connection manager: an unbind of a different sender is ignored.
		if (Utils.equals(smsService, s))
			smsService = null;
	}
}
