/*
 * Lays children out in a grid filled row by row with a fixed column count. Each child keeps its
 * preferred size, each column is as wide as its widest child, and each row is as tall as its
 * tallest child. Visibility is not checked, so every child takes a cell.
 */
package za.co.galdafen.oaf.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;

public class ColumnLayout implements LayoutManager
	{
	/**
	 * Must be positive, because the modulo and division on this count throw ArithmeticException at
	 * zero.
	 */
	private int columns;
	private int hGap;
	private int vGap;

	public ColumnLayout()
		{
		this(2);
		}

	public ColumnLayout(int columns)
		{
		this(columns, 3, 3);
		}

	public ColumnLayout(int columns, int hGap, int vGap)
		{
		this.columns = columns;
		this.hGap = hGap;
		this.vGap = vGap;
		}

	public void addLayoutComponent(String name, Component comp)
		{
		}

	public void removeLayoutComponent(Component comp)
		{
		}

	public void layoutContainer(Container t)
		{
		synchronized (t.getTreeLock())
			{
			// get component count
			int componentCount = t.getComponentCount();
			// first check our component count
			if (componentCount == 0)
				{
				return;
				}
			// next grow the array of column widths to the number of
			// columns we specify
			int[] columnWidths = new int[columns];
			Arrays.fill(columnWidths, 0);
			for (int i = 0; i < componentCount; i++)
				{
				int colNum = i % columns;
				Component comp = t.getComponent(i);
				Dimension d = comp.getPreferredSize();
				if (d.width > columnWidths[colNum])
					{
					columnWidths[colNum] = d.width;
					}
				}

			Insets i = t.getInsets();
			int x = 0;
			int y = -vGap;
			int rowHeight = i.top;
			for (int count = 0; count < componentCount; count++)
				{
				Component comp = t.getComponent(count);
				Dimension d = comp.getPreferredSize();
				// Calculate the correct x co-ordinate.
				int colNum = count % columns;
				// A new row starts at each multiple of columns: x returns to the left inset, and y
				// moves down by the previous row's height plus vGap. Because y starts at -vGap and
				// rowHeight at the top inset, the first row lands exactly on the top inset.
				if (colNum == 0)
					{
					x = i.left;
					y += rowHeight + vGap;
					rowHeight = d.height;
					}
				else
					{
					// Each later column starts after the previous column's width plus hGap, e.g.
					// widths 60 and 40 with hGap 3 put the columns at left, left+63 and left+106.
					x += columnWidths[colNum - 1] + hGap;
					if (rowHeight < d.height)
						{
						rowHeight = d.height;
						}
					}
				comp.setBounds(x, y, d.width, d.height);
				}
			}
		}

	public Dimension minimumLayoutSize(Container t)
		{
		return preferredLayoutSize(t);
		}

	public Dimension preferredLayoutSize(Container t)
		{
		Dimension result;
		synchronized (t.getTreeLock())
			{
			// get component count
			int components = t.getComponentCount();
			// Rows round up, e.g. 5 children in 2 columns give 3 rows.
			int rows = components / columns;
			if (components % columns > 0)
				{
				rows++;
				}
			// first grow the array of column widths to the number of
			// columns we specify
			int[] columnWidths = new int[columns];
			int[] rowHeights = new int[rows];
			Arrays.fill(columnWidths, 0);
			Arrays.fill(rowHeights, 0);
			for (int i = 0; i < components; i++)
				{
				int colNum = i % columns;
				int rowNum = i / columns;
				Component comp = t.getComponent(i);
				Dimension d = comp.getPreferredSize();
				if (d.height > rowHeights[rowNum])
					{
					rowHeights[rowNum] = d.height;
					}
				if (d.width > columnWidths[colNum])
					{
					columnWidths[colNum] = d.width;
					}
				}
			Insets insets = t.getInsets();
			result = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
			int widths = 0, heights = 0;
			for (int i = 0; i < columns; i++)
				{
				widths += columnWidths[i];
				}
			for (int i = 0; i < rows; i++)
				{
				heights += rowHeights[i];
				}
			// Gaps are counted only between columns and between rows, so 2 columns of widths 60
			// and 40 with hGap 3 need 103 plus insets.
			result.width += widths + (columns - 1) * hGap;
			result.height += heights + (rows - 1) * vGap;
			}
		return result;
		}

	public int getColumns()
		{
		return columns;
		}

	public void setColumns(int columns)
		{
		this.columns = columns;
		}

	public int getHGap()
		{
		return hGap;
		}

	public int getVGap()
		{
		return vGap;
		}

	public void setHGap(int gap)
		{
		hGap = gap;
		}

	public void setVGap(int gap)
		{
		vGap = gap;
		}
	}
