/*
 * Stacks visible children from top to bottom, each stretched to the container's inner width at its
 * preferred height, with a fixed gap between them. When enabled, the last child is extended down
 * to the bottom inset.
 */
package za.co.galdafen.oaf.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

import za.co.galdafen.utils.Copyright;

@Copyright("2003-2007 Example Software. All rights reserved")
public class VerticalLayout implements LayoutManager, Serializable
	{
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_GAP = 3;

	private int gap = DEFAULT_GAP;
	/**
	 * True unless set through the boolean constructor or setStretchLastComponent.
	 */
	private boolean stretchLastComponent = true;

	public VerticalLayout(boolean stretchLast)
		{
		super();
		stretchLastComponent = stretchLast;
		}

	public VerticalLayout()
		{
		super();
		}

	public VerticalLayout(int gap)
		{
		super();
		this.gap = gap;
		}

	public void addLayoutComponent(String name, Component comp)
		{
		}

	public void removeLayoutComponent(Component comp)
		{
		}

	public Dimension preferredLayoutSize(Container parent)
		{
		int componentMaxWidth = 0;
		int componentTotalHeight = 0;
		int count = parent.getComponentCount();
		Insets insets = parent.getInsets();
		synchronized (parent.getTreeLock())
			{
			for (int i = 0; i < count; i++)
				{
				// only add components that are visible
				if (parent.getComponent(i).isVisible())
					{
					Dimension d = parent.getComponent(i).getPreferredSize();
					componentMaxWidth = (d.width > componentMaxWidth) ? d.width : componentMaxWidth;
					componentTotalHeight += d.height;
					}
				}
			}
		if (count > 0)
			{
			// Gaps use the total child count, hidden children included, e.g. three children 20
			// high with one hidden and gap 3 give 40 + 6 = 46, plus insets.
			componentTotalHeight += (count - 1) * gap;
			}
		int totalHeight = componentTotalHeight + (insets.top + insets.bottom);
		int totalWidth = componentMaxWidth + (insets.left + insets.right);
		return new Dimension(totalWidth, totalHeight);
		}

	public Dimension minimumLayoutSize(Container parent)
		{
		return preferredLayoutSize(parent);
		}

	/**
	 * Set the gap size between components in the container.
	 *
	 * @param gap the size of the gap to put between the components in the container
	 */
	public void setGap(int gap)
		{
		this.gap = gap;
		}

	/**
	 * Get the gap used between components in this layout.
	 *
	 * @return the gap used between components.
	 */
	public int getGap()
		{
		return gap;
		}

	public void layoutContainer(Container parent)
		{
		synchronized (parent.getTreeLock())
			{
			int count = parent.getComponentCount();
			if (count == 0)
				{
				return;
				}
			Dimension containerSize = parent.getSize();
			Insets insets = parent.getInsets();
			int containerLeft = insets.left;
			int containerTop = insets.top;
			// Every visible child gets the full width inside the left and right insets.
			int componentWidth = (containerSize.width - (insets.right + insets.left));
			int y = 0;
			for (int i = 0; i < count; i++)
				{
				Component comp = parent.getComponent(i);
				if (comp.isVisible())
					{
					int compHeight = comp.getPreferredSize().height;
					// Stretching applies only to the child at the last index, and only when that
					// child is visible, since hidden children are skipped.
					if (stretchLastComponent && i == (count - 1))
						{
						// The height grows to reach the bottom inset but never shrinks, e.g. a
						// container 200 high with no insets, top at 120 and preferred height 30
						// gives max(30, 80) = 80.
						compHeight = Math.max(compHeight, containerSize.height - (insets.bottom + containerTop));
						}
					comp.setBounds(containerLeft, containerTop, componentWidth, compHeight);
					// Hidden children take no space, so the next child follows directly after this
					// one plus the gap.
					containerTop += compHeight + gap;
					}
				}
			}
		}

	public void setStretchLastComponent(boolean stretchLastComponent)
		{
		this.stretchLastComponent = stretchLastComponent;
		}

	public boolean isStretchLastComponent()
		{
		return stretchLastComponent;
		}
	}
