/*
 * Turns a dispensing instruction into label text. It first expands abbreviations for the given
 * language, then swaps the {TYPE} and {VERB} tags for the medicine's presentation description and
 * usage verb. When there is no script item or no medicine, the text is returned as given, without
 * expansion.
 */
package za.co.galdafen.dispensing.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.dispensing.AbbreviationExpander;
import za.co.galdafen.dispensing.ScriptItem;

public final class InstructionParser {

	private static final Pattern variablePattern = Pattern.compile("\\{(.*?)\\}");
	/**
	 * Parse the String and replace any tags that are found.
	 */
	public static String parseInstructions(String fullText, ScriptItem scriptItem, String language)
	{
		// Answer simple case first.
		if (scriptItem == null || scriptItem.getMedicine() == null)
			return fullText;
		
		// "AFRIKAANS" selects decode mode 1, and any other language, including null, selects mode
		// 0.
		String text = new AbbreviationExpander(fullText, language).decode("AFRIKAANS".equals(language) ? 1 : 0);

		Matcher matcher = variablePattern.matcher(text);
		StringBuffer buffer = new StringBuffer();
		// Braced tags other than TYPE and VERB are not replaced. They stay in the output as
		// written, copied by the next appendReplacement or by appendTail.
		while (matcher.find()) {
			if (matcher.groupCount() > 0) {
				String variable = matcher.group(1);
				if (variable.equals("TYPE")) {
					matcher.appendReplacement(buffer, scriptItem.getMedicine().getPresentationDescription());
				}
				if (variable.equals("VERB")) {
					matcher.appendReplacement(buffer, scriptItem.getMedicine().getUsageVerb());
				}
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
