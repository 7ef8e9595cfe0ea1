/*
 * Builds a small button whose face is an icon and whose tooltip joins the action's short
 * description with its accelerator. When the action has no small icon, an 18×16 translucent image
 * is drawn from the accelerator keystroke. The key label is centred in a 10-point font, with tiny
 * tags for ctrl and alt along the bottom edge and shift along the top. Both fonts are created on
 * first use and shared by every instance through static fields. The button never takes keyboard
 * focus.
 */
package za.co.galdafen.oaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import za.co.galdafen.plaf.ImageUtils;

class MesQuickKeyButton extends JButton implements SwingConstants {

	public MesQuickKeyButton(Action a) {
		// super(a) already runs configurePropertiesFromAction below, so the icon and tooltip are
		// set before focus is turned off.
		super(a);
		setFocusable(false);
	}

	private static int WIDTH = 18;
	private static int HEIGHT = 16;
	private static int FONT_SIZE = 10;
	/**
	 * Both fonts are created lazily by the getters below and then reused by every instance; Arial
	 * is requested by name.
	 */
	private static Font font = null;
	private static Font tinyFont = null;

	/**
	 * Replaces JButton's own copying of action properties, so the action name never becomes button
	 * text and the face is the icon alone. The disabled icon is a translucent copy. When the
	 * action has neither an icon nor an accelerator, the button has no icon at all.
	 */
	@Override
	protected void configurePropertiesFromAction(Action a) {
		KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
		Icon icon = (Icon) a.getValue(Action.SMALL_ICON);
		if (icon == null) {
			icon = createIconFromKeyStroke(ks);
		}
		setIcon(icon);
		setDisabledIcon(icon == null ? null : ImageUtils.createTranslucentIcon(icon));
		setToolTipText(createTooltipFromAction(a));
		setEnabled(a.isEnabled());
	}

	/**
	 * Utility method to get a tooltip text which includes the short
	 * description plus the name of the accelerator key if one is in the action.
	 */
	private String createTooltipFromAction(Action a) {

		String shortDescription = (String) a.getValue(Action.SHORT_DESCRIPTION);
		KeyStroke keyStroke = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);

		// Description and accelerator always sit on separate lines, so an action without an
		// accelerator still shows an empty pair of brackets under its description.
		return String
				.format("<html><body align=\"right\">%s<br>[%s]</body></html>", shortDescription == null ? "" : shortDescription, keyStroke == null ? "" : getAcceleratorText(keyStroke));
	}

	private String getAcceleratorText(KeyStroke a) {
		String s = "";
		if (a != null) {
			int modifiers = a.getModifiers();
			// Modifiers are joined to the key with a plus sign; with no modifiers only the key is
			// named, and a keystroke without a key code falls back to its typed character.
			if (modifiers > 0) {
				s = KeyEvent.getKeyModifiersText(modifiers) + "+";
			}
			int keyCode = a.getKeyCode();
			if (keyCode != 0) {
				s += KeyEvent.getKeyText(keyCode);
			} else {
				s += a.getKeyChar();
			}
		}
		return s;
	}

	private Icon createIconFromKeyStroke(KeyStroke a) {
		if (a == null) {
			return null;
		}
		BufferedImage bi = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.createCompatibleImage(WIDTH, HEIGHT, Transparency.TRANSLUCENT);

		Graphics2D g = bi.createGraphics();
		boolean ctrl = (((a.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0) ? true : false);
		boolean alt = (((a.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0) ? true : false);
		boolean shift = (((a.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0) ? true : false);

		// Key-typed keystrokes carry an undefined key code, so their character is drawn instead of
		// a key name.
		String keyText = a.getKeyCode() == KeyEvent.VK_UNDEFINED ? Character.toString(a.getKeyChar()) : KeyEvent.getKeyText(a.getKeyCode());
		// Labels of up to four characters are drawn whole; a longer one, say six characters, is
		// cut to its first two so it fits the 18-pixel width.
		if (keyText.length() > 4) // trim if we need to
		{
			keyText = keyText.substring(0, 2);
		}

		// Setup rendering hints
		RenderingHints desktopHints = (RenderingHints) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null) {
			g.addRenderingHints(desktopHints);
		}

		g.setFont(getStandardFont());
		FontMetrics fm = g.getFontMetrics(getStandardFont());
		g.setColor(Color.BLACK);
		// x centres the label in the 18-pixel width; the baseline sits at 8 + ascent/2 − 2, e.g.
		// 10 for an ascent of 9.
		g.drawString(keyText, (WIDTH - fm.stringWidth(keyText)) / 2, (HEIGHT / 2) + (fm.getAscent() / 2) - 2);

		g.setFont(getTinyFont());
		FontMetrics tm = g.getFontMetrics();
		// With both ctrl and alt, "ctl" sits at the left edge and "alt" at the right edge, both on
		// the bottom baseline; with only one of them, that tag is centred.
		if (ctrl) {
			g.drawString("ctl", alt ? 0 : (WIDTH - tm.stringWidth("ctl")) / 2, HEIGHT);
		}

		if (alt) {
			g.drawString("alt", ctrl ? (WIDTH - tm.stringWidth("alt")) : (WIDTH - tm.stringWidth("alt")) / 2, HEIGHT);
		}

		if (shift) {
			// The shift tag goes at the top, its baseline two pixels above its own ascent, so it
			// stays clear of the bottom tags.
			g.drawString("shift", (WIDTH - tm.stringWidth("shift")) / 2, tm.getAscent() - 2);
		}

		g.dispose();
		bi.flush();
		return new ImageIcon(bi);
	}

	private Font getStandardFont() {
		if (font == null) {
			font = new Font("Arial", Font.PLAIN, FONT_SIZE);
		}
		return font;
	}

	private Font getTinyFont() {
		if (tinyFont == null) {
			tinyFont = new Font("Arial", Font.PLAIN, 7);
		}
		return tinyFont;
	}
}
