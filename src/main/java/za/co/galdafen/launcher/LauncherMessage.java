package za.co.galdafen.launcher;

/**
 * One line exchanged with the launcher service: an id, a type and a text payload, written as
 * <code>id|TYPE|data</code>.
 */
public class LauncherMessage {

	public enum Type {
		INSTRUCTION, SUCCESS, FAILURE
	}

	private final String id;
	private final Type type;
	private final String data;

	public LauncherMessage(String id, Type type, String data) {
		this.id = id;
		this.type = type;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	/** Reads a message from its line form; throws IllegalArgumentException on a malformed line. */
	public static LauncherMessage parse(String line) {
		// A limit of 3 keeps any further '|' in the data, so "7|SUCCESS|a|b" gives data "a|b". A
		// null line is reported as malformed.
		String[] parts = line == null ? new String[0] : line.split("\\|", 3);
		if (parts.length < 3) {
			throw new IllegalArgumentException("Malformed launcher message: " + line);
		}
		// An unknown type name also throws IllegalArgumentException, from Enum.valueOf.
		return new LauncherMessage(parts[0], Type.valueOf(parts[1]), parts[2]);
	}

	public String toLine() {
		return id + "|" + type.name() + "|" + (data == null ? "" : data.replace('\n', ' ').replace('\r', ' '));
	}

	@Override
	public String toString() {
		return toLine();
	}
}
