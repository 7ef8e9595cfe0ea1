package za.co.galdafen.billing.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Provides a table model for displaying Procedure Bill Items.
 */
public final class ProcedureItemTableModel extends ValidatingTableModel {

	/**
	 * The column index for the procedure code.
	 */
	private final static int COLUMN_CODE = 0;

	/**
	 * The column index for the procedure description.
	 */
	private final static int COLUMN_DESCRIPTION = 1;

	/**
	 * The column index for the quantity.
	 */
	private final static int COLUMN_QTY = 2;

	/**
	 * The column index for the procedure price.
	 */
	private final static int COLUMN_PRICE = 3;

	/**
	 * The column index for the procedure Diagnosis.
	 */
	private final static int COLUMN_DIAG = 4;

	/**
	 * The specification of a billable item in the table. This could be anything from a straightforward procedure item
	 * to a price modifier.
	 */
	private abstract static class TableItem {

		/**
		 * Return the procedure code qualifying the table item.
		 *
		 * @return The procedure code associated with the item or null if none.
		 */
		public String getCode() {
			return null;
		}

		/**
		 * Return the description of the table item.
		 *
		 * @return The description of the item or null if none.
		 */
		public String getDescription() {
			return null;
		}

		/**
		 * Return the discount applicable to the item.
		 *
		 * @return The discount applicable to the item in a valid monetary value.
		 */
		public Double getDiscount() {
			return null;
		}

		/**
		 * Return the value of the levy to be added to the item.
		 *
		 * @return The value of the levy to be added to the item in a valid monetary value.
		 */
		public Double getLevy() {
			return null;
		}

		/**
		 * Return the amount due by the patient.
		 *
		 * @return The patient due amount.
		 */
		public Double getPatientDue() {
			return null;
		}

		/**
		 * Return the actual price charged for the table item.
		 *
		 * @return The price for the item in a valid monetary value.
		 */
		public Double getPrice() {
			return null;
		}

		/**
		 * Return the quantity of the item.
		 *
		 * @return The quantity of the item.
		 */
		public Integer getQuantity() {
			return 1;
		}

		/**
		 * Return the amount to write off against the item.
		 *
		 * @return The amount to write off in a valid monetary value.
		 */
		public Double getWriteOff() {
			return null;
		}

		/**
		 * Return the component of the price which is contributed by the medical aid.
		 *
		 * @return The medical aid contribution in a valid monetary value.
		 */
		public Double getMedicalAidContribution() {
			return null;
		}

		/**
		 * Return the default price of the item.
		 *
		 * @return The default price of the item.
		 */
		public Double getDefaultPrice() {
			return null;
		}

		/**
		 * Remove the item from the associated Bill.
		 *
		 * @exception ValidationException
		 *                If an invalid attempt to remove the item is made.
		 */
		public void removeFromBill() throws ValidationException {
			return;
		}

		/**
		 * Specify the monetary value for the item.
		 *
		 * @param price
		 *            The monetary value to change the price of the item to.
		 * @exception ValidationException
		 *                If an invalid price change is attempted.
		 */
		public void setPrice(double price) throws ValidationException {
			return;
		}

		/**
		 * Specify the quantity of the item. Override to allow for quantities greater than 1.
		 *
		 * @param newValue
		 *            The quantity to change the item to.
		 * @exception ValidationException
		 *                If an invalid attempt to change the quantity is made.
		 */
		public void setQuantity(int newValue) throws ValidationException {
			return;
		}

		/**
		 * Determine whether the get/setDescription methods do something useful or not.
		 *
		 * @return true if setDescription() can be implemented for this item.
		 */
		public abstract boolean canChangeDescription();

		/**
		 * Return the procedure bill item wrapped by this object.
		 *
		 * @return The procedure bill item wrapped by this object. Or null if this item is not wrapper for a Procedure.
		 */
		public ProcedureBillItem getProcedureItem() {
			return null;
		}

		/**
		 * Return the Diagnosis associated with the item.
		 *
		 * @return The diagnosis code associated with the item.
		 */
		public abstract String getDiagnosis();

		/**
		 * Set the new Diagnosis for this item.
		 *
		 * @param diagnosis
		 *            The diagnosis to be applied to the item.
		 */
		public abstract void setDiagnosis(Diagnosis diagnosis);

		/**
		 * Set a new description for the item. This will have no effect if canChangeDescription() returns false.
		 *
		 * @param newDescription
		 *            The new description of the item.
		 */
		public abstract void setDescription(String newDescription);

		/**
		 * Determine whether the item is being billed over a period of time or not.
		 *
		 * @return true if the item is being billed over a period of time.
		 */
		public boolean isTimeBased() {
			return false;
		}
	}

	/**
	 * The base specification of a table item which maps to a Bill Item.
	 */
	private abstract static class BillableTableItem extends TableItem {

		/**
		 * The BillItem wrapped by this table item.
		 */
		protected BillItem billItem;

		/**
		 * Construct a class which maps to the object specified as the "billItem".
		 *
		 * @param billItem
		 *            The billable item for which we're constructing a TableItem.
		 */
		public BillableTableItem(BillItem billItem) {
			this.billItem = billItem;
		}

		/**
		 * Set the new price of the item.
		 *
		 * @param newPrice
		 *            The new Price charged for the item.
		 * @exception ValidationException
		 *                If an invalid price change is attempted.
		 */
		@Override
		public void setPrice(double newPrice) throws ValidationException {
			this.billItem.setPrice(newPrice);
		}

		/**
		 * Change the quantity of the Procedure.
		 *
		 * @param newValue
		 *            The new quantity.
		 * @exception ValidationException
		 *                If an attempt is made to push the object into an invalid state.
		 */
		@Override
		public void setQuantity(int newValue) throws ValidationException {
			// Non-positive quantities are ignored, not rejected. The bill item is touched only
			// when the value actually changes.
			if (newValue > 0)
				if (this.billItem.getQuantity() != newValue)
					this.billItem.setQuantity(newValue);
		}

		/**
		 * Return the Quantity of the Procedure.
		 *
		 * @return The Quantity of the Procedure.
		 */
		@Override
		public Integer getQuantity() {
			// The quantity is truncated to an int for display, so a fractional quantity loses its
			// fraction in the table.
			return new Integer((int) billItem.getQuantity());
		}

		/**
		 * Return the Discount applicable to the item.
		 *
		 * @return The Discount allowed on the item.
		 */
		@Override
		public Double getDiscount() {
			return new Double(billItem.getDiscount());
		}

		/**
		 * Return the Levy added to the item.
		 *
		 * @return The Levy added to the item.
		 */
		@Override
		public Double getLevy() {
			return new Double(billItem.getLevy());
		}

		/**
		 * Return the amount contributed by the medical aid.
		 *
		 * @return The amount contributed by the medical aid.
		 */
		@Override
		public Double getMedicalAidContribution() {
			return new Double(billItem.getMedicalAidContribution());
		}

		/**
		 * Return the amount which the patient will need to pay.
		 *
		 * @return The amount which the patient will need to pay.
		 */
		@Override
		public Double getPatientDue() {
			return new Double(billItem.getPatientDue());
		}

		/**
		 * Return the Price of the item.
		 *
		 * @return The Price of the item.
		 */
		@Override
		public Double getPrice() {
			return new Double(billItem.getPrice());
		}

		/**
		 * Return the WriteOff (as a real value).
		 *
		 * @return The WriteOff (as a real value).
		 */
		@Override
		public Double getWriteOff() {
			return new Double(billItem.getWriteOff());
		}

		/**
		 * Return the default price of the item.
		 *
		 * @return The default price of the item.
		 */
		@Override
		public Double getDefaultPrice() {
			return new Double(billItem.getDefaultPrice());
		}

		/**
		 * Return the Diagnosis associated with the item.
		 *
		 * @return The diagnosis code associated with the item.
		 */
		@Override
		public String getDiagnosis() {
			return this.billItem.getDiagnosis() == null ? null : this.billItem.getDiagnosis().getCode();
		}

		/**
		 * Set the new Diagnosis for this item.
		 *
		 * @param diagnosis
		 *            The diagnosis to be applied to the item.
		 */
		@Override
		public void setDiagnosis(Diagnosis diagnosis) {
			this.billItem.setDiagnosis(diagnosis);
		}

		/**
		 * Set a new description for the item. If there is no bill item this method will do nothing.
		 *
		 * @param newDescription
		 *            The new description of the item.
		 */
		@Override
		public void setDescription(String newDescription) {
			if (this.billItem != null)
				this.billItem.setDescription(newDescription);
		}

		/**
		 * Determine whether the get/setDescription methods do something useful or not.
		 *
		 * @return true if setDescription() can be implemented for this item.
		 */
		@Override
		public boolean canChangeDescription() {
			return true;
		}
	}

	/**
	 * The table representation of a ProcedureItem.
	 */
	private final class ProcedureTableItem extends BillableTableItem {

		/**
		 * Construct a class which maps to the object specified as the "billItem".
		 *
		 * @param billItem
		 *            The billable item for which we're constructing a TableItem.
		 */
		public ProcedureTableItem(ProcedureBillItem billItem) {
			super(billItem);
		}

		/**
		 * Return the procedure code qualifying the table item.
		 *
		 * @return The procedure code associated with the item or null if none.
		 */
		@Override
		public String getCode() {
			return this.billItem.getCode();
		}

		/**
		 * Return the description of the table item.
		 *
		 * @return The description of the item.
		 */
		@Override
		public String getDescription() {
			return this.billItem.getDescription();
		}

		/**
		 * Return the unmodified amount contributed by the medical aid.
		 *
		 * @return The unmodified amount contributed by the medical aid.
		 */
		@Override
		public Double getMedicalAidContribution() {
			// Procedure rows show the unmodified amounts. The effect of each modifier appears on
			// its own row beneath the procedure instead.
			return new Double(((ProcedureBillItem) this.billItem).getUnmodifiedMedicalAidContribution());
		}

		/**
		 * Return the unmodified price of the Procedure.
		 *
		 * @return The unmodified price of the Procedure.
		 */
		@Override
		public Double getPrice() {
			return new Double(((ProcedureBillItem) this.billItem).getUnmodifiedPrice());
		}

		/**
		 * Return the amount which the patient will need to pay.
		 *
		 * @return The amount which the patient will need to pay.
		 */
		@Override
		public Double getPatientDue() {
			return ((ProcedureBillItem) billItem).getUnmodifiedPatientDue();
		}

		/**
		 * Remove the item from the associated Bill.
		 *
		 * @exception ValidationException
		 *                If an invalid attempt to remove the item is made.
		 */
		@Override
		public void removeFromBill() throws ValidationException {
			this.billItem.getBill().removeProcedureItem((ProcedureBillItem) this.billItem);
		}

		/**
		 * Set the new monetary value of the Procedure.
		 *
		 * @param monetaryValue
		 *            The new monetary value of the Procedure.
		 * @exception ValidationException
		 *                If an invalid price change is attempted.
		 */
		@Override
		public void setPrice(double monetaryValue) throws ValidationException {
			super.setPrice(monetaryValue);
		}

		/**
		 * Change the quantity of the Procedure.
		 *
		 * @param newValue
		 *            The new quantity.
		 * @exception ValidationException
		 *                If an attempt is made to push the object into an invalid state.
		 */
		@Override
		public void setQuantity(int newValue) throws ValidationException {
			if (newValue > 0.0d)
				super.setQuantity(newValue);
		}

		/**
		 * Return the procedure bill item wrapped by this object.
		 *
		 * @return The procedure bill item wrapped by this object.
		 */
		@Override
		public ProcedureBillItem getProcedureItem() {
			return (ProcedureBillItem) this.billItem;
		}

		/**
		 * Determine whether the item is being billed over a period of time or not.
		 *
		 * @return true if the item is being billed over a period of time.
		 */
		@Override
		public boolean isTimeBased() {
			// A procedure counts as time-based only once its start time has been set.
			return ((ProcedureBillItem) this.billItem).getStartTime() != null;
		}
	}

	/**
	 * The TableItem which maps to billable modifiers on a procedure.
	 */
	private final class ModifierItemTableItem extends BillableTableItem {

		/**
		 * Construct a class which maps to the object specified as the "billItem".
		 *
		 * @param billItem
		 *            The billable item for which we're constructing a TableItem.
		 */
		public ModifierItemTableItem(ModifierBillItem billItem) {
			super(billItem);
		}

		/**
		 * Return the procedure code qualifying the table item.
		 *
		 * @return The procedure code associated with the item or null if none.
		 */
		@Override
		public String getCode() {
			return null;
		}

		/**
		 * Determine if the modifier reduces the price of the Procedure or not.
		 *
		 * @return true if the modifier reduces the price of the Procedure.
		 */
		public boolean isReducingModifier() {
			// A modifier type of 1 marks a reducing modifier, which is the only kind allowed a
			// negative price.
			return ((ModifierBillItem) this.billItem).getModifier().getType() == Modifier.TYPE_REDUCTION;
		}

		/**
		 * Return the description of the table item.
		 *
		 * @return The description of the item.
		 */
		@Override
		public String getDescription() {
			// The code is put in front of the description for display. setDescription strips it
			// off again so that it is not saved twice.
			return this.billItem.getCode() + " - " + this.billItem.getDescription();
		}

		/**
		 * Set a new description for the item, stripping the leading code prefix if present.
		 *
		 * @param newDescription
		 *            The new description of the item.
		 */
		@Override
		public void setDescription(String newDescription) {
			// For example, for code "0009" an edit reading "0009 - Assist" is stored as "Assist".
			// Text that does not begin with "0009 -" is stored as typed.
			String code = this.billItem.getCode() + " -";
			if ((newDescription != null) && newDescription.startsWith(code))
				newDescription = newDescription.substring(code.length()).trim();
			super.setDescription(newDescription);
		}
	}

	/**
	 * The TableItem which maps to price modifiers on a procedure.
	 */
	private final class PriceModifierTableItem extends TableItem {

		/**
		 * The ModifierBillItem wrapped in this TableItem.
		 */
		private ModifierBillItem modifier;

		/**
		 * Construct a TableItem which wraps the specified bill item.
		 *
		 * @param modifier
		 *            The modifier which is the core of the TableItem.
		 */
		public PriceModifierTableItem(ModifierBillItem modifier) {
			this.modifier = modifier;
		}

		/**
		 * Return the procedure code qualifying the table item.
		 *
		 * @return The procedure code associated with the item or null if none.
		 */
		@Override
		public String getCode() {
			return null;
		}

		/**
		 * Determine if the modifier reduces the price of the Procedure or not.
		 *
		 * @return true if the modifier reduces the price of the Procedure.
		 */
		public boolean isReducingModifier() {
			return this.modifier.getModifier().getType() == Modifier.TYPE_REDUCTION;
		}

		/**
		 * Return the description of the table item.
		 *
		 * @return The description of the item.
		 */
		@Override
		public String getDescription() {
			return this.modifier.getCode() + " - " + this.modifier.getDescription();
		}

		/**
		 * Return the price effect of the modifier.
		 *
		 * @return The price effect of the modifier.
		 */
		@Override
		public Double getPrice() {
			return new Double(this.modifier.getPrice());
		}

		/**
		 * Return the amount contributed by the medical aid.
		 *
		 * @return The amount contributed by the medical aid.
		 */
		@Override
		public Double getMedicalAidContribution() {
			return new Double(this.modifier.getMedicalAidContribution());
		}

		/**
		 * Return the amount which the patient will need to pay.
		 *
		 * @return The amount which the patient will need to pay.
		 */
		@Override
		public Double getPatientDue() {
			// The patient's share is whatever part of the modifier's price the medical aid does
			// not cover.
			return new Double(this.modifier.getPrice() - this.modifier.getMedicalAidContribution());
		}

		/**
		 * Return the Diagnosis associated with the item.
		 *
		 * @return The diagnosis code associated with the item.
		 */
		@Override
		public String getDiagnosis() {
			return null;
		}

		/**
		 * Set the new Diagnosis for this item.
		 *
		 * @param diagnosis
		 *            The diagnosis to be applied to the item.
		 */
		@Override
		public void setDiagnosis(Diagnosis diagnosis) {
			return;
		}

		/**
		 * Set a new description for the item. This item is not editable.
		 *
		 * @param newDescription
		 *            The new description of the item.
		 */
		@Override
		public void setDescription(String newDescription) {
			return;
		}

		/**
		 * Determine whether the get/setDescription methods do something useful or not.
		 *
		 * @return true if setDescription() can be implemented for this item.
		 */
		@Override
		public boolean canChangeDescription() {
			return false;
		}
	}

	/**
	 * The Bill with which this model is associated.
	 */
	private Bill bill;

	/**
	 * The items currently in the procedure bill item list.
	 */
	private List<TableItem> items;

	private InteractionNode node;

	/**
	 * Constructs a <code>ProcedureItemTableModel</code> based on the specified Bill.
	 *
	 * @param bill
	 *            The bill which contains the Procedures to be shown.
	 */
	public ProcedureItemTableModel(Bill bill) {
		this.bill = bill;
		reload();
	}

	/**
	 * Cache the current procedure item list within the bill being managed against.
	 */
	public final void reload() {
		// The rows are built in a fixed order: each procedure is followed first by its price
		// modifiers and then by its billable modifiers. Row indices therefore shift whenever the
		// bill changes, so callers must never keep a row index across a reload.
		List procedureItemList = this.bill.getProcedureItemList();
		this.items = new ArrayList<TableItem>(procedureItemList.size());
		ProcedureBillItem procedureBillItem = null;
		for (Iterator iter = procedureItemList.iterator(); iter.hasNext(); ) {
			procedureBillItem = (ProcedureBillItem) iter.next();
			this.items.add(new ProcedureTableItem(procedureBillItem));
			ModifierBillItem[] priceModifiers = procedureBillItem.getPriceModifiers();
			for (int i = 0; i < priceModifiers.length; i++)
				this.items.add(new PriceModifierTableItem(priceModifiers[i]));
			ModifierBillItem[] billableModifiers = procedureBillItem.getBillableModifiers();
			for (int i = 0; i < billableModifiers.length; i++)
				this.items.add(new ModifierItemTableItem(billableModifiers[i]));
		}
		// The list is replaced rather than edited in place, so every earlier row index is
		// invalidated. Listeners are notified that all data changed.
		fireTableDataChanged();
	}

	/**
	 * Return the number of columns of the model.
	 *
	 * @return The number of columns of the model.
	 */
	@Override
	public int getColumnCount() {
		return 8;
	}

	/**
	 * Return the number of rows of within the model.
	 *
	 * @return The number of rows of within the model.
	 */
	@Override
	public int getRowCount() {
		// The extra row past the last item is the blank entry row. Only its code cell can be
		// edited, and getValueAt returns null for every one of its cells.
		return this.items.size() + 1;
	}

	/**
	 * Return the value of the specified cell.
	 *
	 * @param row
	 *            The row within the model.
	 * @param column
	 *            The column to be displayed.
	 * @return The object to be displayed in the cell.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		if (row < this.items.size()) {
			TableItem item = this.items.get(row);
			switch (column) {
				case COLUMN_CODE:
					return item.getCode();
				case COLUMN_DESCRIPTION:
					return item.getDescription();
				case COLUMN_QTY:
					return item.getQuantity();
				case COLUMN_PRICE:
					return item.getPrice();
				case COLUMN_DIAG:
					return item.getDiagnosis();
				// Columns 5 to 7 hold levy, medical aid contribution and patient due. They have no
				// named constants and are never editable.
				case 5:
					return item.getLevy();
				case 6:
					return item.getMedicalAidContribution();
				case 7:
					return item.getPatientDue();
			}
		}
		return null;
	}

	/**
	 * Specify whether the column/row is allowed to be edited.
	 *
	 * @param rowIndex
	 *            The row index to check
	 * @param columnIndex
	 *            The column index to check
	 * @return true if the field is editable.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// On the trailing blank row only the code can be typed, which is how a new procedure or
		// modifier is added.
		if (rowIndex >= this.items.size())
			return columnIndex == COLUMN_CODE;
		switch (columnIndex) {
			case COLUMN_CODE:
			case COLUMN_DIAG:
				// Code and diagnosis can be edited only on procedure rows, never on modifier rows.
				return this.items.get(rowIndex) instanceof ProcedureTableItem;
			case COLUMN_DESCRIPTION:
				return this.items.get(rowIndex).canChangeDescription();
			case COLUMN_QTY:
			case COLUMN_PRICE:
				return true;
		}
		return false;
	}

	/**
	 * Specify the class of the object to be held by the column with the specified index.
	 *
	 * @param columnIndex
	 *            The index of a column within the table.
	 * @return The class of the specified column.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case COLUMN_CODE:
			case COLUMN_DESCRIPTION:
			case COLUMN_DIAG:
				return String.class;
			case COLUMN_QTY:
				return Integer.class;
			case COLUMN_PRICE:
			case 5:
			case 6:
			case 7:
				return Double.class;
		}
		return super.getColumnClass(columnIndex);
	}

	/**
	 * Set the price of the specified item within the list.
	 *
	 * @param value
	 *            The new value for the item.
	 * @param item
	 *            The item to be changed.
	 * @param rowIndex
	 *            The row within the table.
	 * @return false if the value cannot be updated.
	 */
	private boolean setPrice(Double value, TableItem item, int rowIndex) {
		double newValue, oldValue;
		// Both values are rounded before being compared. A typed price that equals the current
		// price after rounding is therefore treated as no change and is not recalculated.
		oldValue = Utils.roundDecimalValue(item.getPrice() == null ? 0.0d : item.getPrice().doubleValue());
		// A null value becomes NaN. NaN never equals oldValue and is never less than zero, so it
		// is passed to setItemPrice.
		newValue = Utils.roundDecimalValue(value == null ? Double.NaN : value.doubleValue());
		if (newValue != oldValue)
			try {
				if (newValue < 0.0) {
					// Negative prices are accepted only for modifiers whose type is 1, the
					// reducing kind. A negative price on a procedure row is always rejected.
					if (allowNegativeAmounts(item)) {
						setItemPrice(item, newValue);
					} else {
						GaldaFen.showValidationError("The price charged cannot be less than zero.");
						return false;
					}
				} else {
					setItemPrice(item, newValue);
				}
			} catch (ValidationException e) {
				// When the bill item rejects the price, the old price is saved so the cell can be
				// reset to it.
				this.oldValue = new Double(oldValue);
				GaldaFen.showValidationError(e.getLocalizedMessage());
				resetValue = true;
				return false;
			}
		return true;
	}

	private boolean allowNegativeAmounts(final TableItem item) {
		if (item instanceof ModifierItemTableItem) {
			return ((ModifierItemTableItem) item).isReducingModifier();
		} else if (item instanceof PriceModifierTableItem) {
			return ((PriceModifierTableItem) item).isReducingModifier();
		}
		return false;
	}

	private void setItemPrice(final TableItem item, final double newValue) throws ValidationException {
		item.setPrice(newValue);
		// Each price change triggers a recalculation of the whole bill and a reload, because one
		// item's price can affect the totals of its modifier rows.
		this.bill.recalculate();
		reload();
	}

	/**
	 * Set the diagnosis of the specified item within the list.
	 *
	 * @param value
	 *            The new value for the item.
	 * @param item
	 *            The item to be changed.
	 * @param rowIndex
	 *            The row within the table.
	 * @return false if the value cannot be updated.
	 */
	private boolean setDiagnosis(String value, TableItem item, int rowIndex) {
		Diagnosis diagnosis = null;
		// An empty or null value clears the diagnosis. An unchanged code skips the lookup
		// altogether.
		if (value == null || value.length() == 0) {
			item.setDiagnosis(null);
		} else if (value.equals(item.getDiagnosis())) {
			return true;
		} else {
			try {
				diagnosis = Diagnosis.getDiagnosis(value);
			} catch (CacheException e) {
				Application.showException(e);
				return false;
			}
			if (diagnosis == null) {
				// Codes that the cache does not recognise are rejected, and the item's diagnosis
				// is left unchanged.
				Application.showValidationError("Invalid Diagnosis code entered");
				return false;
			}
			item.setDiagnosis(diagnosis);
		}
		return true;
	}

	/**
	 * Set the quantity of the specified item within the list.
	 *
	 * @param value
	 *            The new value for the item.
	 * @param item
	 *            The item to be changed.
	 * @param rowIndex
	 *            The row within the table.
	 * @return false if the value cannot be updated.
	 */
	private boolean setQuantity(Object value, TableItem item, int rowIndex) {
		double newValue, oldValue;
		oldValue = Utils.roundDecimalValue(item.getQuantity() == null ? 0.0 : item.getQuantity().doubleValue());
		// A null quantity becomes -1. Every BillableTableItem ignores quantities of 0 or less, and
		// TableItem.setQuantity does nothing at all, so such an edit is silently dropped, yet the
		// bill is still recalculated.
		newValue = Utils.roundDecimalValue(value == null ? -1 : SQLUtils.fieldToInt(value));
		if (newValue != oldValue)
			try {
				item.setQuantity((int) newValue);
				this.bill.recalculate();
				reload();
			} catch (ValidationException e) {
				this.oldValue = (int) oldValue;
				Application.showValidationError(e.getLocalizedMessage());
				resetValue = true;
				return false;
			}
		return true;
	}

	/**
	 * Set the code of the specified item within the list.
	 *
	 * @param value
	 *            The new value for the item.
	 * @param rowIndex
	 *            The row within the table.
	 * @param item
	 *            The item to be changed.
	 * @return false if the value cannot be updated.
	 */
	private boolean setItemCode(String value, int rowIndex, TableItem item) {
		Procedure procedure = null;
		Modifier modifier = null;
		if (value == null || value.length() == 0) {
			// An empty code on an existing row removes that item from the bill. An empty code on
			// the trailing blank row (item null) does nothing and returns true.
			if (item != null) {
				try {
					item.removeFromBill();
				} catch (ValidationException e) {
					Application.showValidationError(e.getMessage());
					// oldValue and resetValue are fields inherited from ValidatingTableModel. They
					// are filled in so that the rejected cell shows its previous content again.
					oldValue = item.getCode();
					resetValue = true;
					return false;
				}
				reload();
			}
		} else {
			if (item != null) {
				if (value.equals(item.getCode()))
					return true;
				// Only procedure rows reach this point: the code column is editable just for
				// ProcedureTableItem rows and the blank trailing row, and the trailing row arrives
				// here with a null item. A procedure that already carries price modifiers cannot
				// be swapped, because those modifiers were applied against the current procedure;
				// the user must delete the row first.
				if (((ProcedureBillItem) ((ProcedureTableItem) item).billItem).getPriceModifierCount() > 0) {
					Application.showValidationError("Cannot change a Procedure which has been Modified.\n"
							+ "You must delete the existing Procedure first.");
					return false;
				}
			}

			procedure = Procedure.getProcedure(value, this.bill.getProcedureSourceList(), bill.getDefaultChargeRate(),
					getBill().getDateOfService(),
					(getBill().getMedicalAidOption().isPrivate() || getBill().getMedicalAidOption().isInsuranceMedical()) || bill.getMedicalAidOption().isCompany(),
					bill.getPlaceOfService(), bill.getProcedureUnitList(), bill);
			// A code that matches no procedure is tried as a modifier instead. A CacheException
			// during that lookup is shown, and then falls through as if no modifier had been
			// found.
			if (procedure == null) {
				//Check for a modifier involved here
				try {
					modifier = Modifier.getModifier(this.bill.getMedicalAidOption(), this.bill.getDateOfService(), value, this.bill.getProcedureSourceList(), 'P');
				} catch (CacheException e) {
					Application.showException(e);
				}
				if (modifier == null) {
					Application.showValidationError(Strings.getString("ProcedureCodeInvalid"));
					return false;
				} else {
					ProcedureBillItem[] items = modifier.getModifiableItems(bill);
					if (items.length == 0) {
						Application.showValidationError("No suitable Procedures exist for this modifier");
						return false;
					}

					Modifier.ParameterMap parameterMap = null;
					// The dialog is skipped only when exactly one procedure can take the modifier
					// and the modifier needs no third party, duration or BMI parameters. In that
					// case parameterMap stays null and the modifier is applied straight to that
					// single item.
					if (items.length > 1 || modifier.isThirdPartyModifier() || modifier.hasDuration() || modifier.isBodyMassIndex()) {
						//Force a selection
						ApplyModifierDialog dialog = new ApplyModifierDialog(modifier, bill, items);
						dialog.setVisible(true);
						// Cancelling the dialog returns true, so the edit counts as accepted even
						// though nothing was applied and the bill was not recalculated.
						if (dialog.cancelled())
							return true;

						items = dialog.getSelection();
						parameterMap = dialog.getParameters();
					}

					// The selection from the dialog may come back null or empty. In that case no
					// modifier is applied, but the bill is still recalculated and reloaded.
					if (items != null && items.length > 0)
						this.bill.applyModifier(modifier, items, parameterMap);

					this.bill.recalculate();
					this.reload();
				}
			} else {
				ProcedureBillItem procedureItem = null;
				if (item == null) {
					procedureItem = new ProcedureBillItem(this.bill);
					procedureItem.setProcedure(procedure);
					this.bill.addProcedureItem(procedureItem);
					// The new row is appended to the cached list directly rather than through
					// reload(). This keeps its index equal to the former trailing-row index, so
					// the user stays on the row just filled in.
					this.items.add(new ProcedureTableItem(procedureItem));
				} else {
					procedureItem = (ProcedureBillItem) ((ProcedureTableItem) item).billItem;
					procedureItem.setProcedure(procedure);
				}

				// For a time-based procedure the duration dialog opens here. Once a start time has
				// been set, isTimeBased() for this row becomes true.
				if (procedure.isTimeBased()) {
					new ProcedureDurationDialog(procedureItem).setVisible(true);
				}

				fireTableDataChanged();

				// Linked PROCEDURE and CONSULTATION macros may add further items to the bill. Each
				// successful application reloads the model so that those items gain their own rows
				// and modifier rows.
				if (BillUIStep.applyLinkedMacro(this.bill, value, MacroItem.Type.PROCEDURE))
					this.reload();
				if (BillUIStep.applyLinkedMacro(this.bill, value, MacroItem.Type.CONSULTATION))
					this.reload();
			}

			// The interaction node is looked up lazily, on the first code edit, and then kept for
			// the life of the model.
			if (node == null) {
				node = Application.getInstance().getCurrentNode();
			}
			// If the attribute already holds an equal procedure, it is cleared before being set
			// again. Storing the same value twice may not count as a change, so the extra step
			// forces the change to be seen. When the code turned out to be a modifier, procedure
			// is null here and the attribute ends up null.
			if (node.getAttribute("procedure") != null && node.getAttribute("procedure").equals(procedure)) {
				node.putAttribute("procedure", null);
			}
			node.putAttribute("procedure", procedure);
		}
		return true;
	}

	/**
	 * Set the description of the specified item within the list.
	 *
	 * @param value
	 *            The new value for the item.
	 * @param rowIndex
	 *            The row within the table.
	 * @param item
	 *            The item to be changed.
	 * @return false if the value cannot be updated.
	 */
	private boolean setItemDescription(String value, int rowIndex, TableItem item) {
		// This throws a NullPointerException when item is null or has no description. Changing
		// only the letter case does not count as an edit.
		if (item.getDescription().equalsIgnoreCase(value) == false) {
			item.setDescription(value);

			// Reevaluate the price after the description change
			try {
				// The current price is written back after a description change so that the bill
				// item can re-evaluate it. A rejection is only logged, and the description change
				// is kept.
				item.setPrice(item.getPrice());
			} catch (ValidationException e) {
				LogUtils.logException(e);
			}
		}
		return true;
	}

	/**
	 * Set the value of the specified cell.
	 *
	 * @param value
	 *            The new value.
	 * @param rowIndex
	 *            The row within the table.
	 * @param columnIndex
	 *            The column which contains the cell.
	 */
	@Override
	public boolean setCellValue(Object value, int rowIndex, int columnIndex) {
		String stringValue;
		this.resetValue = false;
		this.oldValue = null;
		TableItem item = rowIndex >= this.items.size() ? null : this.items.get(rowIndex);
		switch (columnIndex) {
			case COLUMN_CODE:
				// value must not be null here, since its toString() is called. Surrounding
				// whitespace is trimmed before the code lookup.
				return setItemCode(value.toString().trim(), rowIndex, item);
			case COLUMN_DESCRIPTION:
				stringValue = (String) value;
				return setItemDescription(stringValue, rowIndex, item);
			case COLUMN_QTY:
				return setQuantity(value, item, rowIndex);
			case COLUMN_PRICE:
				return setPrice((Double) value, item, rowIndex);
			case COLUMN_DIAG:
				stringValue = (String) value;
				return setDiagnosis(stringValue, item, rowIndex);
		}
		return true;
	}

	/**
	 * Refresh the ProcedureItems currently held in display. This just fires the <code>DataChanged</code> event to the
	 * view components.
	 */
	public void refresh() {
		fireTableDataChanged();
	}

	protected Bill getBill() {
		return this.bill;
	}

	public ProcedureBillItem getItemAt(int index) {
		if (index >= this.items.size())
			return null;
		TableItem item = items.get(index);
		// Modifier rows return null, because only ProcedureTableItem wraps a ProcedureBillItem.
		return item == null ? null : item.getProcedureItem();
	}

	public int getColumnIndex(String column) {
		if (column.equals("code"))
			return COLUMN_CODE;
		if (column.equals("description"))
			return COLUMN_DESCRIPTION;
		if (column.equals("qty"))
			return COLUMN_QTY;
		if (column.equals("price"))
			return COLUMN_PRICE;
		if (column.equals("diag"))
			return COLUMN_DIAG;
		return -1;
	}

	/**
	 * Return the index of the item
	 *
	 * @param item The item for which the index has to be found.
	 * @return -1 if the item could not be identified.
	 */
	public int getIndexOf(final Object item) {
		if (item == null)
			return -1;
		int i = 0;
		for (Iterator<TableItem> iter = items.iterator(); iter.hasNext(); ) {
			// The item is compared against the TableItem wrapper and the procedure bill item it
			// wraps, so an item obtained from getItemAt is found.
			TableItem tableItem = iter.next();
			if (item.equals(tableItem) || item.equals(tableItem.getProcedureItem()))
				return i;
			i++;
		}
		return -1;
	}

	boolean isTimeBased(final int index) {
		boolean timeBased = false;
		if (index >= 0 && index < items.size()) {
			final TableItem item = items.get(index);
			if (item != null) {
				timeBased = item.isTimeBased();
			}
		}
		return timeBased;
	}
}
