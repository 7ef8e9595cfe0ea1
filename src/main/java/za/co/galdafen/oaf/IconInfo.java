package za.co.galdafen.oaf;

import javax.swing.Icon;

/**
 * An icon given by an {@link IconProvider}, with the id that orders it among the others.
 */
public class IconInfo {
	/**
	 * No ordering is done here; the id is stored as given and may stay null until set.
	 */
	private String id;
	private String name;
	private Icon icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
