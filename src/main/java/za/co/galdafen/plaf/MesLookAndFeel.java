package za.co.galdafen.plaf;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The application's look and feel: Metal with the colours of the current {@link MesTheme} and the
 * application's own button, label, combo box and table header delegates.
 */
public class MesLookAndFeel extends MetalLookAndFeel {

	@Override
	public String getName() {
		return "Mes"; //$NON-NLS-1$
	}

	@Override
	public String getID() {
		return "Mes"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return "The application's look and feel, based on Metal"; //$NON-NLS-1$
	}

	@Override
	public boolean isNativeLookAndFeel() {
		return false;
	}

	@Override
	public boolean isSupportedLookAndFeel() {
		return true;
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		// Metal's defaults go in first so these four entries replace its delegates.
		super.initClassDefaults(table);
		String pkg = "za.co.galdafen.plaf."; //$NON-NLS-1$
		// The values are class names; UIDefaults loads each class and calls its static createUI.
		table.putDefaults(new Object[] { "ButtonUI", pkg + "MesButtonUI", //$NON-NLS-1$ //$NON-NLS-2$
				"LabelUI", pkg + "MesLabelUI", //$NON-NLS-1$ //$NON-NLS-2$
				"ComboBoxUI", pkg + "MesComboBoxUI", //$NON-NLS-1$ //$NON-NLS-2$
				"TableHeaderUI", pkg + "MesTableHeaderUI" }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		// Theme colours are put after Metal's, so they win for the same keys.
		MesTheme.getCurrentTheme().putDefaults(table);
		// When Label.font is missing, a 12 point Dialog font stands in for deriving the bold
		// fonts.
		Font labelFont = table.getFont("Label.font"); //$NON-NLS-1$
		if (labelFont == null)
			labelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
		// A FontUIResource, so components are given a new font when the look and feel changes.
		table.put("boldFont", new FontUIResource(labelFont.deriveFont(Font.BOLD))); //$NON-NLS-1$
		table.put("TaskPane.titleFont", new FontUIResource(labelFont.deriveFont(Font.BOLD))); //$NON-NLS-1$
	}

	@Override
	public UIDefaults getDefaults() {
		UIDefaults table = super.getDefaults();
		// An image icon, not the Metal theme's painted one (put after the component defaults): the
		// alert panels fade it (AlerterPanel)
		table.put("InternalFrame.closeIcon", new ImageIcon(MesLookAndFeel.class.getResource("images/close.png"))); //$NON-NLS-1$ //$NON-NLS-2$
		return table;
	}
}
