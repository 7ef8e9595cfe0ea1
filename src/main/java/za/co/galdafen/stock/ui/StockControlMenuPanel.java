package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import za.co.galdafen.ui.LogoLabel;

/**
 * Stock Control Menu Pane - shows the logo.
 */
public class StockControlMenuPanel extends JPanel {

	/**
	 * Shows only the logo, centred.
	 */
	public StockControlMenuPanel() {
		this.setLayout(new BorderLayout());
		this.add(new LogoLabel("mes.gif"), BorderLayout.CENTER);
	}
}
