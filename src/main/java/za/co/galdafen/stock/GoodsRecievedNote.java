/*
 * Holds a goods-received note header (number, supplier, date, stated amount) with its line items,
 * and moves it between pending storage and the posted goods-in tables through CacheManager queries
 * built from named Strings templates. A note being edited is stored by save(), which overwrites
 * the pending header and reinserts its pending lines; checkPendingItems() reloads those lines.
 * write(connection) posts the note: a new number gets a header insert with lines numbered from 0,
 * and an existing number is extended by updateGRN. In both cases the pending rows are deleted
 * afterwards. validate() checks lines and header before posting and returns errors and warnings
 * rather than throwing.
 */
package za.co.galdafen.stock;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

public class GoodsRecievedNote 
{
	private String grnNumber;
	private Supplier supplier;
	private Date goodsInDate;
	/**
	 * Amount typed from the paper note; validate(true) compares it with the sum of line prices,
	 * while write stores calcTotal() instead.
	 */
	private double grnAmount;

	/**
	 * Null until the first addItem; getItemCount treats null as zero, but removeItem and getItem
	 * need at least one addItem first.
	 */
	protected Vector<GoodsRecievedLineItem> items;
	
	public void setGrnNumber(String s)
	{
		grnNumber = s;
	}
	
	public String getGrnNumber()
	{
		return grnNumber;
	}
	
	public void setSupplier(Supplier s)
	{
		supplier = s;
	}
	
	public Supplier getSupplier()
	{
		return supplier;
	}
	
	public void setGoodsInDate(Date d)
	{
		// Copies the date so later changes to the caller's Date do not alter the note; the getter
		// hands out a copy for the same reason.
		goodsInDate = d == null ? null : (Date)d.clone();
	}
	
	public Date getGoodsInDate()
	{
		return Utils.cloneDate(goodsInDate);
	}
	
	public void setGRNAmout(double a)
	{
		grnAmount = a;
	}
	
	public double getGRNAmount()
	{
		return grnAmount;
	}
	
	/**
	 * Replaces items with the pending lines stored under grnNumber, one GoodsRecievedLineItem per
	 * row. If the query fails, the exception is logged and items is left as it was, because it is
	 * only cleared after the query returns.
	 */
	public void checkPendingItems()
	{
		Object[] params = new Object[1];
		params[0] = SQLUtils.valueToParam(grnNumber);
		
		try
		{
			Object[][] resultSet = CacheManager.executeQuery(
					Strings.formatString("PendingGRNItems.Get", params));
			
			// Cleared so addItem starts a new list; with zero rows items stays null and
			// getItemCount returns 0.
			items = null;
			
			for(int i=0; i<resultSet.length; i++)
			{
				GoodsRecievedLineItem item = new GoodsRecievedLineItem();
				item.readFromArray(resultSet[i]);
				addItem(item);
			}
		}
		catch(CacheException ce)
		{
			LogUtils.logException(ce);
		}
	}
	
	/**
	 * Loads every pending note header as a new GoodsRecievedNote; the returned notes have no items
	 * until checkPendingItems is called on each one.
	 */
	public GoodsRecievedNote[] getPendingGRNs() throws CacheException
	{
		Object[][] resultSet = CacheManager.executeQuery(
				Strings.getString("PendingGRN.Get"));
		
		items = null;
		
		GoodsRecievedNote[] notes = new GoodsRecievedNote[resultSet.length];
		
		for(int i=0; i<resultSet.length; i++)
		{
			GoodsRecievedNote note = new GoodsRecievedNote();
			note.readFromArray(resultSet[i]);
			notes[i] = note;
		}
		
		return notes;
	}
	
	/**
	 * Reads columns in fixed order (number, supplier id, date, amount), so the query's column
	 * order must match; the supplier is resolved from its id.
	 */
	void readFromArray(Object[] resultSet)
	{
		int i = 0;
		grnNumber = SQLUtils.fieldToString(resultSet[i++]);
		supplier = Supplier.getSupplier(SQLUtils.fieldToLong(resultSet[i++]));
		goodsInDate = SQLUtils.fieldToDate(resultSet[i++]);
		grnAmount = SQLUtils.fieldToDouble(resultSet[i++]);
	}
	
    /**
     * Stores the note as pending: the header is updated or inserted depending on whether a pending
     * row already exists, then all pending lines for the note are deleted and each current item is
     * inserted again with the practice id, current user id and time of saving. supplier must be
     * set, because its id is read unconditionally.
     */
    public void save() throws IOException
    {
    	Object[] params = new Object[4];
    	params[0] = SQLUtils.valueToParam(grnNumber);
    	params[1] = SQLUtils.valueToParam(supplier.getId());
    	params[2] = SQLUtils.valueToParam(goodsInDate);
    	params[3] = SQLUtils.valueToParam(grnAmount);
    	
		// Update if it already exists, otherwise insert
		Object[][] resultSet = CacheManager.executeQuery(
				Strings.formatString("PendingGoodsRecievedNote.Exists", params));
		
    	// Any row returned by the Exists query means the pending header is already stored.
    	if(resultSet.length > 0)
    	{
        	CacheManager.executeCommand(Strings.formatString(
    				"PendingGoodsRecievedNote.Update", params));
    	}
    	else
    	{
        	CacheManager.executeCommand(Strings.formatString(
    				"PendingGoodsRecievedNote.Insert", params));    		
    	}
		
    	// Delete the old ones.
    	CacheManager.executeCommand(Strings.formatString(
				"PendingGRNItems.Delete", params));
    	
    	int lineNum = 0;
    	
    	// A note without items keeps its header but ends with no pending lines, since the delete
    	// above has already run.
    	if(items != null)
    	{
	    	for(GoodsRecievedLineItem gri : items)
	    	{
	    		// Insert the new ones
	    		CacheManager.executeCommand(Strings.formatString(
	    				"PendingGRN.Insert",
	    				SQLUtils.valueToParam(grnNumber),
	    				SQLUtils.valueToParam(gri.getStockItem().getStockCode()),
	    				SQLUtils.valueToParam(gri.getType()),
	    				SQLUtils.valueToParam(gri.getPackQuantity()),
	    				SQLUtils.valueToParam(gri.getQuantity()),
	    				SQLUtils.valueToParam(gri.getPrice()),
	    				SQLUtils.valueToParam(gri.getMinStockLevel()),
	    				SQLUtils.valueToParam(gri.getMaxStockLevel()),
	    				SQLUtils.valueToParam(gri.getBatchNumber()),
	    				SQLUtils.valueToParam(gri.getExpiryDate()),
	    				SQLUtils.valueToParam(gri.getReference()),
	    				SQLUtils.valueToParam(lineNum),
	    				SQLUtils.valueToParam(new Date()),
	    				SQLUtils.valueToParam(Practice.getInstance().getId()),
	    				SQLUtils.valueToParam(User.getCurrentUser().getId()),
	    				SQLUtils.valueToParam(gri.getReasonId())
	    				));
	    	}
    	}
    }
    
    /**
     * Removes the pending header and lines for grnNumber on the given connection; posted goods-in
     * rows are not touched.
     */
    public void deletePending(Connection connection) throws IOException
    {
    	Object[] params = new Object[1];
    	params[0] = SQLUtils.valueToParam(grnNumber);
    	
    	CacheManager.executeCommand(
				connection,
				Strings.formatString("PendingGoodsRecievedNote.Delete", params));
    	
    	CacheManager.executeCommand(
    			connection,        			
    			Strings.formatString("PendingGRNItems.Delete", params));
    }

	/**
	 * Posts the note. The header total is calcTotal(), the sum of line prices, not grnAmount. Each
	 * line gets grnNumber as its reference and a line number, is written, and then sets its stock
	 * item's price to line price divided by quantity: a price of 120.00 for quantity 10 gives
	 * 12.00. items must be non-null here.
	 */
	public void write(Connection connection) throws ValidationException, IOException 
	{			
    	Object[] params = new Object[4];
    	params[0] = SQLUtils.valueToParam(grnNumber);
    	params[1] = SQLUtils.valueToParam(supplier.getId());
    	params[2] = SQLUtils.valueToParam(goodsInDate);
    	params[3] = SQLUtils.valueToParam(calcTotal());
		
		// A number already posted is extended by updateGRN instead of being inserted a second
		// time.
		if(checkGrnExists())
		{
			updateGRN(connection);
		}
		else
		{
			CacheManager.executeCommand(
					connection,
					Strings.formatString("GoodsRecievedNote.Insert", params));
			
			int lineNum = 0;
			
			for(GoodsRecievedLineItem gri : items)
			{
				gri.setReference(grnNumber);
				gri.setLineNo(lineNum++);
				gri.write(connection);

				// Now the price in the stock item needs to be updated.
				gri.getStockItem().setPrice(gri.getPrice() / gri.getQuantity());
				gri.getStockItem().write(connection);
			}
		}
		
    	// Pending copies are dropped after posting, so the pending tables no longer hold this
    	// number.
    	CacheManager.executeCommand(
				connection,
				Strings.formatString("PendingGoodsRecievedNote.Delete", params));
		
    	CacheManager.executeCommand(
    			connection,        			
    			Strings.formatString("PendingGRNItems.Delete", params));
	}
	
	/**
	 * Adds this note's lines to a note already posted under the same number. The stored total is
	 * raised by calcTotal(): an existing 300 plus new lines worth 50 gives 350. New lines continue
	 * from the highest stored line number.
	 */
	private void updateGRN(Connection connection) throws IOException
	{
		Object value = CacheManager.executeScalar(
				connection,
				Strings.formatString("GoodsRecievedNote.GetExisitingTotal",
						SQLUtils.valueToParam(grnNumber)));

		// A null total from the query counts as 0.
		double existingTotal = 0;
		
		if(value != null)
		{
			existingTotal = SQLUtils.fieldToDouble(value);
		}
		
    	Object[] params = new Object[4];
    	params[0] = SQLUtils.valueToParam(grnNumber);
    	params[1] = SQLUtils.valueToParam(supplier.getId());
    	params[2] = SQLUtils.valueToParam(goodsInDate);
    	params[3] = SQLUtils.valueToParam(calcTotal() + existingTotal);
    	
		CacheManager.executeCommand(
				connection,
				Strings.formatString("GoodsRecievedNote.Update", params));
		
		value = CacheManager.executeScalar(
				connection,
				Strings.formatString("GoodsRecievedNote.GetLastLineNo", params));
		
		// With a stored last line number of 4, the new lines are numbered 5, 6 and so on.
		int lineNum = -1;
		
		if(value != null)
		{
			lineNum = SQLUtils.fieldToInt(value) + 1;
		}
		
		for(GoodsRecievedLineItem gri : items)
		{
			gri.setReference(grnNumber);
			gri.setLineNo(lineNum++);
			gri.write(connection);

			// Now the price in the stock item needs to be updated.
			gri.getStockItem().setPrice(gri.getPrice() / gri.getQuantity());
			gri.getStockItem().write(connection);
		}
		
    	CacheManager.executeCommand(
				connection,
				Strings.formatString("PendingGoodsRecievedNote.Delete", params));
		
    	CacheManager.executeCommand(
    			connection,        			
    			Strings.formatString("PendingGRNItems.Delete", params));
	}
	
	/**
	 * True when GOODS_IN_NOTE already has a row whose GRNNUMBER equals grnNumber; write uses this
	 * to choose between insert and update.
	 */
	public boolean checkGrnExists() throws ValidationException, IOException 
	{
		if(CacheManager.exists(
				"GOODS_IN_NOTE", 
				"GRNNUMBER",
				SQLUtils.valueToParam(grnNumber)))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sums getPrice() over every line, so each price is a line total rather than a unit price;
	 * null items give 0.
	 */
	private double calcTotal()
	{
		double total = 0;
		
		if(items != null)
		{
			for(GoodsRecievedLineItem gri : items)
			{
				total += gri.getPrice();
			}
		}
		
		return total;
	}

	public int getItemCount()
	{
		return items == null ? 0 : items.size();
	}
	
	public void removeItem(GoodsRecievedLineItem item)
	{
		items.remove(item);
	}
	
	/**
	 * Creates the list lazily on first use.
	 */
	public void addItem(GoodsRecievedLineItem item)
	{
		if(items == null)
		{
			items = new Vector<GoodsRecievedLineItem>(1);
		}
		items.add(item);
	}
	
	public GoodsRecievedLineItem getItem(int index)
	{
		return items.get(index);
	}
			
	/**
	 * Validates the goodsreceived note
	 * @param checkForTotal attribute to check the total between the goods
	 * entered and the goods total.
	 * @return ValidationResult of the validation
	 */
	public ValidationResult validate(boolean checkForTotal)
	{	
		// Errors are attached either to the offending line or to a field key, so the caller can
		// mark each field; nothing is thrown.
		EntityValidationSupport support = new EntityValidationSupport(this,
				"goodsRecievedNote");
		
		// BigDecimal keeps the running sum of prices exact until it is converted for the total
		// check.
		BigDecimal total = new BigDecimal(0);
		
		for(int i=0; i < this.getItemCount(); i++)
		{
			GoodsRecievedLineItem line = this.getItem(i);
			
			// While we loop through the items, count the total.
			total = total.add(BigDecimal.valueOf(line.getPrice()));
			
			if(line.productName == null)
			{
				support.addError(line, "goods", "No Goods name");
			}
			
			// This check runs even when productName is null, so a line without a name can collect
			// both goods errors.
			if(!CacheManager.exists("MED007", 
			        "NAME", 
			        za.co.galdafen.utils.SQLUtils.valueToParam(line.productName)))
			{
				support.addError(line, "goods", "Goods do not exist.");
			}
			
			// A missing stock item is treated like a missing medicine and reported as an unknown
			// variant.
			Medicine m =  line.stockItem == null ? null : line.stockItem.getMedicine();
			
			if(m == null)
			{
				support.addError(line, "variant", "Variant does not exist.");
			}
			
			// Zero counts as invalid as well as negative values.
			if(line.packQuantity <= 0)
			{
				support.addError(line, "packqty", "The Pack Qty must be a positive value. \n Use Adjust Stock Levels if you need to reduce the number of Packs / Qty");
			}
			
			// The expiry checks form one chain, so each line gets at most one expiry message:
			// missing, before 1900, already expired (a warning rather than an error), or after
			// 3000.
			if(line.expiryDate == null)
			{
				support.addError(line, "expiry", "No expiry date has been entered");
			}
			else if(line.expiryDate.before(new GregorianCalendar(1900, 0, 1)
					.getTime()))
			{
				if(m != null)
				{
					support.addError(line, "expiry", 
						m.getFullName() + 
						" has an expiry date before the year 1900");
			    }
				else
				{
					support.addError(line, "expiry", 
							"Stock Item has an expiry date before the year 1900");						
				}
			}
			else if(line.expiryDate.before(new java.util.Date()))
			{
				if(m != null)
				{
					support.addWarning(line, "expiry", 
						m.getFullName() + " is already past it's expiry date");
				}
				else
				{
					support.addWarning(line, "expiry", 
						"Stock item is already past it's expiry date");								
				}
			}
			else if(line.expiryDate.after(
					new GregorianCalendar(3000, 0, 1).getTime()))
			{
			    if(m != null)
			    {
			    	support.addError(line, "expiry", 
				 		m.getFullName() + " has an expiry date after the year 3000");
			    }
			    else
			    {
			    	support.addError(line, "expiry", 
					 	"Stock Item has an expiry date after the year 3000");			    	
			    }
			}
			
		}
		
		// Loop ends. now we check some stuff.
		
		if(this.getItemCount() < 1)
		{
			support.addError("goodsrecievednote", "No goods have been entered");
		}
		
		if(supplier == null)
		{
			support.addError("supplier", "Please enter the supplier");
		}

		
		// The summed prices are passed through Utils.doubleToDecimalString and parsed back, then
		// compared exactly with grnAmount, so both sides are compared in that formatted form; any
		// difference is an error.
		if(checkForTotal)
		{
			// Now we check if the G.R.N. Total equals the total of the goods
			// received.
			String totalStr = Utils.doubleToDecimalString(
					new Double(total.toString()).doubleValue());
			
			// Because of the weird way its converted we have to check the 
			// double values, <sigh>...
			if(new Double(totalStr).doubleValue() != grnAmount)
			{
				support.addError("checktotal", "The total value of the goods " 
						+ "entered does not equal the G.R.N. Total.\n" + 
						"Please check the G.R.N. Total and the prices.");
			}
		}

		// The date must lie between 1 January 2000 and now; an earlier date is treated as a
		// mistyped two-digit year.
		if(goodsInDate == null)
		{
			support.addError("date", "Please enter the GRN Date");
		}
		else if(goodsInDate.after(new java.util.Date()))
		{
			support.addError("date", "Please enter a date that is not in the Future");
		}
		else if(goodsInDate.before(
				new GregorianCalendar(2000, 0, 1).getTime()))
		{
			support.addError("date", "Please type the full year (4 digits). All dates must be after 01/01/2000");
		}
		
		// An empty number is rejected as well as null, since the number keys both the pending and
		// the posted rows.
		if(grnNumber == null || grnNumber.length() < 1)
		{
			support.addError("receiptno", "Please enter the number from the G.R.N. or a unique reference.");
		}
		
		return support.getResult();
	}
}
