/*
 * Declares lookups of named variables as typed values, text, labels, descriptions and formats,
 * optionally evaluated against a context dictionary.
 */
package za.co.galdafen.services.variables;

import java.util.Dictionary;

public interface VariableManager<T extends Dictionary<? extends Object, Object>>
{
	<TT> TT getValue(String variableName);
	<TT> TT getValue(String variableName, T context);
	String getText(String variableName);
	String getText(String variableName, T context);
	String getText(String variableName, T context, String format);
	Class<?> getValueClass(String variableName);
	String getLabel(String variableName);
	String getDescription(String variableName);
	String getFormat(String variableName);
	
	void setFormat(String variableName, String format);
	
	VariableProvider<T> getVariableProvider(String variableName);

	String formatMessage(String message, T context);
}
