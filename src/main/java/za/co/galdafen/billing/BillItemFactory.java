/*
 * Turns one query row into the matching BillItem subclass, chosen by the type number in its third
 * column, and has that subclass read the whole row.
 */
package za.co.galdafen.billing;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;

class BillItemFactory {

	static BillItem createBillItem(Object[] line) throws CacheException {
		int type = SQLUtils.fieldToInt(line[2]);
		BillItem item = null;
		switch (type) {
			case BillItem.TYPE_CONSULTATION:
				// Items are created with no Bill; getBill later loads it from the bill number read
				// from the row.
				item = new ConsultationBillItem(null);
				break;
			case BillItem.TYPE_PROCEDURE:
				item = new ProcedureBillItem(null);
				break;
			case BillItem.TYPE_ANAESTHETIC_PROCEDURE:
				item = new AnaestheticBillItem(null);
				break;
			case BillItem.TYPE_MATERIAL:
				item = new MaterialBillItem(null);
				break;
			case BillItem.TYPE_ACUTE_SCRIPT:
				item = new AcuteScriptBillItem(null);
				break;
			case BillItem.TYPE_CHRONIC_SCRIPT:
				item = new ChronicScriptBillItem(null);
				break;
			case BillItem.TYPE_MODIFIER:
				item = new ModifierBillItem(null);
				break;
			case BillItem.TYPE_FEE:
				item = new FeeBillItem(null);
				break;
			case BillItem.TYPE_DEBIT_NOTE:
				item = new DebitNoteBillItem(null);
				break;
			case BillItem.TYPE_INTEREST:
				item = new InterestBillItem(null);
				break;
		}
		// An unknown type number leaves item null, so null is returned without reading the row.
		if (item != null) {
			item.readFromArray(line);
		}
		return item;
	}
}
