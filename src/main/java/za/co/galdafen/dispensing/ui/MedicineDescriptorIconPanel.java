/*
 * An IconPanel bound to MedicineDescriptorViewModel items and built with the given background and
 * foreground colours.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.Color;

import za.co.galdafen.oaf.components.IconPanel;

public class MedicineDescriptorIconPanel extends IconPanel<MedicineDescriptorViewModel> {

	public MedicineDescriptorIconPanel(final Color background, final Color foreground) {
		super(background, foreground);
	}

}
