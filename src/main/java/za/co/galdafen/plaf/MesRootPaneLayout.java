/*
 * Lays out a root pane. The layered and glass panes fill the area inside the insets. Inside the
 * layered pane, the title pane, the menu bar and the content pane are stacked from the top, each
 * at full width. The title pane is used only when the pane's UI is a MesRootPaneUI and the pane is
 * decorated. The parts are read from the root pane on every call, so the add, remove and
 * invalidate callbacks do nothing.
 */
package za.co.galdafen.plaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * Root pane layout that places the title pane of a {@link MesRootPaneUI} above the menu bar and
 * content pane, all inside the root pane's insets. The glass and layered panes cover the inside.
 */
public class MesRootPaneLayout implements LayoutManager2 {

	/**
	 * Whether the title pane is shown: by default only for decorated root panes.
	 */
	protected boolean shouldDrawTitlePane(JRootPane pane) {
		// NONE marks an undecorated root pane, which gets no title pane.
		return pane.getWindowDecorationStyle() != JRootPane.NONE;
	}

	private JComponent getTitlePane(JRootPane pane) {
		if (pane.getUI() instanceof MesRootPaneUI && shouldDrawTitlePane(pane))
			return ((MesRootPaneUI) pane.getUI()).getTitlePane();
		return null;
	}

	/**
	 * which is 0 for minimum, 1 for preferred and 2 for maximum. For example, a 20-high title
	 * pane, a 22-high menu bar, a 300x400 content pane and insets of 2 on each side give a size of
	 * 304x446.
	 */
	private Dimension size(Container parent, int which) {
		JRootPane root = (JRootPane) parent;
		Insets i = root.getInsets();
		int w = 0;
		int h = 0;
		Component[] parts = { getTitlePane(root), root.getJMenuBar(), root.getContentPane() };
		for (Component part : parts) {
			if (part == null || !part.isVisible())
				continue;
			Dimension d = which == 0 ? part.getMinimumSize() : which == 1 ? part.getPreferredSize() : part
					.getMaximumSize();
			w = Math.max(w, d.width);
			// The sum is done in long and clamped, so adding large maximum heights cannot wrap to
			// a negative number.
			h = (int) Math.min(Integer.MAX_VALUE, (long) h + d.height);
		}
		if (which == 2)
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, 1);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, 0);
	}

	public Dimension maximumLayoutSize(Container target) {
		return size(target, 2);
	}

	public void layoutContainer(Container parent) {
		JRootPane root = (JRootPane) parent;
		Insets i = root.getInsets();
		// These can be negative when the root pane is smaller than its insets.
		int w = root.getWidth() - i.left - i.right;
		int h = root.getHeight() - i.top - i.bottom;

		if (root.getLayeredPane() != null)
			root.getLayeredPane().setBounds(i.left, i.top, w, h);
		if (root.getGlassPane() != null)
			root.getGlassPane().setBounds(i.left, i.top, w, h);

		// Children of the layered pane are placed relative to it.
		int y = 0;
		JComponent titlePane = getTitlePane(root);
		if (titlePane != null) {
			int th = titlePane.getPreferredSize().height;
			titlePane.setBounds(0, y, w, th);
			y += th;
		}
		// A hidden menu bar takes no height, and its bounds are left as they were.
		if (root.getJMenuBar() != null && root.getJMenuBar().isVisible()) {
			int mh = root.getJMenuBar().getPreferredSize().height;
			root.getJMenuBar().setBounds(0, y, w, mh);
			y += mh;
		}
		// The content pane takes the height that is left. The max keeps it at 0 when the bars need
		// more room than there is, for example h = 30 and y = 42.
		if (root.getContentPane() != null)
			root.getContentPane().setBounds(0, y, w, Math.max(0, h - y));
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public void addLayoutComponent(Component comp, Object constraints) {
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.0f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.0f;
	}

	public void invalidateLayout(Container target) {
	}
}
