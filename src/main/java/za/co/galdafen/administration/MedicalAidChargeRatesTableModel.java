/*
 * Holds the medical aid charge rate settings shown as scheme, plan, option and charge rate text,
 * plus one extra blank row at the end for adding a setting. Rows are sorted by name only in the
 * constructor; rows added later are appended. Typing a scheme into the blank row creates a
 * setting, and clearing a row's scheme deletes it. A plan is looked up through the row's scheme
 * and an option through its plan, so a row needs its scheme set before its plan and its plan
 * before its option. "*" stores a null level, and a null level is displayed as "*".
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.MedAidChargeRateSettings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.ui.GaldaFen;

final class MedicalAidChargeRatesTableModel extends ValidatingTableModel {
	public static final int COLUMN_SCHEME = 0;
	public static final int COLUMN_PLAN = 1;
	public static final int COLUMN_OPTION = 2;
	public static final int COLUMN_CHARGE_RATE = 3;
	
	private static final int COLUMN_COUNT = 4;
	
	/**
	 * Indexed by the column constants; filled by the static block below.
	 */
	private static final String[] colNames = new String[COLUMN_COUNT];
	
	static {
		colNames[COLUMN_SCHEME] = "Scheme";
		colNames[COLUMN_PLAN] = "Plan";
		colNames[COLUMN_OPTION] = "Option";
		colNames[COLUMN_CHARGE_RATE] = "Charge Rate";
	}
	
	private ArrayList<MedAidChargeRateSettings> settings = new ArrayList<MedAidChargeRateSettings>();
	
	public MedicalAidChargeRatesTableModel(MedAidChargeRateSettings[] settings) {
		if (settings != null) {
			// Sorts the caller's array in place: by scheme name, then plan, then option, with a
			// null level first. Example: (no scheme) sorts before ("A"), and ("A","X") before
			// ("A","Y").
			Arrays.sort(settings, new Comparator<MedAidChargeRateSettings>() {
				@Override
				public int compare(MedAidChargeRateSettings lhs, MedAidChargeRateSettings rhs) {
					int result = 0;
					if (lhs.getScheme() == null) {
						if (rhs.getScheme() != null) {
							return -1;
						}
					} else {
						if (rhs.getScheme() == null) {
							return 1;
						}
						result = lhs.getScheme().getName().compareTo(rhs.getScheme().getName());
					}
					
					if (result == 0) {
						if (lhs.getPlan() == null) {
							if (rhs.getPlan() != null) {
								return -1;
							}
						} else {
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
						} else {
							if (rhs.getOption() == null) {
								return 1;
							}
							result = lhs.getOption().getName().compareTo(rhs.getOption().getName());
						}
					}
					return result;
				}
			});
			
			for (int index = 0; index < settings.length; index++) {
				this.settings.add(settings[index]);
			}
		}
	}
	
	@Override
	public int getRowCount() {
		// The extra row is the blank entry row.
		return settings.size() + 1;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public String getColumnName(int column) {
		return colNames[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		// The blank row reads as null in every column.
		if (row >= settings.size())
			return null;
		
		MedAidChargeRateSettings ms = settings.get(row);
		switch (column) {
		case COLUMN_SCHEME:
			return ms.getScheme() == null ? "*" : ms.getScheme().getName();
		case COLUMN_PLAN:
			return ms.getPlan() == null ? "*" : ms.getPlan().getName();
		case COLUMN_OPTION:
			return ms.getOption() == null ? "*" : ms.getOption().getName();
		case COLUMN_CHARGE_RATE:
			return ms.getChargeRate();
		}
		return null;
	}

	@Override
	public boolean setCellValue(Object value, int row, int column) {
		// ms is null for the blank row; each setter decides what that means.
		MedAidChargeRateSettings ms = row >= settings.size() ? null : settings.get(row);
		switch (column) {
		case COLUMN_CHARGE_RATE:
			return setChargeRate(ms, (String)value, row, column);
		case COLUMN_OPTION:
			return setOption(ms, (String)value, row, column);
		case COLUMN_PLAN:
			return setPlan(ms, (String)value, row, column);
		case COLUMN_SCHEME:
			return setScheme(ms, (String)value, row, column);
		}
		return true;
	}
	
	/**
	 * The parameter shadows the list field. isCellEditable makes only the scheme column editable
	 * on the blank row, so this runs for existing rows. Blank or whitespace input stores null.
	 */
	private boolean setChargeRate(MedAidChargeRateSettings settings, String value, int row, int column) {
		String cr = value == null ? "" : value.trim();
		if (cr.length() == 0) {
			settings.setChargeRate(null);
		} else {
			settings.setChargeRate(cr);
		}
		return true;
	}

	private boolean setScheme(MedAidChargeRateSettings ms, String value, int row, int column) {
		String sc = value == null ? "" : value.trim();
		// Empty input deletes an existing row; on the blank row it does nothing.
		if (sc.length() == 0) {
			if (ms != null) {
				settings.remove(ms);
				fireTableRowsDeleted(row, row);
			}
		} else {
			// An unchanged name returns true without a lookup.
			if (ms == null || ms.getScheme() == null || !ms.getScheme().getName().equals(sc)) {
				try {
					Scheme scheme = Scheme.getSchemeByName(sc);
					// Accepts a found scheme, or "*" even when no scheme matches; setScheme then
					// receives the lookup result.
					if (scheme != null || sc.equals("*")) {
						if (ms == null) {
							ms = new MedAidChargeRateSettings();
							// The new setting is appended at index settings.size(), the blank
							// row's index. Example: with 3 settings the blank row is 3; the new
							// setting becomes row 3 and the blank row moves to 4.
							settings.add(ms);
							fireTableRowsInserted(row, row);
						}
						ms.setScheme(scheme);
						fireTableRowsUpdated(row, row);
					} else {
						GaldaFen.showValidationError("Scheme does not exist");
						return false;
					}
				} catch (CacheException e) {
					GaldaFen.showException(e);
					return false;
				}
			} else {
				return true;
			}
		}
		return true;
	}
	
	private boolean setPlan(MedAidChargeRateSettings ms, String value, int row, int column) {
		String pl = value == null ? "" : value.trim();
		if (ms == null) {
			ms = new MedAidChargeRateSettings();
			settings.add(ms);
			fireTableRowsInserted(row, row);
		}
		if (pl.length() == 0) {
			ms.setPlan(null);
		} else {
			// An unchanged plan name returns true without a lookup.
			if (ms.getPlan() == null || !ms.getPlan().getName().equals(pl)) {
				Scheme s = ms.getScheme();
				// Example: no scheme and "*" stores null; no scheme and "Gold" shows "Invalid Plan
				// entered"; with a scheme, "Gold" is looked up by name and rejected if absent.
				if (s != null || pl.equals("*")) {
					Plan p = null;
					if (s != null && !pl.equals("*")) {
						p = s.getPlanByName(pl);
						if (p == null) {
							GaldaFen.showValidationError("Plan does not exist");
							return false;
						}
					}
					ms.setPlan(p);
					fireTableRowsUpdated(row, row);
				} else {
					GaldaFen.showValidationError("Invalid Plan entered");
					return false;
				}
			} else {
				return true;
			}
		}
		return true;
	}
	
	private boolean setOption(MedAidChargeRateSettings ms, String value, int row, int column) {
		String op = value == null ? "" : value.trim();
		if (ms == null) {
			ms = new MedAidChargeRateSettings();
			settings.add(ms);
			fireTableRowsInserted(row, row);
		}
		if (op.length() == 0) {
			ms.setOption(null);
		} else {
			if (ms.getOption() == null || !ms.getOption().getName().equals(op)) {
				// Same rules as setPlan, one level down: the option is found through the row's
				// plan.
				Plan p = ms.getPlan();
				if (p != null || op.equals("*")) {
					Option o = null;
					if (p != null && !op.equals("*")) {
						o = p.getOptionByName(op);
						if (o == null) {
							GaldaFen.showValidationError("Option does not exist");
							return false;
						}
					}
					ms.setOption(o);
					fireTableRowsUpdated(row, row);
				} else {
					GaldaFen.showValidationError("Invalid Option entered");
					return false;
				}
			} else {
				return true;
			}
		}
		return true;
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		// Every row's scheme cell is editable, so the blank row can start a new setting. Other
		// columns are editable only on existing rows.
		if (column == COLUMN_SCHEME) {
			return true;
		}
		return row < settings.size();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case COLUMN_SCHEME:
		case COLUMN_PLAN:
		case COLUMN_OPTION:
		case COLUMN_CHARGE_RATE:
			return String.class;
		}
		return super.getColumnClass(column);
	}

	/**
	 * Returns null for the blank row or any index out of range.
	 */
	public MedAidChargeRateSettings getMoreSettings(int row) {
		if (row < 0 || row >= settings.size())
			return null;
		return settings.get(row);
	}
	
	public MedAidChargeRateSettings[] getMedAidChargeRateSettings() {
		MedAidChargeRateSettings[] medAids = new MedAidChargeRateSettings[settings.size()];
		// The array is new but holds the same setting objects the table edits.
		return settings.toArray(medAids);
	}
	
	/**
	 * Replaces all rows in the given order, without the constructor's sort. The argument must not
	 * be null.
	 */
	public void updateSettings(MedAidChargeRateSettings[] medAids) {
		settings.clear();
		for (int index = 0; index < medAids.length; index++) {
			settings.add(medAids[index]);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Case-sensitive lookup: "count" gives COLUMN_COUNT (4), one past the last column, and any
	 * other unknown key gives -1.
	 */
	public int getColumnIndex(String columnAbbreviation) {
		if (columnAbbreviation.equals("scheme")) {
			return COLUMN_SCHEME;
		}
		if (columnAbbreviation.equals("plan")) {
			return COLUMN_PLAN;
		}
		if (columnAbbreviation.equals("option")) {
			return COLUMN_OPTION;
		}
		if (columnAbbreviation.equals("chargerate")) {
			return COLUMN_CHARGE_RATE;
		}
		if (columnAbbreviation.equals("count")) {
			return COLUMN_COUNT;
		}
		return -1;
	}
	
	/**
	 * Linear search by equals. Null, an absent value or the blank row gives -1.
	 */
	public int getIndexOf(Object value) {
		if (value == null)
			return -1;
		
		int index = 0;
		for (MedAidChargeRateSettings mas : settings) {
			if (value.equals(mas)) {
				return index;
			}
			index++;
		}
		return -1;
	}
}
