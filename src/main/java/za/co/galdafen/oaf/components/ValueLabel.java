/*
 * Draws a label whose background and text colour come from a highlight level rather than the
 * stored colours, using a custom UI delegate installed at construction and on each updateUI.
 * ValueLabel.getBackground asks the delegate for the level's background, so the border, the fill
 * and the disabled text colour all follow the level. The delegate lays out text and icon through
 * SwingUtilities.layoutCompoundLabel into static rectangles shared by every instance, and paint
 * and getBaseline call layout first and then read those rectangles. Changes to text, font or
 * foreground rebuild the HTML renderer, and a column count sets the preferred width from a fixed
 * number of 'm' characters.
 */
package za.co.galdafen.oaf.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.plaf.MesUtils;

/**
 * Defines a label which is intended to show some value of some description.
 *
 */
public class ValueLabel extends JLabel {

  /**
   * Highlight levels; any value other than DIM, NORMAL or BRIGHT, NONE included, falls to the
   * default Label colours.
   */
  public static final int HIGHLIGHT_NONE = -1;
  public static final int HIGHLIGHT_DIM = 0;
  public static final int HIGHLIGHT_NORMAL = 1;
  public static final int HIGHLIGHT_BRIGHT = 2;

  /**
   * The delegate has no instance fields; layout results live in static rectangles, so they hold
   * only until the next layout call on any label.
   */
  private static final class ValueLabelUI extends ComponentUI
      implements PropertyChangeListener {

    private static final Color HILITE = new Color(205, 16, 0);
    private static final Rectangle EMPTY_RECTANGLE = new Rectangle(0, 0, 0, 0);
    public static final int PADDING = 2;
    /**
     * Scratch rectangles for getPreferredSize, reset before each use.
     */
    private static final Rectangle iconR = new Rectangle(EMPTY_RECTANGLE);
    private static final Rectangle viewR = new Rectangle(EMPTY_RECTANGLE);
    private static final Rectangle textR = new Rectangle(EMPTY_RECTANGLE);
    private static final Insets viewInsets = new Insets(0, 0, 0, 0);
    /**
     * Filled by layout and read by paint and getBaseline straight afterwards.
     */
    private static final Rectangle paintIconR = new Rectangle();
    private static final Rectangle paintViewR = new Rectangle();
    private static final Rectangle paintTextR = new Rectangle();
    private static final Insets paintViewInsets = new Insets(0, 0, 0, 0);

    public static ComponentUI createUI(final JComponent c) {
      return new ValueLabelUI();
    }

    public ValueLabelUI() {
      super();
    }

    @Override
    public void installUI(final JComponent c) {
      // Defaults go in before the renderer is built, so the HTML view picks up the installed font
      // and colour.
      installDefaults((ValueLabel) c);
      installComponents((ValueLabel) c);
      c.addPropertyChangeListener(this);
    }

    protected void installComponents(final ValueLabel c) {
      BasicHTML.updateRenderer(c, c.getText());
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      final String name = evt.getPropertyName();
      // Only these properties change how the HTML view renders; other events leave it as it is.
      if (name.equals("text")
          || name.equals("font") || name.equals("foreground")) {

        // Rebuild the HTML renderer for the changed text, font or colour.
        final ValueLabel b = (ValueLabel) evt.getSource();
        BasicHTML.updateRenderer(b, b.getText());
      }
    }

    protected void installDefaults(final ValueLabel c) {

      final Font font = c.getFont();

      // A UIResource value came from the look and feel and may be replaced, while a font or colour
      // set by code is kept.
      if ((font == null) || (font instanceof UIResource)) {
        c.setFont(UIManager.getFont("Label.font"));
      }

      final Color color = c.getForeground();

      if ((color == null) || (color instanceof UIResource)) {
        // Disabled labels take the background lightened by 0.1 as their text colour, so the text
        // reads as faded on the highlight colour.
        final Color fg =
            c.isEnabled() ? getHighlightForeground(c.getHighlight())
                : MesGraphicsUtils.lighten(c.getBackground(), 0.1f);
        c.setForeground(new ColorUIResource(fg));
      }
    }

    @Override
    public void paint(final Graphics g, final JComponent c) {

      final ValueLabel label = (ValueLabel) c;
      final String text = label.getText();
      final Icon icon = (label.isEnabled()) ? label.getIcon() :
          label.getDisabledIcon();

      final FontMetrics fm = MesUtils.getFontMetrics(label, g);
      // Must run before the fill below, which reads the paintViewR.height set here.
      final String clippedText = layout(label, fm, c.getWidth(), c.getHeight());

      Color bg;
      Color fg;

      if (label.isEnabled()) {
        bg = label.getBackground();
        fg = getHighlightForeground(label.getHighlight());
      } else {
        bg = label.getBackground();
        fg = MesGraphicsUtils.lighten(bg, 0.1f);
      }

      g.setColor(bg);
      final Insets insets = label.getInsets(paintViewInsets);
      // The fill spans the width inside the insets but only the view height; for example, width
      // 100 with insets of 1 gives a 98-pixel strip starting at x 1.
      g.fillRect(insets.left, insets.top,
          c.getWidth() - (insets.left + insets.right), paintViewR.height);
      if (icon != null) {
        icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
      }

      g.setColor(fg);
      // Storing the drawn colour as a UIResource leaves installDefaults free to replace it, and a
      // change of colour fires a foreground event that rebuilds the HTML view.
      label.setForeground(new ColorUIResource(fg));

      if (text != null) {
        // An HTML view installed by BasicHTML paints into the whole text rectangle; plain text is
        // drawn clipped, with its baseline one ascent below the rectangle top.
        final View v = (View) c.getClientProperty("html");
        if (v != null) {
          v.paint(g, paintTextR);
        } else {
          MesUtils.drawString(label, g, clippedText, paintTextR.x,
              paintTextR.y + fm.getAscent());
        }
      }
    }

    private String layout(final ValueLabel label, final FontMetrics fm,
        final int width, final int height) {
      final Insets insets = label.getInsets(paintViewInsets);
      final String text = label.getText();

      // PADDING is taken off both sides, so with insets of 1 on each side and width 100 the view
      // starts at x 3 and is 94 wide.
      paintViewR.x = insets.left + PADDING;
      paintViewR.y = insets.top;

      paintViewR.width =
          width - (insets.left + insets.right) - (PADDING + PADDING);
      paintViewR.height = height - (insets.top + insets.bottom);

      // The output rectangles are reset because layoutCompoundLabel writes into them.
      paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
      paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

      final String clippedText = layoutCL(label, fm, text, label.getIcon(),
          paintViewR, paintTextR, paintIconR);

      return clippedText;
    }

    @Override
    public Dimension getPreferredSize(final JComponent c) {

      final ValueLabel label = (ValueLabel) c;
      final String text = label.getText();

      final Icon icon = (label.isEnabled()) ? label.getIcon() :
          label.getDisabledIcon();

      final Insets insets = label.getInsets(viewInsets);

      final Font font = label.getFont();
      final int dx = insets.left + insets.right + (PADDING * 2);
      final int dy = insets.top + insets.bottom;

      // Icon-only labels skip text layout and size to the icon plus insets and padding.
      if (((text == null) || (text.length() == 0)) && (icon != null)) {
        return new Dimension(icon.getIconWidth() + dx,
            icon.getIconHeight() + dy);
      } else if (font == null) {
        return new Dimension(dx, dy);
      } else {

        final FontMetrics fm = label.getFontMetrics(font);
        iconR.x = iconR.y = iconR.width = iconR.height = 0;
        textR.x = textR.y = textR.width = textR.height = 0;
        // The origin is offset by dx and dy, but only the spreads x2 - x1 and y2 - y1 are kept, so
        // the offset cancels and dx and dy are added once at the end.
        viewR.x = dx;
        viewR.y = dy;
        // A very large view lets text and icon lay out at natural size without clipping.
        viewR.width = viewR.height = Short.MAX_VALUE;

        layoutCL(label, fm, text, icon, viewR, textR, iconR);

        final int cols = label.getColumns();
        // A positive column count fixes the width at that many 'm' widths, for example 5 columns
        // at 8 pixels give 40 whatever the text; otherwise the laid-out text width is used.
        final int cw = cols > 0 ? (fm.charWidth('m') * cols) : textR.width;
        final int totalWidth = textR.x + cw;
        // The height is at least one font line, so empty text still reserves a line.
        final int totalHeight = textR.y + Math.max(textR.height, fm.getHeight());
        final int x1 = Math.min(iconR.x, textR.x);
        final int x2 = Math.max(iconR.x + iconR.width, totalWidth);
        final int y1 = Math.min(iconR.y, textR.y);
        final int y2 = Math.max(iconR.y + iconR.height, totalHeight);
        final Dimension rd = new Dimension(x2 - x1, y2 - y1);
        rd.width += dx;
        rd.height += dy;
        return rd;
      }
    }

    protected String layoutCL(final ValueLabel label, final FontMetrics fontMetrics,
        final String text, final Icon icon, final Rectangle viewR,
        final Rectangle textR, final Rectangle iconR) {
      // Vertical text position 0 is SwingConstants.CENTER, and icon and text are 2 pixels apart;
      // the returned string is the text clipped to fit viewR.
      return SwingUtilities.layoutCompoundLabel(label, fontMetrics, text, icon,
          label.getVerticalAlignment(), label.getHorizontalAlignment(), 0,
          label.getHorizontalTextPosition(), viewR, iconR, textR, 2);
    }

    private final Color getHighlightForeground(final int highlight) {
      // DIM and NORMAL share the secondary text colour; only their backgrounds differ.
      switch (highlight) {
        case HIGHLIGHT_DIM:
            return UIManager.getColor("secondaryText");

        case HIGHLIGHT_NORMAL:
            return UIManager.getColor("secondaryText");

        case HIGHLIGHT_BRIGHT:
            return Color.WHITE;

        default:
            return UIManager.getColor("Label.foreground");
      }
   }

   protected Color getHighlightBackground(final int highlight) {
      switch (highlight) {
        case HIGHLIGHT_DIM:
            return MesGraphicsUtils.getDimBackground();

        case HIGHLIGHT_NORMAL:
            return UIManager.getColor("secondary");

        case HIGHLIGHT_BRIGHT:
            return HILITE;

        default:
            return UIManager.getColor("Label.background");
      }
   }

    @Override
    public int getBaseline(final JComponent c, final int width, final int height) {
        // The super call is kept for its argument checks on the component and the size.
        super.getBaseline(c, width, height);
        final ValueLabel label = (ValueLabel)c;
        // -1 means the label has no baseline.
        if (label.getFont() == null)
            return -1;
        final FontMetrics fm = label.getFontMetrics( label.getFont() );
        layout(label, fm, width, height);
        return getBaseline(label, paintTextR.y, fm.getAscent(),
                           paintTextR.width, paintTextR.height);
    }

    private int getBaseline(final ValueLabel label, final int tr_y,
            final int tr_ascent, final int tr_width, final int tr_height) {
        final View v = (View) label.getClientProperty("html");
        if (v != null) {
            final int baseline = BasicHTML.getHTMLBaseline(v, tr_width, tr_height);
            // A negative HTML baseline means there is none, and it is passed back without the text
            // offset.
            if (baseline < 0) {
                return baseline;
            }
            return tr_y + baseline;
        } else {
            return tr_y + tr_ascent;
        }
    }

    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior(
            final JComponent c) {
        super.getBaselineResizeBehavior(c);
        final ValueLabel label    = (ValueLabel)c;
        final int vAlign = label.getVerticalAlignment();
        // LEADING and TRAILING fall to OTHER, the same as any unknown value.
        switch (vAlign) {
        case SwingConstants.TOP:
            return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
        case SwingConstants.BOTTOM:
            return Component.BaselineResizeBehavior.CONSTANT_DESCENT;
        case SwingConstants.CENTER:
            return Component.BaselineResizeBehavior.CENTER_OFFSET;
        case SwingConstants.LEADING:
            return Component.BaselineResizeBehavior.OTHER;
        case SwingConstants.TRAILING:
            return Component.BaselineResizeBehavior.OTHER;
        default:
            return Component.BaselineResizeBehavior.OTHER;
        }
    }
  }

  /**
   * The border is drawn in the label's own background, so it tracks the highlight colour.
   */
  private static final class ValueLabelBorder extends MesBorders.StandardBorder {

    public ValueLabelBorder() {
      super();
    }

    protected Color getBorderColor(final Component c) {
      return c.getBackground();
    }
  }

  /**
   * 0 sizes the label to its text rather than to a column count.
   */
  private int columns = 0;
  private int highlight = HIGHLIGHT_NORMAL;
  /**
   * When set, replaces the level's background until setHighlight is next called.
   */
  private Color highlightColor = null;

  public ValueLabel() {
    super();
    initialize();
  }

  public ValueLabel(final int columns) {
    super();
    this.columns = columns;
    initialize();
  }

  public ValueLabel(final String text) {
    super(text);
    initialize();
  }

  public ValueLabel(final String text, final int columns) {
    super(text);
    this.columns = columns;
    initialize();
  }

  public ValueLabel(final String text, final int columns, final int highlight) {
    super(text);
    this.columns = columns;
    this.highlight = highlight;
    initialize();
  }

  /**
   * The JLabel constructor already ran updateUI before columns and highlight were assigned, so the
   * UI is installed again here once they hold their final values.
   */
  private void initialize() {
    setUI(ValueLabelUI.createUI(this));
    setBorder(new ValueLabelBorder());
    setFocusable(false);
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(final int columns) {
    final int oldColumns = this.columns;
    this.columns = columns;
    // The preferred width depends on columns, hence the revalidate.
    if (oldColumns != columns) {
      firePropertyChange("columns", oldColumns, columns);
      revalidate();
      repaint();
    }
  }

  public int getHighlight() {
    return highlight;
  }

  public void setHighlight(final int highlight) {
    final int oldHighlight = this.highlight;
    this.highlight = highlight;
    // Cleared on every call, even when the level stays the same.
    highlightColor = null;
    if (oldHighlight != highlight) {
      firePropertyChange("highlight", oldHighlight, highlight);
      revalidate();
      repaint();
    }
  }

  @Override
  public Color getBackground() {
    // Before ValueLabelUI is installed, as during the JLabel constructor, the stored background is
    // returned.
    return (ui instanceof ValueLabelUI) ? (highlightColor == null ?
        ((ValueLabelUI) ui).getHighlightBackground(highlight) : highlightColor)
      : super.getBackground();
  }

  @Override
  public void updateUI() {
    setUI(ValueLabelUI.createUI(this));
  }

  /**
   * No repaint is requested; the colour shows at the next paint.
   */
  public void setHighlightColor(final Color highlightColor) {
    this.highlightColor = highlightColor;
  }
}
