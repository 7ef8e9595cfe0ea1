package za.co.galdafen.oaf.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * A scroll pane that adds a column footer viewport below the main viewport, laid out by
 * ScrollPaneWithFooterLayout and kept scrolled in step with the view by ScrollPaneWithFooterUI.
 */
public class ScrollPaneWithFooter extends JScrollPane {
	/**
	 * Identifies the column footer viewport child in a scroll pane.
	 */
	public static final String COLUMN_FOOTER = "COLUMN_FOOTER";

	/**
	 * The scrollpane's column footer viewport child.
	 */
	protected JViewport columnFooter;

	/**
	 * This ScrollPaneLayout accomodates the column footer in addition to the
	 * column and row headers.
	 * @see JScrollPane#createScrollPaneLayout
	 */
	private static final class ScrollPaneWithFooterLayout extends
			ScrollPaneLayout {

		/**
		 * The column footer view. Default is <code>null</code>.
		 */
		protected JViewport colFoot;

		public ScrollPaneWithFooterLayout() {
			super();
		}

		/**
		 * Removes the specified component from the layout.
		 * 
		 * @param c
		 *            the component to be removed
		 */

		@Override
		public void removeLayoutComponent(Component c) {
			// The footer is held only here, so it has to be cleared here; the base layout does not
			// know this component and would leave a stale reference.
			if (c == this.colFoot) {
				this.colFoot = null;
			} else {
				super.removeLayoutComponent(c);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void syncWithScrollPane(JScrollPane sp) {
			super.syncWithScrollPane(sp);
			// The cast assumes the layout is only installed on a ScrollPaneWithFooter; any other
			// JScrollPane fails with a ClassCastException.
			this.colFoot = ((ScrollPaneWithFooter) sp).getColumnFooter();
		}

		/**
		 * Adds the specified component to the layout. A component added as
		 * {@link #COLUMN_FOOTER} becomes the one and only column footer;
		 * everything else is handled by the standard layout.
		 * 
		 * @param s
		 *            the placement of the component
		 * @param c
		 *            the component to be added
		 */

		@Override
		public void addLayoutComponent(String s, Component c) {
			// A null constraint throws here before the base layout sees it.
			if (s.equals(COLUMN_FOOTER)) {
				// addSingletonComponent removes any previous footer from the container, so at most
				// one footer is ever laid out.
				this.colFoot = (JViewport) addSingletonComponent(this.colFoot,
						c);
			} else {
				super.addLayoutComponent(s, c);
			}
		}

		/**
		 * Returns the <code>JViewport</code> object that represents the column
		 * footer.
		 * 
		 * @return a <code>JViewPort</code> object
		 */

		public JViewport getColumnFooter() {
			return this.colFoot;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			final Dimension size = super.preferredLayoutSize(parent);
			if (this.colFoot != null && this.colFoot.isVisible()) {
				// The footer only adds height: it shares the viewport's width, so the base
				// preferred width already covers it.
				size.height += this.colFoot.getPreferredSize().height;
			}
			return size;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Dimension minimumLayoutSize(Container parent) {
			final Dimension size = super.minimumLayoutSize(parent);
			if (this.colFoot != null && this.colFoot.isVisible()) {
				final Dimension footSize = this.colFoot.getMinimumSize();
				// Unlike the preferred size, a wide footer can raise the minimum width.
				size.width = Math.max(size.width, footSize.width);
				size.height += footSize.height;
			}
			return size;
		}

		/**
		 * Sets the size/location of all the components in the
		 * <code>JScrollPane</code>.
		 * 
		 * @param parent
		 *            the <code>JScrollPane</code> containing the children to be
		 *            laid out
		 */
		@Override
		public void layoutContainer(Container parent) {
			/*
			 * Sync the policy fields with the JScrollPane.
			 */
			final JScrollPane scrollPane = (JScrollPane) parent;
			this.vsbPolicy = scrollPane.getVerticalScrollBarPolicy();
			this.hsbPolicy = scrollPane.getHorizontalScrollBarPolicy();

			// Only the width and height of the bounds matter; the origin is reset to the insets
			// because children are placed in the pane's own coordinates.
			final Rectangle availR = scrollPane.getBounds();
			availR.y = 0;
			availR.x = 0;

			final Insets insets = parent.getInsets();
			availR.x = insets.left;
			availR.y = insets.top;
			availR.width -= insets.left + insets.right;
			availR.height -= insets.top + insets.bottom;

			final Rectangle colHeadR = new Rectangle(0, availR.y, 0, 0);

			if ((this.colHead != null) && (this.colHead.isVisible())) {
				final int colHeadHeight = Math.min(availR.height,
						this.colHead.getPreferredSize().height);
				colHeadR.height = colHeadHeight;
				availR.y += colHeadHeight;
				availR.height -= colHeadHeight;
			}

			final Rectangle colFootR = new Rectangle(0, 0, 0, 0);
			if ((this.colFoot != null) && (this.colFoot.isVisible())) {
				// The footer is clamped to what is left after the column header, so with 100 px
				// free, a 30 px header and an 80 px footer ask, the footer gets only 70 px and the
				// viewport none.
				final int colFootHeight = Math.min(availR.height,
						this.colFoot.getPreferredSize().height);
				colFootR.height = colFootHeight;
				// Only the height shrinks here; the footer's y is fixed after the scrollbars are
				// settled, because a horizontal scrollbar can still reduce the viewport height.
				availR.height -= colFootHeight;
			}

			final Rectangle rowHeadR = new Rectangle(0, 0, 0, 0);
			if ((this.rowHead != null) && (this.rowHead.isVisible())) {
				final int rowHeadWidth = Math.min(availR.width,
						this.rowHead.getPreferredSize().width);
				rowHeadR.width = rowHeadWidth;
				availR.width -= rowHeadWidth;
				rowHeadR.x = availR.x;
				availR.x += rowHeadWidth;
			}

			final Border vpBorder = scrollPane.getViewportBorder();
			final Insets vpInsets = vpBorder != null ? vpBorder
					.getBorderInsets(parent) : new Insets(0, 0, 0, 0);
			if (vpBorder != null) {
				availR.x += vpInsets.left;
				availR.y += vpInsets.top;
				availR.width -= vpInsets.left + vpInsets.right;
				availR.height -= vpInsets.top + vpInsets.bottom;
			}

			final Component view = (this.viewport != null) ? this.viewport
					.getView() : null;
			Dimension viewPrefSize = (view != null) ? view.getPreferredSize()
					: new Dimension(0, 0);

			Dimension extentSize = (this.viewport != null) ? this.viewport
					.toViewCoordinates(availR.getSize())
					: new Dimension(0, 0);

			boolean viewTracksViewportWidth = false;
			boolean viewTracksViewportHeight = false;
			// After the header and footer are taken out the space can go negative; in that case no
			// scrollbars are shown and Scrollable is not asked.
			boolean isEmpty = (availR.width < 0 || availR.height < 0);
			Scrollable sv;
			// Don't bother checking the Scrollable methods if there is no room
			// for the viewport, we aren't going to show any scrollbars in this
			// case anyway.
			if (!isEmpty && view instanceof Scrollable) {
				sv = (Scrollable) view;
				viewTracksViewportWidth = sv.getScrollableTracksViewportWidth();
				viewTracksViewportHeight = sv
						.getScrollableTracksViewportHeight();
			} else {
				sv = null;
			}

			/*
			 * If there's a vertical scrollbar and we need one, allocate space
			 * for it. With VERTICAL_SCROLLBAR_AS_NEEDED it is needed when the
			 * view doesn't track the viewport height and is taller than the
			 * available extent.
			 */
			final Rectangle vsbR = new Rectangle(0, availR.y - vpInsets.top, 0,
					0);
			boolean vsbNeeded;
			if (isEmpty) {
				vsbNeeded = false;
			} else if (this.vsbPolicy == VERTICAL_SCROLLBAR_ALWAYS) {
				vsbNeeded = true;
			} else if (this.vsbPolicy == VERTICAL_SCROLLBAR_NEVER) {
				vsbNeeded = false;
			} else { // vsbPolicy ==
						// VERTICAL_SCROLLBAR_AS_NEEDED
				vsbNeeded = !viewTracksViewportHeight
						&& (viewPrefSize.height > extentSize.height);
			}

			if ((this.vsb != null) && (vsbNeeded)) {
				this.adjustForVSB(true, availR, vsbR, vpInsets); // true ==>
																	// available
																	// rect.
																	// shrinks
				extentSize = this.viewport.toViewCoordinates(availR.getSize());
			}

			final Rectangle hsbR = new Rectangle(availR.x - vpInsets.left, 0, 0,
					0);
			boolean hsbNeeded;
			if (isEmpty) {
				hsbNeeded = false;
			} else if (this.hsbPolicy == HORIZONTAL_SCROLLBAR_ALWAYS) {
				hsbNeeded = true;
			} else if (this.hsbPolicy == HORIZONTAL_SCROLLBAR_NEVER) {
				hsbNeeded = false;
			} else { // hsbPolicy ==
						// HORIZONTAL_SCROLLBAR_AS_NEEDED
				hsbNeeded = !viewTracksViewportWidth
						&& (viewPrefSize.width > extentSize.width);
			}

			if ((this.hsb != null) && (hsbNeeded)) {
				this.adjustForHSB(true, availR, hsbR, vpInsets); // true ==>
																	// available
																	// rect.
																	// shrinks
				/*
				 * If we added the horizontal scrollbar then we've implicitly
				 * reduced the vertical space available to the viewport. As a
				 * consequence we may have to add the vertical scrollbar, if
				 * that hasn't been done so already. Of course we don't bother
				 * with any of this if the vsbPolicy is VERTICAL_SCROLLBAR_NEVER
				 * or VERTICAL_SCROLLBAR_ALWAYS.
				 */
				if ((this.vsb != null) && (!vsbNeeded)
						&& (this.vsbPolicy != VERTICAL_SCROLLBAR_NEVER)) {
					extentSize = this.viewport.toViewCoordinates(availR
							.getSize());
					vsbNeeded = viewPrefSize.height > extentSize.height;

					if (vsbNeeded) {
						this.adjustForVSB(true, availR, vsbR, vpInsets);
					}
				}
			}

			/*
			 * Set the size of the viewport first, and then recheck the Scrollable
			 * methods. Some components base their return values for the Scrollable
			 * methods on the size of the Viewport, so that if we don't ask after
			 * resetting the bounds we may have gotten the wrong answer.
			 * viewport:allocate viewport bounds
			 */

			if (this.viewport != null) {
				// Bounds are applied before the Scrollable tracking flags are asked again, since
				// some views answer based on the current viewport size.
				this.viewport.setBounds(availR);

				if (sv != null) {
					extentSize = this.viewport.toViewCoordinates(availR
							.getSize());

					final boolean oldHSBNeeded = hsbNeeded;
					final boolean oldVSBNeeded = vsbNeeded;
					viewTracksViewportWidth = sv.getScrollableTracksViewportWidth();
					viewTracksViewportHeight = sv
							.getScrollableTracksViewportHeight();
					if (this.vsb != null && this.vsbPolicy == VERTICAL_SCROLLBAR_AS_NEEDED) {
						vsbNeeded = !viewTracksViewportHeight
								&& (viewPrefSize.height > extentSize.height);
						// adjustForVSB with false gives back the width held in vsbR, so a
						// scrollbar chosen before can be removed again when the view now tracks
						// the viewport.
						if (vsbNeeded != oldVSBNeeded) {
							// necessary to allocate vertical scrollbar space
							// that we did not reserve originally.
							this.adjustForVSB(vsbNeeded, availR, vsbR, vpInsets);
							extentSize = this.viewport.toViewCoordinates(availR
									.getSize());
						}
					}

					if (this.hsb != null && this.hsbPolicy == HORIZONTAL_SCROLLBAR_AS_NEEDED) {
						hsbNeeded = !viewTracksViewportWidth
								&& (viewPrefSize.width > extentSize.width);
						if (hsbNeeded != oldHSBNeeded) {
							this.adjustForHSB(hsbNeeded, availR, hsbR, vpInsets);

							/*
							 * If we added the horizontal scrollbar then we've
							 * implicitly reduced the vertical space available to
							 * the viewport. As a consequence we may have to add
							 * the vertical scrollbar, if that hasn't been done
							 * so already.
							 */
							if ((this.vsb != null)
									&& (!vsbNeeded)
									&& (this.vsbPolicy != VERTICAL_SCROLLBAR_NEVER)) {
								extentSize = this.viewport
										.toViewCoordinates(availR.getSize());
								vsbNeeded = viewPrefSize.height > extentSize.height;

								if (vsbNeeded) {
									this.adjustForVSB(true, availR, vsbR,
											vpInsets);
								}
							}
						}
					}

					/*
					 * If the viewport has been sized by the horizontal or
					 * vertical scrollbar then we need to reset its bounds.
					 */
					if ((oldHSBNeeded != hsbNeeded)
							|| (oldVSBNeeded != vsbNeeded)) {
						// A second setBounds is needed only when a scrollbar decision changed
						// after the first one.
						this.viewport.setBounds(availR);
					}
				}
			}

			// Scrollbars, headers and the footer span the viewport border as well, so the border
			// insets are added back to each span.
			vsbR.height = availR.height + vpInsets.top + vpInsets.bottom;
			hsbR.width = availR.width + vpInsets.left + vpInsets.right;
			rowHeadR.height = availR.height + vpInsets.top + vpInsets.bottom;
			rowHeadR.y = availR.y - vpInsets.top;
			colHeadR.width = availR.width + vpInsets.left + vpInsets.right;
			colHeadR.x = availR.x - vpInsets.left;
			colFootR.width = availR.width + vpInsets.left + vpInsets.right;
			colFootR.x = availR.x - vpInsets.left;
			// The footer starts at the viewport's bottom edge plus the bottom inset; any horizontal
			// scrollbar placed by adjustForHSB is moved down to sit just below it.
			colFootR.y = availR.y + availR.height + vpInsets.bottom;
			if (hsbNeeded) {
				hsbR.y += colFootR.height;
			}

			if (this.rowHead != null) {
				this.rowHead.setBounds(rowHeadR);
			}
			if (this.colHead != null) {
				this.colHead.setBounds(colHeadR);
			}
			if (this.colFoot != null) {
				this.colFoot.setBounds(colFootR);
			}
			if (this.vsb != null) {
				if (vsbNeeded) {
					this.vsb.setVisible(true);
					this.vsb.setBounds(vsbR);
				} else {
					this.vsb.setVisible(false);
				}
			}
			if (this.hsb != null) {
				if (hsbNeeded) {
					this.hsb.setVisible(true);
					this.hsb.setBounds(hsbR);
				} else {
					this.hsb.setVisible(false);
				}
			}
			if (this.lowerLeft != null) {
				this.lowerLeft.setBounds(rowHeadR.x, hsbR.y, rowHeadR.width,
						hsbR.height);
			}
			if (this.lowerRight != null) {
				this.lowerRight.setBounds(vsbR.x, hsbR.y, vsbR.width,
						hsbR.height);
			}
			if (this.upperLeft != null) {
				this.upperLeft.setBounds(rowHeadR.x, colHeadR.y,
						rowHeadR.width, colHeadR.height);
			}
			if (this.upperRight != null) {
				this.upperRight.setBounds(vsbR.x, colHeadR.y, vsbR.width,
						colHeadR.height);
			}
		}

		/** Adjust the available rectangle for vertical scrollbar. */
		private void adjustForVSB(boolean wantsVSB, Rectangle available,
				Rectangle vsbR, Insets vpInsets) {
			int vsbWidth = vsbR.width;

			if (wantsVSB) {
				// The width is clamped to the space available and never goes below 0, so a very
				// narrow pane gives the scrollbar only the width that is left.
				vsbWidth = Math.max(0, Math.min(this.vsb.getPreferredSize().width,
						available.width));

				available.width -= vsbWidth;
				vsbR.width = vsbWidth;
				// The scrollbar is placed just outside the right border inset of the viewport.
				vsbR.x = available.x + available.width + vpInsets.right;
			} else {
				available.width += vsbWidth;
			}
		}

		/** Adjust the available rectangle for horizontal scrollbar. */
		private void adjustForHSB(boolean wantsHSB, Rectangle available,
				Rectangle hsbR, Insets vpInsets) {
			int hsbHeight = hsbR.height;

			if (wantsHSB) {
				// As with the vertical bar, the height is clamped to the room left and never goes
				// below 0.
				hsbHeight = Math.max(0,
						Math.min(available.height, this.hsb.getPreferredSize().height));

				available.height -= hsbHeight;
				// This puts the scrollbar below the viewport's bottom border inset; the footer y
				// is computed later from the already reduced height.
				hsbR.y = available.y + available.height + vpInsets.bottom;
				hsbR.height = hsbHeight;
			} else {
				available.height += hsbHeight;
			}
		}
	}

	/**
	 * Scroll pane UI whose <code>syncScrollPaneWithViewport</code> also
	 * updates the column footer position.
	 */

	private static final class ScrollPaneWithFooterUI extends BasicScrollPaneUI
			implements PropertyChangeListener {
		public static ComponentUI createUI(JComponent c) {
			return new ScrollPaneWithFooterUI();
		}

		@Override
		protected void syncScrollPaneWithViewport() {
			super.syncScrollPaneWithViewport();
			// The cast assumes this UI is only installed on a ScrollPaneWithFooter.
			final JViewport colFoot = ((ScrollPaneWithFooter) this.scrollpane).getColumnFooter();
			if (colFoot != null) {
				final Point colFootPos = colFoot.getViewPosition();
				// The footer follows the view horizontally only; vertically it stays at the top of
				// the footer view.
				colFootPos.x = this.scrollpane.getViewport().getViewPosition().x;
				colFootPos.y = 0;
				colFoot.setViewPosition(colFootPos);
			}
		}

		/**
		 * Called when the column footer property changes; aligns the new
		 * footer with the viewport and adds it to the scroll pane.
		 */

		protected void updateColumnFooter(PropertyChangeEvent ev) {
			// A null new value, meaning the footer was cleared, is ignored here; the removal is
			// done by setColumnFooter.
			final JViewport colFoot = (JViewport) ev.getNewValue();
			if (colFoot != null) {
				final JViewport viewport = this.scrollpane.getViewport();
				final Point viewportPos = colFoot.getViewPosition();
				if (viewport == null) {
					viewportPos.x = 0;
				} else {
					viewportPos.x = viewport.getViewPosition().x;
				}
				colFoot.setViewPosition(viewportPos);
				// The footer is added again here after setColumnFooter has added it; through
				// addSingletonComponent this keeps a single footer.
				this.scrollpane.add(colFoot, COLUMN_FOOTER);
			}
		}

		@Override
		protected void installListeners(JScrollPane c) {
			super.installListeners(c);
			// The UI listens on the pane itself so it sees the "columnFooter" change that
			// setColumnFooter fires.
			c.addPropertyChangeListener(this);
		}

		@Override
		protected void uninstallListeners(JComponent c) {
			super.uninstallListeners(c);
			c.removePropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent e) {
			final String propertyName = e.getPropertyName();
			// The name must match the string passed to firePropertyChange in setColumnFooter.
			if (propertyName.equals("columnFooter")) {
				this.updateColumnFooter(e);
			}
		}
	}

	/**
	 * Creates an empty scroll pane that supports a column footer.
	 */
	public ScrollPaneWithFooter() {
		// The UI is set before the layout; the layout is replaced after, so the footer-aware
		// layout is the one that stays.
		this.setUI(ScrollPaneWithFooterUI.createUI(this));
		this.setLayout(new ScrollPaneWithFooterLayout());
	}

	/**
	 * Returns a rectangle <code>(x=border.left, width-(left+right)
	 * </code>. (in the local coordinates of this scrollpane) that the viewport
	 * <code>border</code> should be drawn into.
	 * 
	 * @see #getViewportBorder
	 * @return a Rectangle specifying the border bounds
	 */

	@Override
	public Rectangle getViewportBorderBounds() {
		final Rectangle borderR = super.getViewportBorderBounds();

		/* If there's a visible column footer remove the space it needs. */
		final JViewport colFoot = this.getColumnFooter();
		if ((colFoot != null) && colFoot.isVisible()) {
			final int colFootHeight = colFoot.getHeight();
			// The border rectangle is moved down by the footer's current height, not its preferred
			// height, so before the first layout it shifts by 0.
			borderR.y += colFootHeight;
			borderR.height -= colFootHeight;
		}
		return borderR;
	}

	/**
	 * Returns the column footer child for this scrollpane. The default value of
	 * this property is null. For example, given a <code>JScrollPane scrollPane
	 * </code>:
	 * 
	 * <pre>
	 * JViewport  colFoot = scrollPane.getColumnFooter();
	 * 
	 * if (yourColumnFooter != colFoot) {
	 * 	scrollPane.setColumnFooter(yourColumnFooter);
	 * }
	 * </pre>
	 * 
	 * @return the JViewport object that is the column footer for the scroll
	 *         pane
	 * @see JViewport
	 * @see #setColumnFooter
	 */
	public JViewport getColumnFooter() {
		return this.columnFooter;
	}

	/**
	 * Removes the old column footer if there was one and adds the new one if
	 * the value isn't <code>null</code>. Fires a "columnFooter" property
	 * change.
	 * 
	 * @param c
	 *            the new column footer
	 * @see #getColumnFooter
	 * @see JViewport
	 */

	public void setColumnFooter(JViewport c) {
		final JViewport old = this.getColumnFooter();
		// The field is set before the add so the layout and UI, which read getColumnFooter,
		// already see the new footer.
		this.columnFooter = c;

		if (c != null) {
			this.add(c, COLUMN_FOOTER);
		} else if (old != null) {
			this.remove(old);
		}

		this.firePropertyChange("columnFooter", old, c);

		this.revalidate();
		this.repaint();
	}

	/**
	 * Creates a column footer viewport if necessary, and then sets its view.
	 * This method can be used for simple cases where the column footer
	 * component should scroll, but can not be changed while the application is
	 * running.
	 * 
	 * @param view
	 *            The component displayed in the footer.
	 * @see #setViewportView
	 */
	public void setColumnFooterView(Component view) {
		if (this.getColumnFooter() == null) {
			// The footer viewport is created only once; later calls only replace the view it
			// holds.
			this.setColumnFooter(this.createViewport());
		}
		this.getColumnFooter().setView(view);
	}
}
