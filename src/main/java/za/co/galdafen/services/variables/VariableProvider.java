/*
 * Declares per-key access to variable values, text, labels, descriptions and format patterns, with
 * optional extra variables supplied as a dictionary.
 */
package za.co.galdafen.services.variables;

import java.util.Dictionary;

public interface VariableProvider<T extends Dictionary<? extends Object, Object>>
{
	void setView(String view);
	
	String getLabel(String key);
	<TT> TT getValue(String key);
	<TT> Class<TT> getValueClass(String key);
	String getText(String key);
	String getFormatPattern(String key);
	String getDescription(String key);

	void setFormat(String key, String format);

	<TT> TT getValue(String key, T additionalVariables);

	String getText(String key, T additionalVariables);

	String getText(String key, T additionalVariables, String format);
}
