/*
 * Adds three highlight levels to the Swing constants: dim 0, normal 1 and bright 2.
 */
package za.co.galdafen.ui;

import javax.swing.SwingConstants;

public interface MesUIConstants extends SwingConstants {
    
    public final static int HIGHLIGHT_DIM = 0;
    public static final int HIGHLIGHT_NORMAL = 1;
    public static final int HIGHLIGHT_BRIGHT = 2;
}
