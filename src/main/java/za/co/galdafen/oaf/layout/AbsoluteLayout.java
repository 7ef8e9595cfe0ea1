/*
 * Places each child at a fixed rectangle given as its constraint, shifted by the container's left
 * and top insets. Constraints are copied into a weak map keyed by component, so an entry lasts
 * only while the component is reachable elsewhere. Layout and every size query read bounds through
 * getComponentBounds, which fills a zero width or height from the component's preferred size.
 */
package za.co.galdafen.oaf.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.WeakHashMap;

@Deprecated
public class AbsoluteLayout implements LayoutManager2
	{
	/**
	 * A null value means no constraint, which places the child at 0,0 with its preferred size.
	 */
	private final WeakHashMap<Component, Rectangle> componentMap = new WeakHashMap<Component, Rectangle>(5);

	/**
	 * Always add the component to an absolute container using an Rectangle!!!!!!!!!
	 */
	public void addLayoutComponent(String name, Component comp)
		{
		componentMap.put(comp, null);
		}

	public float getLayoutAlignmentX(Container target)
		{
		return 0.0f;
		}

	public float getLayoutAlignmentY(Container target)
		{
		return 0.0f;
		}

	public void invalidateLayout(Container target)
		{
		}

	public void removeLayoutComponent(Component comp)
		{
		componentMap.remove((comp));
		}

	public void layoutContainer(Container target)
		{
		synchronized (target.getTreeLock())
			{
			Insets insets = target.getInsets();
			int ncomponents = target.getComponentCount();
			int i;
			Component comp;
			Rectangle d;

			if (ncomponents == 0)
				{
				return;
				}

			for (i = 0; i < ncomponents; i++)
				{
				comp = target.getComponent(i);
				if (comp.isVisible())
					{
					d = getComponentBounds(comp);
					// Insets move the position only, e.g. constraint (10,20,0,30) with preferred
					// size 50x40 and insets left 5, top 5 gives bounds (15,25,50,30).
					comp.setBounds(d.x + insets.left, d.y + insets.top, d.width, d.height);
					}
				}
			}
		}

	private Rectangle getComponentBounds(Component c)
		{
		Rectangle r = componentMap.get(c);
		// With no entry a zero copy is stored. The next call finds that copy and, like any stored
		// rectangle with a zero side, has the preferred size written into it in place. Later calls
		// reuse those values and do not ask for the preferred size again.
		if (r == null)
			{
			r = new Rectangle(0, 0);
			componentMap.put(c, new Rectangle(r));
			}

		if (r.width == 0 || r.height == 0)
			{
			Dimension d = c.getPreferredSize();
			if (r.width == 0)
				{
				r.width = d.width;
				}
			if (r.height == 0)
				{
				r.height = d.height;
				}
			}
		return (r);
		}

	public Dimension minimumLayoutSize(Container target)
		{
		return (preferredLayoutSize(target));
		}

	public Dimension preferredLayoutSize(Container target)
		{
		Dimension rv = new Dimension(0, 0);
		Component comp;
		Insets insets;
		int x2 = 0;
		int y2 = 0;

		synchronized (target.getTreeLock())
			{
			int ncomponents = target.getComponentCount();
			for (int i = 0; i < ncomponents; i++)
				{
				comp = target.getComponent(i);
				if (comp.isVisible())
					{
					Rectangle r = getComponentBounds(comp);
					// The extent is the largest right and bottom edge, e.g. (10,20,50,30) and
					// (0,0,100,10) give 100 by 50.
					x2 = Math.max(x2, r.x + r.width);
					y2 = Math.max(y2, r.y + r.height);
					}
				}
			}
		insets = target.getInsets();
		rv.width = insets.left + insets.right + x2;
		rv.height = insets.top + insets.bottom + y2;
		return (rv);
		}

	//	The layout constraint is a Rectangle defining the desired location
	//	The desired component size will be determined using the getPreferredSize()
	//	method
	public void addLayoutComponent(Component comp, Object constraints)
		{
		// Any constraint that is not a Rectangle throws ClassCastException. A copy is kept, so
		// later changes to the caller's rectangle have no effect.
		componentMap.put(comp, constraints == null ? null : new Rectangle((Rectangle) constraints));
		}

	public Dimension maximumLayoutSize(Container target)
		{
		Dimension result = new Dimension(0, 0);
		int xReserve = 0;
		int yReserve = 0;

		Insets insets = target.getInsets();
		synchronized (target.getTreeLock())
			{
			int ncomponents = target.getComponentCount();
			for (int i = 0; i < ncomponents; i++)
				{
				Component comp = target.getComponent(i);
				if (comp.isVisible())
					{
					Dimension maxD = comp.getMaximumSize();
					// Zero sides in r were already replaced by the preferred size, so the
					// component's maximum size is kept only on a side where both the constraint
					// and the preferred size are zero.
					Rectangle r = getComponentBounds(comp);
					if (r.width != 0)
						{
						maxD.width = r.width;
						}
					if (r.height != 0)
						{
						maxD.height = r.height;
						}
					xReserve = Math.max(xReserve, r.x + maxD.width);
					yReserve = Math.max(yReserve, r.y + maxD.height);
					}
				}
			}
		result.width = insets.right + xReserve;
		result.height = insets.bottom + yReserve;
		return result;
		}
	}
