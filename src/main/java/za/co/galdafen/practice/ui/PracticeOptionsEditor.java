/*
 * Interface for a practice options editor: its Swing component, plus refresh and commit
 * operations.
 */
package za.co.galdafen.practice.ui;

import javax.swing.JComponent;

public interface PracticeOptionsEditor {
    JComponent getComponent();
    void refresh();
    void commit();
}
