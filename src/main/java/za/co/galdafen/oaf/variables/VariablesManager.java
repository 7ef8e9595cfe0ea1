/*
 * Narrows the generic variable manager to interaction nodes and adds provider lookup by class name
 * and formatting of Swing text documents.
 */
package za.co.galdafen.oaf.variables;

import javax.swing.text.Document;

import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.services.variables.VariableManager;

public interface VariablesManager extends
		VariableManager<InteractionNode> {

	/**
	 * Returns this package's node-specific provider type rather than the generic service
	 * interface.
	 */
	VariableProvider getVariableProvider(String className);

	void formatDocument(Document document, InteractionNode value);

}
