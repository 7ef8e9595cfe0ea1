/*
 * Lets the user pick an account, enter an amount to allocate, and spread that amount over the
 * account's payment batch items in an editable, sortable table, with a footer, paid and remainder
 * figures, and a message line about suspense or overpaid items. Every component is built lazily by
 * its getter, and initialize() wires the getters together from the constructor. The chooser feeds
 * setAccount(), and setRemittanceItems() fills the table model. The amount field reaches the model
 * through updateModelFromFields() and setAllocationAmount(). Each model change runs
 * updateTotals(), then validation, then refresh(). The three totals fields are the shared state,
 * and they stay NaN while no amount is known.
 */
package za.co.galdafen.payments.ui;

import com.jgoodies.validation.Severity;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.message.SimpleValidationMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import za.co.galdafen.account.Account;
import za.co.galdafen.account.ui.MiniAccountChooserPanel;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DecimalTextField;
import za.co.galdafen.oaf.components.EditingTable;
import za.co.galdafen.oaf.components.TableFooter;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.ValidatingPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.PersistingTableColumnModel;
import za.co.galdafen.oaf.components.table.TableFooterColumnModel;
import za.co.galdafen.oaf.components.table.highlighters.NegativeAmountHighlighter;
import za.co.galdafen.oaf.components.table.highlighters.NegativeAmountPredicate;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.payments.PaymentBatchItem;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.DecimalTotalRenderer;
import za.co.galdafen.utils.Utils;

/**
 *  Allocate an amount of funds to the various debit items for one patient (account)
 */
class AccountRemittancePanel extends ValidatingPanel
{
	/**
	 * Action-map keys linking the amount field's key strokes to its two bulk-fill actions.
	 */
	private static final String FILL_OUTSTANDING = "FILL_OUTSTANDING";
	private static final String FILL_DEFAULT = "FILL_DEFAULT";
	private JPanel jpPatientSelection = null;
	
	private MiniAccountChooserPanel miniAccountChooserPanel = null;
	private JPanel jpCenter = null;
	private TitleSeparator titleSeparator = null;
	private JPanel jpTitleBar = null;
	private JLabel jlAmount = null;
	private DecimalTextField jtfAmount = null;
	
	private ValueLabel jlPaid = null;
	private ValueLabel jlRemainder = null;
	private TitleBar tbPaymentSeparator = null;
	
	private JScrollPane jspPayment = null;
	private EditingTable jtPayment = null;
	private AccountRemittanceItemTableModel modelPayment = null;
	/**
	 * The account whose items are being paid, and the one passed to the table model whenever items
	 * or a batch are set.
	 */
	private Account account = null;
	
	/**
	 * Property name fired by setAccount(), and only when the new account differs from the old one.
	 */
	public static final String PROPERTYNAME_ACCOUNT = "account";
	
	private AccountRemittanceItemEditor jtbdEditor = null;
	private TableFooter tableFooter = null;
	
	private static final Color FG_DIM = new Color(72, 72, 72);
	private static final Color FG_BLUE = new Color(0, 0, 200);
	private static final Color cellShadingColor = LafManager.getCellShadingColor();
	private static final Color whiteLightColor = MesGraphicsUtils.lighten(Color.WHITE, -0.02f);
	
	private static final Color groupShadingColor = MesGraphicsUtils.lighten(LafManager.getCellShadingColor(), 0.15f);
	/**
	 * The same array given to the table model; calcTotalAllocted() sums the amounts straight from
	 * it.
	 */
	private PaymentBatchItem[] remittanceItems = null;

	/**
	 * Eleven default column widths, handed to the persisting column model with its key.
	 */
	private static final int[] colWidths = new int[]{
		50, 50, 100, 85, 52, 52, 52, 52, 52, 52, 52
	}; 
	private JScrollPane messageScroll;
	private JTextPane messageText;
	
	/**
	 * Formats amounts in messages, for example 1234.5 as "1,234.50" and 0.5 as ".50", since the
	 * pattern has no required integer digit.
	 */
	NumberFormat numberFormat = new DecimalFormat("#,###.00");
	/**
	 * NaN means no amount has been entered or it failed to parse; updateTotals() then leaves
	 * totalAllocated and fundsRemaining as NaN too.
	 */
	private double allocationAmount = Double.NaN;
	private double fundsRemaining = Double.NaN;
	private double totalAllocated = Double.NaN;
	private PaymentBatch remittance; 
	
	public AccountRemittancePanel()
	{
		super();
		initialize();
	}
	
	/**
	 * Chooser at the top, items table with its footer in the middle, message pane at the bottom.
	 */
	private void initialize()
	{
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		BorderLayout border = new BorderLayout(3, 3);
		setLayout(border);
		add(getNorthPanel(), BorderLayout.NORTH);
		add(getCenterPanel(), BorderLayout.CENTER);
		add(getMessageScroll(), BorderLayout.SOUTH);
	}
	
	private MiniAccountChooserPanel getMiniAccountChooserPanel()
	{
		if (miniAccountChooserPanel == null)
		{
			miniAccountChooserPanel = new MiniAccountChooserPanel();
			miniAccountChooserPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			// Choosing an account in the chooser goes through setAccount(), so the property change
			// from this panel fires from one place.
			miniAccountChooserPanel.addPropertyChangeListener("account", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					setAccount((Account) e.getNewValue());
				}
			});
		}
		return miniAccountChooserPanel;
	}

	/**
	 * This method initializes jpPatientSelection	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getNorthPanel()
	{
		if (jpPatientSelection == null)
		{
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(2);
			jpPatientSelection = new JPanel();
			jpPatientSelection.setLayout(borderLayout);
			jpPatientSelection.add(getMiniAccountChooserPanel(), BorderLayout.CENTER);
		}
		return jpPatientSelection;
	}

	private JPanel getCenterPanel()
	{
		if (jpCenter == null)
		{
			jpCenter = new JPanel();
			jpCenter.setLayout(new BorderLayout());
			JPanel panel = new JPanel();
			panel.setLayout(new VerticalLayout());
			panel.add(getHeaderPanel());
			panel.add(getScrollPane());
			
			jpCenter.add(panel, BorderLayout.CENTER);
			jpCenter.add(getTableFooter(), BorderLayout.SOUTH);
		}
		return jpCenter;
	}

	private TitleSeparator getTitleSeparator()
	{
		if (titleSeparator == null)
		{
			titleSeparator = new TitleSeparator();
			titleSeparator.setTitle("Items");
		}
		return titleSeparator;
	}

	private JPanel getHeaderPanel()
	{
		if (jpTitleBar == null)
		{
			// The label takes the default constraints, which place it in the first cell. The
			// amount field has weightx 1 and anchors east, so spare width gathers to its left and
			// the paid and remainder labels stay beside it on the right.
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 3;
			gridBagConstraints2.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 2;
			gridBagConstraints1.insets = new Insets(0, 0, 0, 1);
			gridBagConstraints1.gridy = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(0, 0, 0, 1);
			gridBagConstraints.gridx = 1;
			jlAmount = new JLabel();
			jlAmount.setText("Amount to Allocate:");
			jpTitleBar = new JPanel();
			jpTitleBar.setLayout(new GridBagLayout());
			jpTitleBar.add(jlAmount, new GridBagConstraints());
			jpTitleBar.add(getAmountField(), gridBagConstraints);
			jpTitleBar.add(getPaidField(), gridBagConstraints1);
			jpTitleBar.add(getRemainderField(), gridBagConstraints2);
		}
		return jpTitleBar;
	}

	/**
	 * This method initializes jtfAmount	
	 * 	
	 * @return za.co.galdafen.oaf.components.DecimalTextField	
	 */
	private DecimalTextField getAmountField()
	{
		if (jtfAmount == null)
		{
			jtfAmount = new DecimalTextField();
			jtfAmount.setColumns(8);
			initializeValidatingComponent(jtfAmount, "remittance.accountTotal", false);
			
			ActionMap map = jtfAmount.getActionMap();
			// Fills every item with its default amount, then makes the allocation equal the sum,
			// so the remainder works out to zero. For example, items filled to 300 and 200 set
			// allocationAmount to 500 and fundsRemaining to 0.
			map.put(FILL_DEFAULT, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					modelPayment.fillDefaultAmountAll(0);
					calcTotalAllocted();
					allocationAmount = totalAllocated;
					updateTotals();
					refresh();
				}
			});
			
			// Same as FILL_DEFAULT, but each item is filled with its outstanding amount.
			map.put(FILL_OUTSTANDING, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					modelPayment.fillOutstandingAmountAll(0);
					calcTotalAllocted();
					allocationAmount = totalAllocated;
					updateTotals();
					refresh();
				}
			});
			// These bindings act while the amount field or anything inside it has focus: SPACE
			// fills defaults, and typing the character 'O' fills outstanding amounts.
			InputMap inputMap = jtfAmount.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke("SPACE"), FILL_DEFAULT);
			inputMap.put(KeyStroke.getKeyStroke('O'), FILL_OUTSTANDING);
		}
		return jtfAmount;
	}

	/**
	 * This method initializes jlPaid	
	 * 	
	 * @return za.co.galdafen.oaf.components.ValueLabel	
	 */
	private ValueLabel getPaidField()
	{
		if (jlPaid == null)
		{
			jlPaid = new ValueLabel();
			jlPaid.setColumns(8);
			jlPaid.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return jlPaid;
	}

	/**
	 * This method initializes jlRemainder	
	 * 	
	 * @return za.co.galdafen.oaf.components.ValueLabel	
	 */
	private ValueLabel getRemainderField()
	{
		if (jlRemainder == null)
		{
			jlRemainder = new ValueLabel();
			jlRemainder.setColumns(8);
			jlRemainder.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return jlRemainder;
	}

	/**
	 * This method initializes tbPaymentSeparator	
	 * 	
	 * @return za.co.galdafen.oaf.components.TitleBar	
	 */
	private TitleBar getSeparator()
	{
		if (tbPaymentSeparator == null)
		{
			tbPaymentSeparator = new TitleBar();
			tbPaymentSeparator.setTitle("Payment Details");
		}
		return tbPaymentSeparator;
	}

	/**
	 * This method initializes jspPayment	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrollPane()
	{
		if (jspPayment == null)
		{
			jspPayment = new JScrollPane();
			// The vertical scroll bar is always shown, so the viewport width does not change as
			// rows are added.
			jspPayment.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jspPayment.setViewportView(getPaymentsTable());
		}
		return jspPayment;
	}

	/**
	 * This method initializes jtPayment	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getPaymentsTable()
	{
		if (jtPayment == null)
		{
			jtPayment = new EditingTable();
			// The column model is built from the saved key and colWidths before the table model is
			// set.
			jtPayment.setPreferredScrollableViewportSize(new Dimension(450, 100));
			jtPayment.setColumnModel(new PersistingTableColumnModel(jtPayment, "remittance.accountPayments", colWidths));
			jtPayment.setModel(getTableModel());
			jtPayment.getTableHeader().setReorderingAllowed(false);
			
			// One renderer serves Date, Double, String and Object columns; the two icon columns
			// are then given their own renderer below.
			AccountRemittanceItemCellRenderer renderer = new AccountRemittanceItemCellRenderer();
			jtPayment.setDefaultRenderer(Date.class, renderer);
			jtPayment.setDefaultRenderer(Double.class, renderer);
			jtPayment.setDefaultRenderer(String.class, renderer);
			jtPayment.setDefaultRenderer(Object.class, renderer);
			jtPayment.setDefaultEditor(Double.class, getItemEditor());
			
			Icon tinyIcon = Application.getInstance().getTinyIcon("inform.png");
			jtPayment.getColumnModel().getColumn(8).setCellRenderer(new IconCellRenderer(tinyIcon));
			jtPayment.getColumnModel().getColumn(9).setCellRenderer(new IconCellRenderer(tinyIcon));
			// Ignores events while the selection is still adjusting, so the message updates once
			// per completed selection.
			jtPayment.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					if (!e.getValueIsAdjusting())
					{
						itemChosen();
					}
				}
			});
			
			createTableHighlighters();
		}
		return jtPayment;
	}

	protected void itemChosen()
	{
		updateMessageText(getSelectedItem());
	}

	/**
	 * Converts the view row to a model row, because sorting can reorder the view. Returns null
	 * when nothing is selected.
	 */
	private PaymentBatchItem getSelectedItem()
	{
		PaymentBatchItem selected = null;
		int row = jtPayment.getSelectedRow();
		if (row > -1)
		{
			int modelRow = jtPayment.convertRowIndexToModel(row);
			selected = modelPayment.getEntryAt(modelRow);
		}
		return selected;
	}

	/**
	 * Builds up to two HTML messages for the item: a suspense amount whose size exceeds 0.001, and
	 * an overpayment when patient outstanding is negative. If neither applies, or the item is
	 * null, the pane ends up empty.
	 */
	private void updateMessageText(PaymentBatchItem selectedItem)
	{
		if (selectedItem == null)
		{
			getMessageText().setText("");
		}
		else
		{
			StringBuilder bld = new StringBuilder();
			Double suspense = selectedItem.getSuspenseAmount();
			if (suspense != null && Math.abs(suspense) > 0.001)
			{
				bld.append("<html><font face=\"Tahoma\" size=\"3\">R" + numberFormat.format(suspense) + " will be added to the suspense account</font>").append("<br></html>");
			}
			
			//check if item overpaid
			Double patientOutstanding = selectedItem.getPatientOutstanding();
			if (patientOutstanding != null && patientOutstanding < 0)
			{
				bld.append("<html><font face=\"Tahoma\" size=\"3\">Item is overpaid by R " + numberFormat.format(Math.abs(patientOutstanding)) + "</font>");
			}
			

			getMessageText().setText(bld.toString());
		}
	}

	private JScrollPane getMessageScroll()
	{
		if (messageScroll == null)
		{
			messageScroll = new JScrollPane();
			messageScroll.setViewportView(getMessageText());
			messageScroll.setPreferredSize(new Dimension(632, 38));
		}
		return messageScroll;
	}

	/**
	 * This method initializes messageText	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	
	private JTextPane getMessageText()
	{
		if (messageText == null)
		{
			messageText = new JTextPane();
			messageText.setBorder(new EmptyBorder(2, 2, 2, 2));
			messageText.setEditable(false);
			messageText.setFocusable(false);
			messageText.setContentType("text/html");
			// Lets other code show an item by firing a property change named after the
			// PaymentBatchItem class on this pane; the new value is the item to describe.
			messageText.addPropertyChangeListener(PaymentBatchItem.class.getSimpleName(), new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					updateMessageText((PaymentBatchItem) evt.getNewValue());
				}
			});
		}
		return messageText;
	}
	
	/**
	 * Renders the medical-aid and patient-due columns with an information icon when an item has
	 * suspense funds or is overpaid; other cells fall back to the decimal rendering.
	 */
	class IconCellRenderer extends DecimalCellRenderer
	{
		private Icon icon;

		public IconCellRenderer(Icon icon)
		{
			this.icon = icon;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The component is reused for every cell, so text, icon and tooltip are reset first to
			// keep the last cell's icon from carrying over. The check uses the model column, so it
			// only acts where the column matches the two constants.
			if (row >= 0)
			{
				setText(value.toString());
				setIcon(null);
				setToolTipText(null);
				int modelColumn = jtPayment.convertColumnIndexToModel(column);
				if (modelColumn == AccountRemittanceItemTableModel.COLUMN_MED_AID)
				{
					int modelRow = jtPayment.convertRowIndexToModel(row);
					PaymentBatchItem entry = modelPayment.getEntryAt(modelRow);
					Double suspense = entry.getSuspenseAmount();
					// Only a positive suspense replaces the cell value: the cell shows the
					// suspense amount with the icon and an explanatory tooltip.
					if (suspense != null && suspense > 0)
					{
						setText(getNumberFormat().format(suspense));
						setIcon(icon);
						setToolTipText("R" + getNumberFormat().format(suspense) + " will be added to the suspense account");
						return this;
					}
				}
				else if (modelColumn == AccountRemittanceItemTableModel.COLUMN_PATIENT_DUE)
				{
					int modelRow = jtPayment.convertRowIndexToModel(row);
					PaymentBatchItem entry = modelPayment.getEntryAt(modelRow);
					Double credit = 0d;
					Double patientOutstanding = Utils.toNonNullValue(entry.getPatientOutstanding());
					// A negative patient outstanding means the item is overpaid. The cell shows
					// the negative figure, while the tooltip gives its absolute value.
					if (patientOutstanding < 0)
					{
						setText(getNumberFormat().format(patientOutstanding));
						setIcon(icon);
						setToolTipText("Item is overpaid by R" + getNumberFormat().format(Math.abs(patientOutstanding)));
						return this;
					}
				}
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

	}		

	/**
	 * Builds the predicates and colour highlighters for the items table and installs them in one
	 * array.
	 */
	private void createTableHighlighters()
	{
		// True for cells the table reports as editable; its negation dims read-only cells below.
		HighlightPredicate editablePredicate = new HighlightPredicate()
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
			{
				return (jtPayment.isCellEditable(adapter.row, adapter.column));

			}

		};

		// Shades rows in alternating bands by the value in the first sort key's column, or column
		// 0 when unsorted. Rows A, A, B, B, C give true, true, false, false, true.
		HighlightPredicate sortGroupPredicate = new HighlightPredicate()
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
			{
				@SuppressWarnings("unchecked")
				List sortKeys = jtPayment.getRowSorter().getSortKeys();
				
				int column = sortKeys.size() == 0 ? 0 : jtPayment.convertColumnIndexToModel(((RowSorter.SortKey) sortKeys.get(0)).getColumn());
				return isHighlighted(renderer, adapter.row, column, adapter);
			}

			// Row 0 always starts a band. Each later row keeps the band of the row above when its
			// value matches that row's, and flips it otherwise. The recursion walks back to row 0,
			// so the work grows with the row index.
			public boolean isHighlighted(Component renderer, int row, int column, ComponentAdapter adapter)
			{
				if (row == 0)
					return true;
				boolean above = isHighlighted(renderer, row - 1, column, adapter);
				if (Utils.equals(adapter.getFilteredValueAt(row, column), adapter.getFilteredValueAt(row -1, column)))
				{
					return above;
				}
				else
				{
					return !above;
				}
			}

		};

		// Marks the medical-aid cell of any item whose suspense amount exceeds 0.001 in size.
		HighlightPredicate suspensePredicate = new HighlightPredicate()
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
			{
				int column = adapter.viewToModel(adapter.column);
				if (column != AccountRemittanceItemTableModel.COLUMN_MED_AID)
					return false;
				int modelRow = jtPayment.convertRowIndexToModel(adapter.row);
				PaymentBatchItem debit = modelPayment.getEntryAt(modelRow);
				return (debit != null && debit.getSuspenseAmount() != null && Math.abs(debit.getSuspenseAmount()) > 0.001);

			}
		};
		
		// Marks the write-off cell as a hint when a bill item has a known amount, no positive
		// write-off yet, and a small leftover within the practice's auto write-off limits.
		HighlightPredicate hintWriteOff = new HighlightPredicate()
		{
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
			{
				int column = adapter.viewToModel(adapter.column);
				if (column != AccountRemittanceItemTableModel.COLUMN_WRITE_OFF)
					return false;

				switch (column)
				{
					case AccountRemittanceItemTableModel.COLUMN_WRITE_OFF:
						int modelRow = jtPayment.convertRowIndexToModel(adapter.row);
						PaymentBatchItem debit = modelPayment.getEntryAt(modelRow);
						if (debit == null)
							return false;
						double outstading = debit.getAmountOutstanding();
						boolean amountKnown = !(debit.getAmount() == null || Double.isNaN(debit.getAmount()));
						Double writeOffAmount = debit.getWriteOffAmount();
						boolean writeOffKnown = amountKnown ? Utils.toNonNullValue(writeOffAmount) > 0 : false;
						boolean isBill = debit.getDebitItem() != null;

						// Underpayment case. With an under-payment limit of 5, an outstanding 3.20
						// is marked and 6.00 is not.
						if (isBill && amountKnown && !writeOffKnown && outstading > 0 && outstading <= Practice.getInstance().getUnderPaymentAutoWriteOffAmount())
						{
							return true;
						}
						
						// Overpayment case: a negative outstanding is compared by absolute value,
						// so -2.00 against an over-payment limit of 5 is marked.
						if (isBill && amountKnown && !writeOffKnown && outstading < 0 && Math.abs(outstading) <= Practice.getInstance().getOverPaymentAutoWriteOffAmount())
						{
							return true;
						}
				}
				return false;

			}
		};
		
		// Read-only cells get the light background and dim text. Suspense cells get blue. The
		// group shading uses one colour, and editable cells inside a group get a second colour.
		ColorHighlighter notEditableHighlighter = new ColorHighlighter(new HighlightPredicate.NotHighlightPredicate(editablePredicate), whiteLightColor, FG_DIM);
		ColorHighlighter suspenseHighlighter = new ColorHighlighter(suspensePredicate, null, FG_BLUE, FG_BLUE, Color.WHITE);
		ColorHighlighter gHighlighter = new ColorHighlighter(sortGroupPredicate, cellShadingColor, null);
		ColorHighlighter gaHighlighter = new ColorHighlighter(new HighlightPredicate.AndHighlightPredicate(sortGroupPredicate, editablePredicate), groupShadingColor, null);
		NegativeAmountHighlighter negativeAmountHighlighter = new NegativeAmountHighlighter(new NegativeAmountPredicate(jtPayment, 10), 10);
		WriteOffHighlighter writeOffHighlighter = new WriteOffHighlighter(hintWriteOff, 7);
		jtPayment.setHighlighters(new Highlighter[]{notEditableHighlighter, suspenseHighlighter, gHighlighter, gaHighlighter, negativeAmountHighlighter, writeOffHighlighter});
	}

	/**
	 * This method initializes modelPayment	
	 * 	
	 * @return AccountRemittanceItemTableModel	
	 */
	private AccountRemittanceItemTableModel getTableModel()
	{
		if (modelPayment == null)
		{
			modelPayment = new AccountRemittanceItemTableModel();
			// Every model change recomputes the totals, shows the validation result, and refreshes
			// the display, so edits in the table keep the header figures current.
			modelPayment.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					updateTotals();
					showValidationResult(validateModel());
					refresh();
				}
			});
		}
		return modelPayment;
	}
	
	/**
	 * Sets the account which has the items being paid
	 * @param newAccount
	 */
	public void setAccount(Account newAccount)
	{
		Account oldAccount = account;
		this.account = newAccount;
		getMiniAccountChooserPanel().setAccount(account);
		if (!Utils.equals(oldAccount, newAccount)) 
		{
			firePropertyChange(PROPERTYNAME_ACCOUNT, oldAccount, newAccount);
		}
	}
	
	/**
	 * The model receives the items before the account. The batch is taken from the first item, so
	 * a null or empty array leaves the current batch unchanged.
	 */
	public void setRemittanceItems(PaymentBatchItem[] remittanceItems)
	{
		this.remittanceItems = remittanceItems;
		getTableModel().setRemittanceItems(remittanceItems);
		getTableModel().setAccount(account);
		if (remittanceItems != null && remittanceItems.length > 0)
		{
			setRemittance(remittanceItems[0].getPaymentBatch());
		}
	}

	/**
	 * Sets the account on the model again after the batch, so the model always has both.
	 */
	public void setRemittance(PaymentBatch remittance)
	{
		this.remittance = remittance;
		getTableModel().setRemittance(this.remittance);
		getTableModel().setAccount(account);
	}
	
	protected void updateFieldsFromModel()
	{
		getAmountField().setValue(Utils.primitiveToObject(allocationAmount));
		getPaidField().setText(Utils.doubleToDecimalString(totalAllocated));
		getRemainderField().setText(Utils.doubleToDecimalString(fundsRemaining));
		updateMessageText(getSelectedItem());
	}

	/**
	 * Commits any pending edit in the amount field first. If the text fails to parse, the amount
	 * stays NaN and is passed on as NaN.
	 */
	public void updateModelFromFields()
	{
		double amount = Double.NaN;
		
		try
		{
			getAmountField().commitEdit();
			amount = Utils.objectToPrimitive((Double)getAmountField().getValue());
		}
		catch (ParseException e)
		{
			//Do Nothing, just use the NaN value
		}
		setAllocationAmount(amount);		
	}
	
	
	/**
	 * The model is always given the available funds, even when the amount is unchanged. Because
	 * NaN never equals itself, a NaN amount passes the change check on every call.
	 */
	private void setAllocationAmount(double newAmount)
	{
		getTableModel().setAvailableFunds(newAmount);
		
		if (allocationAmount != newAmount)
		{
			allocationAmount = newAmount;
			if (account != null)
			{
				try
				{
					// Entering exactly the account's balance outstanding, after rounding, fills
					// every item with its outstanding amount; for example, a balance of 1,250.00
					// and an entered 1250 trigger it. Matching the medical-aid outstanding instead
					// fills default amounts.
					if (Utils.roundDecimalValue(allocationAmount) == Utils.roundDecimalValue(account.getBalanceOutstanding()))
					{
						getTableModel().fillOutstandingAmountAll(0);
					}
					else if (Utils.roundDecimalValue(allocationAmount) == Utils.roundDecimalValue(account.getMedicalAidOutstanding()))
					{
						getTableModel().fillDefaultAmountAll(0);
					}
				}
				catch (Exception e)
				{
					// A failure here is shown to the user, and the totals are still updated
					// afterwards.
					Application.showException(e);
				}
			}
			updateTotals();
			refresh();
		}
	}
	
	/**
	 * For example, an allocation of 500 with item amounts 200, 150.50 and one NaN gives
	 * totalAllocated 350.50 and fundsRemaining 149.50.
	 */
	private void updateTotals()
	{
		if (Double.isNaN(allocationAmount))
		{
			fundsRemaining = Double.NaN;
			totalAllocated = Double.NaN;
		}
		else
		{
			calcTotalAllocted();
			fundsRemaining = Utils.roundDecimalValue(allocationAmount - totalAllocated);
		}
	}
	
	/**
	 * Adds up the item amounts, skipping null and NaN ones, and rounds the sum with
	 * Utils.roundDecimalValue. With no items the total is 0.
	 */
	private void calcTotalAllocted()
	{
		totalAllocated = 0d;
		if (remittanceItems != null)
		{
			for (int i = 0; i < remittanceItems.length; i++)
			{
				if (!(remittanceItems[i].getAmount() == null || Double.isNaN(remittanceItems[i].getAmount())))
				{
					totalAllocated += remittanceItems[i].getAmount();
				}
			}
		}
		totalAllocated = Utils.roundDecimalValue(totalAllocated);
	}

	@Override
	public ValidationResult validateModel()
	{
		ValidationResult result = new ValidationResult();
		// The message key matches the one the amount field registered with. A NaN remainder never
		// compares below zero, so a missing amount gives no error.
		if (fundsRemaining < 0)
		{
			result.add(new SimpleValidationMessage("The total amount allocated exceeds the amount available", Severity.ERROR, "remittance.accountTotal"));
		}
		return result;
	}

	/**
	 * Exposes the Double cell editor's quick-key actions so a containing view can offer them.
	 */
	public Action[] getQuickKeys()
	{
		return getItemEditor().getQuickKeys();
	}

	/**
	 * This method initializes jtbdEditor	
	 * 	
	 * @return AccountRemittanceItemEditor	
	 */
	private AccountRemittanceItemEditor getItemEditor()
	{
		if (jtbdEditor == null)
		{
			// The editor is built with both the table and its model, and is installed as the
			// table's Double editor.
			jtbdEditor = new AccountRemittanceItemEditor(getPaymentsTable(), getTableModel());
		}
		return jtbdEditor;
	}

	/**
	 * Common overall footer over the various payments
	 *  	
	 * @return za.co.galdafen.oaf.components.TableFooter	
	 */
	private TableFooter getTableFooter()
	{
		// Sums the table's columns in a footer bound to the items table; Double totals use
		// DecimalTotalRenderer.
		if (tableFooter == null)
		{
			tableFooter = new TableFooter();
			tableFooter.setTable(getPaymentsTable());
			tableFooter.setDefaultRenderer(Double.class, new DecimalTotalRenderer());
			TableFooterColumnModel footerColumnModel = tableFooter.getTableFooterColumnModel();
			footerColumnModel.getColumn(6).setHighlight(2);
			footerColumnModel.getColumn(7).setHighlight(2);
			footerColumnModel.getColumn(10).setHighlight(2);
		}
		return tableFooter;
	}

	/**
	 * Returns a copy of the array so callers cannot replace its entries, although the items
	 * themselves are shared. Returns null when no items have been set.
	 */
	PaymentBatchItem[] getRemittanceItems()
	{
		if (remittanceItems != null)
		{
			return Arrays.copyOf(remittanceItems, remittanceItems.length);
		}
		return null;
	}

	/**
	 * NaN while no amount to allocate is known; negative when more has been allocated than is
	 * available.
	 */
	public double getFundsRemaining()
	{
		return fundsRemaining;
	}

	/**
	 * With no account, focus goes to the first component in traversal order so one can be chosen;
	 * otherwise it goes to the amount field.
	 */
	public void activate()
	{
		if (account == null)
		{
			Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getDefaultFocusTraversalPolicy().getFirstComponent(this);
			if (comp != null)
			{
				comp.requestFocus();
			}
		}
		else
		{
			jtfAmount.requestFocus();
		}
	}

	/**
	 * Returns the selected row's debit cast to Bill, or null when no row is selected or the item
	 * has no debit.
	 */
	public Bill getBill()
	{
		Bill selectedBill = null;
		int row = jtPayment.getSelectedRow();
		if (row > -1)
		{
			int modelRow = jtPayment.convertRowIndexToModel(row);
			PaymentBatchItem selected = modelPayment.getEntryAt(modelRow);
			selectedBill = selected.getDebit() == null ? null : (Bill) selected.getDebit();
		}
		return selectedBill;
	}


}
