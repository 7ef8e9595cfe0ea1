/*
 * Lists the pending goods received notes in a single-selection table and lets the user choose or
 * delete one. The constructor builds the table over the inner model. It binds left double-click,
 * Enter and Space to choosing the selected row, and Delete to removing it, then loads the rows
 * through refresh. A chosen note goes to every registered ObjectSelectionListener. A deleted note
 * is removed from storage in its own transaction before its row leaves the model. The model's list
 * stays null until a load returns notes, so the table shows no rows until then.
 */
package za.co.galdafen.stock.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.stock.GoodsRecievedNote;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.logging.LogUtils;

class OpenGRNPanel extends JPanel
{
	private JTable table;
	private OpenGRNTableModel tableModel;
	private EventListenerList listenerList = new EventListenerList();
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	private static final String DELETE_ROW_ACTION = "deleteRow";
	
	public OpenGRNPanel()
	{
		setLayout(new VerticalLayout());
		TitledPanel panel = new TitledPanel(Strings.getString("OpenGRNPanel.OpenGrns")); //$NON-NLS-1$
		add(panel);
		panel.setBorder(new javax.swing.border.EmptyBorder(2,2,2,2));
		panel.setLayout(new VerticalLayout());
		// The assignment inside the call makes the tableModel field and the table's model the same
		// object, so model changes reach this table.
		table = new JTable(tableModel = new OpenGRNTableModel());
		table.setColumnSelectionAllowed(false);
		table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setPreferredScrollableViewportSize( new Dimension( 550, 100 ) );
		table.setDefaultRenderer( Double.class, new DecimalCellRenderer() );
		// This later call replaces the AUTO_RESIZE_OFF set above, so the table ends up resizing
		// the columns after the one being dragged.
		table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
		table.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only the left button counts, and only from the second click on, so a single
				// click just selects the row.
				if (e.getButton() != java.awt.event.MouseEvent.BUTTON1) return;
				int clickCount = e.getClickCount();
				if (clickCount > 1)
				{
					tableItemChosen();
				}
			}
		});
		ActionMap actionMap = table.getActionMap();
		actionMap.put(CHOOSE_ROW_ACTION, new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
				{
					tableItemChosen();
				}
			});
		actionMap.put(DELETE_ROW_ACTION, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
					{
						deleteTableItem();
					}
			});
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while the table or a component
		// inside it has focus.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ROW_ACTION);
		JScrollPane scrollPane = new JScrollPane( table );
		panel.add(scrollPane);
		// The table created its columns from the model's getColumnCount, so indexes 0 to 3 exist
		// here; the four widths line up with the four entries in colNames.
		for (int i = 0; i < colWidths.length; i++) setColumnWidth(i, colWidths[i]);
		refresh();

	}
	
	public void addObjectSelectionListener(ObjectSelectionListener listener)
	{
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener)
	{
		listenerList.remove(ObjectSelectionListener.class, listener);
	}
	
	private void fireObjectSelected(Object obj)
	{
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent event = null;
		// EventListenerList stores class and listener in pairs, so the loop steps back two at a
		// time from the last pair. Listeners are called in reverse order of registration, and one
		// event is built on first use and shared by all of them.
		for (int i = listeners.length - 2; i >= 0; i -= 2) 
		{
			if (listeners[i] == ObjectSelectionListener.class) 
			{
				if (event == null)
					event = new ObjectSelectionEvent(this, obj);
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(event);
			}
		}
}
	
	protected void deleteTableItem()
	{
		// With nothing selected the row is -1, for which getGRN returns null.
		int index = table.getSelectedRow();
		GoodsRecievedNote grn = tableModel.getGRN(index);
		if (grn != null) tableModel.removeGRN(grn);
	}

	protected void tableItemChosen()
	{
		int index = table.getSelectedRow();
		// As with deletion, an empty selection gives -1, getGRN returns null and no listener is
		// told.
		GoodsRecievedNote grn = tableModel.getGRN(index);
		if (grn != null) fireObjectSelected(grn);
	}

	/**
	 * Reloads every pending note from storage; the constructor also calls this to fill the table
	 * at first.
	 */
	final void refresh()
	{
		tableModel.refresh();
	}

	private void setColumnWidth(int index, int width)
	{
		table.getColumnModel().getColumn(index).setPreferredWidth(width);
	}

	private static final int[] colWidths = {150, 260, 100, 100};
	private static final String[] colNames = {
		Strings.getString("OpenGRNPanel.Number"), //$NON-NLS-1$
		Strings.getString("OpenGRNPanel.Supplier"), //$NON-NLS-1$
		Strings.getString("OpenGRNPanel.Date"), //$NON-NLS-1$
		Strings.getString("OpenGRNPanel.Amount")}; //$NON-NLS-1$

	private static class OpenGRNTableModel extends AbstractTableModel
	{
		private List<GoodsRecievedNote> grns;

		public int getColumnCount()
		{
			return colNames.length;
		}

		public GoodsRecievedNote getGRN( int index )
		{
			// This guards the -1 from an empty selection and any index past the end of the list.
			if (grns == null || index < 0 || index >= grns.size()) return null;
			return grns.get(index);
		}

		public void removeGRN( GoodsRecievedNote grn )
		{
			if (grn == null) return;
			Connection conn = null;
			try
			{
				// The database delete, the list removal and the commit run in that order. The
				// table is told of the deleted row only after the commit succeeds.
				conn = CacheManager.createConnection();
				conn.setAutoCommit(false);
				grn.deletePending(conn);
				// the row index must be taken before the note leaves the list
				int index = grns.indexOf(grn);
				grns.remove(grn);
				conn.commit();
				// For example, removing the note at index 2 reports rows 2 to 2 deleted, so the
				// view moves the later rows up by one.
				fireTableRowsDeleted(index, index);
			}
			catch (Exception e)
			{
				try
				{
					if (conn != null) conn.rollback();
				}
				catch (SQLException e1)
				{
					LogUtils.logException(e1);
				}
				// If deletePending throws, the list is untouched and the note stays on screen
				// after the error is shown.
				Application.showException(e);
			}
			finally
			{
				try
				{
					// The finally block closes the connection on both success and failure; an
					// error on close is only logged.
					if (conn != null) conn.close();
				}
				catch (SQLException e)
				{
					LogUtils.logException(e);
				}
			}
		}
		
		public int getRowCount()
		{
			return grns == null ? 0 : grns.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			GoodsRecievedNote grn = grns.get(rowIndex);
			switch (columnIndex)
			{
				case 0:
					return grn.getGrnNumber();
				case 1:
					// A note with no supplier shows an empty cell rather than failing.
					return grn.getSupplier() == null ? "" : grn.getSupplier().getSupplierName(); //$NON-NLS-1$
				case 2:
					return grn.getGoodsInDate();
				case 3:
					// The amount is boxed as a Double to match getColumnClass, so the
					// DecimalCellRenderer set in the constructor draws it.
					return new Double(grn.getGRNAmount());
				default:
					return null;
			}
		}

		final void refresh()
		{
			GoodsRecievedNote[] notes = null;
			try
			{
				// A fresh note object is made only to call getPendingGRNs.
				notes = new GoodsRecievedNote().getPendingGRNs();
				// A null result keeps the previous list, but the table is still told its data
				// changed.
				if (notes != null)
				{
					grns = new ArrayList<GoodsRecievedNote>( notes.length );
					for (int i = 0; i < notes.length; i++)
						grns.add(notes[i]);
				}
				fireTableDataChanged();
			}
			catch (CacheException ex)
			{
				LogUtils.logException(ex);
				Application.showException(ex);
			}
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			// JTable picks a renderer by these classes: the Date column uses the default date
			// renderer, and column 3 uses the DecimalCellRenderer registered for Double.
			switch (columnIndex)
			{
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return java.util.Date.class;
				case 3:
					return Double.class;
				default:
					return String.class;
			}
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		public String getColumnName(int column)
		{
			// The column index is used directly on colNames, which has four entries, matching
			// getColumnCount.
			return colNames[column];
		}
	}

}
