/*
 * Lines components up horizontally under a JTable's columns, so each component sits at its
 * column's current position and width in view order. A Constraint binds a component to a model
 * column index and a span; a component without one keeps its preferred width. The table's columns
 * are cached in an array sorted by model index, and invalidateLayout drops that array. Width and
 * visibility changes on bound columns, and changes to the column model, queue a runnable on the
 * event queue that invalidates, lays out and repaints the container.
 */
package za.co.galdafen.oaf.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

import za.co.galdafen.utils.Copyright;

/**
 * This class mimics the horizontal arrangement of a JTable's columns using defined components
 */
@Copyright("2007 - 2011 Example Software")
public class TableMirrorLayout implements LayoutManager2
	{
	private static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

	public static final class Constraint
		{
		@Deprecated
		public static final int USE_COMPONENT_SIZE = Integer.MIN_VALUE;

		/**
		 * Integer.MIN_VALUE means unbound: the component is sized from its own preferred width and
		 * layoutContainer does not position it.
		 */
		public int columnIndex = Integer.MIN_VALUE;
		/**
		 * Number of view columns, starting at columnIndex, whose widths the component covers.
		 */
		public int colSpan = 1;

		public Constraint()
			{
			super();
			}

		public Constraint(int columnIndex)
			{
			super();
			this.columnIndex = columnIndex;
			}

		public Constraint(int columnIndex, int colSpan)
			{
			this(columnIndex);
			this.colSpan = colSpan;
			}
		}

	private final WeakHashMap<Component, Constraint> componentMap = new WeakHashMap<Component, Constraint>(5);
	/**
	 * Columns sorted by model index, so columns[i] is the column with model index i only when
	 * model indices run 0..n-1 without gaps. Null until first needed.
	 */
	private TableColumn[] columns;
	/**
	 * True while containerRepainter runs; columnMoved ignores moves raised during that time, so a
	 * repaint does not queue another one.
	 */
	private boolean internal;
	private Runnable containerRepainter = new Runnable()
		{
		public void run()
			{
			internal = true;
			try
				{
				container.invalidate();
				// Invalidating the layout drops the cached columns and preferred size, so
				// layoutContainer re-reads the column model.
				invalidateLayout(container);
				layoutContainer(container);
				container.repaint();
				}
			finally
				{
				internal = false;
				}
			}
		};
	private PropertyChangeListener handler = new PropertyChangeListener()
		{
		public void propertyChange(PropertyChangeEvent evt)
			{
			if (evt.getPropertyName().equals("width"))
				{
				if (evt.getSource() instanceof TableColumn)
					{
					TableColumn c = (TableColumn) evt.getSource();
					synchronized (container.getTreeLock())
						{
						for (Map.Entry<Component, Constraint> e : componentMap.entrySet())
							{
							Constraint con = e.getValue();
							// A component covers model indices columnIndex to columnIndex +
							// colSpan - 1, e.g. index 2 with span 3 covers 2, 3 and 4. One match
							// is enough, because the repaint lays out every component again.
							if (con != null && con.columnIndex <= c.getModelIndex() && con.columnIndex + con.colSpan > c.getModelIndex())
								{
								Component comp = e.getKey();
								Rectangle r = getComponentBounds(comp, false);
								r.width = (Integer) evt.getNewValue();
								EventQueue.invokeLater(containerRepainter);
								break;
								}
							}
						}
					}
				}
			else if (evt.getPropertyName().equals("visible"))
				{
				TableColumn c = (TableColumn) evt.getSource();
				int modelIndex = c.getModelIndex();
				// Only the component whose constraint starts at this column follows its
				// visibility.
				Component comp = getComponentForColumn(modelIndex);
				if (comp != null)
					{
					// if a component mirrors this column, update it and trigger re-render
					comp.setVisible((Boolean) evt.getNewValue());
					EventQueue.invokeLater(containerRepainter);
					}
				}
			}
		};
	private Container container;
	private TableColumnModel columnModel;
	private Dimension prefSize;
	private Insets insets;
	private JTable table;

	public TableMirrorLayout(Container container, JTable table)
		{
		super();
		this.container = container;
		this.table = table;
		this.columnModel = table.getColumnModel();
		// Every column model change except selection queues a repaint, which runs after the events
		// already pending.
		columnModel.addColumnModelListener(new TableColumnModelListener()
			{
			public void columnSelectionChanged(ListSelectionEvent e)
				{
				}

			public void columnRemoved(TableColumnModelEvent e)
				{
				// setup a repainter that runs after all remaining pending events are processed.
				EventQueue.invokeLater(containerRepainter);
				}

			public void columnMoved(TableColumnModelEvent e)
				{
				if (!internal)
					{
					EventQueue.invokeLater(containerRepainter);
					}
				}

			public void columnMarginChanged(ChangeEvent e)
				{
				EventQueue.invokeLater(containerRepainter);
				}

			public void columnAdded(TableColumnModelEvent e)
				{
				EventQueue.invokeLater(containerRepainter);
				}
			});
		}

	public void addLayoutComponent(String name, Component comp)
		{
		componentMap.put(comp, null);
		}

	public void layoutContainer(Container target)
		{
		// assumes width = columnMargin + colWidth - 1
		if (columns == null)
			{
			columns = getTableColumns();
			}
		synchronized (target.getTreeLock())
			{
			Insets i = target.getInsets();
			Insets extra = insets == null ? ZERO_INSETS : insets;
			int y = i.top + extra.top;
			int x = i.left + extra.left;
			TableColumnModel colModel = columnModel;
			// Walks the columns in view order, so moving a column moves its component. x advances
			// past each column whether or not a component mirrors it.
			for (int col = 0; col < colModel.getColumnCount(); col++)
				{
				TableColumn column = colModel.getColumn(col);
				Component comp = getComponentForColumn(column.getModelIndex());
				if (comp != null)
					{
					Rectangle r = getComponentBounds(comp, false);
					r.x = x;
					r.y = y;
					comp.setBounds(r);
					}
				x += column.getWidth() + colModel.getColumnMargin() - 1;
				}
			}
		}

	private static final Comparator<TableColumn> comparator = new Comparator<TableColumn>()
		{
		public int compare(TableColumn o1, TableColumn o2)
			{
			Integer i1 = o1.getModelIndex();
			Integer i2 = o2.getModelIndex();
			return i1.compareTo(i2);
			}
		};

	private TableColumn[] getTableColumns()
		{
		TableColumn[] result;
		if (columnModel instanceof TableColumnModelExt)
			{
			List<TableColumn> list = ((TableColumnModelExt) columnModel).getColumns(true);
			result = list.toArray(new TableColumn[list.size()]);
			}
		else
			{
			result = new TableColumn[columnModel.getColumnCount()];
			for (int i = 0; i < result.length; i++)
				{
				result[i] = columnModel.getColumn(i);
				}
			}
		Arrays.sort(result, comparator);
		return result;
		}

	private Rectangle getComponentBounds(Component c, boolean forPreferredSize)
		{
		if (columns == null)
			{
			columns = getTableColumns();
			}
		// The height is always the preferred height. For a bound component, the width sums its
		// first column and the following view columns up to colSpan, with margin - 1 added between
		// columns and 1 taken off the end. The sum stops at the table's last column or at a column
		// that has its own component. For example, span 2 with widths 100 and 80 and margin 1
		// gives 100 + 0 + 80 - 1 = 179.
		Rectangle r = new Rectangle(0, 0);
		Constraint con = componentMap.get(c);
		Dimension d = c.getPreferredSize();
		r.height = d.height;
		if (con == null || con.columnIndex == Integer.MIN_VALUE)
			{
			r.width = d.width;
			}
		else
			{
			TableColumn col;
			r.width = 0;
			col = columns[con.columnIndex];
			int ind = table.convertColumnIndexToView(col.getModelIndex());
			int span = con.colSpan;
			while (true)
				{
				// For preferred sizing, a column counts as the smaller of its preferred width and
				// its current width; layout uses the current width.
				r.width += (forPreferredSize == true ? Math.min(col.getPreferredWidth(), col.getWidth()) : col.getWidth());
				if (span <= 1)
					{
					break;
					}
				span--;
				ind++;
				if (ind >= columnModel.getColumnCount())
					{
					break;
					}
				int modelInd = table.convertColumnIndexToModel(ind);
				col = columns[modelInd];
				if (getComponentForColumn(modelInd) != null)
					{
					break;
					}
				r.width += columnModel.getColumnMargin() - 1;
				}
			// make sure we leave a space between columns
			r.width = Math.max(0, r.width - 1);
			}
		return r;
		}

	public Dimension minimumLayoutSize(Container target)
		{
		return (preferredLayoutSize(target));
		}

	public Dimension preferredLayoutSize(Container target)
		{
		int h = 0, w = 0;
		prefSize = new Dimension(0, 0);
		Insets i;

		synchronized (target.getTreeLock())
			{
			int comps = target.getComponentCount();
			for (int e = 0; e < comps; e++)
				{
				Component c = target.getComponent(e);
				if (c.isVisible())
					{
					Rectangle r = getComponentBounds(c, true);
					// Each visible component adds its width plus margin - 1, and the height is
					// that of the tallest one.
					w += r.width + (columnModel.getColumnMargin() - 1);
					h = Math.max(h, r.height);
					}
				}
			}
		i = target.getInsets();
		prefSize.width = i.left + i.right + w;
		prefSize.height = i.top + i.bottom + h;
		return (prefSize);
		}

	public void removeLayoutComponent(Component comp)
		{
		if (columns == null)
			{
			columns = getTableColumns();
			}
		Constraint con = componentMap.get((comp));
		if (con != null)
			{
			if (con.columnIndex != Integer.MIN_VALUE)
				{
				// Detaches the width and visibility listener from the constraint's first column.
				columns[con.columnIndex].removePropertyChangeListener(handler);
				}
			}
		componentMap.remove((comp));
		}

	public void addLayoutComponent(Component comp, Object constraints)
		{
		if (columns == null)
			{
			columns = getTableColumns();
			}
		// Any constraint other than a Constraint or null throws ClassCastException here.
		Constraint con = (Constraint) constraints;
		if (con != null)
			{
			if (con.columnIndex != Integer.MIN_VALUE)
				{
				// The listener goes on each spanned column that exists, so resizing any of them
				// triggers a repaint.
				for (int i = 0; i < con.colSpan; i++)
					{
					if (con.columnIndex + i < columns.length)
						{
						columns[con.columnIndex + i].addPropertyChangeListener(handler);
						}
					}
				TableColumn c = columns[con.columnIndex];
				// A SwingX extended column can already be hidden, so the component starts with the
				// same visibility.
				if (c instanceof TableColumnExt)
					{
					comp.setVisible(((TableColumnExt) c).isVisible());
					}
				}
			}
		componentMap.put((comp), con);
		}

	public float getLayoutAlignmentX(Container target)
		{
		return (0.0f);
		}

	public float getLayoutAlignmentY(Container target)
		{
		return (0.0f);
		}

	public void invalidateLayout(Container target)
		{
		columns = null;
		prefSize = null;
		}

	public Dimension maximumLayoutSize(Container target)
		{
		Dimension size = preferredLayoutSize(target);
		// The width is unbounded; the height is the preferred height.
		return new Dimension(Integer.MAX_VALUE, size.height);
		}

	public void setInsets(Insets insets)
		{
		// Extra left and top offsets added to the container's own insets in layoutContainer.
		this.insets = insets;
		}

	private Component getComponentForColumn(int modelIndex)
		{
		if (columns == null)
			{
			columns = getTableColumns();
			}
		TableColumn tc = columns[modelIndex];
		// Returns the first match in the weak map's iteration order, which is unspecified if two
		// constraints share a column.
		for (Map.Entry<Component, Constraint> e : componentMap.entrySet())
			{
			Constraint c = e.getValue();
			if (c != null && c.columnIndex == tc.getModelIndex())
				{
				return e.getKey();
				}
			}
		return null;
		}
	}
