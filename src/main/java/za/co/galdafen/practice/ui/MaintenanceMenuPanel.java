/*
 * Panel for the maintenance step's main area. It holds only a LogoLabel built from "mes.gif",
 * placed in the centre.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import za.co.galdafen.ui.LogoLabel;

public class MaintenanceMenuPanel extends JPanel {

    public MaintenanceMenuPanel() {
        super();
        setLayout(new BorderLayout());
        add(new LogoLabel("mes.gif"), BorderLayout.CENTER);
    }

}
