/*
 * Shows an account's transactions in a sortable, filterable table, with the account header and
 * balance above it and, below it, a totals row and a read-only note for the selected transaction.
 * Parts are built lazily by getter methods, so the table exists whenever the footer's totals row,
 * which is laid out against it, asks for it. refresh pushes the hide flag and the advanced-mode
 * roll-up setting into the table model, reloads the header and balance, and copies the model's
 * totals for columns 4 to 10 into the footer labels. Choosing a row notifies registered
 * ObjectSelectionListeners, and a Ctrl+Alt+keypad-plus binding prompts for a code that sets a
 * super-user flag.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.SelectionTable;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Swing component that is used to display the transaction history of an account.
 */
public final class ViewTransactionHistoryPanel extends JPanel
{

	// instanceFields =========================================================
	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	private AccountHeaderForm accForm;

	private Account account;

	private JXTable entryTable;

	private TransactionHistoryTableModel tableModel;

	private ValueLabel amountLabel;

	private ValueLabel vatLabel;

	private ValueLabel maAmountLabel;

	private ValueLabel patAmountLabel;

	private ValueLabel allocLabel;

	private ValueLabel maAllocLabel;

	private ValueLabel patAllocLabel;

	private JPanel headerPanel;

	private JPanel footerPanel;

	private JPanel commentsPanel;

	private JPanel totalPanel;

	private AccountBalancePanel balanceForm;

	private JScrollPane scrollPane;

	private JScrollPane notesScroll;

	private JTextPane notesText;

	/** Flag that holds the last refresh's hide requests */
	private boolean hide = false;

	/**
	 * When false, refresh tells the model to roll up claim adjustments; changed through
	 * setAdvancedMode.
	 */
	private boolean advancedMode = false;

	private static final String EXPERT_MODE = "expert";

	/**
	 * Set to true only by the expert action after a matching code is entered, and reset to false
	 * each time that action starts.
	 */
	private boolean superUser = false;

	// staticFields ===========================================================
	private static final Color darkRed = Color.RED.darker();

	private static final int[] colWidths = new int[] { 65, 160, 160, 100, 60, 60 };

	// constructors ===========================================================
	/**
	 * Creates a new instance of the component. <br> <br>
	 * 
	 * @param anAccount
	 *            The account containing the history.
	 */
	public ViewTransactionHistoryPanel(Account anAccount)
	{
		account = anAccount;
		// Replaces the listener list inherited from JComponent before initialize runs; add, remove
		// and fireObjectSelected all use this list.
		listenerList = new EventListenerList();
		initialize();
		// The two modifier masks are distinct bits, so adding them equals OR-ing them: Ctrl and
		// Alt together with the numeric keypad plus key.
		KeyStroke expertKS = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
				KeyEvent.CTRL_DOWN_MASK + KeyEvent.ALT_DOWN_MASK);
		if(expertKS != null)
		{
			Action expertAction = new AbstractAction("Expert Configuration")
			{
				public void actionPerformed(ActionEvent e)
				{
					superUser = false;
					boolean b = true;
					// Keeps prompting until the entry matches, ignoring case, the code from
					// Utils.generateAdminCode; cancelling or entering nothing leaves the loop with
					// superUser still false.
					while (b)
					{
						String strCode = JOptionPane.showInputDialog(GaldaFen.getMainFrame(), "Please enter "
							+ "the SuperUser code", "Enter Code", JOptionPane.PLAIN_MESSAGE);
						if (strCode == null || strCode.length() == 0)
							break;

						if (strCode.equalsIgnoreCase(Utils.generateAdminCode()))
						{
							b = false;
							superUser = true;
							// Asks the current application step to update its actions so that
							// anything depending on isSuperUser is re-evaluated.
							Application.getInstance().getCurrentStep().updateActions();
						}
						else
						{
							GaldaFen.showError("The Code you have entered is not valid.\n"
								+ "Please phone GaldaFen support for the valid code");
						}
					}

				}
			};
			getActionMap().put(EXPERT_MODE,expertAction);
			// The binding fires whenever focus is anywhere inside this panel.
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(expertKS, EXPERT_MODE);
		}

	}


	public void setAdvancedMode(boolean advancedMode)
	{
		this.advancedMode = advancedMode;
		// Re-runs refresh with the last hide flag so the new roll-up setting shows at once.
		refresh(hide);
	}
	
	// privateMethods =========================================================
	private void initialize()
	{
		this.setLayout(new BorderLayout(2, 2));

		// The scroll pane creates the table here; the footer then reuses that same table through
		// the lazy getter.
		add(getHeaderPanel(), BorderLayout.NORTH);
		add(getScrollPane(), BorderLayout.CENTER);
		add(getFooterPanel(), BorderLayout.SOUTH);
	}

	private JPanel getHeaderPanel()
	{
		if (headerPanel == null)
		{
			headerPanel = new JPanel();
			headerPanel.setLayout(new BorderLayout(0, 1));

			accForm = new AccountHeaderForm(account);
			headerPanel.add(accForm, BorderLayout.NORTH);
			balanceForm = new AccountBalancePanel(account);
			headerPanel.add(balanceForm, BorderLayout.SOUTH);
		}

		return headerPanel;
	}

	private JPanel getFooterPanel()
	{
		if (footerPanel == null)
		{
			footerPanel = new JPanel();
			footerPanel.setLayout(new BorderLayout(2, 2));

			commentsPanel = new JPanel();
			commentsPanel.setLayout(new GridLayout(1, 0));
			commentsPanel.add(getNotesScroll());

			totalPanel = new JPanel();
			// Each child is placed by the table column index in its constraint, so the totals line
			// up under the table's columns.
			totalPanel.setLayout(new TableMirrorLayout(totalPanel, getEntryTable()));

			vatLabel = new ValueLabel();
			vatLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			amountLabel = new ValueLabel();
			amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			maAmountLabel = new ValueLabel();
			maAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			patAmountLabel = new ValueLabel();
			patAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			allocLabel = new ValueLabel();
			allocLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			maAllocLabel = new ValueLabel();
			maAllocLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			patAllocLabel = new ValueLabel();
			patAllocLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			TableMirrorLayout.Constraint firstColumn = new TableMirrorLayout.Constraint();
			firstColumn.columnIndex = 0;
			TableMirrorLayout.Constraint secondColumn = new TableMirrorLayout.Constraint();
			secondColumn.columnIndex = 1;
			TableMirrorLayout.Constraint thirdColumn = new TableMirrorLayout.Constraint();
			thirdColumn.columnIndex = 2;
			TableMirrorLayout.Constraint fourthColumn = new TableMirrorLayout.Constraint();
			fourthColumn.columnIndex = 3;
			TableMirrorLayout.Constraint fifthColumn = new TableMirrorLayout.Constraint();
			fifthColumn.columnIndex = 4;
			TableMirrorLayout.Constraint sixthColumn = new TableMirrorLayout.Constraint();
			sixthColumn.columnIndex = 5;
			TableMirrorLayout.Constraint seventhColumn = new TableMirrorLayout.Constraint();
			seventhColumn.columnIndex = 6;
			TableMirrorLayout.Constraint eightColumn = new TableMirrorLayout.Constraint();
			eightColumn.columnIndex = 7;
			TableMirrorLayout.Constraint nineColumn = new TableMirrorLayout.Constraint();
			nineColumn.columnIndex = 8;
			TableMirrorLayout.Constraint tenColumn = new TableMirrorLayout.Constraint();
			tenColumn.columnIndex = 9;
			TableMirrorLayout.Constraint elevenColumn = new TableMirrorLayout.Constraint();
			elevenColumn.columnIndex = 10;
			// Eleven cells for column indexes 0 to 10: a Total caption, three blanks, then the
			// seven total labels that refresh fills.
			totalPanel.add(new ValueLabel("Total"), firstColumn);
			totalPanel.add(new ValueLabel(), secondColumn);
			totalPanel.add(new ValueLabel(), thirdColumn);
			totalPanel.add(new ValueLabel(), fourthColumn);
			totalPanel.add(amountLabel, fifthColumn);
			totalPanel.add(vatLabel, sixthColumn);
			totalPanel.add(maAmountLabel, seventhColumn);
			totalPanel.add(patAmountLabel, eightColumn);
			totalPanel.add(allocLabel, nineColumn);
			totalPanel.add(maAllocLabel, tenColumn);
			totalPanel.add(patAllocLabel, elevenColumn);

			footerPanel.add(totalPanel, BorderLayout.NORTH);
			footerPanel.add(commentsPanel, BorderLayout.SOUTH);
		}

		return footerPanel;
	}

	private JXTable getEntryTable()
	{
		if (entryTable == null)
		{
			// This one model is shared with the highlighter predicates, the notes panel, the
			// filter and refresh, all of which index it by model row.
			tableModel = new TransactionHistoryTableModel(account);

			entryTable = new SelectionTable(tableModel);
			PersistingTableColumnModel tableColumnModel =
				createColumnModel();
			tableColumnModel.setDefaultVisibleColumns(getDefaultVisibleColumns());
			
			entryTable.setColumnControlVisible(true);
			entryTable.setColumnModel(tableColumnModel);
			entryTable.setPreferredScrollableViewportSize(new Dimension(600, 345));
			// Whole rows are selected one at a time, which getSelectedRow and the event methods
			// below rely on.
			entryTable.setCellSelectionEnabled(false);
			entryTable.setColumnSelectionAllowed(false);
			entryTable.setRowSelectionAllowed(true);
			entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			entryTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer());
			entryTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			entryTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));

			// Enter and Space, bound below, fire both events: first the Transaction, then the view
			// row index.
			entryTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction()
				{
					public void actionPerformed(ActionEvent evt)
					{
						entryTableItemChosen();
						entryTableSelected();
					}
				});

			entryTable.addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						entryTableItemChosen();
						// A single click fires only the Transaction event; a double click also
						// fires the row index event.
						if (e.getClickCount() > 1)
							entryTableSelected();
					}
				});

			entryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						// Ensure that value has been adjusted.
						if (!e.getValueIsAdjusting())
							refreshCommentsPanel();
					}
				});

			InputMap inputMap = entryTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// These entries replace the table's own Enter and Space bindings in this map, so the
			// keys choose the row instead of moving the selection.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

			addHiglighters();

			// Starts sorted ascending on view column 0.
			entryTable.setSortOrder(0, SortOrder.ASCENDING);
		}

		return entryTable;
	}
	
	private PersistingTableColumnModel createColumnModel()
	{
		return new PersistingTableColumnModel(entryTable, 
				"account.transaction.history", colWidths);
	}
	
	private int[] getDefaultVisibleColumns()
	{
		return new int[] { 4, 0, 1, 2, 3, 5 };
	}

	/**
	 * Adds the table highlighters: odd rows are shaded, cancelled transactions are
	 * displayed in red italics and outstanding bills in bold.
	 */
	private void addHiglighters()
	{
		HighlightPredicate oddRowPredicate = new HighlightPredicate()
			{
				public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
				{
					// adapter.row is a view index, so shading alternates on screen whatever the
					// sort or filter.
					return adapter.row % 2 != 0;
				}
			};

		HighlightPredicate cancelledPredicate = new HighlightPredicate()
			{
				public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
				{
					// Converted to a model index because the model is unaware of the table's
					// sorting and filtering.
					return tableModel.isTranCancelled((entryTable.convertRowIndexToModel(adapter.row)));
				}
			};

		HighlightPredicate outstandingPredicate = new HighlightPredicate()
			{
				public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
				{
					return tableModel.isOutstandingBill(entryTable.convertRowIndexToModel(adapter.row));
				}
			};

		// Sets the background only, to the cell shading colour lightened by 0.6; the null
		// foreground leaves the text colour alone.
		final ColorHighlighter shading = new ColorHighlighter(oddRowPredicate, MesGraphicsUtils.lighten(
			LafManager.getCellShadingColor(), 0.6f), null);

		// Sets the foreground only, to a darker red with alpha 205 of 255.
		ColorHighlighter highlighter = new ColorHighlighter(cancelledPredicate, null, MesGraphicsUtils
			.makeTranslucent(darkRed, 205));

		FontHighlighter fontHighlighter =
			new FontHighlighter(cancelledPredicate, UIManager.getFont("Table.font").deriveFont(java.awt.Font.ITALIC));

		FontHighlighter outstandingHighlighter =
			new FontHighlighter(outstandingPredicate, UIManager.getFont("boldFont"));

		// Highlighters apply in the order added, so on a row that is both cancelled and
		// outstanding the bold font, added last, replaces the italic one.
		entryTable.addHighlighter(shading);
		entryTable.addHighlighter(fontHighlighter);
		entryTable.addHighlighter(highlighter);
		entryTable.addHighlighter(outstandingHighlighter);
	}

	private JScrollPane getScrollPane()
	{
		if (scrollPane == null)
		{
			scrollPane = new JScrollPane(getEntryTable());
			// With the scroll bar always present, the viewport width does not change as the row
			// count passes the visible height.
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}

		return scrollPane;
	}

	private JTextPane getNotesText()
	{
		if (notesText == null)
		{
			notesText = new JTextPane();
			notesText.setBorder(new EmptyBorder(2, 2, 2, 2));
			notesText.setContentType("text/plain");
			notesText.setEditable(false);
			// Read-only and unfocusable, so keyboard focus and the Enter and Space keys stay with
			// the table.
			notesText.setFocusable(false);
		}

		return notesText;
	}

	private JScrollPane getNotesScroll()
	{
		if (notesScroll == null)
		{
			notesScroll = new JScrollPane();
			notesScroll.setViewportView(getNotesText());
			notesScroll.setPreferredSize(new Dimension(632, 48));
		}

		return notesScroll;
	}

	/** Fills the comments panel */
	private void refreshCommentsPanel()
	{
		// When no row is selected, the previous note stays showing.
		if (entryTable.getRowCount() > 0 && entryTable.getSelectedRow() > -1)
		{
			//check for a selected line
			int selectedRow = entryTable.getSelectedRow();
			//find the tran note
			String comment = tableModel.getTransactionNote(entryTable.convertRowIndexToModel(selectedRow));

			try
			{
				notesText.setText(comment);
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
	}

	/** Fires the object selected event */
	private final void entryTableSelected()
	{
		// Fires the view row as an Integer rather than a Transaction; listeners can tell this
		// event from the other by the object type.
		int row = entryTable.getSelectedRow();

		if (entryTable.getRowCount() > 0 && row > -1)
			fireObjectSelected(row);
	}

	private final void entryTableItemChosen()
	{
		int row = entryTable.getSelectedRow();

		if (entryTable.getRowCount() > 0 && row > -1)
		{
			// The view row is mapped to the model row before fetching the Transaction, so sorting
			// and filtering do not change which record is sent.
			Transaction tran = tableModel.getTransactionAt(entryTable.convertRowIndexToModel(row));
			fireObjectSelected(tran);
		}
	}

	/**
	 * Needs initialize to have run, since it uses the header forms, the model and the total labels
	 * created there.
	 */
	public final void refresh(boolean doHide)
	{
		hide = doHide;
		accForm.refresh();
		tableModel.setRollUpOnClaimAdjustments(! advancedMode);
		tableModel.refresh(hide);
		balanceForm.refresh();
		// The balance panel is hidden only for an account whose number is negative; with a null
		// account it stays visible.
		balanceForm.setVisible(null == account || account.getNumber() >= 0);

		//update the totals
		int index = 4;
		amountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		vatLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		maAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		patAmountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		allocLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		maAllocLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
		patAllocLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(index++)));
	}

	public void addObjectSelectionListener(ObjectSelectionListener l)
	{
		// Stored under the ObjectSelectionListener class key, which fireObjectSelected matches on.
		listenerList.add(ObjectSelectionListener.class, l);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener l)
	{
		listenerList.remove(ObjectSelectionListener.class, l);
	}

	public boolean isSuperUser()
	{
		return superUser;
	}

	private void fireObjectSelected(Object o)
	{
		ObjectSelectionEvent event = null;

		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			// The list holds class and listener pairs, so only even slots are checked; one event
			// object is created at most and passed to every matching listener.
			if (listeners[i] == ObjectSelectionListener.class)
			{
				// Lazily create the event
				if (event == null)
					event = new ObjectSelectionEvent(this, o);
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(event);
			}
		}
	}

	public void activate()
	{
		refresh(hide);

		entryTable.requestFocus();
		// With nothing selected, the selection model's anchor and lead move to row 0 so keyboard
		// navigation starts at the top.
		if (entryTable.getSelectedRow() < 0 && tableModel.getRowCount() > 0)
		{
			entryTable.getSelectionModel().setAnchorSelectionIndex(0);
			entryTable.getSelectionModel().setLeadSelectionIndex(0);
		}
	}

	public Transaction getSelectedTransaction()
	{
		// Returns null for an empty table or no selection; otherwise the selected view row is
		// mapped to its model row.
		if (entryTable.getRowCount() == 0)
			return null;

		int row = entryTable.getSelectedRow();

		return row == -1
				? null : tableModel.getTransactionAt(entryTable.convertRowIndexToModel(row));
	}

	JTable getTable()
	{
		return getEntryTable();
	}
	
	void setFilter(final ListFilter<Transaction> filter)
	{
		// A null filter removes filtering and every row shows again.
		if (null == filter)
			entryTable.setRowFilter(null);
		else
		{
			entryTable.setRowFilter(new RowFilter<Object, Integer>()
				{
					public boolean include(Entry<? extends Object, ? extends Integer> entry)
					{
						// For a table model the entry identifier is the model row index, so it
						// goes straight to getTransactionAt.
						Transaction tran = tableModel.getTransactionAt(entry.getIdentifier());
						return filter.accept(tran);
					}
				});
		}
	}


}
