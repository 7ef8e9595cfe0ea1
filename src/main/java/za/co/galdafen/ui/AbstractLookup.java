/*
 * Base for lookup lists: a vertical heading panel on top and a single-selection table in a scroll
 * pane below that never takes focus, so a caller moves the selection through selectNext,
 * selectPrevious, pageUp and pageDown, which run the table's own actions. Subclasses supply rows
 * through setTableModel; the panel then listens to that model and resizes the table's visible area
 * on each change. Mouse listeners registered on the panel are attached to the table.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.decorator.ColorHighlighter;

public abstract class AbstractLookup extends JPanel implements Lookup, TableModelListener
{
	protected LookupController controller;

	// View parts

	protected JXTable lookupTable;
	protected AbstractLookupTableModel tableModel;

	protected Action nextAction;
	protected Action prevAction;
	protected Action pgDownAction;
	protected Action pgUpAction;

	protected Dimension size;

	protected JPanel lookupHeadingPanel;
	protected JScrollPane scrollPane;

	/**
	 * Create a new Lookup with specified size.
	 *
	 * @param size
	 * 			   The view port size (optional).
	 */
	public AbstractLookup(Dimension size)
	{
		this(size, false, false);
	}

	public AbstractLookup(Dimension size, boolean showHeader, boolean showVerticalLines)
	{
		this.size = size;

		setOpaque(false);
		setLayout(new BorderLayout(1, 1));

		add(getLookupHeadingPanel(), BorderLayout.NORTH);

		lookupTable = new JXTable()
		{
			{
				// Runs after the JXTable constructor and replaces its reset highlighter with one
				// built from the table's current background, foreground and selection colours.
				resetDefaultTableCellRendererHighlighter = new ColorHighlighter(getBackground(), getForeground(), getSelectionBackground(), getSelectionForeground());
			}
		};
		lookupTable.setShowVerticalLines(showVerticalLines);

		lookupTable.setRowSelectionAllowed(true);
		lookupTable.setFocusable(false);
		lookupTable.setVerifyInputWhenFocusTarget(false);
		if (!showHeader)
		{
			lookupTable.setTableHeader(null);
		}
		lookupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lookupTable.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));

		scrollPane = new JScrollPane(lookupTable);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane, BorderLayout.CENTER);

		ActionMap map = lookupTable.getActionMap();
		map.remove("print");

		// Looked up once here from the table's action map and reused by the navigation methods.
		nextAction = map.get("selectNextRow");
		prevAction = map.get("selectPreviousRow");

		pgUpAction = map.get("scrollUpChangeSelection");
		pgDownAction = map.get("scrollDownChangeSelection");
	}

	public JPanel getLookupHeadingPanel()
	{
		if (lookupHeadingPanel == null)
		{
			lookupHeadingPanel = new JPanel(new VerticalLayout(2));
		}
		return lookupHeadingPanel;
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public void addListSelectionListener(ListSelectionListener listener)
	{
		lookupTable.getSelectionModel().addListSelectionListener(listener);
	}

	@Override
	public void removeListSelectionListener(ListSelectionListener listener)
	{
		lookupTable.getSelectionModel().removeListSelectionListener(listener);
	}

	@Override
	public void selectNext()
	{
		nextAction.actionPerformed(new ActionEvent(lookupTable, ActionEvent.ACTION_PERFORMED, "Lookup"));
	}

	@Override
	public void selectPrevious()
	{
		prevAction.actionPerformed(new ActionEvent(lookupTable, ActionEvent.ACTION_PERFORMED, "Lookup"));
	}

	/**
	 * Moves this panel's listener from the old model to the new one, then calls tableChanged with
	 * no event so the viewport is sized at once.
	 */
	protected void setTableModel(AbstractLookupTableModel tableModel)
	{
		if (this.tableModel != null)
		{
			this.tableModel.removeTableModelListener(this);
		}
		if (tableModel != null)
		{
			tableModel.addTableModelListener(this);
		}
		this.tableModel = tableModel;
		lookupTable.setModel(tableModel);
		tableChanged(null);
	}

	@Override
	public long getItemCount()
	{
		return lookupTable.getRowCount();
	}

	@Override
	public boolean isPopupShowing()
	{
		return lookupTable.isShowing();
	}

	/**
	 * A null size takes the table's preferred size and keeps it on later changes; a zero height is
	 * filled with the preferred height plus 5, so 80 becomes 85, and then stays because it is no
	 * longer zero. The Dimension given to the constructor is changed in place, and any other given
	 * size is used unchanged.
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		if (size == null)
		{
			size = lookupTable.getPreferredSize();
		}
		else if (size.height == 0)
		{
			size.height = lookupTable.getPreferredSize().height + 5;
		}
		lookupTable.setPreferredScrollableViewportSize(size);
	}

	@Override
	public Object getKey(String name)
	{
		// The name is first turned into an index by the model, and the key is then read at that
		// index.
		return tableModel.getKey(tableModel.indexOf(name));
	}

	@Override
	public int getSelectedIndex()
	{
		// No selection gives -1, and a selected row past the end is pulled back to the last row,
		// so with 3 rows a selection of 5 returns 2.
		return Math.min(lookupTable.getSelectedRow(), lookupTable.getRowCount() - 1);
	}

	@Override
	public void pageDown()
	{
		pgDownAction.actionPerformed(new ActionEvent(lookupTable, ActionEvent.ACTION_PERFORMED, "Lookup"));
	}

	@Override
	public void pageUp()
	{
		pgUpAction.actionPerformed(new ActionEvent(lookupTable, ActionEvent.ACTION_PERFORMED, "Lookup"));
	}

	@Override
	public void reload()
	{
	}

	@Override
	public void setFixedList(boolean fixedList)
	{
		// Ignored when no controller has been set.
		if (controller != null)
		{
			controller.setFixedList(fixedList);
		}
	}

	/**
	 * Redirected to the table, so listeners see clicks on rows rather than on the panel.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener l)
	{
		lookupTable.addMouseListener(l);
	}

	@Override
	public synchronized void removeMouseListener(MouseListener l)
	{
		lookupTable.removeMouseListener(l);
	}

	protected void selectRow(int row)
	{
		lookupTable.getSelectionModel().setSelectionInterval(row, row);
		// Column 0 is selected too, so the row has a selected cell as well as a selected row.
		lookupTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
	}
}
