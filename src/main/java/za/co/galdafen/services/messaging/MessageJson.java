package za.co.galdafen.services.messaging;

import com.cedarsoftware.util.io.JsonObject;
import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Base64;
import java.util.LinkedList;

/**
 * json-io skips a message's transient body and attachments, so a message written as JSON (the
 * client's message templates) carries its own Java serialization, which writes them, Base64
 * encoded. JSON written without it (before) is read field by field as before.
 */
public class MessageJson implements JsonWriter.JsonClassWriter, JsonReader.JsonClassReader {

	/**
	 * Must run before any message is written or read as JSON. Until then json-io handles
	 * MessageImpl with its default field handling.
	 */
	public static void register() {
		MessageJson json = new MessageJson();
		JsonWriter.addWriter(MessageBuilder.MessageImpl.class, json);
		JsonReader.addReader(MessageBuilder.MessageImpl.class, json);
	}

	@Override
	public void write(Object message, boolean showType, Writer out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
		try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
			stream.writeObject(message);
		}
		// The key written here must match the one read() looks up.
		out.write("\"serialized\":\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"");
	}

	@Override
	public boolean hasPrimitiveForm() {
		return false;
	}

	@Override
	public void writePrimitiveForm(Object message, Writer out) {
	}

	@Override
	public Object read(Object json, LinkedList<JsonObject<String, Object>> stack) throws IOException {
		String serialized = (String) ((JsonObject<?, ?>) json).get("serialized");
		// A JSON object without this field reads back as null.
		if (serialized == null) {
			return null;
		}
		try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
			// This runs MessageImpl.readObject, which rebuilds the body and attachments from the
			// serialized bytes.
			return stream.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
