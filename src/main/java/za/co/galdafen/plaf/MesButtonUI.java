package za.co.galdafen.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * Button delegate of the look and feel (Metal's painting); one instance per button, so
 * subclasses may keep per-button state.
 */
public class MesButtonUI extends MetalButtonUI {

	public MesButtonUI() {
		super();
	}

	/**
	 * Swing calls this by reflection through the ButtonUI default; the component argument is
	 * unused.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new MesButtonUI();
	}
}
