/*
 * Shows the change history of one bill item as a table, under a header with the item's code and
 * description. Each widget is built lazily by a getter on its first call. Two radio buttons switch
 * the scroll pane between a standard table and an advanced table. Both tables share one table
 * model, so the history is loaded from the database only once per panel. Each table gets its own
 * persisting column model, with a distinct key and its own default columns, and both tables bold
 * the two balance columns; the standard view is selected and shown first.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.BillItemHistory;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;

public class BillItemHistoryPanel extends JPanel {

	/**
	 * Set before initialize runs, because the header label reads the item's code and description.
	 */
	private BillItem billItem;
	private JPanel centerPanel;
	private JScrollPane scrollPane;
	private JXTable historyTable;
	private BillItemHistoryTableModel tableModel;
	private JPanel headerPanel;
	private ButtonGroup viewGroup;
	private JRadioButton standard = null;
	private JRadioButton advanced = null;
	private JPanel viewButtonPanel;
	private JXTable advancedTable;

	/**
	 * One width per model column: 21 entries for the 21 columns of BillItemHistoryTableModel.
	 */
	private static final int[] colWidths = { 50, 50, 50, 50, 50, 50, 50, 50,
			50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };

	public BillItemHistoryPanel(BillItem billItem) {
		super();
		this.billItem = billItem;
		initialize();
	}

	private void initialize() {
		getMainPanel();
	}

	/**
	 * Adds the header before the center; the scroll pane that the radio button listeners read
	 * exists once this returns.
	 */
	private void getMainPanel() {
		setLayout(new BorderLayout());
		add(getHeaderPanel(), BorderLayout.NORTH);
		add(getCenterPanel(), BorderLayout.CENTER);

	}

	private JPanel getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new JPanel();
			headerPanel.setLayout(new ColumnLayout(1, 5, 5));
			headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JLabel label = new JLabel(billItem.getCode() + " "
					+ billItem.getDescription());
			headerPanel.add(label);
			headerPanel.add(getViewButtonPanel());
		}
		return headerPanel;
	}

	private JPanel getViewButtonPanel() {
		if (viewButtonPanel == null) {
			viewButtonPanel = new JPanel();
			viewButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
			// Called before the buttons are added, so both radio buttons are created and joined in
			// one group, which keeps only one of them selected.
			getViewGroup();
			viewButtonPanel.add(getStandard());
			viewButtonPanel.add(getAdvanced());
		}

		return viewButtonPanel;
	}

	private ButtonGroup getViewGroup() {
		if (viewGroup == null) {
			viewGroup = new ButtonGroup();
			viewGroup.add(getStandard());
			viewGroup.add(getAdvanced());
		}
		return viewGroup;
	}

	private JRadioButton getStandard() {
		if (standard == null) {
			standard = new JRadioButton();

			standard.setText("Standard");
			// Matches the scroll pane, which shows the standard table at start.
			standard.setSelected(true);
			standard.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// getEntryTable returns the table already built at start-up, so this only
					// swaps the view back.
					scrollPane.setViewportView(getEntryTable());
					createStandardColumnModel().setDefaultVisibleColumns(getStandardColumns());
				}
			});
		}
		return standard;
	}

	private JRadioButton getAdvanced() {
		if (advanced == null) {
			advanced = new JRadioButton();
			advanced.setText("Advanced");
			advanced.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// getAdvancedTable runs first so the advancedTable field is set before
					// createAdvancedColumnModel reads it; on the first click, the table is built
					// here.
					scrollPane.setViewportView(getAdvancedTable());
					// Each time this view is chosen, a fresh column model with the advanced
					// defaults replaces the one the table already has.
					PersistingTableColumnModel columnModel = createAdvancedColumnModel();
					columnModel
							.setDefaultVisibleColumns(getAdvancedColumns());
					getAdvancedTable().setColumnModel(
							columnModel);

				}
			});
		}
		return advanced;
	}

	private JPanel getCenterPanel() {

		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.setLayout(new VerticalLayout());
			centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			centerPanel.add(getScrollPane());
		}
		return centerPanel;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			// The standard table is the initial view, matching the preselected Standard button.
			scrollPane.setViewportView(getEntryTable());
		}
		return scrollPane;
	}

	private JTable getEntryTable() {
		if (historyTable == null) {
			historyTable = new JXTable();
			historyTable.setModel(getTableModel());
			
			// historyTable is assigned above, so the column model receives the new table rather
			// than null.
			PersistingTableColumnModel columnModel = createStandardColumnModel();
			columnModel.setDefaultVisibleColumns(getStandardColumns());
			
			historyTable.setColumnControlVisible(true);
			historyTable.setColumnModel(columnModel);
			historyTable
					.setPreferredScrollableViewportSize(new Dimension(800, 180));
			historyTable.setColumnSelectionAllowed(false);
			historyTable.setRowSelectionAllowed(true);
			historyTable
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Resizing a column takes space from, or gives it to, the columns on its right, so the
			// total width stays the same.
			historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			historyTable.getTableHeader().setReorderingAllowed(false);
			historyTable.setShowGrid(false);
			// The model's getColumnClass reports Double for every amount and balance column, so
			// this renderer formats all of them.
			historyTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer());
			// "HH" is the 24-hour clock, so 14:30 and 02:30 show differently.
			historyTable.setDefaultRenderer(Date.class, new DateCellRenderer(
					"dd MMM yy  HH:mm"));

			addHighlighters(historyTable);
		}
		return historyTable;
	}

	/**
	 * Installs a single highlighter that renders the Med Aid and patient balance columns in a bold
	 * version of the table's font.
	 */
	private void addHighlighters(final JXTable table) {

		HighlightPredicate hp = new HighlightPredicate() {

			@Override
			public boolean isHighlighted(Component renderer,
					ComponentAdapter adapter) {
				// adapter.column is a view index; converting it to a model index keeps the check
				// on the right columns when the column control hides or shows columns.
				int colIndex = table
						.convertColumnIndexToModel(adapter.column);
				switch (colIndex) {
				case BillItemHistoryTableModel.COL_MA_BAL:
				case BillItemHistoryTableModel.COL_PL_BAL:
					return true;

				default:
					break;
				}

				return false;
			}
		};

		// Replaces any highlighters the table already had with this single one.
		FontHighlighter boldLeftBorderHl = new FontHighlighter(hp, table
				.getFont().deriveFont(Font.BOLD));
		table.setHighlighters(new Highlighter[] { boldLeftBorderHl });

	}

	/**
	 * Same setup as getEntryTable except for the column model and default columns; the table is
	 * built only when Advanced is first chosen.
	 */
	private JTable getAdvancedTable() {
		if (advancedTable == null) {
			advancedTable = new JXTable();
			advancedTable.setModel(getTableModel());
			// advancedTable is assigned above, so the column model gets this table rather than
			// null.
			PersistingTableColumnModel columnModel = createAdvancedColumnModel();
			columnModel.setDefaultVisibleColumns(getAdvancedColumns());
			advancedTable.setColumnControlVisible(true);
			advancedTable.setColumnModel(columnModel);
			advancedTable
					.setPreferredScrollableViewportSize(new Dimension(800, 180));
			advancedTable.setColumnSelectionAllowed(false);
			advancedTable.setRowSelectionAllowed(true);
			advancedTable
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			advancedTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			advancedTable.getTableHeader().setReorderingAllowed(false);
			advancedTable.setShowGrid(false);
			advancedTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer());
			advancedTable.setDefaultRenderer(Date.class,
					new DateCellRenderer("dd MMM yy  HH:mm"));

			addHighlighters(advancedTable);
		}
		return advancedTable;
	}

	/**
	 * Each call makes a new column model for advancedTable under a key separate from the standard
	 * view's; advancedTable must already exist, or null is passed.
	 */
	private PersistingTableColumnModel createAdvancedColumnModel() {
		return new PersistingTableColumnModel(advancedTable,
				"account.billitemhist.advancedview", colWidths);
	}

	/**
	 * Same as the advanced version, but for historyTable under its own key.
	 */
	private PersistingTableColumnModel createStandardColumnModel() {
		return new PersistingTableColumnModel(historyTable,
				"account.billitemhist.standardview", colWidths);
	}

	/**
	 * The eight columns shown by default in the standard view: date, event, user, the three
	 * amounts and the two running balances.
	 */
	private int[] getStandardColumns() {
		return new int[] { BillItemHistoryTableModel.COL_DATE,
				BillItemHistoryTableModel.COL_EVENT,
				BillItemHistoryTableModel.COL_USER,
				BillItemHistoryTableModel.COL_AMOUNT,
				BillItemHistoryTableModel.COL_MA_AMOUNT,
				BillItemHistoryTableModel.COL_PL_AMOUNT,
				BillItemHistoryTableModel.COL_MA_BAL,
				BillItemHistoryTableModel.COL_PL_BAL

		};

	}

	/**
	 * All 21 model columns, in model order, shown by default in the advanced view.
	 */
	private int[] getAdvancedColumns() {
		return new int[] { BillItemHistoryTableModel.COL_DATE,
				BillItemHistoryTableModel.COL_EVENT,
				BillItemHistoryTableModel.COL_TRAN_DESC,
				BillItemHistoryTableModel.COL_USER,
				BillItemHistoryTableModel.COL_AMOUNT,
				BillItemHistoryTableModel.COL_MA_AMOUNT,
				BillItemHistoryTableModel.COL_OLD_MA_AMOUNT,
				BillItemHistoryTableModel.COL_NEW_MA_AMOUNT,
				BillItemHistoryTableModel.COL_PL_AMOUNT,
				BillItemHistoryTableModel.COL_OLD_PL_AMOUNT,
				BillItemHistoryTableModel.COL_NEW_PL_AMOUNT,
				BillItemHistoryTableModel.COL_REFNO,
				BillItemHistoryTableModel.COL_SRC,
				BillItemHistoryTableModel.COL_SRCREF,
				BillItemHistoryTableModel.COL_SRCID,
				BillItemHistoryTableModel.COL_ALLOCID,
				BillItemHistoryTableModel.COL_ACTION,
				BillItemHistoryTableModel.COL_REFTYPE,
				BillItemHistoryTableModel.COL_REFID,
				BillItemHistoryTableModel.COL_MA_BAL,
				BillItemHistoryTableModel.COL_PL_BAL };

	}

	/**
	 * Shared by both tables and filled only once, so switching views does not reload the history.
	 */
	private BillItemHistoryTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new BillItemHistoryTableModel();
			tableModel.setBillItemHistory(getHistory());
		}

		return tableModel;
	}

	/**
	 * Queries the bill item's history on the cache manager's connection; it is called only from
	 * getTableModel.
	 */
	private BillItemHistory[] getHistory() {
		return BillItemHistory.getBillItemHistory(CacheManager.getConnection(),
				billItem);
	}
}
