/*
 * Customises the SwingX error pane so the message view shows its start and the pane is sized to
 * its content. A DocumentListener, moved onto each document the message editor receives, resets
 * caret and scroll after every change. The layout measures the message with a hidden editor at the
 * available width and caps its height relative to the screen. It places the icon left, the
 * scrollable message beside it, a button row beneath and the details panel below that.
 */
package za.co.galdafen.oaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jdesktop.swingx.plaf.basic.BasicErrorPaneUI;

final class ErrorPaneUI extends BasicErrorPaneUI {

	/**
	 * Off-screen editor used only for measuring: it gets the message's content type and text so
	 * its preferred size predicts the wrapped message height.
	 */
	private final JEditorPane dummy = new JEditorPane();

	private final DocumentListener listener = new DocumentListener() {
		@Override
		public void removeUpdate(DocumentEvent e) {
			updateScroll();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			updateScroll();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			updateScroll();
		}

	};

	/**
	 * Clears any selection, moves the caret to offset 0 and scrolls to the top-left, so new or
	 * edited text is shown from its beginning.
	 */
	protected final void updateScroll() {
		errorMessage.setSelectionStart(0);
		errorMessage.setSelectionEnd(0);
		errorMessage.setCaretPosition(0);
		errorScrollPane.scrollRectToVisible(new Rectangle());
	}

	@Override
	protected void installComponents() {
		super.installComponents();
		// When the document is replaced, the listener moves from old to new, so later edits keep
		// triggering the reset.
		errorMessage.addPropertyChangeListener("document", //$NON-NLS-1$
				new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getOldValue() != null)
							((Document) evt.getOldValue())
									.removeDocumentListener(listener);
						if (evt.getNewValue() != null)
							((Document) evt.getNewValue())
									.addDocumentListener(listener);
						updateScroll();
					}
				});
		updateScroll();
	}

	protected LayoutManager createErrorPaneLayout() {
		return new LayoutManager() {

			Rectangle maximumWindowBounds = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getMaximumWindowBounds();

			public void addLayoutComponent(String name, Component comp) {
			}

			public void removeLayoutComponent(Component comp) {
			}

			public void layoutContainer(Container parent) {
				Insets insets = parent.getInsets();
				int x = insets.left;
				int y = insets.top;
				if (iconLabel != null) {
					int width = 0;
					int height = 0;
					Dimension d;
					d = iconLabel.getPreferredSize();
					width = d.width;
					height = d.height;
					iconLabel.setBounds(x, y, width, height);
					// widthAfterIcon later left-aligns the details panel with the message.
					x += width + 17;
					int widthAfterIcon = x;

					dummy.setContentType(errorMessage.getContentType());
					dummy.setText(errorMessage.getText());
					// Fixing the width first makes the preferred height that of the text wrapped
					// to the space right of the icon.
					dummy.setSize(parent.getWidth() - x - insets.right, 20);
					d = dummy.getPreferredSize();
					// With usable screen height 1040 the message area is at most 690 px tall,
					// keeping the buttons on screen.
					if (d.height > maximumWindowBounds.height - 350)
						d.height = maximumWindowBounds.height - 350;

					int scrollX = x;
					int scrollY = y;
					int bottomY = y;

					int scrollWidth = parent.getWidth() - x - insets.right;
					int scrollHeight = d.height;
					Dimension scrollSize = new Dimension(scrollWidth, scrollHeight);
					bottomY += scrollSize.height + 10; // Y co-ordinate of this
														// component
					int maxX = parent.getWidth() - insets.right; // The first right
																	// x;
					int rightX = maxX;
					Dimension bd = null;
					// Buttons share a row 5 px below the message and are placed right to left:
					// detail, report, then close, 5 px apart.
					int nextY = bottomY + 5;
					bd = detailButton.getPreferredSize();
					if (detailButton.isVisible()) {
						bd = detailButton.getPreferredSize();
						int diffX = rightX - bd.width;
						rightX -= bd.width;
						nextY = bottomY + 5; // 5 px down
						detailButton.setBounds(diffX, nextY, bd.width, bd.height);
					}

					if (detailButton.isVisible()) {
						detailButton.setBounds(rightX, nextY, bd.width, bd.height);
					}

					// The scroll pane reaches the button row: top inset 5 and text height 100 give
					// bottomY 115, nextY 120, height 115.
					errorScrollPane.setBounds(scrollX, scrollY, scrollWidth,
							nextY - scrollY);

					if (reportButton.isVisible()) {
						Dimension d2 = reportButton.getPreferredSize();
						rightX -= d2.width;
						rightX -= 5;
						reportButton.setBounds(rightX, nextY, d2.width, d2.height);
					}
					Dimension d2 = closeButton.getPreferredSize();
					int diffX = rightX - d2.width;
					diffX -= 5;
					closeButton.setBounds(diffX, nextY, d2.width, d2.height);

					// Details start 6 px below the close button and fill down to the bottom inset.
					if (detailsPanel.isVisible()) {
						int detY = nextY + d2.height + 6;
						int detX = widthAfterIcon;
						detailsPanel.setBounds(detX, detY, maxX - detX, parent
								.getHeight()
								- (detY + insets.bottom));
					}
				}
			}

			public Dimension minimumLayoutSize(Container parent) {
				return preferredLayoutSize(parent);
			}

			// Starts from the parent's current width, so the result depends on the size the pane
			// already has.
			public Dimension preferredLayoutSize(Container parent) {
				Insets insets = parent.getInsets();
				int width = parent.getWidth() - insets.left - insets.right;
				if (iconLabel != null && iconLabel.getIcon() != null)
					width -= iconLabel.getIcon().getIconWidth();
				int height = parent.getHeight();
				width = Math.max(
						width,
						(detailButton.isVisible() ? detailButton
								.getPreferredSize().width : 0)
								+ (detailButton.isVisible() ? detailButton
										.getPreferredSize().width : 0)
								+ (reportButton.isVisible() ? 5 + reportButton
										.getPreferredSize().width : 0)
								+ (closeButton.isVisible() ? 5 + closeButton
										.getPreferredSize().width : 0));
				if (errorMessage != null) {
					dummy.setContentType(errorMessage.getContentType());
					dummy.setEditorKit(errorMessage.getEditorKit());
					dummy.setText(errorMessage.getText());
					dummy.setSize(width, 20);
					// Capped text height or icon height, whichever is larger, plus a 10 px gap and
					// the button row.
					height = Math.max(Math.min(
							dummy.getPreferredSize().height,
							maximumWindowBounds.height - 350), iconLabel
							.getPreferredSize().height)
							+ 10
							+ closeButton.getPreferredSize().height;
					width = Math.max(dummy.getPreferredSize().width, width);
					if (detailsPanel.isVisible())
						height += getDetailsHeight();
				}
				if (iconLabel != null && iconLabel.getIcon() != null) {
					width += iconLabel.getIcon().getIconWidth();
					height += 10;
				}
				width += insets.left + insets.right;
				// Width is kept 250 px narrower than the usable screen width.
				width = Math.min(width, maximumWindowBounds.width - 250);
				return new Dimension(width, height + insets.top + insets.bottom);
			}
		};
	}

}
