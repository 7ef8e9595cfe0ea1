package za.co.galdafen.plaf;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.plaf.basic.BasicRootPaneUI;

/**
 * Root pane delegate for windows that draw their own title pane: it lays the root pane out with a
 * {@link MesRootPaneLayout}, which puts the component from {@link #getTitlePane()} above the
 * content.
 */
public class MesRootPaneUI extends BasicRootPaneUI {
	private LayoutManager savedLayout;

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		JRootPane root = (JRootPane) c;
		// The old layout is kept for uninstallUI; an existing MesRootPaneLayout is left in place.
		savedLayout = root.getLayout();
		if (!(savedLayout instanceof MesRootPaneLayout))
			root.setLayout(new MesRootPaneLayout());
	}

	@Override
	public void uninstallUI(JComponent c) {
		JRootPane root = (JRootPane) c;
		// Restores only while our layout is still installed, so a layout set by someone else since
		// is kept.
		if (savedLayout != null && root.getLayout() instanceof MesRootPaneLayout)
			root.setLayout(savedLayout);
		savedLayout = null;
		super.uninstallUI(c);
	}

	/**
	 * The title pane shown above the content; none by default.
	 */
	protected JComponent getTitlePane() {
		return null;
	}
}
