/*
 * Shows unallocated payments in a sortable, filterable table with a totals row beneath it, and
 * passes the payment a user picks by double-click, Enter or Space to the registered
 * ObjectSelectionListeners. setAccount sets the scope: with no accounts the inner model loads
 * every unallocated payment, and otherwise it loads the unallocated credits of each given account.
 * The model then sorts the rows and fills a shared totals array that the footer labels read. Rows
 * whose account has a positive liable balance keep normal colours and the rest turn grey; the same
 * balance test drives the row filter switched by refresh. Liable balances are cached per account
 * number until activate clears them.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout.Constraint;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Column constants are model indexes and must match the order of colNames, since both the model
 * and the footer constraints index by them.
 */
final class ViewUnallocatedPaymentsPanel extends JPanel {
	private static final int COLUMN_DATE = 0;
	private static final int COLUMN_ACCNO = 1;
	private static final int COLUMN_ACCNAME = 2;
	private static final int COLUMN_DESC = 3;
	private static final int COLUMN_RCPTNO = 4;
	private static final int COLUMN_AMOUNT = 5;
	private static final int COLUMN_UNALLOC = 6;
	private static final String[] colNames = {"Date", "Acc", "Account Name", "Desc.", "Rcpt No", "Amount", "Unalloc"};
	
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**
	 * Liable balance per account number, filled lazily by getBalanceLiable and emptied by activate
	 * so that balances are recomputed when the panel comes back into view.
	 */
	private HashMap<Long, Double> balances = new HashMap<Long, Double>();
	
	/**
	 * Sized to the column count plus one so that the two totals can sit at indexes 6 and 7, past
	 * the real columns.
	 */
	private double[] totals;

	/**
	 * Per-row, per-column value cache that is rebuilt on each reload; only the Unalloc column uses
	 * it, so each row's unallocated amount is fetched at most once per load.
	 */
	private Object[][] cache;

	private JScrollPane scrollPane;

	private JXTable table;

	private TableModel tableModel;

	private Account[] accounts;

	private JPanel footerPanel;

	private JPanel totalPanel;

	private ValueLabel amountLabel;

	private ValueLabel unallocatedLabel;

	private final class TableModel extends AbstractTableModel {
		/**
		 * Null until the first reload, which is why getRowCount treats null as zero rows.
		 */
		private Transaction[] payments;
		
		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			return payments == null ? 0 : payments.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			final Transaction transaction = payments[rowIndex];
			try {
				switch (columnIndex) {
					case COLUMN_DATE:
						return transaction.getDate();
					case COLUMN_ACCNO:
						// A missing account and the account number -9999999 both give an empty Acc
						// cell; PaymentFilter relies on that null to drop such rows.
						return transaction.getAccount() == null ? null : transaction.getAccount().getNumber() == -9999999L ? null : transaction.getAccount().getNumber();
					case COLUMN_ACCNAME:
						return transaction.getAccount() == null ? null : transaction.getAccount().getName();
					case COLUMN_AMOUNT:
						// Amounts are shown negated, and the totals in reload use the same sign so
						// that the footer matches the column.
						return -transaction.getAmount();
					case COLUMN_DESC:
						return transaction.getDescription();
					case COLUMN_RCPTNO:
						return transaction.getReferenceNumber();
					case COLUMN_UNALLOC:
						// The amount is stored raw and converted on each read by
						// SQLUtils.fieldToDouble, so the cached object may be of whatever type
						// getUnallocatedAmount returns.
						if (cache[rowIndex][columnIndex] == null) {
							cache[rowIndex][columnIndex] = transaction.getUnallocatedAmount();
						}
						return SQLUtils.fieldToDouble(cache[rowIndex][columnIndex]);
				}
			}
			catch (CacheException e) {
				LogUtils.logException(e);
			}
			// Reached both for a CacheException and for a column with no case, so such cells
			// render empty.
			return null;
		}
		
		/**
		 * Replaces the rows, the cache and the totals in one pass; callers read getTotal only
		 * after this returns.
		 */
		public void reload() {
			try {
				if (accounts == null) {
					payments = Transaction.getUnallocatedPayments();
				}
				else {
					final ArrayList<Transaction> toAdd = new ArrayList<Transaction>();
					for (Account a : accounts) {
						for (Transaction t : Transaction.getUnallocatedCreditsForAccount(a, true)) {
							toAdd.add(t);
						}
					}
					payments = new Transaction[toAdd.size()];
					toAdd.toArray(payments);
				}
				// The cache is resized here so that its row indexes line up with the new payments
				// array, which the sort below reorders in place before any cell is read.
				cache = new Object[payments.length][getColumnCount()];
				totals = new double[getColumnCount() + 1];
				Arrays.fill(totals, 0);
				int counter;
				// amount total is kept at index 6, unallocated total at index 7
				for (Transaction t : payments) {
					// Example: two payments with stored amounts -100 and -50 and unallocated
					// amounts 30 and 50 leave totals[6] = 150 and totals[7] = 80.
					counter = COLUMN_UNALLOC;
					totals[counter++] += -t.getAmount();
					totals[counter++] += t.getUnallocatedAmount();
				}
				
				// Default order is by date, then by account, with payments that have no account
				// placed ahead of those that have one, then by ascending account number; a
				// CacheException leaves that pair as equal.
				Arrays.sort(payments, new Comparator<Transaction>() {
					@Override
					public int compare(Transaction p1, Transaction p2) {
						int v = p1.getDate().compareTo(p2.getDate());
						try {
							if (v == 0) {
								final Account a1 = p1.getAccount();
								final Account a2 = p2.getAccount();
								if (a1 == null) {
									v = a2 == null ? 0 : -1;
								}
								else if (a2 == null) {
									v = 1;
								}
								// Reaching this with a1 non-null means a2 is non-null as well,
								// because a null a2 has already set v to 1.
								if (v == 0 && a1 != null) {
									v = ((Long)a1.getNumber()).compareTo(a2.getNumber());
								}
							}
						} catch (CacheException e) {
							LogUtils.logException(e);
						}
						return v;
					}
				});
			} catch (CacheException e) {
				// A failed load is reported to the user, and the table is still told its data
				// changed, so it redraws from whatever state the payments, cache and totals
				// reached.
				GaldaFen.showException("Failed to load Unallocated Payments", e);
			}
			fireTableDataChanged();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case COLUMN_AMOUNT:
				case COLUMN_UNALLOC:
					return Double.class;
				case COLUMN_ACCNO:
					return Long.class;
				case COLUMN_DATE:
					return Date.class;
				case COLUMN_RCPTNO:
				case COLUMN_ACCNAME:
					return String.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}
		
		public Transaction getTransAt(int row) {
			// Returns null for an out-of-range row rather than throwing, which canAllocate relies
			// on.
			return row >= 0  && row < payments.length ? payments[row] : null;
		}
		
		public double getTotal(int colIndex) {
			// Returns 0 before the first reload and for an index past the two stored totals.
			if (totals == null || colIndex >= totals.length) {
				return 0;
			}
			return totals[colIndex];
		}
	}
	/**
	 * True means no row filter is applied; refresh compares against this to skip redundant
	 * toggles.
	 */
	private Boolean showAllPayments = true;
	private TableRowSorter<TableModel> sorter;
	private PaymentFilter paymentFilter;
	/**
	 * Combined with RowFilter.andFilter, so an empty list lets every row through.
	 */
	private List<RowFilter<Object, Object>> filterList;
	private static final Color darkBlue = Color.BLUE.darker();

	public ViewUnallocatedPaymentsPanel() {
		setLayout(new BorderLayout(2, 2));
		add(getScrollPane(), BorderLayout.CENTER);
		add(getFooterPanel(), BorderLayout.SOUTH);
	}
	
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setFocusable(false);
			
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

			scrollPane.setViewportView(getTable());
		}
		return scrollPane;
	}
	
	private JPanel getFooterPanel() {
		if (footerPanel == null) {
			footerPanel = new JPanel();
			footerPanel.setLayout(new BorderLayout(2, 2));
			totalPanel = new JPanel();
			// Each footer label gets a Constraint whose columnIndex names a table column, pairing
			// "Total" with Date, amountLabel with Amount and unallocatedLabel with Unalloc; the
			// blank labels fill columns 1 to 4.
			totalPanel.setLayout(new TableMirrorLayout(totalPanel, getTable()));
			
			amountLabel = new ValueLabel();
			amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			unallocatedLabel = new ValueLabel();
			unallocatedLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			Constraint np1 = new Constraint();
			np1.columnIndex = 0;
			Constraint np2 = new Constraint();
			np2.columnIndex = 1;
			Constraint np3 = new Constraint();
			np3.columnIndex = 2;
			Constraint np4 = new Constraint();
			np4.columnIndex = 3;
			Constraint np5 = new Constraint();
			np5.columnIndex = 4;
			Constraint np6 = new Constraint();
			np6.columnIndex = 5;
			Constraint np7 = new Constraint();
			np7.columnIndex = 6;
			totalPanel.add(new ValueLabel("Total"), np1);
			totalPanel.add(new ValueLabel(), np2);
			totalPanel.add(new ValueLabel(), np3);
			totalPanel.add(new ValueLabel(), np4);
			totalPanel.add(new ValueLabel(), np5);
			totalPanel.add(amountLabel, np6);
			totalPanel.add(unallocatedLabel, np7);
			footerPanel.add(totalPanel, BorderLayout.NORTH);
		}
		return footerPanel;
	}
	
	/**
	 * Builds the table once and installs the model, renderers, sorter and choose-row bindings; the
	 * constructor, the footer layout and the print tool all reach the table through here.
	 */
	JTable getTable() {
		if (table == null) {
			table = new JXTable();
			// A small preferred viewport lets the scroll pane and BorderLayout size the table
			// rather than its row count.
			table.setPreferredScrollableViewportSize(new Dimension(100, 100));
			table.setModel(tableModel = new TableModel());
			final DateCellRenderer drend = new DateCellRenderer(Utils.getDefaultDateFormatPattern());
			table.setDefaultRenderer(Date.class, drend);
			table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			table.setDefaultRenderer(Long.class, new DefaultTableCellRenderer());
			// The sorter is kept so that toggleTableFilter can set its row filter later, and row
			// indexes seen by the table are view indexes from here on.
			sorter = new TableRowSorter<TableModel>(tableModel);
			table.setRowSorter(sorter);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setColumnSelectionAllowed(false);
			table.setShowHorizontalLines(false);
			table.setShowVerticalLines(false);
			final TableColumnModel columnModel = table.getColumnModel();
			columnModel.getColumn(COLUMN_ACCNAME).setPreferredWidth(200);
			columnModel.getColumn(COLUMN_DESC).setPreferredWidth(150);
			
			table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					tableItemChosen();
				}
			});
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						tableItemChosen();
					}
				}
			});
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter and Space choose a row while focus is
			// in the table or inside it, sharing the action used by double-click.
			final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		}
		addHiglighters();
		return table;
	}

	/**
	 * Two complementary predicates colour every row: rows whose account can be allocated get the
	 * normal table foreground and selection background, and all others get a lightened grey for
	 * both foreground and selection background; both use white text when selected.
	 */
	private void addHiglighters() {
		final HighlightPredicate predicate = new HighlightPredicate() {
			
			@Override
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {
				return canAllocate(adapter);
			}
		};
		final HighlightPredicate np = new HighlightPredicate() {
			
			@Override
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {
				return !canAllocate(adapter);
			}
		};
		final Color fg1 = UIManager.getColor("Table.foreground");
		final Color fg2 = MesGraphicsUtils.lighten(Color.GRAY, .25f);
		final ColorHighlighter highlighter = new ColorHighlighter(predicate, null, fg1, UIManager.getColor("Table.selectionBackground"), Color.WHITE);
		final ColorHighlighter highlighter2 = new ColorHighlighter(np, null, fg2, fg2, Color.WHITE);
		table.addHighlighter(highlighter);
		table.addHighlighter(highlighter2);
	}

	/**
	 * Liable balance is the account's outstanding balance plus the summed unallocated amounts of
	 * its unallocated credits, rounded; for example, 100 outstanding and credits summing to 25
	 * give 125. A null account gives null, which callers treat as not allocatable.
	 */
	protected Double getBalanceLiable(Account a) {
		if (a == null) {
			return null;
		}
		Double balance = balances.get(a.getNumber());
		if (balance == null) {
			try {
				final Transaction[] trans = a.getUnallocatedCredits(true);
				double unallocatedUncaptured = 0;
				for (Transaction t : trans) {
					unallocatedUncaptured += t.getUnallocatedAmount();
				}
				balance = Utils.roundDecimalValue(a.getOutstandingBalance(true) + unallocatedUncaptured);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			// After a CacheException a null is stored, and because a null from get looks the same
			// as no entry, the next call tries the computation again.
			balances.put(a.getNumber(), balance);
		}
		return balance;
	}
	
	/**
	 * Converts the selected view row to a model row because sorting and filtering reorder rows,
	 * then notifies the listeners with that payment.
	 */
	protected void tableItemChosen() {
		if (table.getSelectedRow() < 0) {
			return;
		}
		final int selRow = table.convertRowIndexToModel(table.getSelectedRow());
		final Transaction transaction = selRow < 0 ? null : tableModel.payments[selRow];
		fireObjectSelected(transaction);
	}
	
	public void addObjectSelectionListener(ObjectSelectionListener l) {
        listenerList.add(ObjectSelectionListener.class, l);
    }
     
    public void removeObjectSelectionListener(ObjectSelectionListener l) {
        listenerList.remove(ObjectSelectionListener.class, l);
    }
     
    private void fireObjectSelected(Object p) {
        Object[] listeners = listenerList.getListenerList();
        ObjectSelectionEvent e = null;
        // The listener list stores class/listener pairs, so the loop steps by two from the end and
        // creates one event lazily, shared by every matching listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ObjectSelectionListener.class) {
            	if (e == null) {
                    e = new ObjectSelectionEvent(this, p);
                }
                ((ObjectSelectionListener)listeners[i + 1]).objectSelected(e);
            }
        }
    }

	/**
	 * Forces liable balances, and therefore highlighting and filtering, to be recomputed on the
	 * next paint.
	 */
	public void activate() {
		balances.clear();
	}
	
	/**
	 * Reloads only when the account set changes; the second clause also loads when no accounts are
	 * given and the table is still empty, so a first call with no accounts fills the table even
	 * when the stored accounts already compare equal.
	 */
	public void setAccount(Account... account) {
		if (!Utils.equals(accounts, account) || (account == null && tableModel.getRowCount() == 0)) {
			accounts = account;
			tableModel.reload();
			// Footer totals come from indexes 6 and 7 of the model's totals array, not from the
			// Amount and Unalloc column indexes.
			int counter = COLUMN_UNALLOC;
			amountLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(counter++)));
			unallocatedLabel.setText(Utils.doubleToDecimalString(tableModel.getTotal(counter++)));
		}
	}

	/**
	 * adapter.row is a view index and is converted to the model index before the payment is looked
	 * up; a payment with a positive liable balance for its account counts as allocatable.
	 */
	private boolean canAllocate(ComponentAdapter adapter) {
		final Transaction t = tableModel.getTransAt(table.convertRowIndexToModel(adapter.row));
		if (t != null) {
			try {
				final Double balanceLiable = getBalanceLiable(t.getAccount());
				return balanceLiable != null && balanceLiable > 0;
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
		return false;
	}

	/**
	 * Applies or removes PaymentFilter only when the flag actually changes, so repeated calls with
	 * the same value cannot add the filter twice.
	 */
	public void refresh(boolean showAllPayments) {
		if (!Utils.equals(this.showAllPayments, showAllPayments)) {
			this.showAllPayments = showAllPayments;
			toggleTableFilter();
		}
	}
	
	private void toggleTableFilter() {
		if (paymentFilter == null) {
			paymentFilter = new PaymentFilter(COLUMN_ACCNO);
		}
		if (filterList == null) {
			filterList = new ArrayList<RowFilter<Object, Object>>();
		}
		if (showAllPayments) {
			filterList.remove(paymentFilter);
		}
		else {
			filterList.add(paymentFilter);
		}
		// With the filter removed the list is empty and andFilter accepts every row; with it added
		// only allocatable rows stay visible.
		sorter.setRowFilter(RowFilter.andFilter(filterList));
	}
	
	/**
	 * Keeps a row when its Acc value is non-null and the account's liable balance is positive,
	 * which is the same test the highlighters use.
	 */
	class PaymentFilter extends RowFilter<Object, Object> {

		private int column;

		public PaymentFilter(int column) {
			this.column = column;
		}

		@Override
		public boolean include(
				javax.swing.RowFilter.Entry<? extends Object, ? extends Object> entry) {
			// Rows are only kept if their account's liable balance, looked up or computed as for
			// highlighting, is positive. The Acc cell value is null for a missing account or the
			// -9999999 number, so those rows are always dropped when filtering.
			if (entry.getValue(this.column) == null) {
				return false;
			}
			// For a TableRowSorter the entry identifier is the model row index, so getTransAt can
			// look up the payment directly.
			final Double balance = getBalanceLiable(tableModel.getTransAt((Integer) entry.getIdentifier()).getAccount());
			return balance != null && balance > 0;
		}
	}

}
