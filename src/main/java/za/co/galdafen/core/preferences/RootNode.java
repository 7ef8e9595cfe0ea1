/*
 * Abstract base for root nodes that adds only constructors to SpecialNode, so roots also always
 * try to load their values.
 */
package za.co.galdafen.core.preferences;

/*package*/abstract class RootNode extends SpecialNode {

	public RootNode(final Preferences parentNode, final String name, final String nodeType) {
		super(parentNode, name, nodeType);
	}

	public RootNode(final String name, final String nodeType) {
		super(name, nodeType);
	}

}
