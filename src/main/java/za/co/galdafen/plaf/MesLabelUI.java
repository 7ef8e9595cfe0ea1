package za.co.galdafen.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLabelUI;

/**
 * Label delegate of the look and feel (Metal's painting); one instance per label, so subclasses
 * may keep per-label state.
 */
public class MesLabelUI extends MetalLabelUI {

	public MesLabelUI() {
		super();
	}

	/**
	 * Called by reflection through the LabelUI default; each label gets a new delegate.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new MesLabelUI();
	}
}
