package za.co.galdafen.ui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

import za.co.galdafen.plaf.MesGraphicsUtils;

/**
 * Title label to display on dialogs.
 */
public class TitleLabel extends JLabel {

    public static final int HIGHLIGHT_DIM = 0;

    public static final int HIGHLIGHT_NORMAL = 1;

    public static final int HIGHLIGHT_BRIGHT = 2;

    private int highlight = HIGHLIGHT_NORMAL;

    /**
     * Creates a title label instance with the specified text, image, and
     * horizontal alignment.
     * 
     * @param text
     *            The text to be displayed by the label.
     * @param icon
     *            The image to be displayed by the label.
     * @param horizontalAlignment
     *            One of the following constants defined in SwingConstants: LEFT
     *            , CENTER , RIGHT , LEADING or TRAILING.
     */
    public TitleLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        init();
    }

    /**
     * Creates a title label instance with the specified text and horizontal
     * alignment.
     * 
     * @param text
     *            The text to be displayed by the label.
     * @param horizontalAlignment
     *            One of the following constants defined in SwingConstants: LEFT
     *            , CENTER , RIGHT , LEADING or TRAILING.
     */
    public TitleLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        init();
    }

    /**
     * Creates a title label instance with the specified text.
     * 
     * @param text
     *            The text to be displayed by the label.
     */
    public TitleLabel(String text) {
        super(text);
        init();
    }

    /**
     * Creates a title label instance with the specified image and horizontal
     * alignment.
     * 
     * @param image
     *            The image to be displayed by the label.
     * @param horizontalAlignment
     *            One of the following constants defined in SwingConstants: LEFT
     *            , CENTER , RIGHT , LEADING or TRAILING.
     */
    public TitleLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        init();
    }

    /**
     * Creates a title label instance with the specified image.
     * 
     * @param image
     *            The image to be displayed by the label.
     */
    public TitleLabel(Icon image) {
        super(image);
        init();
    }

    /**
     * Creates a title label instance with no image and with an empty string for
     * the title. The label is centered vertically in its display area. The
     * label's contents, once set, will be displayed on the leading edge of the
     * label's display area.
     */
    public TitleLabel() {
        init();
    }

    /**
     * Common initialisation; applies the predefined font settings for the label.
     */
    private void init() {
        // Fonts and colours come from the look and feel, so they follow the current theme.
        setFont(UIManager.getFont("InternalFrame.titleFont"));
        setForeground(UIManager.getColor("secondaryText"));
        // Called from every constructor, so the background always matches the highlight level.
        setHighlightColor();
    }

    /**
     * Gets the level of highlight for the title.
     * 
     * @return The level of highlight.
     */
    public int getHighlight() {
        return highlight;
    }

    /**
     * Sets the level of highlight for the title.
     * 
     * @param highlight
     *            The level of highlight to set.
     */
    public void setHighlight(int highlight) {
        this.highlight = highlight;
        setHighlightColor();
    }

    /**
     * Sets the highlight color based on the defined highlight levels (for
     * 'secondary' and 'red' titles).
     */
    protected void setHighlightColor() {
        // Any value other than the three constants leaves the background as it was.
        switch (highlight) {
        case HIGHLIGHT_DIM:
            setHighlightColor(MesGraphicsUtils.getDimBackground());
            break;
        case HIGHLIGHT_NORMAL:
            setHighlightColor(UIManager.getColor("secondary"));
            break;
        case HIGHLIGHT_BRIGHT:
            setHighlightColor(Color.RED);
            break;
        }
    }

    /**
     * Sets the color of the highlight.
     * 
     * @param highlightColor
     *            The highlight color to set.
     */
    public void setHighlightColor(Color highlightColor) {
        // The highlight is drawn as the background, which only shows if the label is opaque.
        setBackground(highlightColor);
    }

}
