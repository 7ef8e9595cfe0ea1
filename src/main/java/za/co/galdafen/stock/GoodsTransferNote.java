/*
 * Holds a stock transfer note with a sequential number, supplier, date and line items, and posts
 * it as negative stock movements. getNextTransferNo() assigns the number after the highest stored
 * one, and validate() checks lines against stock on hand. write(connection) refuses a number
 * already on file before inserting the header and each line. Unlike goods-received notes, there is
 * no pending stage and no update path.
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
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.EntityValidationSupport;
import za.co.galdafen.utils.validation.ValidationException;

public class GoodsTransferNote 
{
	private long transferNo;
	private Supplier supplier;
	private Date transferDate;
	/**
	 * Set only from stored rows by readFromArray; write records calcTotal() instead.
	 */
	private double transferAmount;

	protected Vector<GoodsTransferLineItem> items;
	
	public void setTransferNumber(long s)
	{
		transferNo = s;
	}
	
	public long getTransferNumber()
	{
		return transferNo;
	}
	
	public void setSupplier(Supplier s)
	{
		supplier = s;
	}
	
	public Supplier getSupplier()
	{
		return supplier;
	}
	
	public void setTransferDate(Date d)
	{
		transferDate = d == null ? null : (Date)d.clone();
	}
	
	public Date getTransferDate()
	{
		return Utils.cloneDate(transferDate);
	}
	
	public double getTransferAmount()
	{
		return transferAmount;
	}
	
	void readFromArray(Object[] resultSet)
	{
		int i = 0;
		transferNo = SQLUtils.fieldToLong(resultSet[i++]);
		supplier = Supplier.getSupplier(SQLUtils.fieldToLong(resultSet[i++]));
		transferDate = SQLUtils.fieldToDate(resultSet[i++]);
		transferAmount = SQLUtils.fieldToDouble(resultSet[i++]);
	}

	/**
	 * Inserts the header with the sum of line prices. It then numbers the lines from 0 and writes
	 * each one with negated quantity and pack quantity, so 10 becomes -10; the stock item price is
	 * the line price divided by that negated quantity. The signs are flipped in place on the
	 * items, so a second call would flip them back.
	 */
	public void write(Connection connection) throws ValidationException, IOException 
	{			
    	Object[] params = new Object[4];
    	params[0] = SQLUtils.valueToParam(transferNo);
    	params[1] = SQLUtils.valueToParam(supplier.getId());
    	params[2] = SQLUtils.valueToParam(transferDate);
    	params[3] = SQLUtils.valueToParam(calcTotal());
		
		// Throws ValidationException before anything is written if the number is taken.
		checkTransferExists();
		
		CacheManager.executeCommand(
				connection,
				Strings.formatString("TransferNote.Insert", params));
			
		int lineNum = 0;
		
		for(GoodsTransferLineItem gri : items)
		{
			// The numeric transfer number is stored as text in each line's reference.
			gri.setReference(transferNo+"");
			gri.setLineNo(lineNum++);
			
			gri.setQuantity(gri.getQuantity() * -1);
			gri.setPackQuantity(gri.getPackQuantity() * -1);
			gri.write(connection);

			// Now the price in the stock item needs to be updated.
			gri.getStockItem().setPrice(gri.getPrice() / gri.getQuantity());
			gri.getStockItem().write(connection);
		}
	}
	
	/**
	 * Raises an exception rather than returning a flag, so write stops on a duplicate TRANSFER_NO;
	 * the number is passed as a string.
	 */
	public void checkTransferExists() throws ValidationException, IOException 
	{
		if(CacheManager.exists(
				"TRANSFER_NOTE", 
				"TRANSFER_NO",
				SQLUtils.valueToParam(transferNo+"")))
		{
			throw new ValidationException("A Transfer with this number already exists on the system");
		}
	}
	
	private double calcTotal()
	{
		double total = 0;
		
		if(items != null)
		{
			for(GoodsTransferLineItem gri : items)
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
	
	public void removeItem(GoodsTransferLineItem item)
	{
		items.remove(item);
	}
	
	public void addItem(GoodsTransferLineItem item)
	{
		if(items == null)
		{
			items = new Vector<GoodsTransferLineItem>(1);
		}
		items.add(item);
	}
	
	public GoodsTransferLineItem getItem(int index)
	{
		return items.get(index);
	}
	
	/**
	 * Sets the number one past the highest stored transfer number, so 41 gives 42; a negative
	 * result is treated as 0, giving 1. On a query failure the error is logged and the number
	 * stays as it was.
	 */
	public void getNextTransferNo()
	{
		try
		{
			Object val = CacheManager.executeScalar(Strings.getString("TransferNote.getLast"));
			long id =  SQLUtils.fieldToLong(val);
			if (id<0)
			{
				id=0;
			}
			this.setTransferNumber(id+1);
		}
		catch (CacheException ce)
		{
			LogUtils.logException(ce);
		}
	}
			
	/**
	 * Validates the goodstransfer note
	 * @return ValidationResult of the validation
	 */
	public ValidationResult validate()
	{	
		// Applies the same per-line goods, variant and positive-pack checks as goods received,
		// without expiry checks, plus a stock-on-hand check.
		EntityValidationSupport support = new EntityValidationSupport(this,
				"goodsTransferNote");
		
		BigDecimal total = new BigDecimal(0);
		
		for(int i=0; i < this.getItemCount(); i++)
		{
			GoodsTransferLineItem line = this.getItem(i);
			
			// While we loop through the items, count the total.
			total = total.add(BigDecimal.valueOf(line.getPrice()));
			
			if(line.productName == null)
			{
				support.addError(line, "goods", "No Goods name");
			}
			
			if(!CacheManager.exists("MED007", 
			        "NAME", 
			        za.co.galdafen.utils.SQLUtils.valueToParam(line.productName)))
			{
				support.addError(line, "goods", "Goods do not exist.");
			}
			
			Medicine m =  line.stockItem == null ? null : line.stockItem.getMedicine();
			
			if(m == null)
			{
				support.addError(line, "variant", "Variant does not exist.");
			}
			
			if(line.packQuantity <= 0)
			{
				support.addError(line, "packqty", "The Pack Qty must be a positive value. \n Use Adjust Stock Levels if you need to reduce the number of Packs / Qty");
			}
			
			// A pack quantity above the stock item's quantity on hand is an error, for example 5
			// against 3; equal amounts pass. The check is skipped when there is no stock item,
			// which the variant check already reports.
			if (line.getStockItem()!=null && line.packQuantity>line.getStockItem().getQuantityOnHand())
			{
				support.addError(line, "packqty", "Cannot transfer this quantity there is not enough Stock.");
			}
		}
		
		// Loop ends. now we check some stuff.
		
		if(this.getItemCount() < 1)
		{
			support.addError("goodstransfernote", "No goods have been entered");
		}
		
		if(supplier == null)
		{
			support.addError("supplier", "Please enter the supplier");
		}

		// The transfer date must lie between 1 January 2000 and now.
		if(transferDate == null)
		{
			support.addError("date", "Please enter the Transfer Date");
		}
		else if(transferDate.after(new java.util.Date()))
		{
			support.addError("date", "Please enter a date that is not in the Future");
		}
		else if(transferDate.before(
				new GregorianCalendar(2000, 0, 1).getTime()))
		{
			support.addError("date", "Please type the full year (4 digits). All dates must be after 01/01/2000");
		}
		
		return support.getResult();
	}
}
