package za.co.galdafen.oaf.components;

/**
 * A numbered choice of an {@link EnumComboModel}; the combo box shows its description.
 */
public class EnumValue {
	/**
	 * The key and the description are fixed at construction. equals is not overridden, so two
	 * values with the same key are different objects.
	 */
	private final int key;
	private final String description;

	public EnumValue(int key, String description) {
		this.key = key;
		this.description = description;
	}

	public int getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
