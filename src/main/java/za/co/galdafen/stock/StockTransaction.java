package za.co.galdafen.stock;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.ui.StockControlNotification;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Class representing a stock transaction.
 * <p>
 * Negative quantities can be used to reduce the quantity in stock.
 */
public class StockTransaction {

	/**
	 * Default Logger for this class
	 */
	private static final Logger LOG = Logger.getLogger( StockTransaction.class.getName() );

	/**
	 * Transaction type adjustment.
	 */
	public static final int TYPE_ADJUSTMENT = 0;
	/**
	 * Transaction type stock received.
	 */
	public static final int TYPE_GOODS_RECEIVED = 1;
	/**
	 * Transaction type stock sold.
	 */
	public static final int TYPE_GOODS_SOLD = 2;
	/**
	 * Transaction type stock take.
	 */
	public static final int TYPE_STOCKTAKE = 3;
	/**
	 * Transaction type stock sale reversal.
	 */
	public static final int TYPE_REVERSAL = 4;
	/**
	 * Transaction type stock transfer between locations.
	 */
	public static final int TYPE_GOODS_TRANSFER = 5;

	/**
	 * Database key of the transaction; it stays 0 for new transactions and is set only when read
	 * back by readFromArray.
	 */
	private long stockTranId;
	/**
	 * The stock item cache the stock code is used to read the stock item if null
	 */
	protected StockItem stockItem;

	private String stockCode;
	/**
	 * Only used to show product name if stockItem is not available.
	 */
	protected String productName;
	private int type;
	protected double packQuantity;
	/**
	 * NaN marks "not set". getBalance and write treat a NaN quantity as 0, and recalculate
	 * overwrites it whenever packs are known.
	 */
	private double quantity = Double.NaN;
	/**
	 * Packs and loose start as NaN. Setting either one forces the other from NaN to 0, so
	 * recalculate can add them without producing NaN.
	 */
	private double packs = Double.NaN;
	private double loose = Double.NaN;
	private double price;
	private double minStockLevel = Double.NaN;
	private double maxStockLevel = Double.NaN;
	/**
	 * The adjustment stays NaN unless set, and getBalance adds it as it is. An unset adjustment
	 * therefore yields a NaN balance.
	 */
	private double adjustment = Double.NaN;
	private String reference;
	private int lineNo;
	private String batchNumber;
	protected Date expiryDate;
	/**
	 * A negative reasonId means "no reason". getReasonDescription returns null for it without
	 * querying.
	 */
	private int reasonId = Integer.MIN_VALUE;

	private String reasonDesc;

	/**
	 * Create a stock transaction with the specified transaction type.
	 *
	 * @param type The transaction type
	 */
	public StockTransaction( int type ){
		this.type = type;
	}

	/**
	 * Create a stock transaction.
	 */
	private StockTransaction(){
	}

	/**
	 * Get the name of the product if available.
	 * <p>
	 * If the stock item is set, return the name of the medicine associated with it if the product name has not been
	 * explicitly set. Returns the product name otherwise.
	 *
	 * @return The name of the product
	 */
	public String getProductName(){
		// The medicine name is cached into productName on first use. After that, changing the
		// stock item does not change the name returned.
		if( productName == null && getStockItem() != null && getStockItem().getMedicine() != null ){
			productName = getStockItem().getMedicine().getName();
		}
		return productName;
	}

	/**
	 * Set the name of the product if available.
	 *
	 * @param productName The name of the product
	 */
	public void setProductName( String productName ){
		this.productName = productName;
	}

	/**
	 * Get the variant of the stock item iff available.
	 * <p>
	 * Variant may be <code>null</code> but will always return <code>null</code> if stock item is not set.
	 *
	 * @return The variant
	 */
	public String getVariantName(){
		if( stockItem != null && stockItem.getMedicine() != null ){
			return stockItem.getMedicine().getVariant();
		}
		return null;
	}

	/**
	 * Get the batch number for this line.
	 *
	 * @return The batch number
	 */
	public String getBatchNumber(){
		return batchNumber;
	}

	/**
	 * Set the batch number for this item.
	 *
	 * @param batchNumber The batch number
	 */
	public void setBatchNumber( String batchNumber ){
		this.batchNumber = batchNumber;
	}

	/**
	 * Get the expiry date of the batch.
	 *
	 * @return The expiry date
	 */
	public Date getExpiryDate(){
		// A copy is returned so callers cannot change the stored expiry date.
		return Utils.cloneDate( expiryDate );
	}

	/**
	 * Set the expiry date of the batch.
	 *
	 * @param date The expiry date
	 */
	public void setExpiryDate( Date date ){
		expiryDate = date == null ? null : (Date)date.clone();
	}

	/**
	 * The line number is written with the row and read back by readFromArray.
	 */
	void setLineNo( int lineNo ){
		this.lineNo = lineNo;
	}

	/**
	 * Get the maximum stocking level for the item.
	 *
	 * @return The maxStockLevel.
	 */
	public double getMaxStockLevel(){
		return maxStockLevel;
	}

	/**
	 * Set the maximum stocking level for the item.
	 *
	 * @param maxStockLevel The maxStockLevel to set.
	 */
	public void setMaxStockLevel( double maxStockLevel ){
		this.maxStockLevel = maxStockLevel;
	}

	/**
	 * Get the minimum stocking level for the item.
	 *
	 * @return The minStockLevel.
	 */
	public double getMinStockLevel(){
		return minStockLevel;
	}

	/**
	 * Set the minimum stocking level for the item.
	 *
	 * @param minStockLevel The minStockLevel to set.
	 */
	public void setMinStockLevel( double minStockLevel ){
		this.minStockLevel = minStockLevel;
	}

	/**
	 * Get the quantity that goes into a pack.
	 *
	 * @return The pack quantity
	 */
	public double getPackQuantity(){
		return packQuantity;
	}

	/**
	 * Set the quantity that goes into a pack.
	 *
	 * @param packQuantity The pack quantity to set
	 */
	public void setPackQuantity( double packQuantity ){
		this.packQuantity = packQuantity;
	}

	/**
	 * Get the price per unit.
	 *
	 * @return The price per unit.
	 */
	public double getPrice(){
		return price;
	}

	/**
	 * Set the price per unit.
	 *
	 * @param price The price per unit.
	 */
	public void setPrice( double price ){
		this.price = price;
	}

	/**
	 * Get the quantity for this item.
	 *
	 * @return The quantity
	 */
	public double getQuantity(){
		return quantity;
	}

	/**
	 * Set the quantity for this item.
	 * <p>
	 * Quantity is always the quantity that is added to the quantity on hand of the product. Negative values are used
	 * to reduce the quantity on hand.
	 *
	 * @param quantity The quantity
	 */
	public void setQuantity( double quantity ){
		this.quantity = quantity;
	}

	/**
	 * Get the adjustment amount.
	 *
	 * @return The adjustment value
	 */
	public double getAdjustment(){
		return adjustment;
	}

	/**
	 * Set the adjustment amount.
	 *
	 * @param adjustment The adjustment value
	 */
	public void setAdjustment( double adjustment ){
		this.adjustment = adjustment;
	}

	/**
	 * Get the balance resulting from this transaction.
	 *
	 * @return The balance
	 */
	public double getBalance(){
		// This has a side effect: a NaN quantity is stored as 0 here, not just treated as 0 for
		// this call.
		if( Double.isNaN( quantity ) ){
			quantity = 0;
		}
		// Example: quantity -3 with adjustment 5 gives a balance of 2. An adjustment left at NaN
		// makes the result NaN.
		return quantity + adjustment;
	}

	/**
	 * Get the reference of this transaction.
	 * <p>
	 * The reference is used to link the transaction to another document e.g. a delivery note.
	 *
	 * @return The reference
	 */
	public String getReference(){
		return reference;
	}

	/**
	 * Set the reference for this transaction.
	 * <p>
	 * This is used to link the transaction to another document e.g. a delivery note.
	 *
	 * @param reference The reference to set
	 */
	public void setReference( String reference ){
		this.reference = reference;
	}

	/**
	 * Get the stock item.
	 *
	 * @return The stock item
	 */
	public StockItem getStockItem(){
		// The item is loaded lazily from stockCode and cached. If no StockItem exists, a new
		// unsaved one is built from the Medicine with the same code.
		if( stockItem == null && stockCode != null ){
			try{
				stockItem = StockItem.getStockItem( stockCode );
				if( stockItem == null ){
					Medicine medicine = Medicine.getMedicine( stockCode );
					if( medicine != null ){
						stockItem = new StockItem( medicine );
					} else{
						LOG.warning( "Failed to find medicine for stock item " + stockCode );
					}
				}
			} catch( CacheException e ){
				LogUtils.logException( LOG, e );
			}
		}
		return stockItem;
	}

	public void setStockItem( StockItem stockItem ){
		this.stockItem = stockItem;
	}

	/**
	 * Get the transaction type for this transaction.
	 *
	 * @return The transaction type
	 */
	public int getType(){
		return type;
	}

	/**
	 * Get the reason line id.
	 *
	 * @return The reason id.
	 */
	public int getReasonId(){
		return reasonId;
	}

	/**
	 * Set the reason line id.
	 *
	 * @param reasonId The reason id.
	 */
	public void setReasonId( int reasonId ){
		this.reasonId = reasonId;
		// The cached description belongs to the old id, so it is cleared to force a fresh lookup.
		this.reasonDesc = null;
	}

	/**
	 * Get the description of the reason.
	 *
	 * @return The reason description.
	 */
	public String getReasonDescription(){
		if( reasonId < 0 ){
			return null;
		}
		// A failed lookup leaves reasonDesc null, so the query is tried again on the next call.
		if( reasonDesc == null ){
			String cmd = Strings.formatString( "StockTransaction.GetReasonDesc", SQLUtils.valueToParam( reasonId ) );
			try{
				reasonDesc = (String)CacheManager.executeScalar( cmd );
			} catch( CacheException e ){
				Logger.getLogger( this.getClass().getName() ).severe( e.getMessage() );
				LogUtils.logException( e );
			}
		}
		return reasonDesc;
	}

	/**
	 * Write the stock transaction to the database.
	 *
	 * @param connection the connection to the database.
	 *
	 * @throws java.io.IOException if the transaction could not be written
	 */
	public void write( Connection connection ) throws IOException{
		// The stock item must resolve to non-null here, because its code is read directly. A NaN
		// quantity is written as 0. The date, practice and user are taken at write time, not from
		// the transaction.
		String cmd = Strings.formatString(
			"StockTransaction.Insert",
			SQLUtils.valueToParam( stockTranId ),
			SQLUtils.valueToParam( getStockItem().getStockCode() ),
			SQLUtils.valueToParam( type ),
			SQLUtils.valueToParam( packQuantity ),
			SQLUtils.valueToParam( Double.isNaN( quantity ) ? 0 : quantity ),
			SQLUtils.valueToParam( price ),
			SQLUtils.valueToParam( minStockLevel ),
			SQLUtils.valueToParam( maxStockLevel ),
			SQLUtils.valueToParam( batchNumber ),
			SQLUtils.valueToParam( expiryDate ),
			SQLUtils.valueToParam( reference ),
			SQLUtils.valueToParam( lineNo ),
			SQLUtils.valueToParam( new Date() ),
			SQLUtils.valueToParam( Practice.getInstance().getId() ),
			SQLUtils.valueToParam( User.getCurrentUser().getId() ),
			SQLUtils.valueToParam( reasonId ) );
		CacheManager.executeCommand( connection, cmd );
	}

	/**
	 * Reverse the transactions for the given bill.
	 *
	 * @param connection The connection to use
	 * @param bill       The bill to reverse
	 *
	 * @return always false
	 *
	 * @throws java.io.IOException if there was a problem reversing transactions
	 */
	public static boolean reverseTransactionsForBill( Connection connection, Bill bill ) throws IOException{
		// Nothing ever sets this flag, so the method returns false even when reversals were
		// written.
		boolean reversed = false;
		StockTransaction[] trans = getTransactionsForBill( bill );
		for( int i = 0; i < trans.length; i++ ){
			//reverse the stock transaction
			trans[i].createReverseTransaction( connection );
		}
		return reversed;
	}

	/**
	 * Create a transaction which reverses the effect of this transaction.
	 *
	 * @param connection The connection to use
	 *
	 * @throws java.io.IOException if there was a problem reversing the transaction
	 */
	private void createReverseTransaction( Connection connection ) throws IOException{
		// The reversal negates the quantity and keeps the unit price, so its value cancels the
		// sold row. Only the item, code and batch are carried over; reference, expiry and reason are
		// left unset.
		StockTransaction rev = new StockTransaction( TYPE_REVERSAL );
		rev.stockItem = stockItem;
		rev.stockCode = stockCode;
		rev.quantity = -quantity;
		rev.price = price;
		rev.batchNumber = batchNumber;
		rev.write( connection );
	}

	/**
	 * Get the transactions relating all stock sold via the given bill.
	 * <p />
	 * These transactions can then be reversed if required.
	 *
	 * @param bill The bill to get transactions for
	 *
	 * @return The array of transactions
	 *
	 * @throws CacheException if there was a problem reading the transactions
	 * @see #reverseTransactionsForBill(java.sql.Connection,za.co.galdafen.billing.Bill)
	 */
	@SuppressWarnings({ "ImplicitNumericConversion" })
	private static StockTransaction[] getTransactionsForBill( Bill bill ) throws CacheException{
		// The bill number is passed through valueToParam twice. createTransactionForMedicine
		// stores the reference already run through valueToParam once, so this must match how that
		// reference was saved.
		Object[][] batches = CacheManager.executeQuery(
			Strings.formatString(
				"StockTransaction.GetForReference",
				SQLUtils.valueToParam( TYPE_GOODS_SOLD ),
				SQLUtils.valueToParam( SQLUtils.valueToParam( bill.getBillNumber() ) ) ) );
		// Each row becomes a transaction with only its stock code set. The stock item is resolved
		// lazily when the reversal is written.
		StockTransaction[] results = new StockTransaction[batches.length];
		for( int i = 0; i < results.length; i++ ){
			results[i] = new StockTransaction();
			results[i].readFromArray( batches[i] );
		}
		return results;
	}

	/**
	 * Read the stock transaction details from the data array.
	 * <p>
	 * The stock item itself is not read; only its stock code.
	 *
	 * @param data The array of field data.
	 */
	void readFromArray( Object[] data ){
		// The column order must match the result set of the GetForReference query and the field
		// list in the comment below.
		int idx = 0;
		//StockTranId, StockCode, Type, PackQuantity, Quantity, Price, MinStockLevel, MaxStockLevel, BatchNumber, ExpiryDate, Reference, LineNo, DateAdded, PracticeId, StaffId, Reason
		stockTranId = SQLUtils.fieldToLong( data[idx++] );
		stockCode = SQLUtils.fieldToString( data[idx++] );
		type = SQLUtils.fieldToInt( data[idx++] );
		packQuantity = SQLUtils.fieldToDouble( data[idx++] );
		quantity = SQLUtils.fieldToDouble( data[idx++] );
		price = SQLUtils.fieldToDouble( data[idx++] );
		minStockLevel = SQLUtils.nullableFieldToDouble( data[idx++] );
		maxStockLevel = SQLUtils.nullableFieldToDouble( data[idx++] );
		batchNumber = SQLUtils.fieldToString( data[idx++] );
		expiryDate = SQLUtils.fieldToDate( data[idx++] );
		reference = SQLUtils.fieldToString( data[idx++] );
		lineNo = SQLUtils.fieldToInt( data[idx++] );
		idx++; //dateAdded is ignored
		idx++; //practiceId is ignored
		idx++; //staffId is ignored
		reasonId = SQLUtils.fieldToInt( data[idx++] );
	}

	/**
	 * Script items and material items are all recorded as sales with negated quantities, so stock
	 * is reduced. Both the chronic and the acute script are processed when present.
	 */
	public static void createTransactionsForBill( Connection connection, Bill bill ) throws IOException{
		List<StockTransaction> trans = new ArrayList<StockTransaction>();
		ScriptBillItem bi = bill.getChronicScriptItem();
		if( bi != null ){
			createTransactionsFromScript( connection, bill, trans, bi.getScript() );
		}
		bi = bill.getAcuteScriptItem();
		if( bi != null ){
			createTransactionsFromScript( connection, bill, trans, bi.getScript() );
		}
		MaterialBillItem[] mbis = bill.getMaterialBillItems();
		if( mbis != null ){
			for( int i = 0; i < mbis.length; i++ ){
				createTransactionForMedicine( connection, bill, trans, mbis[i].getMaterial(), -mbis[i].getQuantity(), mbis[i].getPrice() );
			}
		}
		// Notifications are checked against the quantity on hand before each row is written. The
		// stock-out check takes precedence over the minimum-level check.
		for( StockTransaction transaction : trans ){
			//update the stock control
			double qtyOnHand = transaction.getStockItem().getQuantityOnHand();
			// Values are rounded to 3 decimals so that floating residue such as 1e-15 does not
			// miss the zero or minimum threshold.
			double minStockLevel = Utils.roundValue( transaction.getStockItem().getMinStockLevel(), 3 );
			double qtyAfter = Utils.roundValue( qtyOnHand + transaction.getQuantity(), 3 );
			// Each notification fires only on the crossing itself. Example: on hand 2, minimum 5
			// does not fire because stock was already below the minimum; on hand 6, sell 2,
			// minimum 5 fires type 1.
			if( qtyOnHand > 0 && qtyAfter <= 0 ){
				//create stock out notification
				StockControlNotification.create( 0, transaction.getStockItem() ).write( connection );
			} else if( minStockLevel > 0 && qtyOnHand > minStockLevel && qtyAfter <= minStockLevel ){
				//create minimum stock level reached notification
				StockControlNotification.create( 1, transaction.getStockItem() ).write( connection );
			}
			transaction.write( connection );
		}
	}

	private static void createTransactionsFromScript( Connection connection, Bill bill, List<StockTransaction> trans, Script script ) throws CacheException{
		int itemCount = script.getItemCount();
		for( int i = 0; i < itemCount; i++ ){
			ScriptItem si = script.getItem( i );
			createTransactionForMedicine( connection, bill, trans, si.getMedicine(), -si.getQuantity(), si.getPrice() );
		}
	}

	/**
	 * Missing stock items are created and written right away, before any transaction row. This
	 * means a sale also registers the product for stock control.
	 */
	private static void createTransactionForMedicine( Connection connection, Bill bill, List<StockTransaction> trans, Medicine medicine, double quantity, double price ) throws CacheException{
		StockTransaction trn = new StockTransaction( StockTransaction.TYPE_GOODS_SOLD );
		StockItem si = StockItem.getStockItem( medicine.getCode() );
		if( si == null ){
			si = new StockItem( medicine );
			si.write( connection );
		}
		trn.setStockItem( si );
		// The reference is stored in its SQL-parameter form; getTransactionsForBill depends on
		// this exact form to find the rows.
		trn.setReference( SQLUtils.valueToParam( bill.getBillNumber() ) );
		trn.setQuantity( quantity );
		trn.setPrice( price );
		trans.add( trn );
	}

	/**
	 * Get a description of the given transaction type.
	 *
	 * @param type The type to describe
	 *
	 * @return The description of the given type
	 */
	@SuppressWarnings({ "MagicNumber" })
	public static String getTypeDescription( int type ){
		String desc;
		switch( type ){
		case TYPE_ADJUSTMENT:
			desc = "Adjustment";
			break;
		case TYPE_GOODS_RECEIVED:
			desc = "Received";
			break;
		case TYPE_GOODS_SOLD:
			desc = "Sold";
			break;
		case TYPE_STOCKTAKE:
			desc = "Stock Take";
			break;
		case TYPE_REVERSAL:
			desc = "Sale Reversed";
			break;
		case TYPE_GOODS_TRANSFER:
			desc = "Transfer";
			break;
		default:
			desc = "Unspecified";
		}
		return desc;
	}

	public double getPacks(){
		return packs;
	}

	public double getLoose(){
		return loose;
	}

	public void setPacks( double packs ){
		this.packs = packs;
		// Once packs is set, an unset loose count becomes 0 so the quantity is packs times the
		// pack size.
		if( !Double.isNaN( packs ) && Double.isNaN( this.loose ) ){
			this.loose = 0;
		}
		recalculate();
	}

	private void recalculate(){
		// The quantity is recomputed only when packs is set and the medicine is known. Example: 2
		// packs of 30 plus 5 loose gives a quantity of 65.
		if( !Double.isNaN( packs ) && getStockItem() != null && getStockItem().getMedicine() != null ){
			double qty = packs * getStockItem().getMedicine().getDispensingPackSize();
			quantity = Double.isNaN( loose ) ? qty : loose + qty;
		}
	}

	public void setLoose( double loose ){
		this.loose = loose;
		// Once loose is set, an unset pack count becomes 0 so recalculate can still derive the
		// quantity.
		if( !Double.isNaN( loose ) && Double.isNaN( this.packs ) ){
			this.packs = 0;
		}
		recalculate();
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits( adjustment );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		result = prime * result + (batchNumber == null ? 0 : batchNumber.hashCode());
		result = prime * result + (expiryDate == null ? 0 : expiryDate.hashCode());
		result = prime * result + lineNo;
		temp = Double.doubleToLongBits( loose );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		temp = Double.doubleToLongBits( maxStockLevel );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		temp = Double.doubleToLongBits( minStockLevel );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		temp = Double.doubleToLongBits( packQuantity );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		temp = Double.doubleToLongBits( packs );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		temp = Double.doubleToLongBits( price );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		result = prime * result + (productName == null ? 0 : productName.hashCode());
		temp = Double.doubleToLongBits( quantity );
		result = prime * result + (int)( temp ^ (temp >>> 32) );
		result = prime * result + (reasonDesc == null ? 0 : reasonDesc.hashCode());
		result = prime * result + reasonId;
		result = prime * result + (reference == null ? 0 : reference.hashCode());
		result = prime * result + (stockCode == null ? 0 : stockCode.hashCode());
		result = prime * result + (stockItem == null ? 0 : stockItem.hashCode());
		result = prime * result + (int)( stockTranId ^ (stockTranId >>> 32) );
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals( Object obj ){
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		StockTransaction other = (StockTransaction)obj;
		// Doubles are compared by their bits, so two NaN fields count as equal here, and 0.0
		// differs from -0.0.
		if( Double.doubleToLongBits( adjustment ) != Double.doubleToLongBits( other.adjustment ) )
			return false;
		if( batchNumber == null ){
			if( other.batchNumber != null )
				return false;
		} else if( !batchNumber.equals( other.batchNumber ) )
			return false;
		if( expiryDate == null ){
			if( other.expiryDate != null )
				return false;
		} else if( !expiryDate.equals( other.expiryDate ) )
			return false;
		if( lineNo != other.lineNo )
			return false;
		if( Double.doubleToLongBits( loose ) != Double.doubleToLongBits( other.loose ) )
			return false;
		if( Double.doubleToLongBits( maxStockLevel ) != Double.doubleToLongBits( other.maxStockLevel ) )
			return false;
		if( Double.doubleToLongBits( minStockLevel ) != Double.doubleToLongBits( other.minStockLevel ) )
			return false;
		if( Double.doubleToLongBits( packQuantity ) != Double.doubleToLongBits( other.packQuantity ) )
			return false;
		if( Double.doubleToLongBits( packs ) != Double.doubleToLongBits( other.packs ) )
			return false;
		if( Double.doubleToLongBits( price ) != Double.doubleToLongBits( other.price ) )
			return false;
		if( productName == null ){
			if( other.productName != null )
				return false;
		} else if( !productName.equals( other.productName ) )
			return false;
		if( Double.doubleToLongBits( quantity ) != Double.doubleToLongBits( other.quantity ) )
			return false;
		if( reasonDesc == null ){
			if( other.reasonDesc != null )
				return false;
		} else if( !reasonDesc.equals( other.reasonDesc ) )
			return false;
		if( reasonId != other.reasonId )
			return false;
		if( reference == null ){
			if( other.reference != null )
				return false;
		} else if( !reference.equals( other.reference ) )
			return false;
		if( stockCode == null ){
			if( other.stockCode != null )
				return false;
		} else if( !stockCode.equals( other.stockCode ) )
			return false;
		if( stockItem == null ){
			if( other.stockItem != null )
				return false;
		} else if( !stockItem.equals( other.stockItem ) )
			return false;
		if( stockTranId != other.stockTranId )
			return false;
		if( type != other.type )
			return false;
		return true;
	}

}
