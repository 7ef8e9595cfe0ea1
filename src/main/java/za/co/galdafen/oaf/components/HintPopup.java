package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A small window showing a hint just below the component it is about. The window never takes the
 * focus, so showing it leaves the user typing where they were. Hint text wraps at the given number
 * of columns.
 */
public class HintPopup extends JWindow {
	private final int columns;
	private final JLabel label;

	/**
	 * @param columns
	 *            the width, in characters, at which hint text wraps
	 */
	public HintPopup(int columns) {
		super();
		this.columns = columns;
		setFocusableWindowState(false);
		label = new JLabel();
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setIconTextGap(6);
		JPanel content = new JPanel(new BorderLayout());
		Color bg = UIManager.getColor("ToolTip.background"); //$NON-NLS-1$
		if (bg != null)
			content.setBackground(bg);
		content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(3, 4, 3, 4)));
		content.add(label, BorderLayout.CENTER);
		setContentPane(content);
	}

	/**
	 * Shows the hint below the component; nothing is shown for a component that is not on screen.
	 */
	public void show(JComponent component, String hint, Icon icon) {
		if (component == null || !component.isShowing()) {
			setVisible(false);
			return;
		}
		label.setIcon(icon);
		label.setText(hint);
		// The previous hint's fixed size is cleared first, so the label measures the new text at
		// its natural width.
		label.setPreferredSize(null);

		// The wrap width is the width of 'm' times the column count; for example, a 7 pixel 'm'
		// and 40 columns give 280 pixels.
		int maxWidth = label.getFontMetrics(label.getFont()).charWidth('m') * columns;
		// Only HTML text has a View, so plain text never wraps and keeps its natural width.
		View view = (View) label.getClientProperty(BasicHTML.propertyKey);
		if (view != null && label.getPreferredSize().width > maxWidth) {
			// The icon and the gap take part of the width. The view is laid out at the remaining
			// width to find the wrapped height.
			int textWidth = maxWidth - (icon == null ? 0 : icon.getIconWidth() + label.getIconTextGap());
			view.setSize(textWidth, 0);
			int textHeight = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
			int height = Math.max(textHeight, icon == null ? 0 : icon.getIconHeight());
			label.setPreferredSize(new Dimension(maxWidth, height));
		}

		Window owner = SwingUtilities.getWindowAncestor(component);
		// The hint follows the always-on-top state of the component's window, so it is not hidden
		// behind that window.
		if (owner != null && owner != getOwner())
			setAlwaysOnTop(owner.isAlwaysOnTop());
		pack();
		Point p = component.getLocationOnScreen();
		// The hint is placed at the component's left edge, just below its bottom.
		setLocation(p.x, p.y + component.getHeight());
		setVisible(true);
	}
}
