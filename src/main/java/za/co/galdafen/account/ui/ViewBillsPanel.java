/*
 * Shows an account's or patient's bills in a sortable, filterable table and reports the chosen
 * bill to registered ObjectSelectionListeners. viewBillsPanel builds the layout for the given
 * mode: a table alone for the two modes above bill history, or the table plus an account header, a
 * notes pane and a totals bar lined up under the table columns. activate starts a RefreshWorker.
 * Its doInBackground fills the shared bills field at most once per billsLoaded reset and then
 * reloads every bill. Its done hands the list to the table model, restores the selection and
 * updates the totals. The quick-key actions collect the items of the selected bills and reload
 * each bill as processed items come back.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.sort.SortController;
import org.jdesktop.swingx.sort.SortUtils;
import org.jdesktop.swingx.sort.StringValueProvider;
import org.jdesktop.swingx.sort.TableSortController;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.LiabilityAdjuster;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.SelectionTable;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Panel used to display a list of bills, allowing sorting and selection. It
 * supports three modes: viewing the bill history, viewing the most recent
 * bills and copying previous bills.
 */
public final class ViewBillsPanel extends JPanel {

	/**
	 * Captures the view settings when it is created, so setter calls made while a load is running
	 * only affect the next worker. Loading runs in doInBackground off the event thread, and the
	 * result is applied in done.
	 */
	private final class RefreshWorker extends SwingWorker<List<Bill>, Void> {

		// class data
		private boolean loadBills = false;
		private boolean oustandingBills = false;
		private boolean hideReversedBills = false;
		private Patient patient;
		private int limitSize;

		// constructor
		public RefreshWorker(boolean loadBills, boolean oustandingBills,
				boolean hideReversedBills, Patient patient, int limitSize) {

			this.loadBills = loadBills;
			this.oustandingBills = oustandingBills;
			this.hideReversedBills = hideReversedBills;
			this.patient = patient;
			this.limitSize = limitSize;
		}// constructor

		/**
		 * Runs on the event thread. If get() throws, the busy indicator is cleared and the method
		 * returns before the header, selection and totals are touched.
		 */
		protected void done() {

			List<Bill> bills = null;

			
			try {

				// This local list shadows the panel's bills field, but it holds the same list that
				// doInBackground returned.
				bills = get();
				tableModel.refresh(bills);

			} catch (InterruptedException ignore) {
				// ignore interruptions
				GaldaFen.getMainFrame().setBusy(false, null);
				return;
			} catch (ExecutionException e) {
				// handle exceptions
				GaldaFen.getMainFrame().setBusy(false, null);
				Application.showException(e);
				return;
			}

			// refresh display
			if (accForm != null) {
				// accForm is only built in bill-history mode, so the other modes skip the header
				// refresh.
				accForm.refresh();
			}

			// Outside most-recent mode, a first load with no remembered row defaults to row 0. For
			// example, with lastIndex -1 in history mode the index becomes 0, and row 0 is
			// selected below if the table has rows. That selection reaches the table's selection
			// listener, which shows the notes or, in copy mode, reports the bill.
			if (mode != MODE_MOST_RECENT_BILLS && lastIndex < 0) {
				lastIndex = 0;
			}

			// restore the selection
			if (lastIndex > -1 && lastIndex < entryTable.getRowCount()) {
				// Restores the selection by view index, only while it still points at a row of the
				// reloaded list.
				entryTable.getSelectionModel().setSelectionInterval(lastIndex,
						lastIndex);
			}

			// Totals are computed after the model refresh so they cover the reloaded bills.
			getTotals();

			GaldaFen.getMainFrame().setBusy(false, null);
		}

		/**
		 * Reads and writes the panel's bills and billsLoaded fields from the worker thread. A
		 * fresh list is fetched only when billsLoaded is false and loadBills is true. The sources
		 * are tried in order: a set patient first, then outstanding bills for the account, then
		 * the account's full history. If no branch applies, bills keeps its previous list.
		 * billsLoaded still becomes true either way.
		 */
		protected List<Bill> doInBackground() throws Exception {

			if (!billsLoaded) {

				if (loadBills) {
					// reset the bills with the patient values set
					if (patient != null) {
						bills = Arrays.asList(Bill.getBillsForPatient(patient,
								limitSize, hideReversedBills));
					}
					// bills for the account, extra logic for flagged unsettled
					// bills
					else if (oustandingBills) {
						// With a null account, bills is left as it was.
						if (account != null) {
							bills = Arrays
									.asList(account.getOutstandingBills());
						}
					} else if (account != null) {
						bills = Arrays.asList(account.getBillHistory(false));
					}

				}
				// set the flag to indicate that the bills have been re-loaded
				billsLoaded = true;
			}

			// the bills exist in the cache but might have been updated
			recalculateBills();
			// Any IOException from reloading surfaces in done as an ExecutionException and is
			// shown to the user.
			return bills;

		}// doInBackground

		/**
		 * Calls reload on each bill in place. The list itself is not replaced, so the table model
		 * receives the same bill objects in their refreshed state.
		 */
		private void recalculateBills() throws IOException {

			// recalculate the bills
			if (bills != null && bills.size() > 0) {

				Iterator<Bill> it = bills.iterator();
				Bill bill;

				while (it.hasNext()) {
					bill = it.next();
					bill.reload();
				}
			}// if

		}// recalculateBills
	}// RefreshWorker

	/** Row sorter that keeps sort orders in its own sort keys and delegates the other calls */
	private static final class RowSorter extends TableRowSorter<BillsTableModel>
			implements SortController<BillsTableModel> {

		/**
		 * Used only for the sortable flag, the sort order cycle and the string value provider. The
		 * sort keys themselves live in this TableRowSorter.
		 */
		private TableSortController<BillsTableModel> delegate;

		private RowSorter(BillsTableModel model) {
			super(model);
			delegate = new TableSortController<BillsTableModel>(model);
		}

		public SortOrder getSortOrder(int column) {
			SortKey key = SortUtils.getFirstSortKeyForColumn(getSortKeys(), column);
			// Looks at the first key for the column in the key list. A column with no key reports
			// UNSORTED.
			return key == null ? SortOrder.UNSORTED : key.getSortOrder();
		}

		public SortOrder[] getSortOrderCycle() {
			return delegate.getSortOrderCycle();
		}

		public StringValueProvider getStringValueProvider() {
			return delegate.getStringValueProvider();
		}

		public boolean isSortable() {
			return delegate.isSortable();
		}

		public void resetSortOrders() {
			// Passing null clears every sort key, so the rows return to model order.
			setSortKeys(null);
		}

		/**
		 * Makes the column the primary sort key while keeping the others as tie-breakers. For
		 * example, with keys [(2,ASC),(0,DESC)], setSortOrder(0, ASC) removes (0,DESC) to leave
		 * [(2,ASC)], then inserts at the front to give [(0,ASC),(2,ASC)].
		 */
		public void setSortOrder(int column, SortOrder order) {
			List<SortKey> keys = new ArrayList<SortKey>(getSortKeys());
			SortUtils.removeFirstSortKeyForColumn(keys, column);
			keys.add(0, new SortKey(column, order));
			setSortKeys(keys);
		}

		public void setSortOrderCycle(SortOrder... order) {
			delegate.setSortOrderCycle(order);
		}

		public void setSortable(boolean sortable) {
			delegate.setSortable(sortable);
		}

		public void setStringValueProvider(StringValueProvider provider) {
			delegate.setStringValueProvider(provider);
		}

	}// RowSorter

	// constants
	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	// define default column widths
	private static final int[] colWidths = new int[] { 65, 50, 130, 120, 60,
			60, 60, 60, 60 };

	// shared instances
	private static final Color darkRed = Color.RED.darker();

	/** Account this data relates to */
	private AccountHeaderForm accForm;
	private Account account;
	/**
	 * Stays null until the first worker loads it. While it is null, activate asks the worker to
	 * load.
	 */
	private List<Bill> bills;

	private JXTable entryTable;
	private BillsTableModel tableModel;

	/** totals bar items */
	private ValueLabel totalLabel;
	/**
	 * These labels are created only in bill-history mode and stay null in the table-only modes.
	 * This is why getTotals does not set them there.
	 */
	private ValueLabel billNoLabel;
	private ValueLabel descLabel;
    private ValueLabel patientLabel;
	private ValueLabel chargedLabel;
	private ValueLabel discLabel;
	private ValueLabel paidLabel;
	private ValueLabel claimedLabel;
	private ValueLabel dueLabel;
	private ValueLabel maPaidLabel;
	private ValueLabel patPaidLabel;
	private ValueLabel drLabel;

	/** gui components */
	private JPanel totalPanel;
	private JPanel commentsPanel;
	private JScrollPane scrollPane;
	private JScrollPane notesScroll;
	private JTextPane notesText;

	/** Sorting and filtering */
	private TableRowSorter<BillsTableModel> sorter;
	/**
	 * Rebuilt on every applyReversedFilter call and combined with a logical AND into the sorter's
	 * row filter.
	 */
	private List<RowFilter<Object, Object>> filterList;
	private ReversedBillFilter reversedBillFilter = new ReversedBillFilter(true,
			12);

	/** View properties */
	private boolean outstandingBills = false;
	/**
	 * View index of the last chosen row, or -1 when none. It is a view index, so it must be
	 * converted before it is used against the model.
	 */
	private int lastIndex = -1;

	private boolean hidereversedBills = true;
	private int mode = MODE_VIEW_BILL_HISTORY;

	private Patient patient = null;
	/**
	 * Set when setPatient receives a different patient object. activate turns it into a full
	 * reload request.
	 */
	private boolean patientChanged = false;
	/**
	 * Only passed on when bills are loaded for a patient.
	 */
	private int limitSize = Integer.MAX_VALUE;

	// mode values
	public static final int MODE_VIEW_BILL_HISTORY = 0;
	public static final int MODE_MOST_RECENT_BILLS = 1;
	public static final int MODE_COPY_PREVIOUS_BILLS = 2;

	private AsyncToggleOnclaimAction moveOnclaimAction;
	private AsyncToggleOnclaimAction moveLiableAction;

	/**
	 * False forces the next worker to fetch a fresh list. Only setPatient resets it after the
	 * first load.
	 */
	private boolean billsLoaded = false;

	/**
	 * Create a new view bills panels to display the complete bill history
	 */
	public ViewBillsPanel(Account account) {

		// Delegates to viewBillsPanel so both constructors share one set-up path.
		viewBillsPanel (account, MODE_VIEW_BILL_HISTORY);
	}

	/**
	 * Create a new view bills panel
	 * 
	 * @param mode
	 *            usage mode of the bills panel
	 */
	public ViewBillsPanel(Account account, int mode) {

		viewBillsPanel (account, mode);
	}
	
	/**
     * Build the panel for the supplied account
     * 
     * @param account
     */
    public void viewBillsPanel(Account account, int mode) {

        // class data
        this.account = account;
        // Mode must be stored before getScrollPane builds the table, because the column model and
        // the default visible columns both depend on it.
        this.mode = mode;

        // set up
        listenerList = new EventListenerList();
        // The bills field is still null here, so the model starts without a list until a worker
        // refreshes it. getEntryTable reuses this instance through getTableModel.
        tableModel = new BillsTableModel(bills);

        // Covers both most-recent and copy modes. They show the table with no header, notes or
        // totals bar.
        if (mode > MODE_VIEW_BILL_HISTORY) {
            // display the table only
            setLayout(new VerticalLayout());
            add(getScrollPane());
            // getScrollPane has already created the table, so this returns the same instance.
            getEntryTable();
        } else {
            setLayout(new BorderLayout(2, 2));

            // assemble details
            add(accForm = new AccountHeaderForm(account), BorderLayout.NORTH);
            add(getScrollPane(), BorderLayout.CENTER);

            JPanel container = new JPanel();
            container.setLayout(new VerticalLayout());
            commentsPanel = new JPanel();
            commentsPanel.setLayout(new GridLayout(1, 0));
            commentsPanel.add(getNotesScroll());
            container.add(commentsPanel);

            totalPanel = new JPanel();

            // The layout places each label under the table column named in its constraint. Indexes
            // 0 to 11 match the table's model columns.
            totalPanel
                    .setLayout(new TableMirrorLayout(totalPanel, getEntryTable()));
            TableMirrorLayout.Constraint tc = new TableMirrorLayout.Constraint();
            tc.columnIndex = 0;
            tc.colSpan = 1;
            TableMirrorLayout.Constraint bnc = new TableMirrorLayout.Constraint();
            bnc.columnIndex = 1;
            bnc.colSpan = 1;
            TableMirrorLayout.Constraint dc = new TableMirrorLayout.Constraint();
            dc.columnIndex = 2;
            dc.colSpan = 1;
            TableMirrorLayout.Constraint pc = new TableMirrorLayout.Constraint();
            pc.columnIndex = 3;
            pc.colSpan = 1;
            TableMirrorLayout.Constraint chc = new TableMirrorLayout.Constraint();
            chc.columnIndex = 4;
            chc.colSpan = 1;
            TableMirrorLayout.Constraint dic = new TableMirrorLayout.Constraint();
            dic.columnIndex = 5;
            dic.colSpan = 1;
            TableMirrorLayout.Constraint pac = new TableMirrorLayout.Constraint();
            pac.columnIndex = 6;
            pac.colSpan = 1;
            TableMirrorLayout.Constraint ceipc = new TableMirrorLayout.Constraint();
            ceipc.columnIndex = 7;
            ceipc.colSpan = 1;
            TableMirrorLayout.Constraint dcc = new TableMirrorLayout.Constraint();
            dcc.columnIndex = 8;
            dcc.colSpan = 1;
            TableMirrorLayout.Constraint mfp = new TableMirrorLayout.Constraint();
            mfp.columnIndex = 9;
            mfp.colSpan = 1;
            TableMirrorLayout.Constraint mu = new TableMirrorLayout.Constraint();
            mu.columnIndex = 10;
            mu.colSpan = 1;
            TableMirrorLayout.Constraint dre = new TableMirrorLayout.Constraint();
            dre.columnIndex = 11;
            dre.colSpan = 1;

            totalLabel = new ValueLabel("Total");
            chargedLabel = new ValueLabel();
            chargedLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            billNoLabel = new ValueLabel();
            billNoLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            descLabel = new ValueLabel();
            descLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            patientLabel = new ValueLabel();
            patientLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            discLabel = new ValueLabel();
            discLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            paidLabel = new ValueLabel();
            paidLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            claimedLabel = new ValueLabel();
            claimedLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            dueLabel = new ValueLabel();
            dueLabel.setHighlight(2);
            dueLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            maPaidLabel = new ValueLabel();
            maPaidLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            patPaidLabel = new ValueLabel();
            patPaidLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            drLabel = new ValueLabel();
            drLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            totalPanel.add(totalLabel, tc);
            // total panel spacers
            totalPanel.add(billNoLabel, bnc);
            totalPanel.add(descLabel, dc);
            totalPanel.add(patientLabel, pc);
            totalPanel.add(chargedLabel, chc);
            totalPanel.add(discLabel, dic);
            totalPanel.add(paidLabel, pac);
            totalPanel.add(claimedLabel, ceipc);
            totalPanel.add(dueLabel, dcc);
            totalPanel.add(maPaidLabel, mfp);
            totalPanel.add(patPaidLabel, mu);
            totalPanel.add(drLabel, dre);

            container.add(totalPanel);

            add(container, BorderLayout.SOUTH);

        }

    }// viewBillsPanel
	
	/**
	 * Compares patients by reference. A different object marks the patient changed and clears
	 * billsLoaded, so the next activate reloads. Passing the same object clears patientChanged, so
	 * the next activate only reloads the bills it already has.
	 */
	public void setPatient(Patient patient) {

		if (patient != this.patient) {
			this.patient = patient;
			this.patientChanged = true;
			billsLoaded = false;
		} else {
			patientChanged = false;
		}
	}

	/**
	 * Read only when the next RefreshWorker is created.
	 */
	public void setLimitSize(int size) {

		this.limitSize = size;
	}

	private JXTable getEntryTable() {

		if (entryTable == null) {

			// Assigns tableModel through getTableModel, which returns the model created in
			// viewBillsPanel.
			entryTable = new SelectionTable(tableModel = getTableModel());

			// The persisted column model is chosen by mode. An unknown mode gives null.
			PersistingTableColumnModel persistColumnModel = createColumnModel();
			persistColumnModel.setDefaultVisibleColumns(getDefaultVisibleColumns());

			entryTable.setColumnControlVisible(true);
			entryTable.setColumnModel(persistColumnModel);
			entryTable.setFillsViewportHeight(false);

			entryTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer());
			entryTable.setDefaultRenderer(Date.class, new DateCellRenderer(
					"dd MMM yy"));

			entryTable.setCellSelectionEnabled(false);
			entryTable.setColumnSelectionAllowed(false);
			entryTable.setRowSelectionAllowed(true);
			entryTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			// Set up sorter
			sorter = new RowSorter(tableModel);
			// This is the sorter that applyReversedFilter later needs, so it must be set before
			// that call at the end of this block.
			entryTable.setRowSorter(sorter);
			// With this off, edits to row data do not reorder rows, so the selected row stays in
			// place while bills are reloaded.
			entryTable.setSortsOnUpdates(false);

			entryTable.setAutoResizeMode(JXTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			entryTable.setDefaultRenderer(Long.class,
					new DefaultTableCellRenderer());

			// Choose an item out from the display
			entryTable.getActionMap().put(CHOOSE_ROW_ACTION,
					new AbstractAction() {
						// In copy mode a plain selection already reports the bill, so Enter or
						// Space only sends a null selection. Other modes report the selected bill.
						public void actionPerformed(ActionEvent ev) {

							if (mode == MODE_COPY_PREVIOUS_BILLS) {
								fireObjectSelected(null);
							} else {
								entryTableItemChosen();
							}
						}// actionPerformed
					});

			entryTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {

					// Only double clicks choose a bill. A single click just changes the selection.
					if (e.getClickCount() > 1) {
						entryTableItemChosen();
					}
				}
			});

			entryTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {

						public void valueChanged(ListSelectionEvent e) {

							// Intermediate events fired during a drag are ignored, so each
							// selection change is handled once.
							if (!e.getValueIsAdjusting()) {
								if (mode == MODE_COPY_PREVIOUS_BILLS) {
									entryTableItemChosen();
								} else {
									refreshCommentsPanel();
								}
							}
						}
					});

			// Enter and Space choose a row whenever focus is anywhere inside the table.
			InputMap im = entryTable
					.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					CHOOSE_ROW_ACTION);
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
					CHOOSE_ROW_ACTION);

			addHiglighters();
			// Reversed bills start hidden, which matches the initial true value of
			// hidereversedBills.
			applyReversedFilter(true);

		}

		return entryTable;
	}// getEntryTable

	private BillsTableModel getTableModel() {

		if (tableModel == null) {
			tableModel = new BillsTableModel(bills);
		}
		return tableModel;
	}

	private PersistingTableColumnModel createColumnModel() {

		PersistingTableColumnModel model = null;

		// Each mode persists its column layout under its own key. All three modes share the same
		// default widths.
		if (mode == MODE_VIEW_BILL_HISTORY) {
			model = new PersistingTableColumnModel(entryTable,
					"account.viewbills", colWidths);
		} else if (mode == MODE_MOST_RECENT_BILLS) {
			model = new PersistingTableColumnModel(entryTable,
					"account.viewLastPatientBills", colWidths);
		} else if (mode == MODE_COPY_PREVIOUS_BILLS) {
			model = new PersistingTableColumnModel(entryTable,
					"account.copyPreviousbills", colWidths);
		}
		return model;
	}// createColumnModel

	private int[] getDefaultVisibleColumns() {

		// visible columns initially selected for different ModelTypes
		int[] bothVisColumns = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		// Copy mode starts with a smaller set of columns. The other modes start with model columns
		// 0 to 8.
		int[] copyVisColumns = new int[] { 0, 2, 3, 11, 4 };

		// setup visible columns for multi-use component
		return mode == MODE_COPY_PREVIOUS_BILLS ? copyVisColumns
				: bothVisColumns;
	}// getDefaultVisibleColumns

	/**
	 * The four highlighters are applied in the order they are added. On a reversed bill in the due
	 * column, the translucent dark red foreground added last wins over the due column's red.
	 */
	private void addHiglighters() {

		// create table highlighters
		HighlightPredicate altRowPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {

				// Uses the view row, so the alternate shading follows the visible order after
				// sorting or filtering.
				return adapter.row % 2 != 0;
			}
		};

		HighlightPredicate reversalPredicate = new HighlightPredicate() {

			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {

				// adapter.row is a view index, so it is converted before the bill is looked up.
				int rowIndex = entryTable.convertRowIndexToModel(adapter.row);
				Bill bill = tableModel.getBillAt(rowIndex);
				return bill == null ? false : bill.getStatus() == Bill.STATUS_REVERSED;

			}
		};

		HighlightPredicate dueColumnPredicate = new HighlightPredicate() {

			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {

				// Targets model column 8. If that column is hidden, the view index is -1, so no
				// cell matches.
				return adapter.column == entryTable
						.convertColumnIndexToView(8);
			}
		};

		ColorHighlighter altHighlighter = new ColorHighlighter(
				altRowPredicate, MesGraphicsUtils
						.lighten(LafManager.getCellShadingColor(), 0.6f), null);

		ColorHighlighter reversalHighlighter = new ColorHighlighter(
				reversalPredicate, null, MesGraphicsUtils.makeTranslucent(
						darkRed, 205));

		ColorHighlighter dueHighlighter = new ColorHighlighter(
				dueColumnPredicate, null, Color.RED);

		FontHighlighter reversalHighlighterFont = new FontHighlighter(
				reversalPredicate, UIManager.getFont("Table.font").deriveFont(
						Font.ITALIC));

		entryTable.addHighlighter(altHighlighter);
		entryTable.addHighlighter(reversalHighlighterFont);
		entryTable.addHighlighter(dueHighlighter);
		entryTable.addHighlighter(reversalHighlighter);
	}// addHiglighters

	/** Text pane to display user notes for a selected bill */
	private JTextPane getNotesText() {

		if (notesText == null) {
			// Read-only and unfocusable, so keyboard focus stays on the table for the row
			// shortcuts.
			notesText = new JTextPane();
			notesText.setBorder(new EmptyBorder(2, 2, 2, 2));
			notesText.setContentType("text/plain");
			notesText.setEditable(false);
			notesText.setFocusable(false);
		}

		return notesText;
	}// getNotesText

	/** Scroll pane to display bill notes in */
	private JScrollPane getNotesScroll() {

		if (notesScroll == null) {
			notesScroll = new JScrollPane();
			notesScroll.setViewportView(getNotesText());
			notesScroll.setPreferredSize(new Dimension(632, 48));
		}

		return notesScroll;
	}// getNotesScroll

	/** Display the comments related to the selected bill if any */
	private void refreshCommentsPanel() {

		// Shows notes for the first selected row only. A reversed bill shows the notes of its
		// reversal transaction, and any other bill shows the notes of its bill transaction. If
		// that transaction is null, the pane keeps its previous text. In table-only modes
		// notesText is never created, so nothing happens there. Cache failures are logged, not
		// shown.
		if (entryTable.getSelectedRow() > -1) {

			int idx = entryTable.getSelectedRow();

			if (idx < entryTable.getRowCount()) {

				int modelIdx = entryTable.convertRowIndexToModel(idx);

				Bill bill = tableModel.getBillAt(modelIdx);

				if (bill != null) {

					if (notesText != null) {

						// display reversal comments
						if (bill.getStatus() == Bill.STATUS_REVERSED) {

							try {
								Transaction reversalTransaction = bill
										.getReversalTransaction();
								if (reversalTransaction != null) {
									notesText.setText(reversalTransaction
											.getNotes());
								}
							} catch (CacheException e) {
								LogUtils.logException(e);
							}
						} else {
							// else display the bills notes
							try {
								Transaction billTransaction = bill
										.getBillTransaction();
								if (billTransaction != null) {
									notesText
											.setText(billTransaction.getNotes());
								}
							} catch (CacheException e) {
								LogUtils.logException(e);
							}
						}
					}
				}
			}
		}
	}// refreshCommentsPanel

	/** Scroll pane containing the table */
	private JScrollPane getScrollPane() {

		if (scrollPane == null) {
			scrollPane = new JScrollPane(getEntryTable());
			// The scroll bar is always shown, so the viewport width does not change when the row
			// count crosses the visible height.
			scrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	private final void entryTableItemChosen() {
		// The work is deferred with invokeLater, so the selection is read after the current mouse
		// or key event has been fully processed. The view index is remembered in lastIndex for
		// activate and the next worker. An empty selection reports null.
		Runnable runner = new Runnable() {
			public void run() {
				lastIndex = entryTable.getSelectedRow();
				Bill bill = lastIndex < 0 ? null : tableModel
						.getBillAt(entryTable.convertRowIndexToModel(lastIndex));
				fireObjectSelected(bill);
			}
		};
		EventQueue.invokeLater(runner);
	}// entryTableItemChosen

	/**
	 * Unlike setHideReversed, this also passes the flag to the table model.
	 */
	final void refresh(boolean hideReversed) {
		this.hidereversedBills = hideReversed;
		applyReversedFilter(hideReversed);
		tableModel.setHideReversed(hideReversed);
	}// refresh

	/**
	 * Needs sorter to be set already. When the flag is off, the AND of an empty filter list admits
	 * every row.
	 */
	private void applyReversedFilter(boolean hideReversed) {

		if (filterList == null) {
			filterList = new ArrayList<RowFilter<Object, Object>>();
		}
		filterList.clear();
		if (hideReversed) {
			filterList.add(reversedBillFilter);
		}
		sorter.setRowFilter(RowFilter.andFilter(filterList));
	}// applyReversedFilter

	/** Refresh the values in the totals bar */
	private void getTotals() {

		// first totalled column
		int col = 4;

		if (mode > MODE_VIEW_BILL_HISTORY) {
			tableModel.getTotal(col++);
		} else {
			chargedLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			discLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			paidLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			claimedLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			dueLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			maPaidLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
			patPaidLabel.setText(Utils.doubleToDecimalString(tableModel
					.getTotal(col++)));
		}
	}// getTotals

	/**
	 * Add a new selection listener
	 * 
	 * @param listener
	 */
	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		// Listeners are kept in the panel's listenerList, which viewBillsPanel replaces with a new
		// EventListenerList.
		listenerList.add(ObjectSelectionListener.class, listener);
	}// addObjectSelectionListener

	/**
	 * Remove a selection listener
	 * 
	 * @param listener
	 */
	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}// removeObjectSelectionListener

	/**
	 * The list holds class and listener pairs, so the loop steps back two entries at a time,
	 * starting from the last pair. One event is created lazily and shared by every matching
	 * listener.
	 */
	private void fireObjectSelected(Object item) {

		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent objectSelectedEvent = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (objectSelectedEvent == null) {
					objectSelectedEvent = new ObjectSelectionEvent(this, item);
				}
				((ObjectSelectionListener) listeners[i + 1])
						.objectSelected(objectSelectedEvent);
			}
		}
	}// fireObjectSelected

	/**
	 * Set the outstanding bill flag which, when set, directs the view to display
	 * outstanding bills only
	 * 
	 * @param outstandingBills
	 */
	public void setOutstandingBills(boolean outstandingBills) {
		// Only read by the next worker, and only when no patient is set.
		this.outstandingBills = outstandingBills;
	}

	/**
	 * Set the hide flag state
	 * 
	 * @param hide
	 */
	public void setHideReversed(boolean hide) {
		// Updates the sorter filter and the flag for later workers, but not the table model's own
		// flag.
		this.hidereversedBills = hide;
		applyReversedFilter(hide);
	}

	/**
	 * Activate the panel, reloading the bills in the background
	 */
	public void activate(Bill lastBill) {

		if (lastBill != null) {

			// The view index is converted to a model index once it is range checked, because the
			// row sorter may have reordered or filtered rows; the same index is reused for the
			// repaint below.
			int idx = -1;

			if (lastIndex >= 0 && lastIndex < entryTable.getRowCount()) {

				idx = entryTable.convertRowIndexToModel(lastIndex);

				// reload the bill which could be a new bill or an edited bill
				Bill bill = tableModel.getBillAt(idx);
				if (bill != null) {
					try {
						bill.reload();

					} catch (IOException e) {

						LogUtils.logException(e);
					}
				}
				// Re-selects the remembered row, so the notes pane follows the reloaded bill.
				entryTable.getSelectionModel().setSelectionInterval(lastIndex,
						lastIndex);
			}

			// refresh the display to reflect any changes made
			tableModel.calcTotals();
			// Only a row whose index passed the range check above is repainted.
			if (idx >= 0) {
				// Repaints only the reloaded row.
				tableModel.fireTableRowsUpdated(idx, idx);
			}
			getTotals();

		}

		// The busy indicator is only raised when a full load will run, and RefreshWorker.done
		// clears it again when the load finishes.
		if (!billsLoaded) {
			GaldaFen.getMainFrame().setBusy(true, "Loading Bills...");
		}

		// loadBills is true when there is no list yet or the patient changed. The other arguments
		// are copied now, so the worker ignores setter calls made later.
		RefreshWorker refresher = new RefreshWorker(bills == null
				|| patientChanged, outstandingBills, hidereversedBills,
				patient, limitSize);
		refresher.execute();
	}

	/**
	 * Custom actions used when viewing bills
	 */
	public Action[] getQuickKeys() {

		// Both actions are created once and the same two instances are returned on every call.
		// They differ only in direction, shortcut and description. Their isRowSelected returns
		// true whenever the model has any row, whether or not a row is selected.
		if (moveOnclaimAction == null) {

			moveOnclaimAction = new AsyncToggleOnclaimAction() {

				@Override
				protected Iterable<BillItem> getItems() {

					return getBillItems();
				}// getItems

				@Override
				protected void processChunks(List<BillItem> chunks) {

					fireBillChanges(chunks);
				}// processChunks

				@Override
				protected LiabilityAdjuster.Direction getDirection() {

					return LiabilityAdjuster.Direction.Medical_Aid;
				}// getDirection

				@Override
				protected boolean isRowSelected() {

					if (tableModel != null && tableModel.getRowCount() > 0) {
						return true;
					}
					return false;
				}// isRowSelected
			};

			moveOnclaimAction.putValue(Action.SHORT_DESCRIPTION,
					"Move balance onclaim");
			moveOnclaimAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			// The accelerator is the bare M key with no modifier.
			moveOnclaimAction.putValue(Action.ACCELERATOR_KEY, KeyStroke
					.getKeyStroke(KeyEvent.VK_M, 0));

		}// moveOnclaim

		if (moveLiableAction == null) {

			moveLiableAction = new AsyncToggleOnclaimAction() {

				@Override
				protected Iterable<BillItem> getItems() {

					return getBillItems();
				}// getItems

				@Override
				protected void processChunks(List<BillItem> chunks) {

					fireBillChanges(chunks);
				}// processChunks

				@Override
				protected LiabilityAdjuster.Direction getDirection() {

					return LiabilityAdjuster.Direction.Patient;
				}// getDirection

				@Override
				protected boolean isRowSelected() {

					if (tableModel != null && tableModel.getRowCount() > 0) {
						return true;
					}
					return false;
				}// isRowSelected
			};

			moveLiableAction.putValue(Action.SHORT_DESCRIPTION,
					"Move balance patient Liable");
			moveLiableAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			// The accelerator is the bare P key with no modifier.
			moveLiableAction.putValue(Action.ACCELERATOR_KEY, KeyStroke
					.getKeyStroke(KeyEvent.VK_P, 0));

		}// moveLiable

		return new Action[] { moveOnclaimAction, moveLiableAction };
	}// getQuickKeys

	/**
	 * Reload the bills of the changed items and notify the table of the
	 * updated rows.
	 * 
	 * @param items
	 */
	private synchronized void fireBillChanges(List<BillItem> items) {

		for (BillItem item : items) {
			Bill bill = item.getBill();
			try {
				bill.reload();
			} catch (IOException e) {
				Application.showException(e);
			}
			int row = tableModel.getIndexOf(bill);
			tableModel.fireTableRowsUpdated(row, row);
		}

	}// fireBillChanges

	/**
	 * Collects the items of every selected bill, in ascending view-row order, converting each view
	 * row to a model index. Reversed bills contribute no items. Returns null, not an empty list,
	 * when nothing is selected.
	 */
	private synchronized Iterable<BillItem> getBillItems() {

		if (entryTable.getSelectedRows().length > 0) {

			ArrayList<BillItem> items = new ArrayList<BillItem>();

			for (int rowIdx : entryTable.getSelectedRows()) {

				int idx = entryTable.convertRowIndexToModel(rowIdx);
				// look up the bill in the table model
				Bill bill = tableModel.getBillAt(idx);

				// skip reversed bills
				if (!bill.isReversed()) {
					// collect the bill's items
					for (BillItem item : bill.getAllBillItems()) {
						items.add(item);
					}
				}
			}

			return items;
		}

		return null;
	}// getBillItems
}// ViewBillsPanel
