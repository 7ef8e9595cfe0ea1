package za.co.galdafen.billing;

import java.io.IOException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Fee Subitem on a fee bill item
 */
public class FeeSubItem implements BillSubItem {

	/**
	 * Set price overriding the admin fee amount. NaN means no override was set, so the fee's own
	 * amount applies.
	 */
	protected FeeBillItem parent;
	private UserAdminFee fee;
	private double price = Double.NaN;
	
	/**
	 * Creates a new Fee Sub Item for the Admin Fee
	 * @param parent
	 * @param fee
	 */
	public FeeSubItem(FeeBillItem parent, UserAdminFee fee) {
		this.parent = parent;
		this.fee = fee;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillSubItem#getCode()
	 */
	@Override
	public String getCode() {
		return fee.getCode();
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillSubItem#getDescription()
	 */
	@Override
	public String getDescription() {
		return fee.getDescription();
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillSubItem#getPrice()
	 */
	@Override
	public double getPrice() {
		// With no override, the price follows the fee's current amount instead of a stored copy.
		return Double.isNaN(price) ? fee.getAmount() : price;
	}
	
	/* (non-Javadoc)
	 * @see za.co.galdafen.billing.BillSubItem#getQuantity()
	 */
	@Override
	public double getQuantity() {
		return 1;
	}
	
	/**
	 * The copy shares the parent and fee objects and keeps the override, including NaN, so an
	 * unset price stays unset.
	 */
	protected FeeSubItem copy() {
		FeeSubItem temp = new FeeSubItem(this.parent, this.fee);
		temp.price = this.price;
		
		return temp;
	}
	
	/**
	 * Inserts this sub item at the given position of the parent item
	 * @param order
	 * @throws CacheException
	 */
	protected void write(int order) throws CacheException {
		// The parameters follow the FeeSubItem.Insert statement: bill number, parent item number,
		// position, code, price, VAT on that price, and fee reduction. VAT and reduction are
		// worked out from the current price when the row is written.
		CacheManager.executeCommand(Strings.formatString("FeeSubItem.Insert",
				SQLUtils.valueToParam(this.parent.getBill().getBillNumber()),
				SQLUtils.valueToParam(this.parent.getItemNo()),
				SQLUtils.valueToParam(order),
				SQLUtils.valueToParam(this.getCode()),
				SQLUtils.valueToParam(this.getPrice()),
				SQLUtils.valueToParam(Practice.getInstance().getVat(this.getPrice())),
				SQLUtils.valueToParam(this.getFeeReduction())));
	}
	
	/**
	 * Column 3 holds the fee code and column 4 the stored price. A null price is read as 0, which
	 * counts as an override and not as unset.
	 */
	void readFromArray(Object[] fields) {
		this.price = SQLUtils.fieldToDouble(fields[4]);
		// If the fee lookup fails, the error is only logged and the previous fee is kept.
		try {
			this.fee = UserAdminFee.getUserAdminFee(SQLUtils.fieldToString(fields[3]));
		} catch (IOException e) {
			LogUtils.logException(e);
		}
	}
	
	/**
	 * Standard Price for Admin Fee
	 * @return
	 */
	public double getStandardPrice() {
		return this.fee.getAmount();
	}
	
	/**
	 * Difference between the standard admin fee price and the set price
	 * @return
	 */
	public double getFeeReduction() {
		// With an override the result is the standard price minus the set price. For example, a
		// standard price of 100.00 and a set price of 80.00 give 20.00. The result is rounded
		// through Utils.roundDecimalValue.
		return Utils.roundDecimalValue(Double.isNaN(this.price)
				? 0
				: this.getStandardPrice() - this.price);
	}

	/**
	 * @return the fee
	 */
	public UserAdminFee getFee() {
		return fee;
	}
	
	/**
	 * 
	 * @param price
	 */
	public void setPrice(double price) {
		this.price = price;
	}
}
