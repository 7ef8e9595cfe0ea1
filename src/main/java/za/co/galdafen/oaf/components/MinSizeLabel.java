/*
 * Label whose UI is a MinSizeLabelUI given a stored dimension; the dimension is passed again each
 * time the look and feel replaces the UI.
 */
package za.co.galdafen.oaf.components;

import java.awt.Dimension;

import javax.swing.JLabel;

import za.co.galdafen.utils.Copyright;

@Copyright("2007 Sample Vendor Ltd. All rights reserved")
public class MinSizeLabel extends JLabel {
	private Dimension minimumPreferredSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);

	public MinSizeLabel(Dimension d) {
		// The superclass constructor calls updateUI before this class's fields are set, so once
		// stored the dimension is pushed to the installed UI again.
		super();
		this.minimumPreferredSize = new Dimension(d);
		((MinSizeLabelUI) getUI()).setMinimumSize(minimumPreferredSize);
	}

	public MinSizeLabel(int width, int height) {
		super();
		this.minimumPreferredSize = new Dimension(width, height);
		((MinSizeLabelUI) getUI()).setMinimumSize(minimumPreferredSize);
	}

	@Override
	public void updateUI() {
		setUI(new MinSizeLabelUI(minimumPreferredSize));
	}
}
