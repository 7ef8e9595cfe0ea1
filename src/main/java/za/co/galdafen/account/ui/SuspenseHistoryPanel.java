/*
 * Shows an account's suspense transaction history in a sortable, filterable table, with a
 * collapsible account filter above it and column totals and the selected transaction's note below
 * it. Components are built lazily by getter methods. initialize must build the table, through the
 * scroll pane and footer, before createFilters runs, because the row filter is installed on the
 * sorter that the table creates. Filtering is an AND over a list of row filters: one on column 12,
 * and an account filter on column 6 whose pattern lives in the shared accountFilterRegex field and
 * is rebuilt from a comma-separated text box. Each filter change re-applies the list, recomputes
 * the model totals and rewrites the footer labels, and choosing a row by double-click, Enter or
 * Space sends its Transaction to registered ObjectSelectionListeners.
 */
package za.co.galdafen.account.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.sort.SortController;
import org.jdesktop.swingx.sort.StringValueProvider;
import org.jdesktop.swingx.sort.TableSortController;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.SelectionTable;
import za.co.galdafen.oaf.components.text.RegexUppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.TableMirrorLayout.Constraint;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public final class SuspenseHistoryPanel extends JPanel {

	/**
	 * Key shared by the table's action map and its Enter and Space input bindings, so both resolve
	 * to the same row-choosing action.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	private Account account;

	/**
	 * Pattern the account filter matches against column 6, for example "1|2|3"; null means no
	 * account restriction. It is written by setFilterAccount, applyAccountFilter and the
	 * AccountFilter constructor, and read by AccountFilter and the no-items stamp.
	 */
	private String accountFilterRegex;
	private JXTable entryTable;
	private SuspenseHistoryTableModel tableModel;
	private ValueLabel amountLabel;
	private ValueLabel unAllocLabel;
	private ValueLabel linkLabel;
	private ValueLabel linkAccountLabel;
	private JXCollapsiblePane filterPanel;
	private JPanel unlinkedItemsPanel;

	private JPanel footerPanel;
	private JPanel commentsPanel;
	private JPanel totalPanel;
	private JPanel headerPanel;
	private JCheckBox unlinkedItemsChk;
	private JScrollPane scrollPane;
	private JScrollPane notesScroll;
	private JTextPane notesText;
	/**
	 * Last value passed to refresh, reused by activate when it reloads the model.
	 */
	private boolean hide = false;

	/**
	 * Set on the first setFilterAccount call so that any later calls do nothing.
	 */
	private boolean accountSet;

	private JTextField filterAccountTxt;

	/**
	 * Keeps rows whose column 12 holds Boolean TRUE; it is in the filter list from construction,
	 * and hideReconciled adds or removes it afterwards.
	 */
	private IncompleteFilter reconciledFilter = new IncompleteFilter(12);
	/**
	 * Null until setFilterAccount runs, so the filter list starts without it.
	 */
	private AccountFilter accountFilter;
	/**
	 * Combined with AND by updateRowFilter; callers remove a filter before adding it again so that
	 * no filter is listed twice.
	 */
	List<RowFilter<Object, Object>> filterList;
	private TableRowSorter<SuspenseHistoryTableModel> sorter;

	private static final Color darkRed = Color.RED.darker();

	/**
	 * Width per column, handed to the persisting column model.
	 */
	private static final int[] colWidths = { 65, 160, 160, 100, 60, 60 };

	public SuspenseHistoryPanel(Account account) {
		this.account = account;
		listenerList = new EventListenerList();
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout(2, 2));
		add(getHeaderPanel(), BorderLayout.NORTH);
		// The scroll pane is wrapped in a JXLayer so that NoItemsFoundUI can paint its stamp over
		// the table.
		add(new JXLayer<JComponent>(getScrollPane(), new NoItemsFoundUI()),
				BorderLayout.CENTER);
		add(getFooterPanel(), BorderLayout.SOUTH);
		// This has to come after the table exists, because updateRowFilter calls setRowFilter on
		// the sorter that getEntryTable creates, which is reached here through getScrollPane.
		createFilters();
	}

	private void createFilters() {
		if (filterList == null) {
			filterList = new ArrayList<RowFilter<Object, Object>>();
		}
		// The column 12 filter is active from the start; accountFilter is normally still null at
		// this point, so it is only added if already set.
		if (reconciledFilter != null) {
			filterList.add(reconciledFilter);
		}
		if (accountFilter != null) {
			filterList.add(accountFilter);
		}
		updateRowFilter();

	}

	private JXCollapsiblePane getFilterPanel() {
		if (filterPanel == null) {
			filterPanel = new JXCollapsiblePane();
			filterPanel.setLayout(new ColumnLayout(3));
			// Starts expanded, which matches the collapse icon the header toggle shows first.
			filterPanel.setCollapsed(false);
			filterPanel.setAnimated(false);
			filterPanel
					.add(new FieldLabel(
							"<html>  Only show items <b>linked</b> to the following Account(s)</html>"));
			filterPanel.add(getFilterAccountTxt());
			filterPanel
					.add(new FieldLabel(
							"<html>Use a <b>,</b> to view multiple accounts ie: <b>1,2,3</b></html>"));
		}
		return filterPanel;
	}

	private JPanel getUnlinkedItemsPanel() {
		if (unlinkedItemsPanel == null) {
			unlinkedItemsPanel = new JPanel();
			unlinkedItemsPanel.setLayout(new ColumnLayout(2));
			unlinkedItemsPanel.add(getUnlinkedItemsCheckbox());
		}
		return unlinkedItemsPanel;
	}

	private JPanel getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new JPanel();
			headerPanel.setLayout(new GridBagLayout());
			final JLabel toggle = new JLabel();
			toggle.setIcon(Application.getInstance().getTinyIcon(
					"collapse.png"));
			// Clicking the icon flips the filter panel open or closed; the icon shows collapse.png
			// while the panel is open and expand.png while it is closed.
			toggle.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (getFilterPanel().isCollapsed()) {
						toggle.setIcon(Application.getInstance().getTinyIcon(
								"collapse.png"));
						getFilterPanel().setCollapsed(false);
					} else {
						toggle.setIcon(Application.getInstance().getTinyIcon(
								"expand.png"));
						getFilterPanel().setCollapsed(true);
					}

				}
			});
			// Row 0 holds the title, which takes all spare width, and the toggle icon. Rows 1 and
			// 2 hold the filter panel and the unlinked checkbox, both stretched across column 0.
			GridBagConstraints titleConstraints = new GridBagConstraints();
			titleConstraints.gridx = 0;
			titleConstraints.gridy = 0;
			titleConstraints.anchor = GridBagConstraints.WEST;
			titleConstraints.fill = GridBagConstraints.HORIZONTAL;
			titleConstraints.weightx = 1D;
			titleConstraints.insets = new Insets(0, 3, 0, 0);
			GridBagConstraints toggleConstraints = new GridBagConstraints();
			toggleConstraints.gridx = 1;
			toggleConstraints.gridy = 0;
			toggleConstraints.anchor = GridBagConstraints.WEST;
			toggleConstraints.fill = GridBagConstraints.NONE;
			toggleConstraints.weightx = 0D;
			toggleConstraints.insets = new Insets(0, 0, 0, 3);
			GridBagConstraints filterConstraints = new GridBagConstraints();
			filterConstraints.gridx = 0;
			filterConstraints.gridy = 1;
			filterConstraints.anchor = GridBagConstraints.WEST;
			filterConstraints.fill = GridBagConstraints.HORIZONTAL;
			filterConstraints.weightx = 1D;
			GridBagConstraints unlinkedConstraints = new GridBagConstraints();
			unlinkedConstraints.gridx = 0;
			unlinkedConstraints.gridy = 2;
			unlinkedConstraints.anchor = GridBagConstraints.WEST;
			unlinkedConstraints.fill = GridBagConstraints.HORIZONTAL;
			unlinkedConstraints.weightx = 1D;
			headerPanel.add(new TitleSeparator("Account Filter"),
					titleConstraints);
			headerPanel.add(toggle, toggleConstraints);
			headerPanel.add(getFilterPanel(), filterConstraints);
			headerPanel.add(getUnlinkedItemsPanel(), unlinkedConstraints);
		}
		return headerPanel;
	}

	private JCheckBox getUnlinkedItemsCheckbox() {
		if (unlinkedItemsChk == null) {
			unlinkedItemsChk = new JCheckBox(
					"<html>Show <b>UNLINKED</b> items only</html>");
			// Checking the box disables and collapses the account text box and switches
			// accountFilter to keep only rows with a null column 6; unchecking restores both and
			// returns to regex matching. It dereferences accountFilter, so setFilterAccount must
			// have run first.
			unlinkedItemsChk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean selected = unlinkedItemsChk.isSelected();
					getFilterAccountTxt().setEnabled(!selected);
					getFilterPanel().setCollapsed(selected);
					accountFilter.showUnlinkedOnly(selected);
					updateRowFilter();
				}

			});
		}
		return unlinkedItemsChk;
	}

	private JTextField getFilterAccountTxt() {
		if (filterAccountTxt == null) {
			filterAccountTxt = new JTextField(30);
			filterAccountTxt.setColumns(15);
			// Typed text goes through a RegexUppercaseDocument built with a pattern matching any
			// character other than a digit or a comma.
			filterAccountTxt.setDocument(new RegexUppercaseDocument(
					"[^,0-9]"));
			// Every edit re-runs applyAccountFilter, including the remove and insert events that
			// setText produces.
			filterAccountTxt.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							applyAccountFilter();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							applyAccountFilter();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							applyAccountFilter();
						}
					});

			// F3 or Ctrl+F opens the account search dialog
			AbstractAction searchAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs findAccount later through Application.safeInvokeLater instead of from
					// inside the key binding.
					Application.safeInvokeLater(new Runnable() {
						@Override
						public void run() {
							findAccount();
						}
					});
				}
			};
			filterAccountTxt.getActionMap().put("search", searchAction);
			InputMap inputMap = filterAccountTxt.getInputMap();
			// Both keys use the text box's default focused-only input map, so they fire only while
			// the box has focus.
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
					"search");
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F,
							KeyEvent.CTRL_DOWN_MASK), "search");
		}
		return filterAccountTxt;
	}

	/**
	 * Appends the account picked in the dialog to the filter text. For example, "1,2" becomes
	 * "1,2,7", "1," becomes "1,7", and an empty box becomes "7". Nothing changes when the dialog
	 * returns no account. The setText call fires the document listener, which re-applies the
	 * filter.
	 */
	private void findAccount() {
		final AccountSearchDialog asd = new AccountSearchDialog();
		asd.setVisible(true);
		if (asd.getAccount() != null) {
			String filterText = filterAccountTxt.getText();
			String acId = asd.getAccount().getNumber() + "";
			String newFilterText;
			if (filterText.length() > 0) {
				if (filterText.endsWith(",")) {
					newFilterText = filterText + acId;
				} else {
					newFilterText = filterText + "," + acId;
				}
			} else {
				newFilterText = acId;
			}
			filterAccountTxt.setText(newFilterText);
		}
	}

	/**
	 * Builds an alternation from the box text. For example, " 1,,22, " trims to "1,,22," and
	 * yields "1|22", because empty pieces are skipped. AccountFilter needs a full match, so "1|22"
	 * keeps column 6 values 1 and 22 but not 12 or 221. Empty text sets the pattern to null, which
	 * lets every row through.
	 */
	private void applyAccountFilter() {
		String filterText = getFilterAccountTxt().getText().trim();
		// Removing and then re-adding keeps a single copy of the filter in the list. The filter
		// reads accountFilterRegex at match time, so the new pattern takes effect when
		// updateRowFilter resets the sorter.
		filterList.remove(accountFilter);
		if (filterText.length() > 0) {
			// comma separated account numbers become an alternation regex
			String regex = "";
			for (String text : filterText.split(",")) {
				if (text.length() > 0) {
					if (regex.length() > 0) {
						regex += "|";
					}
					regex += text;
				}
			}
			accountFilterRegex = regex;
		} else {
			accountFilterRegex = null;
		}
		if (accountFilter != null) {
			filterList.add(accountFilter);
		}
		updateRowFilter();
	}

	private JPanel getFooterPanel() {
		if (footerPanel == null) {
			footerPanel = new JPanel();
			footerPanel.setLayout(new BorderLayout(2, 2));
			commentsPanel = new JPanel();
			commentsPanel.setLayout(new GridLayout(1, 0));
			commentsPanel.add(getNotesScroll());
			totalPanel = new JPanel();
			// TableMirrorLayout is given the table so the footer labels can follow its columns;
			// each Constraint names a column index from 0 to 7.
			totalPanel.setLayout(new TableMirrorLayout(totalPanel,
					getEntryTable()));
			amountLabel = new ValueLabel();
			amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			unAllocLabel = new ValueLabel();
			unAllocLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			linkLabel = new ValueLabel();
			linkLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			linkAccountLabel = new ValueLabel();
			linkAccountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			Constraint column0Constraint = new TableMirrorLayout.Constraint();
			column0Constraint.columnIndex = 0;
			Constraint column1Constraint = new TableMirrorLayout.Constraint();
			column1Constraint.columnIndex = 1;
			Constraint column2Constraint = new TableMirrorLayout.Constraint();
			column2Constraint.columnIndex = 2;
			Constraint column3Constraint = new TableMirrorLayout.Constraint();
			column3Constraint.columnIndex = 3;
			Constraint column4Constraint = new TableMirrorLayout.Constraint();
			column4Constraint.columnIndex = 4;
			Constraint column5Constraint = new TableMirrorLayout.Constraint();
			column5Constraint.columnIndex = 5;
			Constraint column6Constraint = new TableMirrorLayout.Constraint();
			column6Constraint.columnIndex = 6;
			Constraint column7Constraint = new TableMirrorLayout.Constraint();
			column7Constraint.columnIndex = 7;

			// Column 0 carries the caption and columns 1 to 3 stay blank; amountLabel and
			// unAllocLabel get their text from refreshTotals.
			totalPanel.add(new ValueLabel("Total"), column0Constraint);
			totalPanel.add(new ValueLabel(), column1Constraint);
			totalPanel.add(new ValueLabel(), column2Constraint);
			totalPanel.add(new ValueLabel(), column3Constraint);
			totalPanel.add(amountLabel, column4Constraint);
			totalPanel.add(unAllocLabel, column5Constraint);
			totalPanel.add(linkLabel, column6Constraint);
			totalPanel.add(linkAccountLabel, column7Constraint);
			footerPanel.add(totalPanel, BorderLayout.NORTH);
			footerPanel.add(commentsPanel, BorderLayout.SOUTH);
		}
		return footerPanel;
	}

	private JXTable getEntryTable() {
		if (entryTable == null) {
			// The table model is created here and stored in tableModel, so this getter must run
			// before anything reads tableModel.
			entryTable = new SelectionTable(
					tableModel = new SuspenseHistoryTableModel(account));
			// createColumnModel reads entryTable, which is assigned just above, so this order
			// matters.
			PersistingTableColumnModel model = createColumnModel();
			model.setDefaultVisibleColumns(getDefaultVisibleColumns());
			entryTable.setColumnControlVisible(true);
			entryTable.setColumnModel(model);
			// Stored in the sorter field that updateRowFilter later sets filters on.
			sorter = new RowSorter(tableModel);
			entryTable.setRowSorter(sorter);
			entryTable.setPreferredScrollableViewportSize(new Dimension(
					600, 345));
			entryTable.setCellSelectionEnabled(false);
			entryTable.setColumnSelectionAllowed(false);
			entryTable.setRowSelectionAllowed(true);
			entryTable
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			entryTable.setDefaultRenderer(String.class,
					new DefaultTableCellRenderer());
			entryTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer());
			entryTable.setDefaultRenderer(Date.class,
					new DateCellRenderer("dd/MM/yyyy"));
			entryTable.getActionMap().put(CHOOSE_ROW_ACTION,
					new AbstractAction() {
						@Override
						public void actionPerformed(
								ActionEvent event) {
							entryTableItemChosen();
						}
					});

			entryTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						entryTableItemChosen();
					}
				}
			});

			// Reacts only once the selection has settled: it reloads the note and repaints all
			// rows so the linked-row highlight follows the new selection.
			entryTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {

						@Override
						public void valueChanged(ListSelectionEvent e) {
							if (!e.getValueIsAdjusting()) {
								refreshCommentsPanel();
								entryTable.repaint();
							}
						}
					});

			// Enter and Space fire while the table or a component inside it has focus.
			InputMap inputMap = entryTable
					.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					CHOOSE_ROW_ACTION);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
					CHOOSE_ROW_ACTION);
			addHiglighters();
		}
		return entryTable;
	}

	private PersistingTableColumnModel createColumnModel() {
		return new PersistingTableColumnModel(entryTable,
				"suspense.history", colWidths);
	}

	private int[] getDefaultVisibleColumns() {
		return new int[] { 0, 2, 1, 3, 4, 5, 6 };
	}

	/**
	 * The adapter supplies view row indices, so the cancelled, incomplete and linked predicates
	 * convert them to model indices before asking tableModel; only the stripe predicate works on
	 * the view row itself.
	 */
	private void addHiglighters() {
		HighlightPredicate rowStripePredicate = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				// Odd view rows (1, 3, 5 and so on) get the stripe, so the stripes stay regular
				// after sorting or filtering.
				return adapter.row % 2 != 0;
			}
		};
		HighlightPredicate cancelledPredicate = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				return tableModel
						.isTranCancelled((entryTable
								.convertRowIndexToModel(adapter.row)));
			}
		};

		HighlightPredicate incompletePredicate = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				return tableModel
						.isIncomplete((entryTable
								.convertRowIndexToModel(adapter.row)));
			}
		};

		// highlights rows linked to the currently selected transaction
		HighlightPredicate linkedPredicate = new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component component,
					ComponentAdapter adapter) {
				// With no selection, no row counts as linked. Otherwise a row is lit when any id
				// in its link array equals the selected transaction's id; for example, a row with
				// links {41, 57} lights up while transaction 57 is selected. getLinksAt must
				// return a non-null array of non-null values.
				if (entryTable.getSelectedRow() > -1) {
					int row = entryTable
							.convertRowIndexToModel(entryTable
									.getSelectedRow());
					int myRow = entryTable
							.convertRowIndexToModel(adapter.row);
					Transaction tx = tableModel.getTransactionAt(row);
					Long[] links = tableModel.getLinksAt(myRow);
					for (int a = 0; a < links.length; a++) {
						if (links[a].longValue() == tx.getId()) {
							return true;
						}
					}
				}
				return false;
			}
		};

		// Pale yellow at alpha 205 of 255 is used as the background; the null foreground leaves
		// the text colour unchanged.
		ColorHighlighter linkedHighlighter = new ColorHighlighter(
				linkedPredicate, MesGraphicsUtils.makeTranslucent(
						new Color(255, 255, 160), 205), null);

		ColorHighlighter stripeHighlighter = new ColorHighlighter(
				rowStripePredicate, MesGraphicsUtils
						.lighten(LafManager.getCellShadingColor(), 0.6f),
				null);

		// Cancelled rows keep their background but get dark red text at alpha 205, plus italics
		// from the font highlighter below.
		final ColorHighlighter cancelledColorHighlighter = new ColorHighlighter(
				cancelledPredicate, null,
				MesGraphicsUtils.makeTranslucent(darkRed, 205));

		final FontHighlighter cancelledFontHighlighter = new FontHighlighter(
				cancelledPredicate, UIManager.getFont("Table.font")
						.deriveFont(Font.ITALIC));

		final FontHighlighter incompleteFontHighlighter = new FontHighlighter(
				incompletePredicate, UIManager.getFont("boldFont"));

		// SwingX applies highlighters in the order they are added, so the linked background, added
		// last, paints over the stripe.
		entryTable.addHighlighter(stripeHighlighter);
		entryTable.addHighlighter(cancelledFontHighlighter);
		entryTable.addHighlighter(cancelledColorHighlighter);
		entryTable.addHighlighter(incompleteFontHighlighter);
		entryTable.addHighlighter(linkedHighlighter);
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getEntryTable());
			scrollPane
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	private JTextPane getNotesText() {
		if (notesText == null) {
			notesText = new JTextPane();
			notesText.setBorder(new EmptyBorder(2, 2, 2, 2));
			notesText.setContentType("text/plain");
			notesText.setEditable(false);
			notesText.setFocusable(false);
		}
		return notesText;
	}

	private JScrollPane getNotesScroll() {
		if (notesScroll == null) {
			notesScroll = new JScrollPane();
			notesScroll.setViewportView(getNotesText());
			notesScroll.setPreferredSize(new Dimension(632, 48));
		}
		return notesScroll;
	}

	/**
	 * Shows the note of the selected row's transaction; with no selection, the previous text
	 * stays. A CacheException is logged and leaves the text unchanged.
	 */
	private void refreshCommentsPanel() {
		if ((entryTable.getRowCount() > 0)
				&& (entryTable.getSelectedRow() > -1)) {
			int selectedRow = entryTable.getSelectedRow();
			try {
				String tranNote = tableModel
						.getTransactionNote((entryTable
								.convertRowIndexToModel(selectedRow)));
				notesText.setText(tranNote);
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * The view index is read before focus moves away. The listeners run on a later event-queue
	 * turn, and only then is that index converted to a model row.
	 */
	private final void entryTableItemChosen() {

		final int index = entryTable.getSelectedRow();
		if (entryTable.getRowCount() > 0 && index > -1) {
			entryTable.transferFocus();
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					fireObjectSelected(tableModel
							.getTransactionAt(entryTable
									.convertRowIndexToModel(index)));
				}
			});
		}
	}

	/**
	 * The flag goes to the model together with the table's sorter, and then the footer totals are
	 * rewritten; the flag is also kept for activate.
	 */
	public final void refresh(boolean hideReconciled) {
		hide = hideReconciled;
		tableModel.refresh(hideReconciled, entryTable.getRowSorter());
		refreshTotals();
	}

	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}

	/**
	 * Walks the listener array from the end in class-and-listener pairs, as EventListenerList
	 * stores them, so the most recently added listener is told first. One event object is created
	 * on first need and shared by all listeners.
	 */
	private void fireObjectSelected(Object source) {
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (e == null) {
					e = new ObjectSelectionEvent(this, source);
				}
				((ObjectSelectionListener) listeners[i + 1])
						.objectSelected(e);
			}
		}
	}

	/**
	 * Reloads with the last hideReconciled value and focuses the table. If there are rows but no
	 * selection, it moves the anchor and lead to row 0 so keyboard navigation starts at the top.
	 */
	public void activate() {
		refresh(hide);
		entryTable.requestFocus();
		if (entryTable.getSelectedRow() < 0 && tableModel.getRowCount() > 0) {
			entryTable.getSelectionModel().setAnchorSelectionIndex(0);
			entryTable.getSelectionModel().setLeadSelectionIndex(0);
		}
	}

	/**
	 * Returns null when the table shows no rows or nothing is selected; otherwise the view row is
	 * mapped to the model before the lookup.
	 */
	public Transaction getSelectedTransaction() {
		if (entryTable.getRowCount() == 0) {
			return null;
		}
		int row = entryTable.getSelectedRow();
		return row == -1 ? null : tableModel
				.getTransactionAt(entryTable.convertRowIndexToModel(row));
	}

	JTable getTable() {
		return getEntryTable();
	}

	/**
	 * Keeps a row only when the given column holds Boolean TRUE; the value must be a non-null
	 * Boolean, or the cast and unboxing throw.
	 */
	class IncompleteFilter extends RowFilter<Object, Object> {
		private int column;

		public IncompleteFilter(int column) {
			this.column = column;
		}

		@Override
		public boolean include(Entry<? extends Object, ? extends Object> entry) {
			return ((Boolean) entry.getValue(column)).booleanValue();
		}
	}

	class AccountFilter extends RowFilter<Object, Object> {
		private int column;
		private boolean showUnlinkedOnly = false;

		public AccountFilter(String accountNumber, int column) {
			this.column = column;
			// Writes the outer class's shared pattern field rather than a field of its own, so
			// every reader sees the same pattern.
			accountFilterRegex = accountNumber;
		}

		@Override
		public boolean include(Entry<? extends Object, ? extends Object> entry) {
			// In unlinked mode only rows whose column value is null pass, and the pattern is
			// ignored.
			if (showUnlinkedOnly) {
				return entry.getValue(column) == null;
			}
			// String concatenation turns a null value into the text "null" and a number into its
			// decimal form. The pattern is compiled for each row and must match the whole string.
			String valString = entry.getValue(column) + "";
			boolean matches = accountFilterRegex == null ? true : Pattern
					.compile(accountFilterRegex).matcher(valString)
					.matches();
			return matches;
		}

		public void showUnlinkedOnly(boolean showUnlinked) {
			this.showUnlinkedOnly = showUnlinked;
		}
	}

	/**
	 * Seeds the account filter from an account number, on the first call only. A null account
	 * gives a filter with no pattern and an empty text box. Setting the text fires
	 * applyAccountFilter, which rebuilds the same single-number pattern from the box.
	 */
	void setFilterAccount(Account account) {
		if (!accountSet) {
			accountFilterRegex = account == null ? null : (account
					.getNumber() + "");
			filterList.remove(accountFilter);
			accountFilter = new AccountFilter(accountFilterRegex, 6);
			filterList.add(accountFilter);
			updateRowFilter();
			getFilterAccountTxt()
					.setText(
							accountFilterRegex == null ? ""
									: accountFilterRegex.toString());
			accountSet = true;
		}
	}

	/**
	 * Adds the column 12 filter when newHide is true, checking first so it is never listed twice,
	 * and removes it otherwise. This changes only the row filter, not the hide field that refresh
	 * uses.
	 */
	void hideReconciled(boolean newHide) {
		if (newHide) {
			if (!filterList.contains(reconciledFilter)) {
				filterList.add(reconciledFilter);
			}
		} else {
			filterList.remove(reconciledFilter);
		}
		updateRowFilter();
	}

	/**
	 * An AND over an empty list lets every row through. After filtering, the model recomputes its
	 * totals from the sorter and the footer labels are rewritten.
	 */
	private void updateRowFilter() {
		sorter.setRowFilter(RowFilter.andFilter(filterList));
		if (tableModel != null) {
			tableModel.recalcTotals(entryTable.getRowSorter());
			refreshTotals();
		}
	}

	private void refreshTotals() {
		// column++ is a post-increment, so amountLabel gets the model total for column 2 and
		// unAllocLabel the total for column 3.
		int column = 2;
		amountLabel.setText(Utils.doubleToDecimalString(tableModel
				.getTotal(column++)));
		unAllocLabel.setText(Utils.doubleToDecimalString(tableModel
				.getTotal(column++)));
	}

	/**
	 * Table row sorter that also acts as a SwingX sort controller by
	 * delegating to a {@link TableSortController}.
	 */
	private static final class RowSorter
			extends
				TableRowSorter<SuspenseHistoryTableModel>
			implements
				SortController<SuspenseHistoryTableModel> {
		/**
		 * Every SortController method forwards to this controller, which is built on the same
		 * model; the table's own sorting and filtering come from the inherited TableRowSorter.
		 */
		private TableSortController<SuspenseHistoryTableModel> delegate;

		private RowSorter(SuspenseHistoryTableModel model) {
			super(model);
			delegate = new TableSortController<SuspenseHistoryTableModel>(
					model);
		}

		@Override
		public SortOrder getSortOrder(int row) {
			return delegate.getSortOrder(row);
		}

		@Override
		public SortOrder[] getSortOrderCycle() {
			return delegate.getSortOrderCycle();
		}

		@Override
		public StringValueProvider getStringValueProvider() {
			return delegate.getStringValueProvider();
		}

		@Override
		public boolean isSortable() {
			return delegate.isSortable();
		}

		@Override
		public void resetSortOrders() {
			delegate.resetSortOrders();
		}

		@Override
		public void setSortOrder(int row, SortOrder sortOder) {
			delegate.setSortOrder(row, sortOder);
		}

		@Override
		public void setSortOrderCycle(SortOrder... sortOders) {
			delegate.setSortOrderCycle(sortOders);
		}

		@Override
		public void setSortable(boolean sortable) {
			delegate.setSortable(sortable);
		}

		@Override
		public void setStringValueProvider(StringValueProvider searchStrProvider) {
			delegate.setStringValueProvider(searchStrProvider);
		}

	}

	/**
	 * Paints a translucent "No items found" stamp over the table when an
	 * account filter leaves no rows.
	 */
	private final class NoItemsFoundUI extends AbstractLayerUI<JComponent> {

		/**
		 * Size the cached stamp was last built for; together with stampImage, this keeps the image
		 * from being redrawn on every paint.
		 */
		private Dimension lastSize;
		private BufferedImage stampImage;

		public NoItemsFoundUI() {
			super();
		}

		@Override
		protected void paintLayer(Graphics2D g2,
				JXLayer<? extends JComponent> l) {
			super.paintLayer(g2, l);
			Dimension size = l.getSize();
			// The stamp is rebuilt only when the layer's size differs from the cached size.
			if (!Utils.equals(size, lastSize)) {
				stampImage = createImage(size);
			}
			// The stamp appears only when filtering leaves no rows and the account pattern is
			// non-empty; it is drawn at 25% opacity and centred in the layer.
			if (entryTable.getRowCount() == 0
					&& accountFilterRegex != null
					&& accountFilterRegex.length() > 0) {
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.25f));
				// For example, an 800 by 500 layer with a 500-pixel stamp gives x = 400 - 250 =
				// 150 and y = 250 - 250 = 0.
				int x = (l.getWidth() / 2) - (stampImage.getWidth() / 2);
				int y = (l.getHeight() / 2) - (stampImage.getHeight() / 2);
				g2.drawImage(stampImage, x, y, stampImage.getWidth(),
						stampImage.getHeight(), l);
			}
		}

		/**
		 * Draws on a square whose side is the smaller layer dimension, in a 300 by 300 design
		 * space scaled to fit. For a side of 600 the scale is 2, so the 32-point text renders at
		 * about 64 points.
		 */
		private BufferedImage createImage(Dimension d) {
			int side = Math.min(d.width, d.height);
			BufferedImage bufferedImage = new BufferedImage(side, side,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bufferedImage.createGraphics();
			double scaleX = (side / 300D);
			g2.scale(scaleX, scaleX);
			g2.setColor(new Color(140, 0, 0));
			g2.setFont(UIManager.getFont("Label.font").deriveFont(32f));
			Rectangle2D bounds = g2.getFontMetrics().getStringBounds(
					" No items found ", g2);
			// Centres the text on (150, 150). x subtracts half the text width, and the baseline
			// subtracts half the height and bounds.getY(), which is negative (the ascent), so the
			// text box rather than the baseline sits on the centre.
			g2.drawString(" No items found ",
					(int) Math.ceil(150D - (bounds.getWidth() / 2D)),
					(int) Math.ceil(150D - (bounds.getHeight() / 2)
							- bounds.getY()));
			g2.dispose();
			lastSize = d;
			return bufferedImage;
		}
	}
}
