/*
 * Represents a bill's administration-fee line, whose price is a base amount plus the prices of its
 * sub-items. Sub-items load lazily from the database the first time a price, count or list is
 * asked for, and two running sums hold their charged and standard totals. The base default comes
 * from the bill's medical aid option. On write, the stored sub-items for this bill and item number
 * are cleared and rewritten in list order.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class FeeBillItem  extends BillItem {

	private static final String DESC = "Administration Fee";
	private ArrayList<FeeSubItem> subItems;
	/**
	 * Sum of getPrice over the sub-items, added to by addSubItem and loadSubItems and carried over
	 * by copyTo.
	 */
	private double subItemCharged = 0.0;
	/**
	 * Sum of getStandardPrice over sub-items passed to addSubItem, carried over by copyTo.
	 */
	private double subItemDefault = 0.0;
	/**
	 * Set once a load succeeds; together with the null check on subItems it prevents a second
	 * load.
	 */
	private boolean feesloaded = false;
	
	public FeeBillItem(Bill bill) {
		super(bill);
		this.description = DESC;
	}

	public String getDescription() {
		return description;
	}

	public String getCode() {
		return "0000";
	}

	public MedicalAidRule getRule() {
		return null;
	}

	/**
	 * A NaN defaultPrice means it is not yet worked out. It then takes the medical aid option's
	 * admin fee, or 0 when there is no option or the fee is NaN, and keeps that value. An admin
	 * fee of 50 with sub-item standard prices of 20 and 30 gives 100.
	 */
	public double getDefaultPrice() {
		if (Double.isNaN(defaultPrice)) {
			if (getBill().getMedicalAidOption() != null)
				defaultPrice = getBill().getMedicalAidOption().getAdminFee();
			if (Double.isNaN(defaultPrice)) {
				defaultPrice = 0;
			}
		}
		return defaultPrice + subItemDefault;
	}

	public double getDefaultQuantity() {
		return 1;
	}

	public double getMedicalAidPrice() {
		return 0;
	}

	public int getType() {
		return TYPE_FEE;
	}

	/**
	 * Skipped when sub-items were never loaded or added, so the stored ones stay as they are.
	 * Otherwise every stored row is deleted first, and each item is then written with its index
	 * counting from 0.
	 */
	protected void writeExtraFields(Connection con)
	throws ValidationException, IOException {
		if (subItems != null) {
			CacheManager.executeCommand(con, Strings.formatString("FeeBillItem.ClearSubItems", SQLUtils.valueToParam(getBill().getBillNumber()), SQLUtils.valueToParam(itemNo)));
			int i = 0;
			for (Iterator<FeeSubItem> itr = subItems.iterator(); itr.hasNext();) {
				itr.next().write(i++);
			}
		}
	}

	/**
	 * Sub-items are copied one by one and pointed at the new item so they write under it. If the
	 * source never loaded its sub-items, the copy loads them from its own bill.
	 */
	public FeeBillItem copyTo(Bill bill) {
		FeeBillItem fbi = new FeeBillItem(bill);
		copyInto(fbi, true);
		fbi.subItemCharged = subItemCharged;
		fbi.subItemDefault = subItemDefault;
		if (subItems != null) {
			fbi.subItems = new ArrayList<FeeSubItem>(subItems.size());
			for (Iterator<FeeSubItem> itr = subItems.iterator(); itr.hasNext();) {
				FeeSubItem fsi = itr.next().copy();
				fbi.subItems.add(fsi);
				fsi.parent = fbi;
			}
		}
		return fbi;
	}

	public BillItem copy() {
		return copyTo(bill);
	}

	public FeeSubItem[] getSubItems() {
		if (!feesloaded && subItems == null) loadSubItems();
		FeeSubItem[] ret = new FeeSubItem[subItems == null ? 0 : subItems.size()];
		if (subItems != null) ret = subItems.toArray(ret);
		return ret;
	}

	public void addSubItem(FeeSubItem item) {
		if (!feesloaded && subItems == null) loadSubItems();
		if (subItems == null) {
			subItems = new ArrayList<FeeSubItem>();
		}
		subItems.add(item);
		subItemCharged += item.getPrice();
		subItemDefault += item.getStandardPrice();
	}

	/**
	 * When a price is set it is treated as the total, and each loaded sub-item's price is taken
	 * off it to leave the base. A price of 150 with sub-items of 40 and 60 becomes 50, and
	 * getPrice then gives back 50 + 100. If the query throws, the list and feesloaded keep their
	 * values, so the next access tries again.
	 */
	public void loadSubItems() {
		try {
			Object[][] data = CacheManager.executeQuery(Strings.formatString("FeeBillItem.GetFeeBillItems", SQLUtils.valueToParam(getBill().getBillNumber())));
			if (subItems == null) subItems = new ArrayList<FeeSubItem>();
			for (int i = 0; i < data.length; i++) {
				FeeSubItem sub = new FeeSubItem(this, null);
				sub.readFromArray(data[i]);
				subItems.add(sub);
				subItemCharged += sub.getPrice();
				if (isPriceSet()) price -= sub.getPrice();
			}
			if (isPriceSet()) {
				price = Utils.roundDecimalValue(price);
			}
			feesloaded = true;
		}catch (CacheException e) {
			LogUtils.logException(e);
		}
	}

	public double getPrice() {
		if (!feesloaded && subItems == null) loadSubItems();
		return isPriceSet() ? price + subItemCharged : getDefaultPrice();
	}

	public int getSubItemCount() {
		if (!feesloaded && subItems == null) loadSubItems();
		return subItems == null ? 0 : subItems.size();
	}

	public double getDefaultBasePrice() {
		if (!feesloaded && subItems == null) loadSubItems();
		getDefaultPrice();
		return defaultPrice;
	}

	/**
	 * Calls getPrice only to force the load and base adjustment. It then returns the price without
	 * sub-items, or the default base when no price is set.
	 */
	public double getBasePrice() {
		if (!feesloaded && subItems == null) loadSubItems();
		getPrice();
		return isPriceSet() ? price : defaultPrice;
	}

	protected String getDefaultDescription() {
		return DESC;
	}

	/**
	 * Hashes only the two sub-item sums, matching equals, so two fee items with equal sums are
	 * equal whatever their bill or base price.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(subItemCharged);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(subItemDefault);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FeeBillItem))
			return false;
		FeeBillItem other = (FeeBillItem) obj;
		if (Double.doubleToLongBits(subItemCharged) != Double
				.doubleToLongBits(other.subItemCharged))
			return false;
		if (Double.doubleToLongBits(subItemDefault) != Double
				.doubleToLongBits(other.subItemDefault))
			return false;
		return true;
	}
	
	
}
