/*
 * Rounded white panel with a black outline, showing a bold title and a close button above the
 * alert content, used by AlerterPane as the pop-up view inside a window. The close button hides
 * the panel. layout pins the panel to the bottom-right of the given parent, in the coordinates of
 * the parent's content pane.
 */
package za.co.galdafen.oaf.components.alert;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.Painter;

import za.co.galdafen.plaf.ImageUtils;
import za.co.galdafen.plaf.MesUtils;

/**
 * 
 * The alert view
 */
class AlerterPanel extends JXPanel implements AlerterView {

	private JXPanel titlePane;

	private JLabel titleLabel;

	AlerterPanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());
		setOpaque(false);

		add(getTitlePane(), BorderLayout.NORTH);

		setBackgroundPainter(new Painter<JComponent>() {

			@Override
			public void paint(Graphics2D g, JComponent object, int width,
					int height) {

				// When the toolkit supplies desktop font hints, they are applied with antialiasing
				// on, and the old hints are restored after painting so the shared Graphics keeps
				// its settings.
				final RenderingHints desktopProperty = (RenderingHints) Toolkit
						.getDefaultToolkit().getDesktopProperty(
								"awt.font.desktophints");

				RenderingHints oldHints = null;

				if (desktopProperty != null) {
					oldHints = MesUtils.getRenderingHints(g, desktopProperty,
							null);

					// Turn on ANTIALIASING and use font hints.
					g.addRenderingHints(desktopProperty);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
				}

				// Width and height minus 2 keep the one-pixel outline inside the painted area; the
				// corners have 10-pixel arcs.
				RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0,
						(float) (width - 2), (float) (height - 2), 10, 10);			
				g.setColor(Color.WHITE);
				g.fill(shape);	
				g.setColor(Color.BLACK);
				g.draw(shape);
				if (oldHints != null) {
					g.setRenderingHints(oldHints);
				}
			}
		});

		// The insets keep the content inside the rounded outline.
		setBorder(new EmptyBorder(2, 5, 5, 5));
	}

	protected JComponent getTitlePane() {
		if (titlePane == null) {
			titlePane = new JXPanel();
			titlePane.setLayout(new BorderLayout());

			JButton closeButton = new JButton();
			// Uses the look and feel's internal-frame close icon at half opacity, and the full
			// icon on rollover; the cast needs that icon to be an ImageIcon.
			setButtonIcons(closeButton, (ImageIcon) UIManager
					.getIcon("InternalFrame.closeIcon"));

			closeButton.setFocusable(false);
			closeButton.setVerifyInputWhenFocusTarget(false);
			closeButton.setBorder(null);
			closeButton.setFocusPainted(false);
			closeButton.setOpaque(false);
			closeButton.setContentAreaFilled(false);

			titlePane.setOpaque(false);
			titlePane.setInheritAlpha(true);

			closeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Closing hides this whole panel at once.
					setVisible(false);
				}
			});

			titleLabel = new JLabel();
			titleLabel
					.setFont(getFont().deriveFont(Font.BOLD));

			titlePane.add(titleLabel, BorderLayout.CENTER);
			titlePane.add(closeButton, BorderLayout.EAST);
		}

		return titlePane;
	}

	private void setButtonIcons(JButton button, ImageIcon icon) {
		button.setIcon(new ImageIcon(ImageUtils.getTranslucentImage(icon
				.getImage(), 0.5f)));
		button.setRolloverIcon(icon);
	}

	@Override
	public void setTitle(String title) {
		// titleLabel exists because the constructor builds the title pane first.
		titleLabel.setText(title);

	}

	@Override
	public void layout(JComponent parent) {
		// With no root pane there is no content pane to place into, so the panel is hidden.
		if (parent.getRootPane() == null) {
			setVisible(false);
			return;
		}

		// Invalidating first makes getPreferredSize reflect the current content.
		invalidate();

		Dimension size = getPreferredSize();
		// For a 500x400 parent and a 200x80 panel, the corner is at (297, 320) in parent
		// coordinates, converted to content-pane coordinates, so the panel sits 3 pixels from the
		// right edge and flush with the bottom.
		setLocation(SwingUtilities.convertPoint(parent, parent.getWidth()
				- size.width - 3, parent.getHeight() - size.height, parent
				.getRootPane().getContentPane()));
		setSize(size);

	}
}
