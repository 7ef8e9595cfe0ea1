package za.co.galdafen.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * A colour scheme of the look and feel. The colours are published under the UIManager keys the
 * application reads: primary, secondary, tertiary, primaryText, secondaryText, background, focus
 * and cellShading.
 */
public class MesTheme {
	/**
	 * The first entry is the theme in force at start-up.
	 */
	private static final MesTheme[] DEFAULT_THEMES = {
			new MesTheme("Blue", new Color(0x4A6EA9), new Color(0xC8D7EE), new Color(0x7D9CCF), Color.WHITE, //$NON-NLS-1$
					new Color(0x1C3560), new Color(0xEEF2F8), new Color(0xF5A623), new Color(0xDCE6F5)),
			new MesTheme("Green", new Color(0x4C8A4C), new Color(0xCDE5C8), new Color(0x82B47C), Color.WHITE, //$NON-NLS-1$
					new Color(0x1F4A1F), new Color(0xF0F6EE), new Color(0xF5A623), new Color(0xE0EEDC)),
			new MesTheme("Silver", new Color(0x6E7681), new Color(0xDADDE1), new Color(0x9AA1AA), Color.WHITE, //$NON-NLS-1$
					new Color(0x2E3338), new Color(0xF2F3F5), new Color(0x3D7DD8), new Color(0xE6E8EB)),
			new MesTheme("Burgundy", new Color(0x8A3A48), new Color(0xEBCFD3), new Color(0xB46E7A), Color.WHITE, //$NON-NLS-1$
					new Color(0x4A1520), new Color(0xF8F0F1), new Color(0xF5A623), new Color(0xF2E0E3)) };

	/**
	 * One theme for the whole application, changed only by applyTheme and read without locking.
	 */
	private static MesTheme currentTheme = DEFAULT_THEMES[0];

	private final String name;
	private final Color primary;
	private final Color secondary;
	private final Color tertiary;
	private final Color primaryText;
	private final Color secondaryText;
	private final Color background;
	private final Color focus;
	private final Color cellShading;

	public MesTheme(String name, Color primary, Color secondary, Color tertiary, Color primaryText,
			Color secondaryText, Color background, Color focus, Color cellShading) {
		this.name = name;
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.background = background;
		this.focus = focus;
		this.cellShading = cellShading;
	}

	/**
	 * The themes offered to the user; the first is the one in force until another is applied.
	 */
	public static MesTheme[] getDefaultThemes() {
		// A copy, so callers cannot reorder the shared array; the themes themselves are shared.
		return DEFAULT_THEMES.clone();
	}

	public static MesTheme getCurrentTheme() {
		return currentTheme;
	}

	public String getName() {
		return name;
	}

	public Color getPrimaryColor() {
		return primary;
	}

	/**
	 * Puts this theme's colours into the defaults given.
	 */
	void putDefaults(UIDefaults table) {
		// ColorUIResource marks these as look and feel values, so an update replaces them but
		// leaves colours the application set itself.
		table.put("primary", new ColorUIResource(primary)); //$NON-NLS-1$
		table.put("secondary", new ColorUIResource(secondary)); //$NON-NLS-1$
		table.put("tertiary", new ColorUIResource(tertiary)); //$NON-NLS-1$
		table.put("primaryText", new ColorUIResource(primaryText)); //$NON-NLS-1$
		table.put("secondaryText", new ColorUIResource(secondaryText)); //$NON-NLS-1$
		table.put("background", new ColorUIResource(background)); //$NON-NLS-1$
		table.put("focus", new ColorUIResource(focus)); //$NON-NLS-1$
		table.put("cellShading", new ColorUIResource(cellShading)); //$NON-NLS-1$
		// Task pane titles follow the primary text colour.
		table.put("TaskPane.titleForeground", new ColorUIResource(primaryText)); //$NON-NLS-1$
	}

	/**
	 * Makes this the current theme and repaints the given window (or the window holding the given
	 * component) and every window it owns in the new colours.
	 */
	public void applyTheme(Component component) {
		// Set first, so a later reinstall of the look and feel, through initComponentDefaults,
		// picks this theme.
		currentTheme = this;
		// Under MesLookAndFeel the colours go into its defaults. Otherwise they go into the
		// UIManager defaults, which override any look and feel's.
		if (UIManager.getLookAndFeel() instanceof MesLookAndFeel) {
			putDefaults(UIManager.getLookAndFeelDefaults());
		} else {
			putDefaults(UIManager.getDefaults());
		}
		// With a null component the defaults change but nothing is repainted.
		if (component != null) {
			Window window = component instanceof Window ? (Window) component : SwingUtilities
					.getWindowAncestor(component);
			if (window != null) {
				update(window);
			} else {
				// A component outside any window has only its own tree updated.
				SwingUtilities.updateComponentTreeUI(component);
			}
		}
	}

	private static void update(Window window) {
		SwingUtilities.updateComponentTreeUI(window);
		window.repaint();
		// Recurses into owned windows, so dialogs and their own dialogs follow too.
		for (Window owned : window.getOwnedWindows())
			update(owned);
	}

	@Override
	public String toString() {
		return name;
	}
}
