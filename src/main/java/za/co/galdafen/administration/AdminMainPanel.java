/*
 * Main panel of the administration menu, filled entirely by one logo image.
 */
package za.co.galdafen.administration;

import java.awt.GridLayout;

import javax.swing.JPanel;

import za.co.galdafen.ui.LogoLabel;

/**
 * AdminMainPanel
 * 
 * 
 */
public class AdminMainPanel extends JPanel {

	public AdminMainPanel() {
		super();
		// A 1x1 grid stretches the logo over the whole panel.
		this.setLayout(new GridLayout(1, 1));
		LogoLabel image = new LogoLabel("mesdim.gif");
		add(image);
		
	}
}
