/*
 * Captures bill lines, diagnoses, script items and macros as a tree of MacroItem nodes that can be
 * stored in and reloaded from the cache database. Factory methods copy the code, description,
 * quantity and type from a bill item, diagnosis, script item or macro. Procedure and anaesthetic
 * items also get one MODIFIER child for each of their price and billable modifiers. write walks
 * the tree depth-first, numbering each node from a running counter and storing its parent's
 * number. getMacroItems rebuilds one level of nesting by attaching each child row to the latest
 * top-level row.
 */
package za.co.galdafen.billing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.utils.logging.LogUtils;

public class MacroItem {

	/**
	 * Kinds of macro entry; write stores each constant's ordinal and getType maps it back, so
	 * reordering or inserting constants changes how stored rows are read.
	 */
	public static enum Type {
		DIAGNOSIS, CONSULTATION, PROCEDURE, ANAESTHETIC_PROCEDURE, MATERIAL, ACUTE_MEDICINE, CHRONIC_MEDICINE, MODIFIER, MACRO, UNKNOWN
	};

	private int itemNo;
	private Type type;
	private String code;
	private String description;
	/**
	 * Parent node, set only for modifier children built in memory; write prefers its item number
	 * over parentId when present.
	 */
	private MacroItem parent;
	private ArrayList<MacroItem> items;
	private double quantity;
	/**
	 * Parent item number as read from a stored row; -1 marks a top-level item, and getMacroItems
	 * treats any negative value that way.
	 */
	int parentId = -1;
	/**
	 * Extra bytes stored with the item; for script items this is an int dosage duration followed,
	 * when present, by the dosage instructions in modified UTF-8.
	 */
	protected byte extraInfo[];
	private int siblingId;
	private boolean linkedItem;

	private MacroItem() {
	}

	/**
	 * Returns null when the bill has no primary diagnosis, so callers must check the result;
	 * quantity is left at 0.
	 */
	public static MacroItem createMacroItemFromDiagnosis(Bill bill) {
		MacroItem item = null;
		if (bill.getPrimaryDiagnosis() != null) {
			item = new MacroItem();
			item.type = Type.DIAGNOSIS;
			item.code = bill.getPrimaryDiagnosis().getCode();
			item.description = bill.getPrimaryDiagnosis().getDisplayName();
		}
		return item;
	}

	public static MacroItem createMacroItemFromMacro(Macro macro) {
		MacroItem item = null;
		if (macro != null) {
			item = new MacroItem();
			item.type = Type.MACRO;
			item.code = "MACRO";
			item.description = macro.getName();
		}
		return item;
	}

	/**
	 * Copies the common fields and maps the bill item's numeric type onto Type; for a type not
	 * matched below, type stays null and no children are added.
	 */
	public static MacroItem createMacroItemFromBillItem(BillItem billItem) throws SQLException {
		MacroItem item = new MacroItem();

		item.itemNo = billItem.getItemNo();
		item.code = billItem.getCode();
		item.description = billItem.getDescription();
		item.quantity = billItem.getQuantity();

		if (billItem.getType() == BillItem.TYPE_CONSULTATION) {
			item.type = Type.CONSULTATION;
		} else if (billItem.getType() == BillItem.TYPE_PROCEDURE) {
			item.type = Type.PROCEDURE;
			// The cast relies on TYPE_PROCEDURE items being ProcedureBillItem instances; price
			// modifiers are added before billable modifiers, and that order carries into the
			// numbers write assigns.
			ProcedureBillItem procedureBillItem = (ProcedureBillItem) billItem;
			for (ModifierBillItem modifierBillItem : procedureBillItem.getPriceModifiers()) {
				MacroItem subItem = new MacroItem();
				subItem.code = modifierBillItem.getCode();
				subItem.itemNo = modifierBillItem.getItemNo();
				subItem.type = Type.MODIFIER;
				subItem.setSiblingId(modifierBillItem.getSiblingId());
				subItem.description = modifierBillItem.getModifier().getDescription();
				subItem.quantity = modifierBillItem.getQuantity();
				subItem.parent = item;
				item.addSubItem(subItem);
			}
			
			for (ModifierBillItem modifierBillItem : procedureBillItem.getBillableModifiers()) {
				MacroItem subItem = new MacroItem();
				subItem.code = modifierBillItem.getCode();
				subItem.itemNo = modifierBillItem.getItemNo();
				subItem.type = Type.MODIFIER;
				subItem.setSiblingId(modifierBillItem.getSiblingId());
				subItem.description = modifierBillItem.getModifier().getDescription();
				subItem.quantity = modifierBillItem.getQuantity();
				subItem.parent = item;
				item.addSubItem(subItem);
			}
		} else if (billItem.getType() == BillItem.TYPE_ANAESTHETIC_PROCEDURE) {
			item.type = Type.ANAESTHETIC_PROCEDURE;
			AnaestheticBillItem anaestheticBillItem = (AnaestheticBillItem) billItem;
			for (ModifierBillItem modifierBillItem : anaestheticBillItem.getPriceModifiers()) {
				MacroItem subItem = new MacroItem();
				subItem.code = modifierBillItem.getCode();
				subItem.itemNo = modifierBillItem.getItemNo();
				subItem.type = Type.MODIFIER;
				subItem.setSiblingId(modifierBillItem.getSiblingId());
				// Unlike the procedure branch, the description comes from the modifier bill item
				// itself rather than from its modifier.
				subItem.description = modifierBillItem.getDescription();
				subItem.quantity = modifierBillItem.getQuantity();
				subItem.parent = item;
				item.addSubItem(subItem);
			}
			
			for (ModifierBillItem modifierBillItem : anaestheticBillItem.getBillableModifiers()) {
				MacroItem subItem = new MacroItem();
				subItem.code = modifierBillItem.getCode();
				subItem.itemNo = modifierBillItem.getItemNo();
				subItem.type = Type.MODIFIER;
				subItem.setSiblingId(modifierBillItem.getSiblingId());
				subItem.description = modifierBillItem.getDescription();
				subItem.quantity = modifierBillItem.getQuantity();
				subItem.parent = item;
				item.addSubItem(subItem);
			}
		} else if (billItem.getType() == BillItem.TYPE_MATERIAL) {
			item.type = Type.MATERIAL;
			MaterialBillItem materialBillItem = (MaterialBillItem) billItem;
			// The material's own code replaces the bill item's code copied above.
			item.code = materialBillItem.getMaterial().getCode();
		} else if (billItem.getType() == BillItem.TYPE_MODIFIER) {
			item.type = Type.MODIFIER;
		}
		return item;
	}

	/**
	 * Returns a new array, which is empty rather than null when no children were added or after
	 * clearItems.
	 */
	public MacroItem[] getSubItems() {
		MacroItem[] subItems = null;
		if (items != null) {
			subItems = new MacroItem[items.size()];
			items.toArray(subItems);
		}

		return subItems == null ? new MacroItem[0] : subItems;
	}

	public void addSubItem(MacroItem item) {
		if (items == null) {
			items = new ArrayList<MacroItem>();
		}

		items.add(item);
	}

	public Type getType() {
		return type;
	}

	public int getParentId() {
		return parentId;
	}

	public int getSiblingId() {
		return siblingId;
	}

	public boolean isLinkItem() {
		return this.linkedItem;
	}
	
	public void setLinkedItem(boolean linked) {
		this.linkedItem = linked;
	}

	private void setSiblingId(int siblingId) {
		this.siblingId = siblingId;
	}

	/**
	 * Builds a medicine item with the caller's type and packs the dosage duration and the optional
	 * instructions into extraInfo.
	 */
	public static MacroItem createFromScriptItem(ScriptItem item, Type type) {
		MacroItem macroItem = new MacroItem();
		macroItem.type = type;
		macroItem.code = item.getMedicine().getCode();
		macroItem.description = item.getDescription();
		macroItem.quantity = item.getQuantity();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(item.getDosageDuration());
			// Instructions are written only when present, so a 4-byte array holds the duration
			// alone.
			if (item.getDosageInstructions() != null) {
				dos.writeUTF(item.getDosageInstructions());
			}
			dos.close();
			macroItem.extraInfo = baos.toByteArray();
		} catch (IOException ex) {
			Logger.getLogger(MacroItem.class.getName()).severe(ex.getMessage());
			LogUtils.logException(ex);
		}
		return macroItem;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public double getQuantity() {
		return this.quantity;
	}

	/**
	 * Stores this node and then its children depth-first, returning the next free number. Example:
	 * called with 5 on a procedure with two modifiers, the procedure gets 5, the modifiers 6 and
	 * 7, and 8 is returned for the next sibling.
	 */
	int write(Macro macro, int itemNumber) throws CacheException {
		this.itemNo = itemNumber++;
		// Children built in memory store their parent's newly assigned number; other items store
		// parentId, which is -1 unless it was read from a row.
		CacheManager.executeCommand(Strings.formatString("MacroItem.Insert",
				SQLUtils.valueToParam(macro.getId()),
				SQLUtils.valueToParam(this.itemNo),
				SQLUtils.valueToParam(parent == null ? parentId : parent.itemNo),
				SQLUtils.valueToParam(type.ordinal()),
				SQLUtils.valueToParam(code),
				SQLUtils.valueToParam(description),
				SQLUtils.valueToParam(quantity),
				CacheManager.byteArrayToParam(extraInfo),
				SQLUtils.valueToParam(siblingId),
				SQLUtils.valueToParam(linkedItem)));
		if (items != null) {
			for (MacroItem subItem : items) {
				itemNumber = subItem.write(macro, itemNumber);
			}
		}
		return itemNumber;
	}

	/**
	 * Rebuilds a macro's top-level items from its stored rows; this relies on the query returning
	 * each child after its parent.
	 */
	static MacroItem[] getMacroItems(Macro macro) throws CacheException {
		MacroItem[] macroItems = null;
		Object[][] items = CacheManager.executeQuery(Strings.formatString("MacroItem.GetMacroItems", SQLUtils.valueToParam(macro.getId())));

		ArrayList<MacroItem> mainItems = new ArrayList<MacroItem>(items.length);
		MacroItem parent = null;
		for (int loop = 0; loop < items.length; loop++) {
			MacroItem item = new MacroItem();
			item.readFromArray(items[loop]);
			// A child row is attached only when its parent id equals the most recent top-level
			// item's number; other child rows are not kept.
			if (item.parentId < 0) {
				mainItems.add(item);
				parent = item;
			} else if (item.parentId == parent.itemNo) {
				parent.addSubItem(item);
			}
		}

		macroItems = mainItems.toArray(new MacroItem[mainItems.size()]);

		return macroItems;
	}

	private void readFromArray(Object[] row) {
		// Column 0 is skipped and the rest are read in a fixed order, so the query's column order
		// must match these reads.
		int loop = 1;
		itemNo = SQLUtils.fieldToInt(row[loop++]);
		parentId = SQLUtils.fieldToInt(row[loop++]);
		type = getType(SQLUtils.fieldToInt(row[loop++]));
		code = SQLUtils.fieldToString(row[loop++]);
		description = SQLUtils.fieldToString(row[loop++]);
		quantity = SQLUtils.fieldToDouble(row[loop++]);
		extraInfo = SQLUtils.fieldToByteArray(row[loop++]);
		linkedItem = SQLUtils.fieldToBoolean(row[loop++]);
		siblingId = SQLUtils.fieldToInt(row[loop++]);
	}

	/**
	 * Maps a stored ordinal back to its constant; an ordinal outside Type, such as 10 or -1, gives
	 * null.
	 */
	private static final Type getType(int value) {
		Type[] types = Type.values();
		for (int loop = 0; loop < types.length; loop++) {
			if (types[loop].ordinal() == value) {
				return types[loop];
			}
		}
		return null;
	}

	/**
	 * Unlike createMacroItemFromDiagnosis, this never returns null, uses the diagnosis description
	 * and sets quantity to 1.
	 */
	public static MacroItem createDiagnosisItem(Diagnosis diagnosis) {
		MacroItem item = new MacroItem();
		item.type = Type.DIAGNOSIS;
		item.code = diagnosis.getCode();
		item.description = diagnosis.getDescription();
		item.quantity = 1;
		return item;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof MacroItem) {
			MacroItem item = (MacroItem) obj;
			// For another MacroItem, the result requires the same type and an equal non-null code
			// on this item; non-MacroItem objects fall back to identity.
			return item.type == type && code != null && code.equals(item.code);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Adds the type ordinal to the code hash, matching equals; items without a code use the
		// identity hash.
		return code == null ? super.hashCode() : type.ordinal() + code.hashCode();
	}

	/**
	 * Builds one item from a row laid out as readFromArray expects, without linking it to any
	 * parent.
	 */
	static final MacroItem createFromArray(Object[] row) {
		MacroItem item = new MacroItem();
		item.readFromArray(row);
		return item;
	}

	/**
	 * Drops all children; afterwards getSubItems returns an empty array and write stores only this
	 * node.
	 */
	public void clearItems() {
		items = null;
	}
}
