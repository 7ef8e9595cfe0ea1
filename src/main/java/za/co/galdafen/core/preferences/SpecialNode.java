/*
 * Preference node that always tries to load its values, whatever its id; subclasses build their
 * children in loadChildren.
 */
package za.co.galdafen.core.preferences;

class SpecialNode extends Preferences {

	public SpecialNode(final Preferences parentNode, final String name, final String nodeType) {
		super(parentNode, name, nodeType);
	}

	public SpecialNode(final String name, final String nodeType) {
		super(name, nodeType);
	}

	protected boolean shouldLoadValues() {
		return true;
	}

}
