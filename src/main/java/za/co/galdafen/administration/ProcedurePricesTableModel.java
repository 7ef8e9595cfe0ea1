/*
 * Holds the editable list of procedure prices, each tied to a scheme, plan and option, plus one
 * trailing blank row where typing a scheme name starts a new entry. The constructor sorts the
 * incoming prices by scheme, plan and option name, with unset values first. Each edit goes through
 * setCellValue to a setter for that column, which looks the value up and returns false to reject
 * it. A plan is resolved within the row's scheme, and an option within its plan, so scheme, plan
 * and option must be entered in that order. validateAll checks all entered rows and throws
 * FieldValidationException naming the row and column of the first failure.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import za.co.galdafen.billing.ProcedurePrice;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * This class is the table model for the User Procedure Prices screen
 * 
 */
final class ProcedurePricesTableModel extends ValidatingTableModel {

	/**
	 * Carries the row and model column of the failing cell, so the caller can point the user at
	 * it; ProcedureTableModel throws it too.
	 */
	static final class FieldValidationException extends ValidationException {

		private int row;
		private int column;

		public FieldValidationException(int row, int column, String message) {
			super(message);
			this.row = row;
			this.column = column;
		}

		public int getColumn() {
			return column;
		}

		public int getRow() {
			return row;
		}
	}

	/**
	 * Model column indexes; colNames and the switches below rely on this order, and COLUMN_COUNT
	 * must stay one past the last index.
	 */
	public static final int COLUMN_SCHEME = 0;
	public static final int COLUMN_PLAN = 1;
	public static final int COLUMN_OPTION = 2;
	public static final int COLUMN_CHGRATE = 3;
	public static final int COLUMN_PRICELIST = 4;
	public static final int COLUMN_CODE = 5;
	public static final int COLUMN_DESC = 6;
	public static final int COLUMN_PRICE = 7;
	private static final int COLUMN_COUNT = 8;

	/**
	 * The HTML headers let Swing render two centred lines, e.g. "Charge" over "Rate"; the
	 * empty-string concatenations add nothing.
	 */
	private static final String[] colNames = { "Scheme", "Plan", "Option", "<html><body align=\"center\">Charge<br>"
			+ "" + "Rate" + "" + "</body></html>", "<html><body align=\"center\">Price<br>List</body></html>", "Code",
			"<html><body align=\"center\">Description</body></html>", "Price" };

	/**
	 * Row i of the table is priceList.get(i); the row at index priceList.size() is the blank entry
	 * row.
	 */
	private ArrayList<ProcedurePrice> priceList = new ArrayList<ProcedurePrice>();
	private MesTable settingsTable;

	/**
	 * Sorts the caller's array in place before copying it; a null array gives a model whose only
	 * row is the blank one.
	 */
	public ProcedurePricesTableModel(ProcedurePrice[] prices, MesTable settingsTable) {
		this.settingsTable = settingsTable;
		if (prices != null) {
			// An unset scheme sorts before any named one; ties on scheme fall through to plan,
			// then option, using the same rule. For example, schemes B, none, A with plan X, and A
			// with no plan sort as none, A with no plan, A/X, B.
			Arrays.sort(prices, new Comparator<ProcedurePrice>() {

				@Override
				public int compare(ProcedurePrice lhs, ProcedurePrice rhs) {
					int result = 0;
					if (lhs.getScheme() == null) {
						if (rhs.getScheme() != null) {
							return -1;
						}
					}
					else {
						if (rhs.getScheme() == null) {
							return 1;
						}
						result = lhs.getScheme().getName().compareTo(rhs.getScheme().getName());
					}
					// Reached only when both schemes are unset or share a name.
					if (result == 0) {
						if (lhs.getPlan() == null) {
							if (rhs.getPlan() != null) {
								return -1;
							}
						}
						else {
							if (rhs.getPlan() == null) {
								return 1;
							}
							result = lhs.getPlan().getName().compareTo(rhs.getPlan().getName());
						}
					}
					if (result == 0) {
						if (lhs.getOption() == null) {
							if (rhs.getOption() != null) {
								return -1;
							}
						}
						else {
							if (rhs.getOption() == null) {
								return 1;
							}
							result = lhs.getOption().getName().compareTo(rhs.getOption().getName());
						}
					}
					// Zero means all three levels match; Arrays.sort on objects is stable, so such
					// rows keep their input order.
					return result;
				}
			});
			for (int i = 0; i < prices.length; i++) {
				priceList.add(prices[i]);
			}
		}
	}

	@Override
	public int getRowCount() {
		// one extra empty row for entering a new price
		return priceList.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Every column of the blank row reads as empty.
		if (rowIndex >= priceList.size()) {
			return null;
		}
		ProcedurePrice price = priceList.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_CHGRATE:
			return price.getChargeRate();
		case COLUMN_CODE:
			return price.getProcedure() == null ? null : price.getProcedure().getCode();
		case COLUMN_DESC:
			return price.getProcedure() == null ? null : price.getProcedure().getName();
		case COLUMN_OPTION:
			// An unset option, plan or scheme shows as "*", the same text the setters turn back
			// into null.
			return price.getOption() == null ? "*" : price.getOption().getName();
		case COLUMN_PLAN:
			return price.getPlan() == null ? "*" : price.getPlan().getName();
		case COLUMN_PRICE:
			// NaN marks a price that has not been entered and shows as an empty cell.
			return Double.isNaN(price.getPrice()) ? null : Double.valueOf(price.getPrice());
		case COLUMN_PRICELIST:
			return price.getProcedureSourceList();
		case COLUMN_SCHEME:
			return price.getScheme() == null ? "*" : price.getScheme().getName();
		}
		return null;
	}

	@Override
	public boolean setCellValue(Object arg, int rowIndex, int columnIndex) {
		// price is null for the blank row; only the scheme, plan and option setters create a new
		// entry in that case.
		ProcedurePrice price = rowIndex >= priceList.size() ? null : priceList.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_CHGRATE:
			return setChargeRate(price, (String) arg, rowIndex, columnIndex);
		case COLUMN_CODE:
			return setProcedureCode(price, (String) arg, rowIndex, columnIndex);
		case COLUMN_OPTION:
			return setOption(price, (String) arg, rowIndex, columnIndex);
		case COLUMN_PLAN:
			return setPlan(price, (String) arg, rowIndex, columnIndex);
		case COLUMN_PRICE:
			// The cast matches getColumnClass, which reports Double only for the price column.
			return setPrice(price, (Double) arg, rowIndex, columnIndex);
		case COLUMN_SCHEME:
			return setScheme(price, (String) arg, rowIndex, columnIndex);
		case COLUMN_PRICELIST:
			return setPriceList(price, (String) arg, rowIndex, columnIndex);
		}
		// The description column and unknown columns accept the edit without changing anything.
		return true;
	}

	private boolean setPrice(ProcedurePrice price, Double arg, int rowIndex, int columnIndex) {
		// A cleared price is stored as NaN, which validateAll then rejects.
		price.setPrice(arg == null ? Double.NaN : arg.doubleValue());
		return true;
	}

	private boolean setProcedureCode(ProcedurePrice price, String code, int rowIndex, int columnIndex) {
		// An empty code is refused without a message; otherwise it is looked up against the row's
		// price list, default charge rate and unit list as of now, so the price list should be set
		// first.
		if (code.length() == 0) {
			return false;
		}
		else {
			Procedure p = Procedure.getProcedure(code, price.getProcedureSourceList(), price.getDefaultChargeRate(),
					new Date(), null, price.getDefaultUnitList());
			if (p == null) {
				GaldaFen.showValidationError("Procedure Code not found");
				return false;
			}
			else {
				price.setProcedure(p);
				return true;
			}
		}
	}

	private boolean setChargeRate(ProcedurePrice price, String chargeRate, int rowIndex, int columnIndex) {
		// Whitespace-only input is stored as null, which validateAll rejects; any other input is
		// stored trimmed.
		String newValue = (chargeRate == null ? "" : chargeRate.trim());
		if (newValue.length() == 0) {
			price.setChargeRate(null);
		}
		else {
			price.setChargeRate(newValue);
		}
		return true;
	}

	private boolean setPriceList(ProcedurePrice price, String list, int rowIndex, int columnIndex) {
		price.setProcedureSourceList(list);
		return true;
	}

	/**
	 * Blank input deletes an existing row and does nothing on the blank row. A known scheme name
	 * or "*" is accepted; on the blank row it first appends a new price, and for "*" gives it the
	 * practice type's procedure list. For example, typing "*" in the blank row adds a price with
	 * no scheme and that default list.
	 */
	private boolean setScheme(ProcedurePrice price, String schemeName, int rowIndex, int columnIndex) {
		String newValue = (schemeName == null ? "" : schemeName.trim());
		if (newValue.length() == 0) {
			if (price != null) {
				priceList.remove(price);
				fireTableRowsDeleted(rowIndex, rowIndex);
			}
		}
		else {
			// Retyping the current scheme name skips the lookup and leaves the row as it is.
			if (price == null || price.getScheme() == null || !(price.getScheme().getName().equals(newValue))) {
				try {
					Scheme s = Scheme.getSchemeByName(newValue);
					if (s != null || newValue.equals("*")) {
						if (price == null) {
							price = new ProcedurePrice();
							if (s == null) {
								price.setProcedureSourceList(Practice.getInstance().getType().getProcedureList());
							}
							priceList.add(price);
							// rowIndex is the blank row's index, which equals the old list size,
							// so the new price lands exactly at the notified row.
							fireTableRowsInserted(rowIndex, rowIndex);
						}
						// Changing the scheme leaves the row's plan and option as they were.
						price.setScheme(s);
						fireTableRowsUpdated(rowIndex, rowIndex);
					}
					else {
						GaldaFen.showValidationError("Scheme does not exist");
						return false;
					}
				}
				catch (CacheException e) {
					// A cache failure is shown to the user and the edit is rejected.
					GaldaFen.showException(e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Blank input and "*" both clear the plan. Any other name must belong to the row's scheme;
	 * with no scheme only "*" is accepted, so typing "Gold" there shows "Invalid Plan entered".
	 */
	private boolean setPlan(ProcedurePrice price, String planName, int rowIndex, int columnIndex) {
		String newValue = (planName == null ? "" : planName.trim());
		if (price == null) {
			price = new ProcedurePrice();
			priceList.add(price);
			fireTableRowsInserted(rowIndex, rowIndex);
		}
		if (newValue.length() == 0) {
			price.setPlan(null);
		}
		else {
			// An unchanged plan name skips the lookup and the update event.
			if (price.getPlan() == null || !(price.getPlan().getName().equals(newValue))) {
				Scheme s = price.getScheme();
				if (s == null && !newValue.equals("*")) {
					GaldaFen.showValidationError("Invalid Plan entered");
					return false;
				}
				Plan plan = null;
				if (s != null && !newValue.equals("*")) {
					plan = s.getPlanByName(newValue);
					if (plan == null) {
						GaldaFen.showValidationError("Plan does not exist");
						return false;
					}
				}
				price.setPlan(plan);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
		return true;
	}

	/**
	 * Mirrors setPlan one level down: an option name is looked up in the row's plan, and with no
	 * plan only "*" or blank is accepted.
	 */
	private boolean setOption(ProcedurePrice price, String optName, int rowIndex, int columnIndex) {
		String newValue = (optName == null ? "" : optName.trim());
		if (price == null) {
			price = new ProcedurePrice();
			priceList.add(price);
			fireTableRowsInserted(rowIndex, rowIndex);
		}
		if (newValue.length() == 0) {
			price.setOption(null);
		}
		else {
			if (price.getOption() == null || !(price.getOption().getName().equals(newValue))) {
				Plan p = price.getPlan();
				if (p == null && !newValue.equals("*")) {
					GaldaFen.showValidationError("Invalid Option entered");
					return false;
				}
				Option option = null;
				if (p != null && !newValue.equals("*")) {
					option = p.getOptionByName(newValue);
					if (option == null) {
						GaldaFen.showValidationError("Option does not exist");
						return false;
					}
				}
				price.setOption(option);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
		return true;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// On the blank row only the scheme cell is editable, so every new entry starts from its
		// scheme.
		if (rowIndex >= priceList.size()) {
			return columnIndex == COLUMN_SCHEME;
		}
		// Description is left read-only because it is taken from the procedure found by its code.
		switch (columnIndex) {
		case COLUMN_CODE:
		case COLUMN_OPTION:
		case COLUMN_PLAN:
		case COLUMN_PRICE:
		case COLUMN_SCHEME:
		case COLUMN_CHGRATE:
		case COLUMN_PRICELIST:
			return true;
		default:
			return false;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_PRICE:
			return Double.class;
		}
		return String.class;
	}

	/**
	 * Get a specific procedure price
	 * 
	 * @param i
	 *            The index number of the procedure price
	 * @return The procedure price at the specified index number, or null if the index is out of range
	 */
	public ProcedurePrice getProcedurePrice(int i) {
		if (i >= 0 && i < priceList.size()) {
			return priceList.get(i);
		}
		return null;
	}

	/**
	 * Returns a new array of the entered rows; the blank row is not included.
	 */
	public ProcedurePrice[] getProcedurePrices() {
		ProcedurePrice[] array = new ProcedurePrice[priceList.size()];
		return priceList.toArray(array);
	}

	/**
	 * Rows are checked in order, and within a row charge rate, price list, procedure and price in
	 * that order; the first failure is thrown and the rest are not checked.
	 */
	public void validateAll() throws FieldValidationException {
		for (int row = 0; row < priceList.size(); row++) {
			ProcedurePrice p = priceList.get(row);
			if (!validateChargeRate(p.getChargeRate())) {
				throw new FieldValidationException(row, COLUMN_CHGRATE, "Charge Rate missing or invalid");
			}
			if (!validatePriceList(p.getProcedureSourceList())) {
				throw new FieldValidationException(row, COLUMN_PRICELIST, "Price List missing or invalid");
			}
			if (p.getProcedure() == null) {
				throw new FieldValidationException(row, COLUMN_CODE, "A valid Procedure code must be entered");
			}
			if (Double.isNaN(p.getPrice())) {
				throw new FieldValidationException(row, COLUMN_PRICE, "A valid Price must be entered");
			}
			// Each row is compared with all others using ProcedurePrice.equals; the error names
			// the other row, so if rows 0 and 3 are equal it is raised at row 3 while checking row
			// 0.
			for (int i = 0; i < priceList.size(); i++) {
				if (row != i) {
					if (priceList.get(row).equals(priceList.get(i))) {
						throw new FieldValidationException(i, COLUMN_CODE, "Cannot enter a price fot the same Procedure "
								+ "and Option more than once.");
					}
				}
			}
		}
	}

	private boolean validateChargeRate(String chargeRate) {
		return (chargeRate != null && chargeRate.trim().length() > 0);
	}

	private boolean validatePriceList(String pricelist) {
		return pricelist != null && pricelist.trim().length() > 0;
	}

	/**
	 * Replaces all rows without sorting them, unlike the constructor; procs must not be null.
	 */
	public void updatePrices(ProcedurePrice[] procs) {
		priceList.clear();
		for (int i = 0; i < procs.length; i++) {
			priceList.add(procs[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * Maps lower-case keys to column indexes; "count" yields COLUMN_COUNT, which is one past the
	 * last column, and an unknown key yields -1.
	 */
	public int getColumnIndex(String columnName) {
		if (columnName.equals("scheme"))
			return COLUMN_SCHEME;
		if (columnName.equals("plan"))
			return COLUMN_PLAN;
		if (columnName.equals("option"))
			return COLUMN_OPTION;
		if (columnName.equals("chgrate"))
			return COLUMN_CHGRATE;
		if (columnName.equals("pricelist"))
			return COLUMN_PRICELIST;
		if (columnName.equals("code"))
			return COLUMN_CODE;
		if (columnName.equals("desc"))
			return COLUMN_DESC;
		if (columnName.equals("price"))
			return COLUMN_PRICE;
		if (columnName.equals("count"))
			return COLUMN_COUNT;
		return -1;
	}

	/**
	 * Matches with the argument's equals, returning the first equal entry rather than the same
	 * instance.
	 */
	public int getIndexOf(Object pp) {
		if (pp == null) {
			return -1;
		}
		int index = 0;
		for (ProcedurePrice p : priceList) {
			if (pp.equals(p)) {
				return index;
			}
			++index;
		}
		return -1;
	}
}
