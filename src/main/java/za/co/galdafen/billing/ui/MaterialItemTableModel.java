/*
 * Backs the table of a bill's material lines, with one row per MaterialBillItem copied from the
 * bill plus a trailing blank row that becomes a real item once a material is accepted. Edits
 * arrive through setCellValue, which picks a setter by column. Each setter validates the input,
 * updates the item and, for material, quantity and price edits, recalculates the bill and fires
 * row events. Choosing a material runs plugin-loaded validators, rejects duplicates, confirms
 * exclusions and checks the price against the rule's reference price, possibly through a pricing
 * dialog. If a linked macro is then applied, the rows are rebuilt from the bill.
 */
package za.co.galdafen.billing.ui;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.MaterialsRule;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Material;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineValidator;
import za.co.galdafen.dispensing.ui.PricingRequiredDialog;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.User;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

class MaterialItemTableModel extends ValidatingTableModel {

	/**
	 * Column indices; getColumnCount returns 8 to match them, and levy, medical-aid contribution
	 * and patient due are never editable because isCellEditable falls to its default for them.
	 */
	private static final int COLUMN_DESCRIPTION = 0;
	private static final int COLUMN_CODE = 1;
	private static final int COLUMN_QTY = 2;
	private static final int COLUMN_PRICE = 3;
	private static final int COLUMN_DIAG = 4;
	private static final int COLUMN_LEVY = 5;
	private static final int COLUMN_MA_CONTRIBUTION = 6;
	private static final int COLUMN_PATIENT_DUE = 7;

	/**
	 * Copy of the bill's material list; setMaterialName keeps it in step with the bill by adding
	 * and removing items in both.
	 */
	private List<MaterialBillItem> items;
	/**
	 * Item shown in the trailing row at index items.size(); it is replaced by a fresh item once it
	 * is added to the bill.
	 */
	private MaterialBillItem newItem;
	private Bill bill;
	private MaterialCellEditor cellEditor;
	/**
	 * Loaded on the first validateMaterialChoice call with a non-null material and kept from then
	 * on.
	 */
	private ArrayList<MedicineValidator> validators;
	/**
	 * Cleared at the start of setMaterialName; it stays false if that call rejects the name or the
	 * pricing dialog returns no medicine.
	 */
	private boolean pricingValidated = true;

	public MaterialItemTableModel(Bill bill, MaterialCellEditor cellEditor) {
		this.bill = bill;
		this.cellEditor = cellEditor;
		reload();
	}

	/**
	 * Rebuilding replaces newItem too, so anything typed into the blank row is discarded.
	 */
	public void reload() {

		items = new ArrayList<MaterialBillItem>(bill.getMaterialItemList());
		newItem = new MaterialBillItem(bill);
		fireTableDataChanged();

	}

	@Override
	public int getColumnCount() {
		return 8;
	}

	@Override
	public int getRowCount() {
		// The extra row is the blank entry row.
		return items.size() + 1;
	}

	@Override
	public Object getValueAt(int row, int column) {

		Object result = null;

		MaterialBillItem item = (row == items.size() ? newItem : items.get(row));

		if (column == COLUMN_DESCRIPTION) {

			result = item.getDescription();
		} else if (item.getMaterial() != null) {
			switch (column) {
			case COLUMN_CODE:
				result = item.getCode();
				break;
			case COLUMN_QTY:
				result = item.getQuantity();
				break;
			case COLUMN_PRICE:
				result = item.getPrice();
				break;
			case COLUMN_DIAG:
				result = (item.getDiagnosis() == null ? null : item.getDiagnosis().getCode());
				break;
			case COLUMN_LEVY:
				result = item.getLevy();
				break;
			case COLUMN_MA_CONTRIBUTION:
				result = item.getMedicalAidContribution();
				break;
			case COLUMN_PATIENT_DUE:
				result = item.getPatientDue();
				break;
			}

		}

		return result;
	}

	/**
	 * Description is always editable; the other entry columns open on the blank row only once it
	 * has a material and a non-empty description. Example: with 3 items, row 3 needs a material,
	 * while rows 0 to 2 are always editable.
	 */
	public boolean isCellEditable(int row, int column) {
		switch (column) {
		case COLUMN_DESCRIPTION:
			return true;
		case COLUMN_CODE:
		case COLUMN_QTY:
		case COLUMN_PRICE:
		case COLUMN_DIAG:
			MaterialBillItem item = getItemAt(row);
			if (row == items.size()) {
				return (item.getMaterial() != null && item.getDescription().length() > 0);
			} else {
				return (row < items.size());
			}
		default:
			return false;
		}
	}

	/**
	 * setCellValue casts quantity and price values to Double, which relies on these column
	 * classes.
	 */
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_DESCRIPTION:
		case COLUMN_CODE:
		case COLUMN_DIAG:
			return String.class;
		default:
			return Double.class;
		}
	}

	/**
	 * Always returns true; failures are shown to the user instead of being returned.
	 */
	private boolean setPrice(double value, int row, MaterialBillItem item) {

		boolean result = true;

		// A cleared price cell arrives as NaN, so the item is reset and the price it holds after
		// the reset is used.
		if (Double.isNaN(value)) {
			item.reset();
			value = item.getPrice();
		}

		value = Utils.roundDecimalValue(value);

		// Exclusion and reference-price checks run only when no price is set yet or the rounded
		// value differs from the stored price.
		if (!item.isPriceSet() || item.getPrice() != value) {

			MaterialsRule rule = (MaterialsRule) item.getRule();

			Material material = item.getMaterial();

			// The price is stored first so that isExcluded and the comparison below see the new
			// value. Example: with a reference price of 50.00, entering 62.50 opens the pricing
			// dialog.
			item.setPrice(value);

			double pricingReference = rule.getReferencePrice(material, item.getQuantity());

			if (item.isExcluded()) {
				GaldaFen.showInformation(Strings.formatString("ExcludedDrugPrompt", new Object[] { item.getMaterialName() }),
						"Excluded Material");
			} else if (pricingReference < item.getPrice()) {

				PricingRequiredDialog.showPricingRequiredPopup(bill, -1, item.getMaterial(), value, item.getQuantity(), 0);

				Medicine selectedMedicine = PricingRequiredDialog.getSelectedMedicine();

				if (selectedMedicine != null) {
					try {
						item.setMaterial(Material.getMaterial(selectedMedicine.getCode()));
						// A medicine picked in the dialog replaces both the material and the typed
						// price.
						value = PricingRequiredDialog.getSelectedPrice();
					} catch (CacheException e) {
						GaldaFen.showException(e);
					}
				}

			}
		}

		// Stored again so that a price chosen in the dialog replaces the typed one.
		item.setPrice(value);

		try {
			// Recalculation errors are shown but do not change the result.
			bill.recalculate();
		} catch (Exception e) {
			GaldaFen.showException(e);
		}

		fireTableRowsUpdated(row, row);

		return result;

	}

	private boolean setMaterialName(String name, int row, MaterialBillItem item) {

		boolean result = true;

		pricingValidated = false;

		// The untrimmed text is compared with the current description. When the editor has no
		// selection, or has selected the same code, nothing is rerun, so committing an unchanged
		// cell does not repeat validators or dialogs.
		if (name.equals(item.getDescription())) {

			if (cellEditor.getSelectedMaterial() == null) {
				pricingValidated = true;
				return result;
			}

			// check if the currently selected material is the same
			// as the material of this item
			if (item.getMaterial() != null && cellEditor.getSelectedMaterial().getCode().equals(item.getMaterial().getCode())) {
				pricingValidated = true;
				return result;
			}

		}

		name = name.trim();

		String previousName = item.getMaterialName();

		item.setMaterialName(name);

		// An empty name deletes an existing row from both the list and the bill, or clears the
		// material, price and quantity of the blank row.
		if (name.length() == 0) {

			if (item != newItem) {
				items.remove(row);
				bill.removeMaterialItem(item);
				fireTableRowsDeleted(row, row);
				pricingValidated = true;
				return result;
			}

			newItem.setMaterial(null);
			newItem.setPrice(0);
			newItem.setQuantity(0);

			pricingValidated = true;

		} else {

			// The lookup's selected material wins; only without one is the typed name looked up.
			// An unknown name restores the previous name and fails, while a cache error is shown
			// and processing continues with no material.
			Material drug = cellEditor.getSelectedMaterial();

			if (drug == null) {
				try {
					drug = Material.getMaterial(name);
					if (drug == null) {
						GaldaFen.showValidationError("Material does not exist");
						item.setMaterialName(previousName);
						return false;
					} else {
						// reset the material name to the stored name
						item.setMaterialName(drug.getName());
					}
				} catch (CacheException e) {
					GaldaFen.showException(e);
				}
			}

			validateMaterialChoice(drug);

			if (drug != null && drug.isDiscontinued()) {
				GaldaFen.showInformation("Medprax have marked this item as discontinued", "Discontinued Warning");
			}

			// Material equality is checked against every other row, so the same material cannot
			// appear twice.
			for (int i = 0; i < items.size(); i++) {
				if (i != row) {
					MaterialBillItem billItem = items.get(i);
					if (drug != null && drug.equals(billItem.getMaterial())) {
						GaldaFen.showValidationError("Cannot enter the same Material twice.");
						item.setMaterialName(previousName);
						return false;
					}
				}
			}

			MaterialsRule rule = (MaterialsRule) item.getRule();

			if (drug != null && rule.isMedicineExcluded(drug.getCode())) {

				String message = Strings.formatString("ExcludedDrugPrompt", new Object[] { drug.getFullName() });

				// Declining recurses with an empty name, which deletes the row or clears the blank
				// row.
				if (JOptionPane.showConfirmDialog(GaldaFen.getMainFrame(), message, Strings.getString("ExcludedDrug"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return setMaterialName("", row, item);
				}
			}

			item.setMaterial(drug);

			item.setMaterial(drug);

			// validate price
			double pricingReference = rule.getReferencePrice(drug, item.getQuantity());

			if (pricingReference < item.getPrice()) {

				pricingValidated = false;

				PricingRequiredDialog.showPricingRequiredPopup(bill, -1, item.getMaterial(), item.getPrice(), item.getQuantity(), 0);

				Medicine selectedMedicine = PricingRequiredDialog.getSelectedMedicine();

				if (selectedMedicine != null) {
					item.setMaterial(Material.getMaterial(selectedMedicine.getCode()));
					pricingValidated = true;
				}

			} else {
				pricingValidated = true;
			}

			// Promoting the blank row keeps its index valid, because it was at the old
			// items.size().
			if (item == newItem) {
				items.add(item);
				bill.addMaterialItem(item);
				newItem = new MaterialBillItem(bill);
			}

		}

		try {
			// Quantity is set to -1, the value setQuantity stores for an empty cell, before
			// recalculating. A recalculation failure makes the edit fail.
			item.setQuantity(-1);
			bill.recalculate();
			fireTableRowsUpdated(row, row);
		} catch (Exception e) {
			GaldaFen.showException(e);
			return false;
		}

		if (item.getMaterial() != null) {
			// When a linked macro is applied, the bill has changed, so every row is rebuilt from
			// it.
			if (BillUIStep.applyLinkedMacro(bill, item.getMaterial().getCode(), MacroItem.Type.MATERIAL)) {
				reload();
				fireTableDataChanged();
			}
		}

		return result;

	}

	@SuppressWarnings("unchecked")
	private void loadValidators() {

		validators = new ArrayList<MedicineValidator>(2);
		GaldaFen galdafen = GaldaFen.getInstance();
		PluginManager manager = galdafen.getPluginManager();

		try {
			ExtensionPoint ePoint = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core", "medicineValidator");
			Collection<Extension> extensions = ePoint.getConnectedExtensions();
			for (Extension extension : extensions) {
				Extension.Parameter classParam = extension.getParameter("class");
				MedicineValidator medicineValidator = null;
				if (classParam != null) {

					// Get a class loader for this plug-in:
					PluginClassLoader loader = manager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());

					try {
						// Instantiate the validator class named by this extension
						Class<?> clazz = loader.loadClass(classParam.valueAsString());
						medicineValidator = (MedicineValidator) clazz.newInstance();

					} catch (Exception e) {
						GaldaFen.showException(e);
					}

				}
				if (medicineValidator != null) {
					validators.add(medicineValidator);
				}

			}
		} catch (Exception e) {
			LogUtils.logException(e);
		}

	}

	private void validateMaterialChoice(Medicine drug) {

		try {

			if (drug != null) {

				if (validators == null) {
					loadValidators();
				}

				// An IOException from one validator is shown and stops the validators after it.
				for (MedicineValidator validator : validators) {
					validator.validateMedicine(bill.getPatient(), drug);
				}

			}
		} catch (IOException e) {
			Application.showException(e);
		}
	}

	/**
	 * Any row at or past items.size() maps to the blank row.
	 */
	public MaterialBillItem getItemAt(int row) {
		MaterialBillItem item;
		if (row < items.size()) {
			item = items.get(row);
		} else {
			item = newItem;
		}
		return item;
	}

	@Override
	public boolean setCellValue(Object value, int row, int column) {

		resetValue = false;

		// Rows at or past items.size() edit the blank row.
		MaterialBillItem item = (row >= items.size() ? newItem : items.get(row));

		switch (column) {
		case COLUMN_DESCRIPTION:
			return setMaterialName(value.toString(), row, item);
		case COLUMN_CODE:
			return setCode(item, (String) value, row);
		case COLUMN_QTY:
			return setQuantity(item, value, row);
		case COLUMN_PRICE:
			// A null price becomes NaN, which setPrice treats as a reset.
			return setPrice((value == null ? Double.NaN : ((Double) value).doubleValue()), row, item);
		case COLUMN_DIAG:
			return setDiagnosis((String) value, item, row);
		default:
			return false;
		}

	}

	/**
	 * A blank value clears the diagnosis, and the current code is accepted as is. Otherwise the
	 * code must resolve through Diagnosis.getDiagnosis. The bill is not recalculated here.
	 */
	private static boolean setDiagnosis(String value, MaterialBillItem item, int row) {

		boolean result = true;
		Diagnosis diagnosis = null;

		if (ValidationUtils.isBlank(value)) {
			item.setDiagnosis(null);
			return result;
		} else if (item.getDiagnosis() != null && value.equals(item.getDiagnosis().getCode())) {
			return result;
		}

		try {

			diagnosis = Diagnosis.getDiagnosis(value);

		} catch (CacheException e) {
			GaldaFen.showException(e);
			return false;
		}

		if (diagnosis == null) {
			GaldaFen.showValidationError("Invalid Diagnosis code entered");
			return false;
		}

		item.setDiagnosis(diagnosis);

		return result;

	}

	/**
	 * Only rejects a blank code; the code is stored without any lookup.
	 */
	private static boolean setCode(MaterialBillItem item, String code, int row) {

		boolean result = true;

		if (ValidationUtils.isBlank(code)) {
			GaldaFen.showValidationError("Material Code must be entered.");
			return false;
		}

		item.setCode(code);

		return result;
	}

	/**
	 * A null value is stored as -1 and zero is rejected. For stock-control users, a changed
	 * quantity or an unset price triggers a stock check. Example: with 3 on hand, entering 5 shows
	 * a warning, but 5 is still stored. The item is then repriced through setPrice with its
	 * current price.
	 */
	private boolean setQuantity(MaterialBillItem item, Object value, int row) {

		double qty = item.getQuantity();

		double newQty = (value == null ? -1 : ((Double) value).doubleValue());

		if (newQty == 0) {
			GaldaFen.showValidationError("Quantity must be greater than zero.");
			return false;
		} else if ((!item.isPriceSet() || newQty != qty) && User.getCurrentUser().isStockControl()) {

			StockItem stockItem = null;

			try {
				// Relies on the item already having a material, which isCellEditable requires for
				// the blank row.
				stockItem = StockItem.getStockItem(item.getMaterial().getCode());
			} catch (CacheException e) {
				GaldaFen.showException(e);
				return false;
			}

			try {
				if (stockItem != null) {
					if (newQty > stockItem.getQuantityOnHand()) {
						GaldaFen.showWarning(MessageFormat.format(
								"<html>The Current Stock Level for this item is <b>{0}</b></html>",
								Utils.doubleToString(stockItem.getQuantityOnHand())));
					}
				}
			} catch (CacheException e) {
				GaldaFen.showException(e);
				return false;
			}

		}

		item.setQuantity(newQty);

		return setPrice(item.getPrice(), row, item);

	}

	/**
	 * The medical-aid contribution and patient-due columns have no name here, so they map to -1
	 * like any unknown name.
	 */
	public int getColumnIndex(String name) {
		if (name.equals("description")) {
			return COLUMN_DESCRIPTION;
		} else if (name.equals("code")) {
			return COLUMN_CODE;
		} else if (name.equals("qty")) {
			return COLUMN_QTY;
		} else if (name.equals("price")) {
			return COLUMN_PRICE;
		} else if (name.equals("diag")) {
			return COLUMN_DIAG;
		} else if (name.equals("levy")) {
			return COLUMN_LEVY;
		} else {
			return -1;
		}
	}

	/**
	 * Searches only the stored items, so the blank row never matches.
	 */
	public int getIndexOf(Object value) {

		if (value == null) {
			return -1;
		}

		int index = 0;
		for (MaterialBillItem item : items) {
			if (value.equals(item)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public boolean pricingValidated() {
		return pricingValidated;
	}

}
