/*
 * Shows debit items, each paired with its allocation, as a Swing table whose last row holds no
 * entry and is kept for column totals. setPaidItems is the only way rows are loaded: it pairs each
 * item with the allocation at the same array index, sorts the items, and rebuilds the entry list.
 * Cell readers (getValueAt, getSummableCellValue) read through each Entry to its DebitItem, that
 * item's parent debit, and its Allocation. The three amount columns are the summable ones used for
 * the totals row.
 */
package za.co.galdafen.payments.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.DebitItem;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.utils.Copyright;

/**
 * Table model of debit items with their allocations; the last row is left
 * empty for the totals.
 */
@Copyright ("2008 Acme Soft. All rights reserved")
class AllocatedItemsTableModel extends AbstractTableModel
	implements TotallingTableModel
{
	// One row's data. The value getters read through to the debit item and allocation without null
	// checks, so both must be set before any cell of the row is read.
	public final static class Entry
	{
		private DebitItem debitItem;
		private Allocation allocation;
		
		public void setDebitItem(final DebitItem debitItem)
		{
			this.debitItem = debitItem;
		}
		
		public DebitItem getDebitItem()
		{
			// Gives the stored debit item, or null when none has been set.
			return  debitItem == null ? null : debitItem;
		}

		public void setAllocation(final Allocation allocation)
		{
			this.allocation = allocation;
		}
		
		public Allocation getAllocation()
		{
			return allocation;
		}
		
		public String getCode()
		{
			return debitItem.getCode();
		}
		
		public String getDescription()
		{
			return debitItem.getDescription();
		}
		
		public double getAmount()
		{
			return debitItem.getAmount();
		}
		
		public double getMedicalAidAmount()
		{
			return allocation.getMedicalAidAmount();
		}
		
		public double getPatientAmount()
		{
			return allocation.getPatientAmount();
		}
		
		/**
		 * The created date, reference number and service date come from the item's parent debit,
		 * so getDebit must return a debit for these cells to render.
		 */
		public Date getCreateDate()
		{
			return debitItem.getDebit().getCreateDate();
		}
		
		public String getReferenceNumber()
		{
			return debitItem.getDebit().getReferenceNumber();
		}

		public Date getDebitItemDate()
		{
			return debitItem.getDebit().getDateOfService();
		}
	}
	
	// Column indexes; each one is the position of its header in colNames and the key used by
	// getValueAt, getColumnClass and isColumnSummable.
	public final static int COLUMN_CREATE_DATE = 0;
	public final static int COLUMN_TRAN_DATE = 1;
	public final static int COLUMN_CODE = 2;
	public final static int COLUMN_DESCRIPTION = 3;
	public final static int COLUMN_REF_NO = 4;
	public final static int COLUMN_AMOUNT = 5;
	public final static int COLUMN_AMOUNT_MED = 6;
	public final static int COLUMN_AMOUNT_PAT = 7;
	
	/** The col names. */
	private static final String[] colNames = 
	{
		"Created",
		"Date",
		"Code",
		"Description",
		"RefNo",
		"Amount",
		"Med. Aid",
		"Pat."
	};
	
	/** The entries. */
	private ArrayList<Entry> entries;
	
	/**
	 * Instantiates a new allocated items table model.
	 */
	public AllocatedItemsTableModel()
	{
		// The list is made once; setPaidItems clears and refills it rather than replacing it.
		entries = new ArrayList<Entry>();
	}
	
	/**
	 * Checks if is column summable.
	 * 
	 * @param column the column
	 * 
	 * @return true, if is column summable
	 */
	public boolean isColumnSummable(final int column)
	{
		// Only the amount columns feed the totals row; for example column 5 (Amount) gives true,
		// and column 3 (Description) gives false.
		switch (column)
		{
			case COLUMN_AMOUNT:
			case COLUMN_AMOUNT_MED: 
			case COLUMN_AMOUNT_PAT:
				return true;
			default:
				return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return colNames.length;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		// One row more than the entries, for the totals; with 3 entries the table has 4 rows, and
		// row 3 is the totals row.
		return entries == null ? 1 : entries.size() + 1;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(final int column)
	{
		switch (column)
		{
			case COLUMN_CREATE_DATE:
			case COLUMN_TRAN_DATE:
				return Date.class;
			case COLUMN_CODE:
			case COLUMN_DESCRIPTION:
			case COLUMN_REF_NO:
				return String.class;
			case COLUMN_AMOUNT:
			case COLUMN_AMOUNT_MED:
			case COLUMN_AMOUNT_PAT:
				return Double.class;
			default:
				return Object.class;
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(final int column)
	{
		// An index outside 0..7 throws ArrayIndexOutOfBoundsException.
		return colNames[column];
	}
	
	public Entry getEntryAt(final int index)
	{
		// Returns null for the totals row and for any out-of-range index instead of throwing.
		if (entries == null || index < 0 || index >= entries.size())
		{
			return null;
		}
		
		return entries.get(index);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(final int row, final int column)
	{
		// The totals row (row equal to entries.size()) lands here, so all its cells are empty.
		if (entries == null || row < 0 || row >= entries.size())
		{
			return null;
		}
			
		Entry entry = entries.get(row);
		
		switch (column)
		{
			case COLUMN_CODE:
				return entry.getCode();
			case COLUMN_DESCRIPTION:
				return entry.getDescription();
			case COLUMN_AMOUNT:
				// The amounts are autoboxed to Double, matching what getColumnClass reports for
				// these columns.
				return entry.getAmount();
			case COLUMN_AMOUNT_MED:
				return entry.getMedicalAidAmount();
			case COLUMN_AMOUNT_PAT:
				return entry.getPatientAmount();
			case COLUMN_CREATE_DATE:
				return entry.getCreateDate();
			case COLUMN_TRAN_DATE:
				return entry.getDebitItemDate();
			case COLUMN_REF_NO:
				return entry.getReferenceNumber();
			default:
				return null;
		}
	}
	
	public Number getSummableCellValue(final int row, final int column)
	{
		// Uses the same bounds as getValueAt, so the totals row and bad rows give null.
		if (entries == null || row < 0 || row >= entries.size())
		{
			return null;
		}
			
		if (column == COLUMN_AMOUNT)
		{
			return entries.get(row).getAmount();
		}
		if (column == COLUMN_AMOUNT_MED)
		{
			return entries.get(row).getMedicalAidAmount();
		}
		if (column == COLUMN_AMOUNT_PAT)
		{
			return entries.get(row).getPatientAmount();
		}
			
		// Non-amount columns give null, in line with isColumnSummable.
		return null;
	}

	public Allocation getAllocation(final int index)
	{
		if (entries == null || index < 0 || index >= entries.size())
		{
			return null;
		}
	
		return entries.get(index).getAllocation();
	}

	
	/**
	 * Set the paid items.
	 * 
	 * @param items the items
	 * 
	 * @param allocations the allocations
	 */
	public void setPaidItems(final DebitItem[] items, Allocation[] allocations)
	{
		// Clearing first means a null items array leaves the table empty.
		entries.clear();
		
		if (items != null)
		{
			// Sorts the caller's array in place by debit id, then item number. The allocations
			// array is not reordered with it, so each item keeps the allocation passed beside it.
			final IdentityHashMap<DebitItem, Allocation> paired = new IdentityHashMap<DebitItem, Allocation>();
			// allocations must be non-null and at least as long as items, or this loop throws. The
			// map is keyed by object identity; if the same item object appears twice, the later
			// allocation wins.
			for (int i=0; i < items.length; i++)
			{
				paired.put(items[i], allocations[i]);
			}
			Arrays.sort(items, new Comparator<DebitItem>()
			{
				public int compare(final DebitItem left, final DebitItem right)
				{
					// Orders by the parent debit's id, then by item number. For example, debit 7
					// item 2 comes before debit 9 item 1, and debit 7 item 1 comes before debit 7
					// item 2.
					int result = Long.valueOf(left.getDebit().getId()).compareTo(right.getDebit().getId());
					
					if (result == 0)
					{
						result = Integer.valueOf(left.getItemNo()).compareTo(right.getItemNo());
					}
					
					return result;
				}
			});
	
			// Only a capacity hint; the totals row is never stored as an entry.
			entries.ensureCapacity(items.length+1);
			
			for (int i=0; i < items.length; i++)
			{
				Entry entry = new Entry();
				entry.setDebitItem(items[i]);
				// Looks up the allocation by identity after sorting, so the pairing survives the
				// reorder.
				entry.setAllocation(paired.get(items[i]));
				
				entries.add(entry);
			}
		}
		
		// Tells listening tables that every row, including the totals row, may have changed.
		fireTableDataChanged();
	}
	
}
