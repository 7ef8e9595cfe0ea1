/*
 * An undecorated, always-on-top popup window for alerts. Its root pane gets a custom UI and layout
 * that both show one lazily built title pane, which holds a bold title label and an icon-only
 * close button. Resizing recomputes a rounded window shape, and setAlpha pushes opacity through
 * AWTUtilities. layout() packs the window and parks it at the bottom-right corner of the usable
 * screen area. Hiding the window disposes it, as do the close button and a window-closing event.
 */
package za.co.galdafen.oaf.components.alert;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXPanel;

import za.co.galdafen.oaf.components.AWTUtilities;
import za.co.galdafen.plaf.ImageUtils;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.plaf.MesRootPaneLayout;
import za.co.galdafen.plaf.MesRootPaneUI;

public final class AlerterWindow extends JWindow implements AlerterView {

	/**
	 * Header strip: the title label takes the centre and the close button sits at the east edge.
	 */
	private final class TitlePane extends JXPanel {

		private JLabel titleLabel;

		@SuppressWarnings("serial")
		public TitlePane() {
			setLayout(new BorderLayout());
			JButton btnClose = new JButton();
			setButtonIcons(btnClose, UIManager.getIcon("InternalFrame.closeIcon"));
			btnClose.setFocusable(false);
			btnClose.setVerifyInputWhenFocusTarget(false);
			// With no border, no focus painting and no content fill, only the icon of the close
			// button is drawn.
			btnClose.setBorder(null);
			btnClose.setFocusPainted(false);
			btnClose.setOpaque(false);
			btnClose.setContentAreaFilled(false);
			btnClose.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					AlerterWindow.this.dispose();
				}
			});

			titleLabel = new JLabel();
			titleLabel.setFont(getFont().deriveFont(Font.BOLD));

			add(titleLabel, BorderLayout.CENTER);
			add(btnClose, BorderLayout.EAST);
		}

		/**
		 * The normal icon is a translucent copy and the rollover icon is the full icon, so the
		 * button brightens under the mouse. A null icon leaves both unset.
		 */
		private void setButtonIcons(JButton button, Icon icon) {
			button.setIcon(icon == null ? null : ImageUtils.createTranslucentIcon(button, icon));
			button.setRolloverIcon(icon);
		}

		public void setTitle(String title) {
			titleLabel.setText(title);
		}

	}

	private TitlePane titlePane = null;
	/**
	 * Stays 0 until setAlpha is called, because getAlpha returns this field rather than querying
	 * the window.
	 */
	private float alpha;
	private String title;

	public AlerterWindow() {
		initialize();
	}

	/**
	 * Initializes this window.
	 */
	private void initialize() {
        setAlwaysOnTop(true);
        // The overridden UI returns the same lazily created pane that is added to the layered pane
        // below, so both refer to one instance.
        getRootPane().setUI(new MesRootPaneUI() {

			@Override
			protected JComponent getTitlePane() {
				return AlerterWindow.this.getTitlePane();
			}
        });
        getRootPane().setBackground(UIManager.getColor("background"));
        getRootPane().setBorder(new MesBorders.RoundedBorder(10));
        // Forcing shouldDrawTitlePane to true makes the layout reserve room for the title pane,
        // even though a JWindow has no frame decorations.
        getRootPane().setLayout(new MesRootPaneLayout() {

			@Override
			protected boolean shouldDrawTitlePane(JRootPane pane) {
				return true;
			}
        });
        getRootPane().getLayeredPane().add(getTitlePane(), JLayeredPane.FRAME_CONTENT_LAYER);
        // The shape must follow the size, so each resize rebuilds the rounded outline.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(final ComponentEvent e) {
                reshape();
            }
        });
    }

	protected TitlePane getTitlePane() {
		if (titlePane == null) {
			titlePane = new TitlePane();
		}
		return titlePane;
	}

    private void reshape() {
            // Shape with 8-pixel corner arcs, sized to the window's current width and height.
            AWTUtilities.setWindowShape(this, new RoundRectangle2D.Float(0, 0,
                    getWidth(), getHeight(), 8f, 8f));
    }

    protected void processWindowEvent(final WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            dispose();
        }
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Showing also raises the window. Hiding disposes it, releasing the window instead of
        // merely hiding it.
        if (b)
            toFront();
        else
            dispose();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        AWTUtilities.setWindowOpacity(this, this.alpha);
    }

    public float getAlpha() {
        return alpha;
    }

	public String getTitle() {
		return title;
	}

	/**
	 * Kept in a field for getTitle and copied to the title pane's label.
	 */
	public void setTitle(String title) {
		this.title = title;
		getTitlePane().setTitle(title);
	}

	@Override
	public void layout(JComponent content) {
		// Packs first so that getWidth and getHeight are final before the position is computed.
		// For example, usable bounds of 1920x1040 and a 300x120 window give x = 1920-300-5 = 1615
		// and y = 1040-120-5 = 915.
		pack();
		Rectangle maxRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int y = (int)maxRect.getMaxY() - getHeight() - 5;
		setLocation((int) maxRect.getMaxX() - getWidth() - 5, y);
	}

}
