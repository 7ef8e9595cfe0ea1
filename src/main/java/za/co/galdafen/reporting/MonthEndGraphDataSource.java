/*
 * Produces one report row per calendar month for the month-end graph, holding the billed and
 * received totals. The query covers the practice's records from one year before the from date up
 * to the to date. next groups consecutive records that share a month name and adds each record's
 * amount into monthData according to its transaction type and subtype. getFieldValue reads the
 * month label and both totals from monthData, so it gives valid values only after a next call that
 * returned true. The grouping requires the records to arrive with every month's records adjacent.
 */
package za.co.galdafen.reporting;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

public class MonthEndGraphDataSource extends ReportDataSource
{
	/**
	 * One year before the from date; this is the query's lower bound.
	 */
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Set to each record's month and year in next.
	 */
	private Calendar workDate;
	/**
	 * Slots per month: 0 holds the month name, 1 the bill total, 10 the receipt total and 19 the
	 * year; the other slots stay null.
	 */
	private Object[] monthData;
	/**
	 * Month name of the group currently held in monthData; null until the first group is read.
	 */
	private String previousMonth = null;

	public MonthEndGraphDataSource(Date from, Date to)
	{
		this.startDate = Calendar.getInstance();
		this.startDate.setTime(from);
		this.startDate.add(Calendar.YEAR, -1);
		this.workDate = Calendar.getInstance();
		this.workDate.setTime(from);
		this.endDate = Calendar.getInstance();
		this.endDate.setTime(to);
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException
	{
		if(jrField.getName().equals("month"))
		{
			// Three letters of the month name followed by the third and fourth characters of the
			// year string, so March with a four-digit year becomes Mar plus the year's last two
			// digits.
			return this.monthData[0].toString().substring(0, 3) + this.monthData[19].toString().substring(2, 4);
		}
		else if(jrField.getName().equals("totBills"))
		{
			return this.monthData[1];
		}
		else if(jrField.getName().equals("totReceipts"))
		{
			return this.monthData[10];
		}

		return null;
	}

	@Override
	protected String getQueryString()
	{
		return Strings.formatString("MonthEndGraph.getQueryString",
			SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())),
			SQLUtils.valueToParam(this.startDate.getTime()), SQLUtils.valueToParam(this.endDate.getTime()));
	}

	@Override
	/**
	 * Retrieves the next row
	 */
	public boolean next() throws JRException
	{
		// On the first call the records are loaded and row is advanced once to reach the first
		// record.
		if(this.records == null)
		{
			build();
			this.row++;
		}
		if(this.records == null)
		{
			return false;
		}
		if(row >= this.records.length)
		{
			return false;
		}

		// Record columns as read here: 0 year, 1 month name, 2 transaction type, 3 subtype, 4
		// amount, 5 month number.
		String tempMonth = SQLUtils.fieldToString(this.records[this.row][1]);
		int month = SQLUtils.fieldToInt(this.records[this.row][5]);
		int year = SQLUtils.fieldToInt(this.records[this.row][0]);

		this.workDate.set(Calendar.MONTH, month - 1);
		this.workDate.set(Calendar.YEAR, year);

		// A new month name starts a new group. The loop below consumes every following record with
		// the same name and leaves row on the next month's first record, or past the end, where
		// the next call returns false.
		if(!tempMonth.equals(this.previousMonth))
		{
			reset(tempMonth);

			// Accumulate rows until the month changes
			while(this.previousMonth.equals(tempMonth) && this.row < this.records.length)
			{
				int transactionType = SQLUtils.fieldToInt(this.records[this.row][2]);
				int transactionSubType = SQLUtils.fieldToInt(this.records[this.row][3]);

				try
				{
					getTransactionMonthData(transactionType, transactionSubType);

					this.monthData[19] = SQLUtils.fieldToString(this.records[this.row][0]); // Add year
					this.monthData[0] = SQLUtils.fieldToString(this.records[this.row][1]); // Add month

					this.row++;

					if(this.row < this.records.length)
					{
						tempMonth = SQLUtils.fieldToString(this.records[this.row][1]);
					}
				}
				catch(ParseException e)
				{
					throw new JRException(e);
				}
			}
		}

		return true;
	}

	private void reset(String tempMonth)
	{
		// Totals start at zero so the accumulators can parse them; previousMonth is set so the
		// loop condition holds for the first record.
		this.monthData = new Object[24];
		this.monthData[1] = new Double(0);
		this.monthData[10] = new Double(0);
		this.previousMonth = tempMonth;
	}

	/**
	 * Types other than the four handled here, and journal subtypes other than the two reversals,
	 * add nothing to the totals.
	 */
	private void getTransactionMonthData(int transactionType, int transactionSubType) throws ParseException
	{
		switch(transactionType)
		{
			case Transaction.TYPE_BILL: // billing
				getBillItemMonthData(transactionSubType);
				break;
			case Transaction.TYPE_WRITEOFF: // discount
				getDiscountMonthData(transactionSubType);
				break;
			case Transaction.TYPE_PAYMENT: // payment
				getPaymentsMonthData(transactionSubType);
				break;
			case Transaction.TYPE_JOURNAL: // journal
				getJournalMonthData(transactionSubType);
				break;
		}
	}

	private void getJournalMonthData(int transactionSubType) throws ParseException
	{
		switch(transactionSubType)
		{
			case Transaction.JOURNAL_BILL_REVERSAL:
				// Journals of this subtype accumulate to totBills
				this.monthData[1] =
					(Utils.stringToDecimal(SQLUtils.fieldToString(this.monthData[1])) + SQLUtils
						.fieldToDouble(this.records[this.row][4]));
				break;
			case Transaction.JOURNAL_PAYMENT_REVERSAL:
				// Journals of this subtype accumulate, negated, to totReceipts
				this.monthData[10] =
					(Utils.stringToDecimal(SQLUtils.fieldToString(this.monthData[10])) + (SQLUtils
						.fieldToDouble(this.records[this.row][4]) * -1));
				break;
		}
	}

	/**
	 * The running total is turned into a string and parsed back by stringToDecimal, which is where
	 * a ParseException can arise.
	 */
	private void getDiscountMonthData(int transactionSubType) throws ParseException
	{
		// Discount accumulative to totBills
		this.monthData[1] =
			(Utils.stringToDecimal(SQLUtils.fieldToString(this.monthData[1])) + SQLUtils
				.fieldToDouble(this.records[this.row][4]));
	}

	private void getPaymentsMonthData(int transactionSubType) throws ParseException
	{
		// Amounts are negated before they are added, so a payment record of -250 raises
		// totReceipts by 250.
		this.monthData[10] =
			Utils.stringToDecimal(SQLUtils.fieldToString(this.monthData[10]))
				+ (SQLUtils.fieldToDouble(this.records[this.row][4]) * -1);
	}

	private void getBillItemMonthData(int transactionSubType) throws ParseException
	{
		this.monthData[1] =
			SQLUtils.fieldToDouble(this.records[this.row][4])
				+ Utils.stringToDecimal(SQLUtils.fieldToString(this.monthData[1]));

	}
}
