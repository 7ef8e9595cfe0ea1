/*
 * Modal dialog for setting the base price and the per-fee charges of a bill's administration fee
 * item, which it then replaces on the bill. refresh fills a five-column table from the parent
 * item's existing sub-items plus the active admin fees, one row per fee code. Only the Charge
 * column can be edited, and pressing space while editing copies the rounded fee into it. Edits to
 * the table and to the base price field both refresh the total panel. OK builds a new FeeBillItem
 * from the base price and the charged rows.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.FeeSubItem;
import za.co.galdafen.billing.UserAdminFee;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.NoBeepDecimalEditor;
import za.co.galdafen.ui.TotalPanel;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;

final class BuildAdminFeeDialog extends JDialog
{
/**
 * Column indices used by the model, the editor lookup and the total panel; they must match the
 * order of colNames and colWidths.
 */
private static final int COLUMN_CODE=0;
private static final int COLUMN_DESC=1;
private static final int COLUMN_FEE=2;
private static final int COLUMN_RED=3;
private static final int COLUMN_CHG=4;

private static final String AUTO_FILL_ACTION="autoFill";

/**
 * Returns one shared decimal editor for every editable cell, so autoFillCell can push a value into
 * whichever cell is being edited through setCellEditorValue.
 */
private static final class FeeCellEditor extends ValidatingCellEditor
	{
	private FeeCellEditor(ValidatingTableModel tableModel)
		{
		super(tableModel);
		decimalCellEditor=new NoBeepDecimalEditor();
		}
	
	protected TableCellEditor getCellEditor(int row, int column)
		{
		return decimalCellEditor;
		}
	
	public void setCellEditorValue(double val)
		{
		decimalCellEditor.setCellEditorValue(val);
		}
	}

/**
 * One table row: an admin fee and its charge, where NaN means the fee is not charged and is left
 * off the committed bill. Equality and hash use only the fee, so getIndexOf finds a row by its fee
 * whatever its charge.
 */
protected static final class TableEntry
	{
protected UserAdminFee fee;
protected double charge=Double.NaN;

public TableEntry(UserAdminFee aFee,double aCharge)
	{
	fee=aFee;
	charge=aCharge;
	}

public boolean equals(Object o)
	{
	return (o instanceof TableEntry &&
			fee.equals(((TableEntry)o).fee));
	}

public int hashCode()
	{
	return 33+fee.hashCode();
	}
	}

private static final class FeeTableModel extends ValidatingTableModel
	{
	private static final String[] colNames=
		{
		"Code",
		"Description",
		"Fee",
		"Fee Red.",
		"Charge"
		};

	/**
	 * Rows in fee-code order, replaced as a whole by setItems; null until the first refresh, which
	 * getRowCount reports as zero rows.
	 */
	private TableEntry[] items;
	
	private MesTable feeTable;
	
	public FeeTableModel(MesTable aTable)
		{
		feeTable=aTable;
		}
	
public int getRowCount()
	{
	return (items==null?0:items.length);
	}

public int getColumnCount()
	{
	return colNames.length;
	}

public Object getValueAt(int rowIndex,int colIndex)
	{
	switch (colIndex)
		{
	case COLUMN_CODE:
		return items[rowIndex].fee.getCode();

	case COLUMN_DESC:
		return items[rowIndex].fee.getDescription();

	case COLUMN_FEE:
		return items[rowIndex].fee.getAmount();

	// Reduction is fee minus charge, e.g. a 100.00 fee charged at 80.00 shows 20.00; the cell is
	// blank while the row is uncharged.
	case COLUMN_RED:
		return (Double.isNaN(items[rowIndex].charge)?null:
				new Double(items[rowIndex].fee.getAmount()-
			items[rowIndex].charge));

	case COLUMN_CHG:
		return (Double.isNaN(items[rowIndex].charge)?null:new Double(
				items[rowIndex].charge));
	}
	return null;
	}

public Class<?> getColumnClass(int columnIndex)
	{
	switch (columnIndex)
		{
	case COLUMN_CODE:
	case COLUMN_DESC:
		return String.class;

	case COLUMN_FEE:
	case COLUMN_RED:
	case COLUMN_CHG:
		return Double.class;
		}
	return super.getColumnClass(columnIndex);
	}

public String getColumnName(int index)
	{
	return colNames[index];
	}

/**
 * Only Charge is editable; Reduction is derived from it and the fee, and the rest come from the
 * fee itself.
 */
public boolean isCellEditable(int rowIndex,int columnIndex)
	{
	return (columnIndex==COLUMN_CHG);
	}

protected void setItems(TableEntry[] aItems)
	{
	items=aItems;
	fireTableDataChanged();
	}

/**
 * Update the value in a cell to illustrate that user has confirmed value
 *
 */
public boolean setCellValue(Object val,int row,int col)
	{
	return setCharged(row,(Double)val);
	}

/**
 * Stores the edited value as the row's charge and fires an update for that cell, which the
 * dialog's model listener turns into a total refresh. It always reports success.
 */
private boolean setCharged(int row,Double value)
	{
	double val=SQLUtils.nullableFieldToDouble(value);
	items[row].charge=val;
	fireTableCellUpdated(row,COLUMN_CHG);
	return true;
	}

/**
 * Copies the editing row's fee, rounded, into its charge and into the live editor, so the editor
 * shows the same value when editing stops. It returns the table's selectNextRow action for the
 * caller to run, or null when no cell is being edited.
 */
public Action autoFillCell()
	{
	Action action=null;
	if (!feeTable.isEditing()) return null;

	int selRow=feeTable.getEditingRow();
	int selCol=feeTable.getEditingColumn();
	if (selRow<0 || selCol<0) return null;
	double origFee=items[selRow].fee.getAmount();
	double origFeeRounded=Utils.roundDecimalValue(origFee);
	double fee=Utils.roundDecimalValue(origFeeRounded);
	if (setCellValue(new Double(fee),selRow,selCol))
		{
		ActionMap am=feeTable.getActionMap();
		FeeCellEditor ce=(FeeCellEditor)feeTable.getCellEditor();
		ce.setCellEditorValue(fee);
		String actName=(selCol<5?"selectNextRow":
			"selectNextColumnCell");
		action=am.get(actName);
		}
	return action;
	}

public int getColumnIndex(String name)
	{
	if (name.equals("code")) return COLUMN_CODE;
	if (name.equals("desc")) return COLUMN_DESC;
	if (name.equals("fee")) return COLUMN_FEE;
	if (name.equals("red")) return COLUMN_RED;
	if (name.equals("chg")) return COLUMN_CHG;
	return -1;
	}

/**
 * Linear search by fee equality; -1 for null or no match.
 */
public int getIndexOf(Object o)
	{
	if (o==null) return -1;
	int index=0;
	for (TableEntry e:items)
		{
		if (o.equals(e)) return index;
		++index;
		}
	return -1;
	}

	}

	/**
	 * Preferred pixel widths per column in COLUMN_ order; the viewport width is their sum.
	 */
	private static final int[] colWidths=
		{
			70,200,70,70,70
		};
	private FeeBillItem parentItem;
	private JPanel mainPanel;
	private JPanel parentPanel;
	private ValueLabel baseFeeField;
	private JTextField basePriceField;
	private JPanel childPanel;
	private JScrollPane scrollPane;
	private MesTable feeTable;
	private FeeTableModel tableModel;
	private TotalPanel totalPanel;
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Last base price that passed validation; read by the total panel and by commitChanges.
	 */
	private double basePrice;

	public BuildAdminFeeDialog(FeeBillItem aFee) throws HeadlessException
		{
		super(GaldaFen.getMainFrame(),true);
		parentItem=aFee;
		// initialize must run before refresh, since it builds the table, model and total panel
		// that refresh fills.
		initialize();
		pack();
		setLocationRelativeTo(getParent());
		refresh();
		}

	private void refresh()
		{
		baseFeeField.setText(Utils.doubleToDecimalString(parentItem
				.getDefaultBasePrice()));
		basePriceField.setText(Utils.doubleToDecimalString(parentItem
				.getBasePrice()));
		basePrice=parentItem.getBasePrice();

		// Sorts rows by fee code and keeps one row per code. Existing sub-items go in first, and
		// TreeSet.add ignores a later entry with an equal code, so a fee already on the bill keeps
		// its charge: a sub-item with code X charged 80.00 plus an active fee X leaves one row at
		// 80.00.
		TreeSet<TableEntry> set=new TreeSet<TableEntry>(
		new Comparator<TableEntry>()
			{
		public int compare(TableEntry o1,TableEntry o2)
			{
			return o1.fee.getCode().compareTo(o2.fee.getCode());
			}
		});

		FeeSubItem[] subItems=parentItem.getSubItems();
		for (int i=0;i<subItems.length;++i)
			{
			set.add(new TableEntry(subItems[i].getFee(),subItems[i]
					.getPrice()));
			}
		// If loading the active fees fails, the error is shown and the table still holds the
		// existing sub-items.
		try
			{
			UserAdminFee[] fees=UserAdminFee.getActiveAdminFees();
			for (int i=0;i<fees.length;++i)
				{
				set.add(new TableEntry(fees[i],Double.NaN));
				}
			}
		catch (Exception e)
			{
			GaldaFen.showException(e);
			}
		TableEntry[] newItems=set.toArray(new TableEntry[set.size()]);
		tableModel.setItems(newItems);
		// Starts the selection on the first row's Charge column, ready for editing.
		if (newItems.length>0)
			{
			feeTable.getSelectionModel().setSelectionInterval(0,0);
			feeTable.getColumnModel().getSelectionModel()
				.setSelectionInterval(4,4);
			}
		}

	private void initialize()
		{
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Administration Fees");
		setContentPane(getMainPanel());
		}

	private JTextField getBasePriceField()
		{
		if (basePriceField==null)
			{
			basePriceField=new JTextField();
			basePriceField.setColumns(6);
			basePriceField.setDocument(new DecimalDocument(9999.99));
			basePriceField.setHorizontalAlignment(SwingConstants.RIGHT);
			// Keeps focus in the field while its text does not parse; on success the total is
			// recalculated.
			basePriceField.setInputVerifier(new InputVerifier()
				{
			public boolean verify(JComponent input)
				{
				return BuildAdminFeeDialog.this.validateBasePrice();
				}
				});
			}
		return basePriceField;
		}

	protected boolean validateBasePrice()
		{
		String pfee=basePriceField.getText().trim();
		// Empty text counts as a base price of zero.
		if (pfee.length()==0)
			{
			basePrice=0;
			}
		else
			{
			try
				{
				// basePrice is loaded in refresh and otherwise only updated here, so the total and
				// commitChanges use the last value that passed validation.
				basePrice=Utils.stringToDecimal(pfee);
				}
			catch (ParseException e)
				{
				GaldaFen.showValidationError("Invalid Base Price Entered");
				basePriceField.requestFocus();
				return false;
				}
			}
		recalcTotals();
		return true;
		}

	private void recalcTotals()
		{
		totalPanel.refresh();
		}

	private JPanel getButtonPanel()
		{
		if (buttonPanel==null)
			{
			buttonPanel=new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
			}
		return buttonPanel;
		}

	private JButton getCancelButton()
		{
		if (cancelButton==null)
			{
			cancelButton=new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(new ActionListener()
				{
			public void actionPerformed(ActionEvent e)
				{
				dispose();
				}
				});
			}
		return cancelButton;
		}

	private JTable getFeeTable()
		{
		if (feeTable==null)
			{
			feeTable=new MesTable();
			// getTableModel runs after feeTable is assigned, so the model receives this table for
			// its autoFillCell lookups.
			feeTable.setModel(getTableModel());

			TableColumnModel cm=feeTable.getColumnModel();

			for (int i=0;i<colWidths.length;++i)
				{
				cm.getColumn(i).setPreferredWidth(colWidths[i]);
				}

			feeTable.setPreferredScrollableViewportSize(new Dimension(cm
					.getTotalColumnWidth(),200));
			FeeCellEditor doubleEditor=
				new FeeCellEditor(getTableModel());
			feeTable.setDefaultEditor(Double.class,doubleEditor);
			feeTable.getActionMap().put(AUTO_FILL_ACTION,
				new AbstractAction()
					{
				public void actionPerformed(ActionEvent e)
					{
					Action action=
						BuildAdminFeeDialog.this.autoFillCell();
					if (action!=null)
						{
						action.actionPerformed(e);
						}
					}
					});
			// Bound at the ancestor-of-focused level so space still fires while the cell editor's
			// component holds focus.
			feeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),
				AUTO_FILL_ACTION);

			feeTable.setDefaultRenderer(Double.class,
				new DecimalCellRenderer());
			feeTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
			feeTable.setRowSelectionAllowed(false);
			feeTable.setColumnSelectionAllowed(false);
			feeTable.getTableHeader().setResizingAllowed(false);
			feeTable.getTableHeader().setReorderingAllowed(false);
			feeTable.setColumnSelectionAllowed(false);
			}
		return feeTable;
		}

	protected Action autoFillCell()
		{
		return tableModel.autoFillCell();
		}

	private JPanel getMainPanel()
		{
		if (mainPanel==null)
			{
			mainPanel=new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			mainPanel.setLayout(new BorderLayout(3,3));
			mainPanel.add(getParentPanel(),BorderLayout.NORTH);
			mainPanel.add(getChildPanel(),BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(),BorderLayout.SOUTH);
			}
		return mainPanel;
		}

	private JButton getOkButton()
		{
		if (okButton==null)
			{
			okButton=new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic('o');
			// Runs the base price verifier before OK takes focus, so an unparseable value stops
			// the click.
			okButton.setVerifyInputWhenFocusTarget(true);
			okButton.addActionListener(new ActionListener()
				{
			public void actionPerformed(ActionEvent e)
				{
				if (commitChanges()) dispose();
				}
				});
			}
		return okButton;
		}

	protected boolean validateAll()
		{
		return validateBasePrice();
		}

	protected boolean commitChanges()
		{
		// Validates again so an invalid base price never reaches the bill.
		if (!validateAll()) return false;
		// Builds a new item rather than editing parentItem, so Cancel leaves the bill as it was.
		// Uncharged rows are skipped: a base of 50.00 with rows charged 20.00 and NaN yields one
		// sub-item at 20.00.
		FeeBillItem adminFee=new FeeBillItem(parentItem.getBill());
		adminFee.setPrice(basePrice);
		for (TableEntry f:tableModel.items)
			{
			if (Double.isNaN(f.charge)) continue;
			FeeSubItem item=new FeeSubItem(adminFee,f.fee);
			item.setPrice(f.charge);
			adminFee.addSubItem(item);
			}
		parentItem.getBill().setAdminFeeBillItem(adminFee);
		return true;
		}

	private JPanel getParentPanel()
		{
		if (parentPanel==null)
			{
			parentPanel=new JPanel();
			parentPanel.setLayout(new BorderLayout(3,3));
			parentPanel.setBorder(new EmptyBorder(0,10,0,17));
			parentPanel.add(new FieldLabel("Base Fee"),BorderLayout.CENTER);
			JPanel feePanel=new JPanel();
			feePanel.setLayout(new GridLayout(1,0,2,0));
			feePanel.add(getBaseFeeField());
			feePanel.add(getBasePriceField());
			parentPanel.add(feePanel,BorderLayout.EAST);
			}
		return parentPanel;
		}

	private JScrollPane getScrollPane()
		{
		if (scrollPane==null)
			{
			scrollPane=new JScrollPane();
			scrollPane.setViewportView(getFeeTable());
			scrollPane.setVerticalScrollBarPolicy(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setFocusable(false);
			}
		return scrollPane;
		}

	private FeeTableModel getTableModel()
		{
		if (tableModel==null)
			{
			tableModel=new FeeTableModel(feeTable);
			// Every model change, including setItems and each charge edit, refreshes the totals.
			tableModel.addTableModelListener(new TableModelListener()
				{
			public void tableChanged(TableModelEvent e)
				{
				totalPanel.refresh();
				}
				});
			}
		return tableModel;
		}

	private JPanel getTotalPanel()
		{
		if (totalPanel==null)
			{
			totalPanel=new TotalPanel("Total",getFeeTable())
				{
				private double total;

				protected double getTotal(int col)
					{
					return total;
					}

				// Total is the base price plus every charged row: 50.00 + 20.00 with one uncharged
				// row gives 70.00.
				protected void calcTotals()
					{
					total=basePrice;
					for (int i=0;i<tableModel.items.length;++i)
						{
						if (Double.isNaN(tableModel.items[i].charge)) continue;
						total+=tableModel.items[i].charge;
						}
					}
				};
			totalPanel.addTotal(0,COLUMN_CHG);
			totalPanel.addTotal(COLUMN_CHG,1);
			}
		return totalPanel;
		}

	private JPanel getChildPanel()
		{
		if (childPanel==null)
			{
			childPanel=new JPanel();
			childPanel.setLayout(new BorderLayout(3,3));
			childPanel.add(getScrollPane(),BorderLayout.CENTER);
			childPanel.add(getTotalPanel(),BorderLayout.SOUTH);
			}
		return childPanel;
		}

	private ValueLabel getBaseFeeField()
		{
		if (baseFeeField==null)
			{
			baseFeeField=new ValueLabel();
			baseFeeField.setColumns(6);
			baseFeeField.setHorizontalAlignment(SwingConstants.RIGHT);
			}
		return baseFeeField;
		}
	}
