/*
 * Produces the rows of the low stock report. The query returns stock level and monthly movement
 * rows per stock code. On the first next() call, processRecords folds them into one 13-column
 * record per code, with the six monthly quantities in columns 7 to 12, oldest to newest. next()
 * then skips items with no levels set, or with no shortage when asked to. It stores the shortage
 * for the row it stops on, which getFieldValue returns as "shortageInPacks".
 */
package za.co.galdafen.stock.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.stock.Strings;
import za.co.galdafen.utils.Utils;

class LowStockDataSource extends ReportDataSource
{
	private static final String DISCONTINUED = " (Discontinued)";
	/**
	 * Shortage in packs for the current row; next() sets it before the report reads that row's
	 * fields.
	 */
	private double shortage;
	private boolean dontShownZeroShortage;
	/**
	 * The current month numbered 1 to 12, set by getQueryString and used as the newest period.
	 */
	int startPeriod;
	
	/**
	 * periods[0] holds the current month number, and each later entry is one month earlier.
	 */
	private int[] periods = new int[6];
	
	protected LowStockDataSource(boolean dontShownZeroShortage)
	{
		super();
		this.dontShownZeroShortage = dontShownZeroShortage;
	}

	@Override
	protected String getQueryString()
	{        
        // The range runs from the first of the month six months back, with the time cleared, up to
        // now; the later bound is the one named startDate.
        Calendar calendar = Calendar.getInstance();
		Date startDate = calendar.getTime();
		
		startPeriod = calendar.get(Calendar.MONTH);
		startPeriod++;
				
		calendar.add(Calendar.MONTH, -6);
		calendar.set(Calendar.DATE, 1);
		
		Date endDate = Utils.getDatePortion(calendar.getTime());
				
		return Strings.formatString("MinimumStockDataSource.getQueryString", SQLUtils.valueToParam(endDate), SQLUtils.valueToParam(startDate));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException
	{
		Object[] record = records[row];
		
		if(field.getName().equals("stockItem"))
		{
			try
			{
				Medicine med = Medicine.getMedicine((String)record[0]);
				if(med == null)
				{
					return "Not Found " + (String)record[0];
				}

				if(med.isDiscontinued())
				{
					return med.getFullName() + DISCONTINUED;
				}
				return med.getFullName();
			}
			catch (CacheException e)
			{
				throw new JRException(e);
			}			
		}
		if(field.getName().equals("packsize"))
		{
			try
			{
				Medicine med = Medicine.getMedicine((String)record[0]);
				if(med == null)
				{
					return null;
				}
				else
				{
					return med.getDispensingPackSize();
				}
			}
			catch (CacheException e)
			{
				throw new JRException(e);
			}
			
		}
		else if(field.getName().equals("stockCode"))
		{
			return record[0];
		}
		else if(field.getName().equals("packQty"))
		{
			return record[1];
		}
		else if(field.getName().equals("qty"))
		{
			return record[4];
		}
		else if(field.getName().equals("min"))
		{
			return record[5];
		}
		else if(field.getName().equals("max"))
		{
			return record[6];
		}
		else if(field.getName().equals("ave"))
		{
			double ave = 0;
			ave += SQLUtils.fieldToDouble(record[7]);
			ave += SQLUtils.fieldToDouble(record[8]);
			ave += SQLUtils.fieldToDouble(record[9]);
			ave += SQLUtils.fieldToDouble(record[10]);
			ave += SQLUtils.fieldToDouble(record[11]);
			ave += SQLUtils.fieldToDouble(record[12]);
			
			// Sums the six monthly quantities and divides by 6; for example, 12, 0, 6, 0, 0, 0
			// gives 3.
			return ave == 0 ? 0 : ave/6;
		}
		else if(field.getName().equals("period1Qty"))
		{
			return record[7];
		}
		else if(field.getName().equals("period2Qty"))
		{
			return record[8];
		}
		else if(field.getName().equals("period3Qty"))
		{
			return record[9];
		}
		else if(field.getName().equals("period4Qty"))
		{
			return record[10];
		}
		else if(field.getName().equals("period5Qty"))
		{
			return record[11];
		}
		else if(field.getName().equals("period6Qty"))
		{
			return record[12];
		}
		else if(field.getName().equals("shortageInPacks"))
		{			
			return shortage;
		}
		return null;
	}

	@Override
	public boolean next() throws JRException
	{
		if(records == null)
		{
			build();
			int period = startPeriod;
			// Walks back from startPeriod, wrapping from 1 to 12; a startPeriod of 2 gives 2, 1,
			// 12, 11, 10, 9.
			for(int i = 0; i < 6; i++)
			{
				periods[i] = period;
				if(--period < 1)
				{
					period = 12;
				}
				
			}
			// processRecords replaces records, so this block runs only on the first call.
			processRecords();
		}
		row++;
		while(row < records.length)
		{
			Object[] record = records[row];
			
			// Columns 4 to 6 here are the folded record's quantity, minimum and maximum.
			double max = Double.parseDouble(record[6].toString());
			double min = Double.parseDouble(record[5].toString());
			double qty = Double.parseDouble(record[4].toString());
			double packSize = 0;
			
			try
			{
				Medicine med = Medicine.getMedicine((String)record[0]);
				if(med != null)
				{
					packSize = med.getDispensingPackSize();
				}
			}
			catch (CacheException e)
			{
				throw new JRException(e);
			}
			
			// Rounds the units below the minimum up to whole packs: minimum 10, quantity 3 and
			// pack size 4 give ceil(1.75) = 2. A quantity above the minimum gives a negative
			// shortage.
			shortage = Math.ceil((min - qty)/packSize);
			
			// Rows to hide are skipped by moving on to the next row in the loop.
			if((qty == 0 && min == 0 && max == 0) || (shortage == 0 && dontShownZeroShortage))
			{
				row++;
				continue;
			}
			else
			{
				break;
			}		
		}
		// row now points at the first row not skipped, or past the end when no row is left.
		return records == null ? false : row < records.length;
	}
	
	/**
	 * Input rows must arrive grouped by stock code. A change of code in column 0 starts a new
	 * output record, and later rows with the same code only add movements. A one-element
	 * placeholder seeds the comparison for the first row.
	 */
	private void processRecords()
	{
		List<Object[]> list = new ArrayList<Object[]>();
		
		Object[] record = new Object[1];
		record[0] = "";
		
		for(Object[] r : records)
		{
			if(!record[0].equals(r[0]))
			{
				// start of a new item
				record = new Object[13];
				record[0] = r[0];
				record[1] = r[1];
				list.add(record);
				
				// A first row with null in column 2 carries the item's quantity, minimum and
				// maximum in columns 4 to 6. Otherwise those levels start at zero and the row is
				// treated as a movement.
				if(r[2] == null)
				{
					record[4] = r[4];
					record[5] = r[5];
					record[6] = r[6];			
					continue;
				}
				else
				{
					record[4] = 0.0d;
					record[5] = 0.0d;
					record[6] = 0.0d;

					addMovement(record, r);
				}
			}
			else
			{
				addMovement(record, r);
			}
		}
		records = new Object[list.size()][];
		list.toArray(records);
	}
	
	/**
	 * Column 3 of a movement row is its month number, and the matching period decides which of
	 * columns 7 to 12 gets its quantity from column 4. A month outside the six periods is dropped,
	 * and when two rows share a month the later one wins.
	 */
	private void addMovement(Object[] record, Object[] r)
	{
		if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[5]) record[7] = r[4];		// Qty for 5 months ago	
		else if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[4]) record[8] = r[4];	// Qty for 4 months ago
		else if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[3])record[9] = r[4];	// Qty for 3 months ago
		else if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[2])record[10] = r[4];	// Qty for 2 months ago
		else if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[1])record[11] = r[4];	// Qty for last month
		else if(za.co.galdafen.utils.SQLUtils.fieldToInt(r[3]) == periods[0])record[12] = r[4];	// Qty for the current month
	}
}
