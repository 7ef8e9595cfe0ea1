/*
 * Layered pane that behaves like a plain panel: while checking is enabled, added components,
 * layout, border and size queries all go to an inner JPanel held at the default layer. The layered
 * pane has no layout of its own, so setSize and setBounds stretch the inner panel to the full size
 * by hand. To put a component on another layer, turn checking off, add it, then turn checking back
 * on.
 */
package za.co.galdafen.oaf.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.plaf.PanelUI;

public class LayeredPanel extends JLayeredPane {
	@Override
	public void setBorder(Border border) {
		if (isRootPaneCheckingEnabled())
			this.contentPane.setBorder(border);
		else
			super.setBorder(border);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		if (isRootPaneCheckingEnabled())
			this.contentPane.setSize(width, height);
	}

	@Override
	public Dimension getMaximumSize() {
		if (isRootPaneCheckingEnabled())
			return this.contentPane.getMaximumSize();
		else
			return super.getMaximumSize();
	}

	@Override
	public Dimension getMinimumSize() {
		if (isRootPaneCheckingEnabled())
			return this.contentPane.getMinimumSize();
		else
			return super.getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isRootPaneCheckingEnabled())
			return this.contentPane.getPreferredSize();
		else
			return super.getPreferredSize();
	}

	@Override
	public Dimension getSize(Dimension dimension) {
		if (isRootPaneCheckingEnabled())
			return this.contentPane.getSize(dimension);
		else
			return super.getSize(dimension);
	}

	@Override
	public void setBounds(int x, int y, int width,
			int height) {
		super.setBounds(x, y, width, height);

		if (isRootPaneCheckingEnabled())
			this.contentPane.setSize(width, height);
	}

	/**
	 * False while the superclass is constructed, so its setLayout call reaches the layered pane
	 * rather than the inner panel, which does not exist yet.
	 */
	protected boolean rootPaneCheckingEnabled = false;
	private JComponent contentPane;

	public LayeredPanel() {
		initialize();
	}

	public LayeredPanel(LayoutManager manager) {
		initialize();
		setLayout(manager);
	}

	private void initialize() {
		this.contentPane = new JPanel();
		add(this.contentPane, JLayeredPane.DEFAULT_LAYER);
		this.contentPane.setLocation(0, 0);
		// Enabled only after the inner panel is added; any earlier and addImpl would try to add
		// the panel into itself.
		setRootPaneCheckingEnabled(true);
	}

	public void setUI(PanelUI ui) {
		boolean checkingEnabled = isRootPaneCheckingEnabled();
		try {
			// Checking is off while the UI installs, so any border or layout the UI sets lands on
			// this pane and not on the inner panel; the finally restores the previous setting even
			// if installation throws.
			setRootPaneCheckingEnabled(false);
			super.setUI(ui);
		} finally {
			setRootPaneCheckingEnabled(checkingEnabled);
		}
	}

	public Container getContentPane() {
		return this.contentPane;
	}

	public boolean isRootPaneCheckingEnabled() {
		return this.rootPaneCheckingEnabled;
	}

	public void setRootPaneCheckingEnabled(boolean value) {
		this.rootPaneCheckingEnabled = value;
	}

	@Override
	protected void addImpl(Component component, Object constraints, int index) {
		if (isRootPaneCheckingEnabled())
			getContentPane().add(component, constraints, index);
		else
			super.addImpl(component, constraints, index);
	}

	@Override
	public void remove(Component component) {
		int count = getComponentCount();
		super.remove(component);
		// An unchanged count means the component was not a direct child, so it is looked for in
		// the inner panel instead.
		if (count == getComponentCount())
			getContentPane().remove(component);
	}

	@Override
	public void setLayout(LayoutManager manager) {
		if (isRootPaneCheckingEnabled())
			getContentPane().setLayout(manager);
		else
			super.setLayout(manager);
	}

}
