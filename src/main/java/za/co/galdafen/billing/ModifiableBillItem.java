/*
 * Base for bill items that modifiers attach to, either as separately billed lines or as
 * adjustments to the item's own price.
 */
package za.co.galdafen.billing;

public abstract class ModifiableBillItem extends BillItem {
	
	public ModifiableBillItem(Bill bill) {
		super(bill);
	}

	public abstract void addBillableModifier(ModifierBillItem modifierItem);

	public abstract ModifierBillItem[] getBillableModifiers();

	public abstract void addPriceModifier(final ModifierBillItem modifierItem);

	public abstract void removePriceModifier(final ModifierBillItem modifierItem);
}
