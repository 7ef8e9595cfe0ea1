package za.co.galdafen.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Combo box delegate of the look and feel (Metal's painting).
 */
public class MesComboBoxUI extends MetalComboBoxUI {

	public MesComboBoxUI() {
		super();
	}

	/**
	 * Called by reflection through the ComboBoxUI default; each call makes a new delegate.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new MesComboBoxUI();
	}
}
