/*
 * Builds a tree of allocation rows for one bill and keeps a flattened list of those rows for
 * totals and lookups. set collects the bill's allocations from its transactions, first folding
 * on-claim adjustments into the bill transaction unless advanced mode is on. It sorts the
 * allocations and makes one node per allocation, with child nodes for script items or fee parts.
 * setEntry then walks the returned nodes depth first into the entries list, and refresh sums the
 * amount, medical aid and patient columns. setSubTotals marks the rows of one item as selected so
 * the subtotals cover only that item.
 */
package za.co.galdafen.account.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.FeeSubItem;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;

/**
 * A basic tree table model that holds all the record entries for a tabular display
 * 
 */

public class BillHistoryTableModel extends DefaultTreeTableModel
{
	/**
	 * The class to hold a single record entry.
	 * 
	 */
	public static final class Entry
	{
		public JLabel	warningLabel;
		public Date		date;
		public String	typeDesc;
		public String	code;
		public String	description;
		public String	ref;
		public Double	amount;
		public Double	ma_Amount;
		public Double	pa_Amount;
		public Long		id;
		public boolean	isBillItem;
		/**
		 * Set on script and fee child rows; refresh adds nothing for them, which also keeps their
		 * null medical aid and patient amounts from being unboxed.
		 */
		public boolean	excludeFromTotals;
		public int		type;
		public int		subType;
		/**
		 * Copied from the allocation; child rows use -1. setSubTotals and getIndexForBillItem
		 * match rows by this value.
		 */
		public int		itemNo;
		public String	note;
		/**
		 * Set by setSubTotals; only selected rows count toward subTotals.
		 */
		public boolean	selected;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "Entry [warningLabel=" + warningLabel + ", date=" + date + ", typeDesc=" + typeDesc + ", code=" + code + ", description="
					+ description + ", ref=" + ref + ", amount=" + amount + ", ma_Amount=" + ma_Amount + ", pa_Amount=" + pa_Amount + ", id=" + id
					+ ", isBillItem=" + isBillItem + ", isTransaction=" + ", excludeFromTotals=" + excludeFromTotals + ", type=" + type
					+ ", subType=" + subType + ", itemNo=" + itemNo + ", note=" + note + ", selected=" + selected + "]";
		}

	}

	/**
	 * Orders allocations newest first: later allocation date, then higher transaction id, then
	 * non-bill before bill transactions, then higher item number, then hash code. Because set
	 * inserts each node at index 0, the tree ends up in reverse, oldest at the top. It returns 0
	 * only when both are null, so the sorted set keeps every allocation added, even the same one
	 * twice.
	 */
	Comparator<Allocation> comparator = new Comparator<Allocation>()
	{
		@Override
		public int compare(Allocation o1, Allocation o2)
		{
			if (o1 == null && o2 == null)
			{
				return 0;
			}
			if (o1 == null)
			{
				return 1;
			}
			if (o2 == null)
			{
				return -1;
			}
			if (o1.getAllocationDate().before(o2.getAllocationDate()))
			{
				return 1;
			}
			if (o2.getAllocationDate().before(o1.getAllocationDate()))
			{
				return -1;
			}
			if (o1.getTransaction().getId() < o2.getTransaction().getId())
			{
				return 1;
			}
			if (o2.getTransaction().getId() < o1.getTransaction().getId())
			{
				return -1;
			}
			if (o1.getTransaction().getType() == Transaction.TYPE_BILL && o2.getTransaction().getType() != Transaction.TYPE_BILL)
			{
				return 1;
			}
			if (o2.getTransaction().getType() == Transaction.TYPE_BILL && o1.getTransaction().getType() != Transaction.TYPE_BILL)
			{
				return -1;
			}
			if (o1.itemNo < o2.itemNo)
			{
				return 1;
			}
			if (o2.itemNo < o1.itemNo)
			{
				return -1;
			}
			if (o1.hashCode() < o2.hashCode())
			{
				return 1;
			}
			if (o2.hashCode() < o1.hashCode())
			{
				return -1;
			}
			return 1;
		}
	};

	SortedSet<Allocation>		sortedAllocations				= new TreeSet<Allocation>(comparator);
	public static final int		COLUMN_WARNING					= 0;
	public static final int		COLUMN_DATE						= 1;
	public static final int		COLUMN_TYPEDESC					= 2;
	public static final int		COLUMN_CODE						= 3;
	public static final int		COLUMN_DESCRIPTION				= 4;
	public static final int		COLUMN_REF						= 5;
	public static final int		COLUMN_AMOUNT					= 6;
	public static final int		COLUMN_MA_AMOUNT				= 7;
	public static final int		COLUMN_PA_AMOUNT				= 8;

	private Bill				bill;
	private ArrayList<Entry>	entries;
	private double[]			totals;
	private double[]			subTotals;
	private boolean				showHandles						= false;
	private boolean				advancedMode;

	/**
	 * Nine names, matching the nine column constants and the column count of
	 * BillHistoryTreeTableNode.
	 */
	private static String[]		colNames						= { " ", Strings.getString("Date"), "Type", Strings.getString("Code"),
			Strings.getString("Description"), "Ref", Strings.getString("Amount"), "Med Aid Amount", "Patient Amount" };

	public BillHistoryTableModel(Bill bill)
	{
		this.bill = bill;
		entries = new ArrayList<Entry>();
	}

	/**
	 * When false, set folds on-claim change adjustments into the bill transaction before listing
	 * allocations; when true they are listed as they are.
	 */
	public void setRollUpOnClaimAdjustments(boolean advancedMode)
	{
		this.advancedMode = advancedMode;
	}

	@Override
	public int getColumnCount()
	{
		return colNames.length;
	}

	public int getRowCount()
	{
		return entries == null ? 0 : entries.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{

		if (entries == null)
		{
			return null;
		}

		Entry record = entries.get(rowIndex);

		if (record != null)
		{

			switch (columnIndex)
			{
				case COLUMN_WARNING:
					return record.warningLabel;
				case COLUMN_DATE:
					return record.date;
				case COLUMN_TYPEDESC:
					return record.typeDesc;
				case COLUMN_CODE:
					return record.code;
				case COLUMN_DESCRIPTION:
					return record.description;
				case COLUMN_REF:
					return record.ref;
				case COLUMN_AMOUNT:
					return record.amount;
				case COLUMN_MA_AMOUNT:
					return record.ma_Amount;
				case COLUMN_PA_AMOUNT:
					return record.pa_Amount;
			}
		}

		return null;
	}

	public String getColumnName(int column)
	{
		return colNames[column];
	}

	public Class<?> getColumnClass(int column)
	{
		// The medical aid and patient columns fall to the default and also report Double.
		switch (column)
		{
			case COLUMN_WARNING:
				return JLabel.class;
			case COLUMN_DATE:
				return Date.class;
			case COLUMN_TYPEDESC:
			case COLUMN_CODE:
			case COLUMN_DESCRIPTION:
			case COLUMN_REF:
				return String.class;
			case COLUMN_AMOUNT:
				return Double.class;
			default:
				return Double.class;
		}
	}

	/**
	 * Selects every row that shares the node's item number and clears the rest, then recomputes.
	 * Passing a child row, whose item number is -1, selects only the other child rows, which add
	 * nothing to the subtotals.
	 */
	final void setSubTotals(Entry theNode)
	{
		if (theNode == null)
		{
			return;
		}
		for (Entry record : entries)
		{
			record.selected = false;
			if (record.itemNo == theNode.itemNo)
			{
				record.selected = true;
			}
		}
		refresh();
	}

	final void refresh()
	{
		// Sized one past the column count; the three sums sit one slot left of their column
		// constants, at indexes 5, 6 and 7, so getTotal(COLUMN_AMOUNT - 1) returns the amount
		// total.
		totals = new double[this.getColumnCount() + 1];
		subTotals = new double[this.getColumnCount() + 1];
		Arrays.fill(totals, 0);
		for (Entry record : entries)
		{

			// Example: a row with amount 100, medical aid 60 and patient 40 adds 100, 60 and 40 to
			// totals at 5, 6 and 7, and adds them to subTotals only if the row is selected.
			int i = COLUMN_AMOUNT - 1;
			subTotals[i] += record.excludeFromTotals || !record.selected ? 0 : record.amount;
			totals[i++] += record.excludeFromTotals ? 0 : record.amount;

			subTotals[i] += record.excludeFromTotals || !record.selected ? 0 : record.ma_Amount;
			totals[i++] += record.excludeFromTotals ? 0 : record.ma_Amount;

			subTotals[i] += record.excludeFromTotals || !record.selected ? 0 : record.pa_Amount;
			totals[i++] += record.excludeFromTotals ? 0 : record.pa_Amount;

		}
	}

	/**
	 * Reads the arrays built by refresh, so refresh must have run, through setEntry or
	 * setSubTotals, before this is called; column takes the shifted indexes used there.
	 */
	public double getTotal(int column)
	{
		return totals[column];
	}

	public double getSubTotal(int column)
	{
		return subTotals[column];
	}

	public Entry getEntryAt(int index)
	{
		return entries.get(index);
	}

	/**
	 * Returns a root holding an empty Entry, with one child per allocation, each inserted at index
	 * 0, which reverses the comparator order. Only allocations whose bill equals this bill are
	 * collected.
	 */
	BillHistoryTreeTableNode set()
	{
		BillHistoryTreeTableNode root = new BillHistoryTreeTableNode();
		root.setUserObject(new Entry());

		BillHistoryTreeTableNode billNode = root;
		Transaction[] allTransactions = bill.getTransactions();
		if (!advancedMode)
		{
			// rollUp returns transactions in hash map order; the order does not matter here
			// because the allocations are sorted afterwards.
			allTransactions = rollUp(allTransactions);
		}
		for (Transaction transaction : allTransactions)
		{
			for (Allocation allocation : transaction.getAllocations())
			{
				if (allocation.getBill().equals(bill))
				{
					sortedAllocations.add(allocation);
				}
			}
		}
		Iterator<Allocation> allocationIterator = sortedAllocations.iterator();
		while (allocationIterator.hasNext())
		{
			Allocation allocation = allocationIterator.next();
			// Supplies the medical aid and patient amounts for the row from the allocation and the
			// mode flag.
			WrappedAllocation wrapped = new WrappedAllocation();
			wrapped.setAllocation(allocation);
			wrapped.setRollUp(advancedMode);

			{
				BillItem billItem = allocation.getBillItem();
				Entry pa = new Entry();
				Transaction transaction = allocation.getTransaction();
				pa.date = allocation.getAllocationDate();
				pa.typeDesc = transaction.getDescription();
				pa.code = (transaction.getType() == Transaction.TYPE_PAYMENT ? allocation.getBillItem().getCode() : billItem.getCode());
				pa.description = billItem.getDescription();
				pa.ref = transaction.getReferenceNumber();
				pa.amount = allocation.getAmount();
				pa.ma_Amount = wrapped.getMedAidAmount();
				pa.pa_Amount = wrapped.getPatientAmount();
				pa.isBillItem = transaction.getType() == Transaction.TYPE_BILL;
				pa.type = transaction.getType();
				pa.subType = transaction.getSubType();
				pa.itemNo = allocation.itemNo;
				pa.id = transaction.getId();
				pa.note = transaction.getNotes();
				JLabel warnLabel = new JLabel();
				// Rows for bill transactions get a warning icon when the bill item's medical aid
				// or patient outstanding amount is negative.
				if (pa.isBillItem && billItem.getMedicalAidOutstanding() < 0)
				{
					warnLabel.setIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/oaf/icons/tiny/warn-tiny.png")));
				}
				if (pa.isBillItem && billItem.getPatientOutstanding() < 0)
				{
					warnLabel.setIcon(new ImageIcon(getClass().getResource("/za/co/galdafen/oaf/icons/tiny/warn-tiny.png")));
				}
				pa.warningLabel = warnLabel;
				BillHistoryTreeTableNode node = new BillHistoryTreeTableNode();
				node.setUserObject(pa);
				billNode.insert(node, 0);

				// script and dispensing items list their script items as children
				if (billItem.getType() == BillItem.TYPE_ACUTE_SCRIPT || billItem.getType() == BillItem.TYPE_CHRONIC_SCRIPT)
				{
					// Children are added only under the bill transaction's row, not under payment
					// or adjustment rows for the same item.
					if (allocation.getTransaction().getType() == Transaction.TYPE_BILL)
					{
						int scriptItemCount = ((ScriptBillItem) billItem).getScript().getItemCount();
						for (int psId = 0; psId < scriptItemCount; psId++)
						{
							ScriptItem scriptItem = ((ScriptBillItem) billItem).getScriptItem(psId);
							Entry psEntry = new Entry();
							psEntry.date = bill.getDateOfService();
							psEntry.typeDesc = "Script Item";
							psEntry.code = scriptItem.getCode();
							psEntry.description = scriptItem.getDescription();
							psEntry.ref = null;
							psEntry.amount = scriptItem.getPrice();
							psEntry.ma_Amount = null;
							psEntry.pa_Amount = null;
							psEntry.isBillItem = true;
							psEntry.excludeFromTotals = true;
							psEntry.itemNo = -1;
							BillHistoryTreeTableNode psNode = new BillHistoryTreeTableNode();
							psNode.setUserObject(psEntry);
							// Inserting at 0 lists the script items in reverse of their index
							// order.
							node.insert(psNode, 0);
							// Tells the view that some rows have children to expand.
							showHandles = true;
						}
					}
				}
				// fee items list their base price and sub items as children
				if (billItem.getType() == BillItem.TYPE_FEE)
				{
					if (allocation.getTransaction().getType() == Transaction.TYPE_BILL)
					{
						FeeBillItem feeBillItem = (FeeBillItem) billItem;
						Entry psEntry = new Entry();
						psEntry.date = bill.getDateOfService();
						psEntry.typeDesc = "Fee Item";
						psEntry.code = feeBillItem.getCode();
						psEntry.description = feeBillItem.getDescription();
						psEntry.ref = null;
						psEntry.amount = feeBillItem.getBasePrice();
						psEntry.ma_Amount = null;
						psEntry.pa_Amount = null;
						psEntry.isBillItem = true;
						psEntry.excludeFromTotals = true;
						psEntry.itemNo = -1;
						BillHistoryTreeTableNode psNode = new BillHistoryTreeTableNode();
						psNode.setUserObject(psEntry);
						// The base price row goes in first, so the sub items inserted at 0 after
						// it appear above it, last sub item first.
						node.insert(psNode, 0);

						for (FeeSubItem feeSubItem : feeBillItem.getSubItems())
						{
							Entry subItemEntry = new Entry();
							subItemEntry.date = bill.getDateOfService();
							subItemEntry.typeDesc = "Fee Item";
							subItemEntry.code = feeSubItem.getCode();
							subItemEntry.description = feeSubItem.getDescription();
							subItemEntry.ref = null;
							subItemEntry.amount = feeSubItem.getPrice();
							subItemEntry.ma_Amount = null;
							subItemEntry.pa_Amount = null;
							subItemEntry.isBillItem = true;
							subItemEntry.excludeFromTotals = true;
							subItemEntry.itemNo = -1;
							BillHistoryTreeTableNode subItemNode = new BillHistoryTreeTableNode();
							subItemNode.setUserObject(subItemEntry);
							node.insert(subItemNode, 0);
							showHandles = true;
						}
					}
				}
			}
		}
		return root;
	}

	/**
	 * Drops every on-claim changed adjustment, and when the bill's own transaction is among the
	 * rest, adds to it the amount, VAT (only if already set), medical aid and patient amounts of
	 * each adjustment allocation carrying this bill's number. The bill transaction object is
	 * changed in place. Example: bill amount 100 and one adjustment allocation of -20 give 80. If
	 * the bill transaction is not present, only the filtering happens.
	 */
	private Transaction[] rollUp(Transaction[] allTransactions)
	{
		HashMap<Long, Transaction> rolledUpMap = new HashMap<Long, Transaction>(allTransactions.length);
		for (Transaction transaction : allTransactions)
		{
			boolean reBillTransaction = transaction.getType() == Transaction.TYPE_ADJUSTMENT
					&& transaction.getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED;
			if (!reBillTransaction)
			{
				rolledUpMap.put(transaction.getId(), transaction);
			}
		}
		Transaction rolledUpTransaction = null;
		if (rolledUpMap.containsKey(bill.getBillTransaction().getId()))
		{
			rolledUpTransaction = rolledUpMap.get(bill.getBillTransaction().getId());
		}
		if (rolledUpTransaction != null)
		{
			for (Transaction transaction : allTransactions)
			{
				boolean reBillTransaction = transaction.getType() == Transaction.TYPE_ADJUSTMENT
						&& transaction.getSubType() == Transaction.ADJUSTMENT_ON_CLAIM_CHANGED;
				if (!reBillTransaction)
				{
					continue;
				}
				for (Allocation allocation : transaction.getAllocations())
				{
					if (bill.getBillNumber() == allocation.getBillNo())
					{
						rolledUpTransaction.setAmount(rolledUpTransaction.getAmount() + allocation.getAmount());
						if (rolledUpTransaction.getVat() != null)
						{
							rolledUpTransaction.setVat(rolledUpTransaction.getVat() + Utils.getVAT(allocation.getAmount()));
						}
						rolledUpTransaction.setMedicalAidAmount(rolledUpTransaction.getMedicalAidAmount() + allocation.getMedicalAidAmount());
						rolledUpTransaction.setPatientAmount(rolledUpTransaction.getPatientAmount() + allocation.getPatientAmount());
						rolledUpMap.put(rolledUpTransaction.getId(), rolledUpTransaction);
					}
				}

			}
		}
		allTransactions = new Transaction[rolledUpMap.values().size()];
		rolledUpMap.values().toArray(allTransactions);
		return allTransactions;

	}

	/**
	 * Returns the index, in the flattened entries list, of the first row with the item's number,
	 * or -1 when no row matches.
	 */
	public int getIndexForBillItem(BillItem billItem)
	{
		int index = 0;
		for (Entry entry : entries)
		{
			if (entry.itemNo == billItem.getItemNo())
			{
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Appends each node's Entry and then, recursively, those of its children, so entries follow
	 * the tree depth first. The list is not cleared here, and refresh runs once at every level of
	 * the recursion.
	 */
	void setEntry(Enumeration<? extends MutableTreeTableNode> en)
	{
		while (en.hasMoreElements())
		{
			MutableTreeTableNode node = en.nextElement();
			entries.add((Entry) node.getUserObject());
			setEntry(node.children());
		}
		refresh();
	}

	public boolean getShowHandles()
	{
		return showHandles;
	}
}
