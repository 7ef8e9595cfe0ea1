package za.co.galdafen.launcher.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The instructions the tray monitor sends to a running client's launcher service. An instruction is
 * written as <code>command args</code>; the args of a "launch" command are URL-encoded
 * <code>key=value</code> pairs joined by '&amp;' (keys app, db, user, host, url).
 */
public final class TrayMonitorLaunchService {

	private TrayMonitorLaunchService() {
	}

	public static final class Instruction {
		private final String command;
		private final String args;

		public Instruction(String command, String args) {
			this.command = command;
			this.args = args;
		}

		/**
		 * Splits at the first space and trims both parts. "launch  a=1" gives command "launch" and
		 * args "a=1". Blank or null text throws.
		 */
		public static Instruction parseInstruction(String text) {
			if (text == null || text.trim().length() == 0) {
				throw new IllegalArgumentException("Empty instruction");
			}
			String trimmed = text.trim();
			int space = trimmed.indexOf(' ');
			return space < 0 ? new Instruction(trimmed, "")
			    : new Instruction(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
		}

		public String getCommand() {
			return command;
		}

		public String getArgs() {
			return args;
		}

		@Override
		public String toString() {
			return args.length() == 0 ? command : command + " " + args;
		}
	}

	public static final class LaunchCommand {
		public final String appName;
		public final String database;
		public final String user;
		public final String host;
		public final String url;

		public LaunchCommand(String appName, String database, String user, String host, String url) {
			this.appName = appName;
			this.database = database;
			this.user = user;
			this.host = host;
			this.url = url;
		}

		/**
		 * Pairs with no '=' or an empty key are skipped, and a repeated key keeps its last value.
		 * Absent keys give null fields: "app=x&=y&db" gives appName "x" and leaves every other
		 * field null.
		 */
		public static LaunchCommand create(String args) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			if (args != null) {
				for (String pair : args.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						// Decoding turns '+' into a space and resolves percent escapes, so values
						// containing '&' or '=' survive the round trip.
						values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
					}
				}
			}
			return new LaunchCommand(values.get("app"), values.get("db"), values.get("user"), values.get("host"),
			    values.get("url"));
		}

		/** The args form that {@link #create(String)} reads. */
		public String toArgs() {
			StringBuilder sb = new StringBuilder();
			append(sb, "app", appName);
			append(sb, "db", database);
			append(sb, "user", user);
			append(sb, "host", host);
			append(sb, "url", url);
			return sb.toString();
		}

		@Override
		public String toString() {
			return "launch " + toArgs();
		}

		/**
		 * Null fields are left out, so create reads them back as null.
		 */
		private static void append(StringBuilder sb, String key, String value) {
			if (value != null) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(key).append('=').append(encode(value));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
