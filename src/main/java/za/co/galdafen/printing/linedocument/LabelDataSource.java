/*
 * Resolves the field names of a line document to text through the application's variable manager.
 * It uses the variable provider for the view meta key and the interaction node given at
 * construction. It offers a single record: next always reports no further rows and reset does
 * nothing.
 */
package za.co.galdafen.printing.linedocument;

import java.sql.SQLException;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.utils.validation.ValidationUtils;

public final class LabelDataSource implements LineDocumentDataSource {
	private VariablesManager variableManager = Application.getInstance().getManager(VariablesManager.class);

	private InteractionNode node;
	private String viewMetaKey;

	public LabelDataSource(InteractionNode node, String viewMetaKey) {
		this.node = node;
		this.viewMetaKey = viewMetaKey;
	}

	public Object getFieldValue(String s) throws SQLException {
		return getFieldValue(s, null);
	}

	public Object getFieldValue(String s, String format) {
		// A missing variable manager or a blank name gives null. Otherwise the name, which must be
		// at least four characters long, is stripped before lookup.
		if (variableManager != null && !ValidationUtils.isBlank(s)) {
			s = strip(s);
			return variableManager.getVariableProvider(viewMetaKey).getText(s, node, format);
		}
		return null;
	}

	public boolean next() {
		return false;
	}

	public void reset() {
	}

	// Removes the three leading characters and the trailing character of the variable reference.
	private String strip(String variable) {
		return variable.substring(3, variable.length() - 1);
	}
}
