/*
 * Holds one variable provider per view name, loaded once from plugin extensions, and routes each
 * dotted key to the provider named by the text before its first dot. formatMessage reads a message
 * as RTF, HTML or plain text into a Swing document. formatDocument then replaces every "$F{key}"
 * placeholder with the routed getText result and keeps the placeholder's character style. The
 * message is written back in the same format.
 */
package za.co.galdafen.variables;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;

import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariableProvider;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.service.ServiceManagerImpl;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class VariablesManagerImpl implements VariablesManager {
	Logger LOG = Logger.getLogger(VariablesManagerImpl.class.getName());
	/**
	 * Captures the key inside "$F{...}" non-greedily, so "$F{a.b} and $F{c.d}" gives two fields,
	 * "a.b" and "c.d".
	 */
	private static final Pattern FIELD_PATTERN = Pattern.compile("\\$F\\{(.*?)\\}");
	private static final Logger logger = Logger.getLogger(ServiceManagerImpl.class.getName());
	private static VariablesManagerImpl instance;

	/**
	 * Synchronized lazy creation, so plugin providers are loaded once, by the first caller, before
	 * the instance is shared.
	 */
	public synchronized static VariablesManager getInstance() {
		if (instance == null) {
			instance = new VariablesManagerImpl();
			instance.loadPluginVariableProviders();
		}
		return instance;
	}

	private HashMap<String, VariableProvider> variableProviders = new HashMap<String, VariableProvider>();

	@Override
	public VariableProvider getVariableProvider(String name) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Getting variable provider for '%s'", name));
		}
		return variableProviders.get(name);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String key) {
		// The key must contain a dot and a registered prefix; a key without a dot makes substring
		// throw, and an unknown prefix makes the lookup return null and the call fail.
		return (T) variableProviders.get(key.substring(0, key.indexOf("."))).getValue(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(String key, InteractionNode node) {
		return (T) variableProviders.get(key.substring(0, key.indexOf("."))).getValue(key, node);
	}

	public Class<?> getValueClass(String key) {
		return variableProviders.get(key.substring(0, key.indexOf("."))).getValueClass(key);
	}

	public String getLabel(String key) {
		return variableProviders.get(key.substring(0, key.indexOf("."))).getLabel(key);
	}

	public String getDescription(String key) {
		return variableProviders.get(key.substring(0, key.indexOf("."))).getDescription(key);
	}

	public String getFormat(String key) {
		return variableProviders.get(key.substring(0, key.indexOf("."))).getFormatPattern(key);
	}

	/**
	 * Only the first two segments are used: "patient.dateOfBirth" sets the pattern "dateOfBirth"
	 * on the "patient" provider, and deeper segments are dropped.
	 */
	public void setFormat(String key, String format) {
		if (key != null && format != null) {
			String[] x = key.split("\\.");
			VariableProvider provider = variableProviders.get(x[0]);
			if (provider != null) {
				provider.setFormat(x[1], format);
			}
		}
	}

	public String getText(String key) {
		return variableProviders.get(key.substring(0, key.indexOf("."))).getText(key);
	}

	@Override
	public String getText(String key, InteractionNode node) {
		// If no provider is registered for the key's prefix, the node's "viewNode" attribute names
		// the provider to use; with neither, the result is null.
		String[] parts = key.split("\\.", 2);
		VariableProvider vp = variableProviders.get(parts[0]);
		if (vp == null) {
			vp = variableProviders.get(node.get("viewNode"));
		}
		return vp == null ? null : vp.getText(key, node);
	}

	@Override
	public String getText(String key, InteractionNode node, String format) {
		String[] parts = key.split("\\.");
		VariableProvider variableProvider = variableProviders.get(parts[0]);
		return variableProvider == null ? null : variableProvider.getText(key, node, format);
	}

	/**
	 * Each connected extension gives a class, an optional static factory method and the view name.
	 * The provider is built with the no-argument constructor or that static method, set to the
	 * view, and registered under the name. A failing extension is logged and skipped, and a later
	 * extension with the same name replaces an earlier one.
	 */
	private HashMap<String, VariableProvider> loadPluginVariableProviders() {
		try {
			PluginManager pluginManager = GaldaFen.getInstance().getPluginManager();

			Collection<Extension> pluginFacilities = pluginManager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "variableProvider").getConnectedExtensions();
			for (Extension pluginFacility : pluginFacilities) {
				Extension.Parameter pluginClass = pluginFacility.getParameter("class");
				Extension.Parameter staticGetter = pluginFacility.getParameter("method");
				Extension.Parameter nodeMapping = pluginFacility.getParameter("name");
				VariableProvider variableProvider = null;
				if (pluginClass != null) {
					PluginClassLoader classLoader = pluginManager.getPluginClassLoader(pluginFacility.getDeclaringPluginDescriptor());
					try {
						Class c = classLoader.loadClass(pluginClass.valueAsString());
						if (staticGetter == null || ValidationUtils.isBlank(staticGetter.valueAsString())) {
							variableProvider = (VariableProvider) c.newInstance();
						} else {
							String methodName = staticGetter.valueAsString();
							try {
								Object instance = c.getDeclaredMethod(methodName).invoke(null, (Object[]) null);
								if (instance != null)
									variableProvider = (VariableProvider) instance;
							} catch (Exception e) {
								LogUtils.logThrowable(Level.WARNING, e);
							}
						}
						if (variableProvider != null) {
							variableProvider.setView(nodeMapping.valueAsString());
							variableProviders.put(nodeMapping.valueAsString(), variableProvider);
						}
					} catch (Exception e) {
						LogUtils.logException(e);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return variableProviders;
	}

	/**
	 * Marks one placeholder with document Positions, which move as text before them is removed or
	 * inserted, so offsets stay right after earlier fields change length.
	 */
	private static final class FieldLocation {
		private Position start;
		private Position end;

		public static FieldLocation createFieldLocation(Document document, MatchResult matchResult) throws BadLocationException {
			return new FieldLocation(document.createPosition(matchResult.start()), document.createPosition(matchResult.end()));

		}

		public FieldLocation(Position start, Position end) {
			super();
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("FieldLocation [start=");
			builder.append(start);
			builder.append(", end=");
			builder.append(end);
			builder.append("]");
			return builder.toString();
		}

		public int getStartOffset() {
			return start.getOffset();
		}

		public int getEndOffset() {
			return end.getOffset();
		}

	}

	@Override
	public String formatMessage(String message, InteractionNode node) {
		// try to discern what type of text is coming in
		try {
			EditorKit editorKit = null;
			Document doc = null;
			// The kit is chosen from the message's opening text, and anything not starting with an
			// RTF or "<html" header is treated as plain text.
			if (message.startsWith("{\\rtf")) {
				editorKit = new RTFEditorKit();
			} else if (message.startsWith("<html")) {
				editorKit = new HTMLEditorKit();
				// HTML ignores raw line breaks, so platform line separators become explicit breaks
				// before parsing.
				message = message.replaceAll(System.getProperty("line.separator"), "<br>");
			} else {
				editorKit = new DefaultEditorKit();
			}

			if (editorKit != null) {
				doc = editorKit.createDefaultDocument();
				editorKit.read(new StringReader(message), doc, 0);
				formatDocument(doc, node);

				ByteArrayOutputStream baos = new ByteArrayOutputStream(doc.getLength() * 2);
				editorKit.write(baos, doc, 0, doc.getLength());
				// Written bytes are decoded with the platform default charset.
				message = new String(baos.toByteArray());

				if (editorKit instanceof RTFEditorKit) {
					// Removes the paragraph mark that the RTF writer adds before the closing
					// brace, so the output does not gain a trailing blank line.
					message = message.replaceAll("\\\\par\\n\\}\\n$", "\n}\n");
				}
			}

		} catch (Exception e) {
			// On any failure the message is returned as it stood at that point, with placeholders
			// left unreplaced.
			LogUtils.logException(e);
		}

		return message;
	}

	public void formatDocument(Document doc, InteractionNode node) {
		int length = doc.getLength();
		Segment segment = new Segment();
		segment.setPartialReturn(true);
		try {
			doc.getText(0, length, segment);
			Matcher matcher = FIELD_PATTERN.matcher(segment.toString());
			List<FieldLocation> fieldLocations = new ArrayList<FieldLocation>();
			List<String> fieldNames = new ArrayList<String>();

			// All matches are collected before any edit, because replacing text would invalidate
			// the matcher over the original snapshot.
			while (matcher.find()) {
				MatchResult matchResult = matcher.toMatchResult();
				fieldLocations.add(FieldLocation.createFieldLocation(doc, matchResult));
				fieldNames.add(matchResult.group(1));
			}

			for (int i = 0; i < fieldNames.size(); i++) {
				FieldLocation floc = fieldLocations.get(i);
				String fieldName = fieldNames.get(i);
				int startOffset = floc.getStartOffset();
				int fieldLength = floc.getEndOffset() - startOffset;

				AttributeSet attrs = null;
				if (doc instanceof StyledDocument) {
					// could return null but thats fine
					attrs = ((StyledDocument) doc).getCharacterElement(startOffset).getAttributes();
				}
				doc.remove(startOffset, fieldLength);
				// For the standard kits' documents, a null value inserts nothing, so an unresolved
				// placeholder is simply removed.
				doc.insertString(startOffset, getText(fieldName, node), attrs);
			}

		} catch (BadLocationException e) {
			LogUtils.logException(e);
		}
	}
}
