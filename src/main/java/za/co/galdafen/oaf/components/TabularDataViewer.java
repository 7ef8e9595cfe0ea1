/*
 * Shows data from a user-chosen tabular data provider in a sortable table, with a provider
 * selector, a description label and a toolbar across the top and a table footer below. Picking an
 * entry in the combo unwraps its provider and hands it to the single
 * TabularDataProviderTableModel, which also holds the viewer's data context. Every piece of table
 * behaviour reads that same model: the column listener picks renderers from its column classes and
 * formats, the cancelled-row highlighter asks it about each row, and the row action asks it for a
 * hyperlink to open.
 */
package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.SelectionTable;
import za.co.galdafen.plaf.LafManager;

/**
 * Generic component for viewing data in a table using
 * {@link TabularDataProvider} implementations.
 * <p>
 * The viewer provides a control to select between any number of tabular data
 * providers and applies cell renderers to numeric and date columns using the
 * column format supplied by the table model.
 * 
 * @param <T>
 *            the kind of subject for which the viewer is presenting data
 * 
 */
public class TabularDataViewer<T> extends JPanel 
{

	private JPanel panel;
	private JComboBox providerCombo;
	private JLabel descriptionLabel;
	private JToolBar toolBar;
	private JScrollPane scrollPane;
	/**
	 * The table is always given tableModel, so view indices from it must be converted to model
	 * indices before asking the model anything.
	 */
	private SelectionTable table;
	private TableFooter tableFooter;
	/**
	 * Shared by the combo handler, the column listener, the cancelled-row predicate and the row
	 * action; replacing it would leave all of them out of step with the table.
	 */
	private TabularDataProviderTableModel<T> tableModel;

	/**
	 * Holds Entry wrappers rather than providers, so callers always see Entry objects from
	 * getSelectedItem.
	 */
	private ProviderComboModel providerComboModel;
	
	/**
	 * Constructor
	 */
	public TabularDataViewer() 
	{
		super();
		initialize();
	}

	/**
	 * Handler for selection of a data provider
	 * 
	 * @param actionEvent
	 */
	@SuppressWarnings("unchecked")
	private void providerComboActionPerformed(ActionEvent actionEvent) 
	{
		// A null selection blanks the description and passes a null provider to the model, so the
		// table is cleared rather than left showing stale data.
		ProviderComboModel.Entry entry = (ProviderComboModel.Entry) providerComboModel.getSelectedItem();
		descriptionLabel.setText(entry == null ? "" : entry.getDescription());
		TabularDataProvider dataProvider = entry == null ? null : entry.dataProvider;
		tableModel.setDataProvider(dataProvider);
	}

	/**
	 * Utility method to create and layout the gui
	 */
	private void initialize() 
	{
		panel = new JPanel();
		providerCombo = new JComboBox<>();
		descriptionLabel = new JLabel();
		toolBar = new JToolBar();
		scrollPane = new JScrollPane();
		table = new SelectionTable();
		tableFooter = new TableFooter();

		setBorder(new EmptyBorder(3, 3, 3, 3));
		this.setLayout(new BorderLayout(3,3));
			panel.setLayout(new BorderLayout(3,3));
				// The prototype fixes the combo's width to that of fifteen wide characters, so
				// long or short provider names do not resize the top row.
				providerCombo.setPrototypeDisplayValue("MMMMMMMMMMMMMMM");
				providerCombo.addActionListener(new ActionListener() 
				{
	
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						providerComboActionPerformed(e);
					}
				});
				panel.add(providerCombo, BorderLayout.WEST);
				panel.add(descriptionLabel, BorderLayout.CENTER);
				toolBar.setOpaque(false);
				panel.add(toolBar, BorderLayout.EAST);
			add(panel, BorderLayout.NORTH);
			// Keeping the vertical bar always shown stops the viewport width, and with it the
			// column widths, from jumping when the row count crosses the visible height.
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				table.setColumnControlVisible(true);
				scrollPane.setViewportView(table);
			add(scrollPane, BorderLayout.CENTER);
			add(tableFooter, BorderLayout.SOUTH);
		
		tableModel = new TabularDataProviderTableModel<>();		
		table.setModel(tableModel);
		tableFooter.setTable(table);
		
		// add a column model listener to handle column rendering
		// customizations
		table.getColumnModel().addColumnModelListener(new TableColumnHandler());

		//Setup the provider combo
		providerComboModel = new ProviderComboModel();
		providerCombo.setModel(providerComboModel);

		// add the alternating stripe highlighter
		HighlightPredicate stripePredicate = new HighlightPredicate() 
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter) 
			{
				// adapter.row is a view index, so shading follows the displayed order even after
				// sorting: view rows 1, 3 and 5 are shaded, rows 0, 2 and 4 are not.
				return adapter.row % 2 != 0;
			}
		};

		HighlightPredicate cancelledPredicate = new HighlightPredicate() 
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter) 
			{
				// The cancelled flag is kept per model row, so the view row is converted first;
				// after a sort, view row 0 may be model row 7.
				int row = table.convertRowIndexToModel(adapter.row);
				return tableModel.isCancelled(row);
			}
		};
		
		ColorHighlighter stripeHighlighter = new ColorHighlighter(stripePredicate, LafManager.getCellShadingColor(), null);

		// Dark red with an alpha of 0xd7 out of 0xff, so the text is slightly translucent over the
		// row background.
		Color cancelledColor = new Color(0x80, 0x08, 0x00, 0xd7);
		// For a cancelled row this sets only the foreground colour, leaving the background as it
		// is, and switches to an italic copy of the table font. Because it is added after the
		// stripe highlighter, a cancelled odd row keeps its stripe shading and takes the red
		// italic text on top.
		CompoundHighlighter cancelledHighlighter = new CompoundHighlighter(cancelledPredicate,
			new Highlighter[] { new ColorHighlighter(null, cancelledColor),
				new FontHighlighter(UIManager.getFont("Table.font").deriveFont(Font.ITALIC)) }
			);

		table.addHighlighter(stripeHighlighter);
		table.addHighlighter(cancelledHighlighter);

		final AbstractAction selectRowAction = new AbstractAction() 
		{

			public void actionPerformed(ActionEvent e) 
			{
				// The selected view row and column are converted to model indices, because
				// getHyperlink expects model coordinates.
				int row = table.convertRowIndexToModel(table.getSelectedRow());
				int col = table.convertColumnIndexToModel(table.getSelectedColumn());
				// The browse is skipped when the converted row is negative.
				if (row >= 0) 
				{
					try 
					{
						Application.getInstance().browseTo(tableModel.getHyperlink(row, col));
					} 
					catch (IOException ex) 
					{
						// Failures to open the link or to parse it are reported to the user by
						// message only, and the table stays as it was.
						Application.showError(ex.getMessage());
					} 
					catch (URISyntaxException ex) 
					{
						Application.showError(ex.getMessage());
					}
				}
			}
		};
		table.setSelectRowAction(selectRowAction);

	}

	/**
	 * Sets the data context to be used by the currently selected data provider
	 * 
	 * @param dataContext
	 *            the contextual subject
	 */
	public void setDataContext(T dataContext) {
		// The context lives in the model rather than in the viewer, so it stays in place when the
		// provider is switched.
		tableModel.setDataContext(dataContext);
	}

	/**
	 * Returns the current data context
	 * 
	 * @return the contextual subject
	 */
	public T getDataContext() {
		return tableModel.getDataContext();
	}

	
	public void setProviders(TabularDataProvider[] providers) 
	{
		// A selection made earlier is kept when the new array holds an equal provider, because
		// Entry equality compares the wrapped providers.
		providerComboModel.setProviders(providers);

		// The first provider is selected only when nothing is selected yet. The model wraps it in
		// an Entry, and the resulting change notice makes the combo fire its action event, which
		// loads that provider into the table.
		if (providers.length > 0 && providerComboModel.getSelectedItem() == null)
			providerComboModel.setSelectedItem(providers[0]);
	}
	
	public void refresh() 
	{
		// Tells the table to re-read every row from the current provider without rebuilding its
		// columns.
		tableModel.fireTableDataChanged();
	}
	
	/**
	 * Combo box model for tabular data providers
	 */
	public static class ProviderComboModel extends AbstractListModel implements ComboBoxModel
	{
		/**
		 * The combo displays each item through toString, so every provider appears by its name.
		 */
		private static class Entry 
		{

			private TabularDataProvider dataProvider;

			public Entry(TabularDataProvider dataProvider) 
			{
				this.dataProvider = dataProvider;
			}

			@Override
			public String toString() 
			{
				return dataProvider.getName();
			}

			public String getDescription() 
			{
				return dataProvider.getDescription();
			}

			@Override
			public int hashCode() 
			{
				final int prime = 31;
				int result = 1;
				// With prime 31 and seed 1, a null provider hashes to 31 and any other to 31 plus
				// its own hash, which matches the provider-based equals below.
				result = prime * result + ((dataProvider == null) ? 0 : dataProvider.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) 
			{
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				final Entry other = (Entry) obj;
				if (dataProvider == null) 
				{
					if (other.dataProvider != null)
						return false;
				} 
				else if (!dataProvider.equals(other.dataProvider))
					return false;
				return true;
			}
		}

		/**
		 * Null until setProviders is called with an array; getSize then reports 0.
		 */
		private Entry[] entries = null;
		private Entry selecteditem = null;

		public Object getSelectedItem() 
		{
			return selecteditem;
		}

		public void setSelectedItem(Object item) 
		{
			if (item instanceof Entry)
				selecteditem = (Entry) item;
			else
				selecteditem = new Entry((TabularDataProvider) item);
			// The index pair -1, -1 is how a combo box model reports a change of selection rather
			// than of the list itself.
			fireContentsChanged(this, -1, -1);
		}

		public Object getElementAt(int index) 
		{
			return entries == null ? null : entries[index];
		}

		public int getSize() 
		{
			return entries == null ? 0 : entries.length;
		}

		public void setProviders(TabularDataProvider[] dataProviders) 
		{
			if(dataProviders != null) 
			{
				entries = new Entry[dataProviders.length];
				for (int i = 0; i < dataProviders.length; i++) 
					entries[i] = new Entry(dataProviders[i]);
			}
			else 
				entries = null;

			// Sent even when the array is null, so the combo re-reads an empty list.
			fireContentsChanged(this, 0, entries == null ? 0 : entries.length);
		}
	}
	
	/**
	 * Column model listener that applies cell renderers to columns as they
	 * are added.
	 */
	private final class TableColumnHandler implements TableColumnModelListener 
	{

		@Override
		public void columnSelectionChanged(ListSelectionEvent e) 
		{
		}

		@Override
		public void columnRemoved(TableColumnModelEvent e) 
		{
		}

		@Override
		public void columnMoved(TableColumnModelEvent e) 
		{
		}

		@Override
		public void columnMarginChanged(ChangeEvent e) 
		{
		}

		@Override
		public void columnAdded(TableColumnModelEvent e) 
		{
			// getToIndex is the view index at which the new column was inserted.
			setCellRenderer(e.getToIndex());
		}

		/**
		 * Applies a custom cell renderer to numeric and date columns
		 * 
		 * @param columnIndex
		 *            the view index of the column
		 */
		@SuppressWarnings("unchecked")
		private void setCellRenderer(int columnIndex) 
		{
			TableColumn column = table.getColumnModel().getColumn(columnIndex);
			int index = column.getModelIndex();
			// The renderer is chosen by the model column's declared class. For example, a Double
			// column with its format gets a DecimalCellRenderer, a Date column a DateCellRenderer,
			// and an Integer column takes the default branch.
			Class type = tableModel.getColumnClass(index);
			if (Double.class.isAssignableFrom(type)) 
			{
				String format = tableModel.getColumnFormat(index);
				column.setCellRenderer(new DecimalCellRenderer(format));
			} 
			else if (Date.class.isAssignableFrom(type)) 
			{
				String format = tableModel.getColumnFormat(index);
				column.setCellRenderer(new DateCellRenderer(format));
			} 
			else 
			{
				// remove any custom cell renderer
				column.setCellRenderer(new DefaultTableCellRenderer());
			}
		}
	}
}
