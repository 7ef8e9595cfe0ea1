package za.co.galdafen.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.text.Document;

import za.co.galdafen.utils.Utils;

/**
 * A text field with a left aligned icon
 */
@SuppressWarnings("serial")
public class IconTextField extends JTextField {
	
	/** the property name */
	public static final String PROPERTYNAME_ICON = "icon";
	
	/** the icon */
	private Icon icon;
	
	public IconTextField() {
		initialize();
	}

	/**
	 * @param document
	 * @param text
	 * @param columns
	 */
	public IconTextField(Document document, String text, int columns) {
		super(document, text, columns);
		initialize();
	}

	/**
	 * @param columns
	 */
	public IconTextField(int columns) {
		super(columns);
		initialize();
	}

	/**
	 * @param text
	 * @param columns
	 */
	public IconTextField(String text, int columns) {
		super(text, columns);
		initialize();
	}

	/**
	 * @param text
	 */
	public IconTextField(String text) {
		super(text);
		initialize();
	}

	/**
	 * Sets up any required components
	 */
	private void initialize() {
		// The 18-pixel left margin leaves room for the icon painted at x = 2, so text never
		// overlaps it.
		setMargin(new Insets(0, 18, 0, 2));
	}

	/**
	 * Gets the icon
	 * @return the icon
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Sets the icon
	 * @param icon the icon to set
	 */
	public void setIcon(Icon icon) {
		// Listeners fire only on a real change; Utils.equals is used so null icons compare without
		// error.
		if (!Utils.equals(this.icon, icon)) {
			Icon oldIcon = this.icon;
			this.icon = icon;
			firePropertyChange(PROPERTYNAME_ICON, oldIcon, icon);
			// A new icon can change the layout and needs a repaint to show.
			revalidate();
			repaint();
		}
		this.icon = icon;
	}

	/**
	 * Paints the field and the icon vertically centred in the left margin
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (icon != null)
			icon.paintIcon(this, g, 2, (getHeight() - icon.getIconHeight()) / 2);
	}
}
