/*
 * Stacks a scheme information panel above an option information panel and keeps the two in step.
 * setOption shows the option and derives the scheme from its plan, while setScheme shows a scheme
 * and clears the option.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.ui.TitledBorder;

public class FullOptionInfoPanel extends JPanel {

    private SchemeInfoPanel schemeInfoPanel;
    private OptionInfoPanel optionInfoPanel;

    public FullOptionInfoPanel () {
        super ();
        initialize ();
    }

    private void initialize () {
        this.setLayout (new BorderLayout (2, 2));
        // Calling the getters here creates both sub-panels, which setScheme and setOption then use
        // through their fields directly.
        add (getSchemeInfoPanel (), BorderLayout.NORTH);
        add (getOptionInfoPanel (), BorderLayout.CENTER);
    }

    public void setScheme (Scheme s) {
        schemeInfoPanel.setScheme (s);
        optionInfoPanel.setOption (null);
    }

    public void setOption (Option opt) {
        optionInfoPanel.setOption (opt);
        // A null option clears the scheme too; otherwise the option's plan must be set, since its
        // scheme is read without a check.
        schemeInfoPanel.setScheme (opt == null ? null : opt.getPlan ().getScheme ());
    }

    /**
     * Gets the optionInfoPanel
     *
     * @return Returns a OptionInfoPanel
     */
    public OptionInfoPanel getOptionInfoPanel () {
        // Created on the first call with a titled border plus a 3 pixel inner margin; later calls
        // return the same panel.
        if (optionInfoPanel == null) {
            optionInfoPanel = new OptionInfoPanel ();
            optionInfoPanel.setBorder (new CompoundBorder (
                    new TitledBorder ("Option Information"),
                    BorderFactory.createEmptyBorder (3, 3, 3, 3))
            );
        }
        return this.optionInfoPanel;
    }

    /**
     * Gets the schemeInfoPanel.
     *
     * @return Returns a SchemeInfoPanel
     */
    public SchemeInfoPanel getSchemeInfoPanel () {
        if (schemeInfoPanel == null) {
            schemeInfoPanel = new SchemeInfoPanel ();
            schemeInfoPanel.setBorder (new CompoundBorder (
                    new TitledBorder ("Scheme Information"),
                    BorderFactory.createEmptyBorder (3, 3, 3, 3))
            );
        }
        return this.schemeInfoPanel;
    }
}
