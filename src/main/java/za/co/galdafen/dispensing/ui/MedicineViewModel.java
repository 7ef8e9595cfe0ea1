/*
 * Wraps either a Medicine or, for a heading row, just a group name, and exposes the values a
 * medicine row displays. Setting the medicine fires a medicine property change. The listener added
 * by the no-argument and medicine constructors reacts by recomputing the price difference from the
 * current interaction node's bill and script, and the stock level from the medicine's stock item.
 * Each result fires its own change when it differs. Other values are read straight from the
 * medicine and are null when there is none.
 */
package za.co.galdafen.dispensing.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineUtils;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.stock.StockItem;
import za.co.galdafen.utils.Utils;

public class MedicineViewModel extends AbstractScriptingViewModel {
	private static final String	PROPERTYNAME_PRICE_DIFFERENCE	= "priceDifference";
	private static final String	PROPERTYNAME_MEDICINE		= "medicine";

	private static final String PROPERTYNAME_STOCK_LEVEL	= "stockLevel";
	
	private Medicine			medicine;
	private Double				stockLevel;
	private Double				priceDifference;
	private String				groupName;
	
	private Integer				scriptType;

	public MedicineViewModel() {
		initializePropertyChangeListeners();
	}

	public MedicineViewModel(Medicine aMedicine, Integer aScriptType) {
		initializePropertyChangeListeners();
		this.medicine = aMedicine;
		this.scriptType = aScriptType;
		// Fired after both fields are set, so the listener's calculations see both the medicine
		// and the script type override.
		changeSupport.firePropertyChange(PROPERTYNAME_MEDICINE, null, aMedicine);
	}
	
	public MedicineViewModel(Medicine aMedicine) {
		this(aMedicine, null);
	}
	
	/**
	 * Group rows register no listener, so setMedicine on them does not recompute price or stock.
	 */
	public MedicineViewModel(String name) {
	    this.groupName = name;
    }

	private void initializePropertyChangeListeners() {
		changeSupport.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(PROPERTYNAME_MEDICINE)) {
					calculatePriceDifference();
					calculateStockLevel();
				}
			}
		});
	}

	public Medicine getMedicine() {
		return medicine;
	}

	public Double getStockLevel() {
		return stockLevel;
	}

	public void setStockLevel(Double newStockLevel) {
		if (!Utils.equals(this.stockLevel, newStockLevel)) {
			Double oldStockLevel = this.stockLevel;
			this.stockLevel = newStockLevel;
			changeSupport.firePropertyChange(PROPERTYNAME_STOCK_LEVEL, oldStockLevel, newStockLevel);
		}
	}

	public Double getPriceDifference() {
		return priceDifference;
	}

	public void setMedicine(Medicine newMedicine) {
		if (!Utils.equals(this.medicine, newMedicine)) {
			Medicine oldMedicine = this.medicine;
			this.medicine = newMedicine;
			this.changeSupport.firePropertyChange(PROPERTYNAME_MEDICINE, oldMedicine, newMedicine);
		}
	}

	@Override
	public Boolean isDiscontinued() {
		return this.medicine == null ? false : this.medicine.isDiscontinued();
	}
	
	@Override
	public String getDescription() {
		// Group rows show their group name here.
		return medicine == null ? groupName : medicine.getFullName();
	}
	
	public String getNappiCode() {
		return medicine == null ? null : medicine.getNappiCode();
	}

	public Double getPackSize() {
		return medicine == null ? null : medicine.getPackSize();
	}

	public String getCode() {
		return medicine == null ? null : medicine.getCode();
	}

	public Double getPackPrice() {
		return medicine == null ? null : medicine.getPackPrice();
	}
	
	public void setPriceDifference(Double newPriceDifference) {
		if (!Utils.equals(this.priceDifference, newPriceDifference)) {
			Double oldPriceDifference = this.priceDifference;
			this.priceDifference = newPriceDifference;
			changeSupport.firePropertyChange(PROPERTYNAME_PRICE_DIFFERENCE, oldPriceDifference, newPriceDifference);
		}
	}
	
	@Override
	public Boolean isSelectable() {
		// Only rows holding a medicine can be chosen; group headings cannot.
		return medicine != null;
	}

	private void calculatePriceDifference() {
		if (medicine != null) {
			InteractionNode node = Application.getInstance().getCurrentNode();
			Script script = (Script) node.get("script");
			setPriceDifference(MedicineUtils.getPriceDifference(getMedicine(),
					(Bill) node.get("bill"),
					getScriptType(script)));
		}
	}

	private int getScriptType(Script script) {
	    // A script type given to the constructor wins. Otherwise the script from the current node
	    // is used, and it must not be null.
	    return this.scriptType == null ? script.getType() : scriptType;
    }

	private void calculateStockLevel() {
		if (medicine != null) {
			StockItem stockItem = StockItem.getStockItem(medicine.getCode());
			
			// With no stock item for the code, the previous stock level is left unchanged rather
			// than cleared.
			if (stockItem != null) {
				setStockLevel(stockItem.getQuantityOnHand());
			}
		}
	}
}
