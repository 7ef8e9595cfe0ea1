/*
 * Holds the editable list of user-defined procedures, each with a source list, code, consultation
 * flag, description and price, plus one trailing blank row. A new procedure is created only by
 * entering an accepted source list in the blank row, and blanking an existing row's source list
 * deletes it. Codes are checked against existing procedures and modifiers both when typed and in
 * validate, which throws FieldValidationException for the first failing cell. setCellValue maps
 * the view column to the model column through settingsTable before choosing a setter.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Date;

import za.co.galdafen.administration.ProcedurePricesTableModel.FieldValidationException;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.UserProcedure;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;

final class ProcedureTableModel extends ValidatingTableModel {

	public static final int COLUMN_PROCLIST = 0;
	public static final int COLUMN_CODE = 1;
	public static final int COLUMN_TYPE = 2;
	public static final int COLUMN_DESC = 3;
	public static final int COLUMN_PRICE = 4;
	private static final int COLUMN_COUNT = 5;

	private static final String[] colNames = { "<html><body align=\"center\">Proc<br>List</body></html>", "Code",
			"<html><body align=\"center\">Is<br>Consultation</body></html>", "Desc", "Price" };

	/**
	 * Kept in the order given, not sorted; the row at index procs.size() is the blank entry row.
	 */
	private ArrayList<UserProcedure> procs = new ArrayList<UserProcedure>();

	private MesTable settingsTable;

	public ProcedureTableModel(UserProcedure[] procs, MesTable settingsTable) {

		this.settingsTable = settingsTable;

		if (procs != null) {
			for (int i = 0; i < procs.length; i++) {
				this.procs.add(procs[i]);
			}
		}
	}

	@Override
	public int getRowCount() {
		// one extra empty row for entering a new procedure
		return procs.size() + 1;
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
		if (rowIndex >= procs.size()) {
			return null;
		}
		UserProcedure proc = procs.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_PROCLIST:
			// An unset source list shows as the practice type's list, but the stored value stays
			// null, which validate rejects.
			return proc.getSourceList() == null ? Practice.getInstance().getType().getProcedureList() : proc
					.getSourceList();
		case COLUMN_CODE:
			return proc.getCode() == null ? null : proc.getCode();
		case COLUMN_DESC:
			return proc.getName() == null ? null : proc.getName();
		case COLUMN_PRICE:
			return proc.getPrice();
		case COLUMN_TYPE:
			// Shows "Y" for a consultation and "N" otherwise; setType reads that text back.
			return proc.isConsultation() ? "Y" : "N";
		}
		return null;
	}

	@Override
	public boolean setCellValue(Object arg, int rowIndex, int columnIndex) {
		UserProcedure proc = rowIndex >= procs.size() ? null : procs.get(rowIndex);
		// Converts the view column to the model column so the right setter runs after the user
		// reorders columns.
		if (settingsTable != null) {
			columnIndex = settingsTable.convertColumnIndexToModel(columnIndex);
		}
		switch (columnIndex) {
		case COLUMN_CODE:
			return setCode(proc, (String) arg, rowIndex, columnIndex);
		case COLUMN_DESC:
			return setDesc(proc, (String) arg, rowIndex, columnIndex);
		case COLUMN_PRICE:
			return setPrice(proc, (Double) arg, rowIndex, columnIndex);
		case COLUMN_PROCLIST:
			return setProcList(proc, (String) arg, rowIndex, columnIndex);
		case COLUMN_TYPE:
			return setType(proc, (String) arg, rowIndex, columnIndex);
		}
		return true;
	}

	/**
	 * An empty code is refused without a message. validateCode returns false for a blank code and
	 * throws, with a message that is shown here, for a code that is too long or clashes with
	 * another procedure or a modifier. It uses the row's source list, so that list should be set
	 * first.
	 */
	private boolean setCode(UserProcedure proc, String arg, int rowIndex, int columnIndex) {
		if (arg.length() == 0) {
			return false;
		}
		try {
			if (!validateCode(arg, rowIndex, proc.getSourceList())) {
				return false;
			}
		}
		catch (FieldValidationException e) {
			GaldaFen.showValidationError(e.getMessage());
			return false;
		}
		proc.setCode(arg);
		return true;
	}

	private boolean setType(UserProcedure proc, String arg, int rowIndex, int columnIndex) {
		int type = 0;
		// Only exactly "Y" marks a consultation, stored as type 1; any other text stores 0.
		if (arg.equals("Y")) {
			type = 1;
		}
		proc.setType(type);
		return true;
	}

	/**
	 * Editing the description also clears the time-based and duration-required flags.
	 */
	private boolean setDesc(UserProcedure proc, String arg, int rowIndex, int columnIndex) {
		proc.setName(arg);
		proc.setTimeBased(false);
		proc.setDurationRequired(false);
		return true;
	}

	/**
	 * Blank input deletes an existing row and does nothing on the blank row. Only the practice
	 * type's list, "INS" or "STD" is accepted; on the blank row it first appends a new procedure,
	 * and the list is then stored on the row.
	 */
	private boolean setProcList(UserProcedure proc, String arg, int rowIndex, int columnIndex) {
		if (arg == null || arg.trim().length() == 0) {
			if (proc == null) {
				return true;
			}
			procs.remove(proc);
			fireTableRowsDeleted(rowIndex, rowIndex);
		}
		else {
			if (Practice.getInstance().getType().getProcedureList().equals(arg) || arg.equals("INS") || arg.equals("STD")) {
				if (proc == null) {
					proc = new UserProcedure();
					procs.add(proc);
					fireTableRowsInserted(rowIndex, rowIndex);
				}
			}
			else {
				// When the practice's own list is STD the message names it once, rather than "STD,
				// STD or INS".
				if (Practice.getInstance().getType().getProcedureList().equals("STD")) {
					GaldaFen.showError("Source List must be STD or INS");
					return false;
				}
				GaldaFen.showError("Source List must be " + Practice.getInstance().getType().getProcedureList()
						+ ", STD or INS");
				return false;
			}
			proc.setSourceList(arg);
		}
		return true;
	}

	private boolean setPrice(UserProcedure proc, Double arg, int rowIndex, int columnIndex) {
		try {
			// A conversion failure reported as NumberFormatException is shown and the edit
			// rejected.
			proc.setPrice(SQLUtils.fieldToDouble(arg));
		}
		catch (NumberFormatException e) {
			GaldaFen.showError("Please Enter a valid number");
			return false;
		}
		return true;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (rowIndex >= procs.size()) {
			// On the blank row only the source list cell is editable, so every new procedure
			// starts from its list.
			return columnIndex == COLUMN_PROCLIST;
		}
		return true;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_PROCLIST:
			return String.class;
		case COLUMN_CODE:
			return String.class;
		case COLUMN_TYPE:
			return String.class;
		case COLUMN_DESC:
			return String.class;
		case COLUMN_PRICE:
			return Double.class;
		}
		return String.class;
	}

	/**
	 * Returns null for an index outside the entered rows, including the blank row.
	 */
	public UserProcedure getUserProc(int currProcIndex) {
		if (currProcIndex >= 0 && currProcIndex < procs.size()) {
			return procs.get(currProcIndex);
		}
		return null;
	}

	public UserProcedure[] getUserProcs() {
		UserProcedure[] procsArray = new UserProcedure[procs.size()];
		procsArray = procs.toArray(procsArray);
		return procsArray;
	}

	/**
	 * Checks description, code, source list and price for each row in order; a specific error
	 * thrown inside validateCode propagates in place of the general code message.
	 */
	public void validate() throws FieldValidationException {
		for (int i = 0; i < procs.size(); i++) {
			UserProcedure proc = procs.get(i);
			if (!validateDescription(proc.getName())) {
				throw new FieldValidationException(i, COLUMN_DESC, "Procedure Description is missing");
			}
			if (!validateCode(proc.getCode(), i, proc.getSourceList())) {
				throw new FieldValidationException(i, COLUMN_CODE, "Invalid Procedure Code entered");
			}
			if (!validateProcList(proc.getSourceList())) {
				throw new FieldValidationException(i, COLUMN_PROCLIST, "This Proc List is not valid try STD or INS");
			}
			if (Double.isNaN(proc.getPrice())) {
				throw new FieldValidationException(i, COLUMN_PRICE, "A valid Price must be entered");
			}
		}
	}

	private boolean validateDescription(String desc) {
		return (desc != null && desc.trim().length() > 0);
	}

	/**
	 * The five-character limit is checked on the untrimmed code, so "ABCDEF" fails here. A code is
	 * refused when a standard procedure has it but no user procedure does, which lets an existing
	 * user procedure keep its own code.
	 */
	private boolean validateCode(String code, int row, String sourceList) throws FieldValidationException {
		if (code == null || code.trim().length() < 1) {
			return false;
		}
		if (code.length() > 5) {
			throw new FieldValidationException(row, COLUMN_CODE, "Code length may not exceed 5 characters");
		}
		if (Procedure.getProcedure(code, sourceList, "STANDARD*", null, null, "STANDARD") != null
				&& UserProcedure.getProcedure(code, sourceList, "STANDARD*", null) == null) {
			throw new FieldValidationException(row, COLUMN_CODE, String.format(
					"A procedure with code '%s' already exists", code));
		}
		try {
			if (Modifier.getModifier(null, new Date(), code, sourceList, 'P') != null) {
				throw new FieldValidationException(row, COLUMN_CODE, String.format(
						"A modifier with code '%s' already exists", code));
			}
		}
		catch (CacheException e) {
			GaldaFen.showException(e);
			return false;
		}
		return true;
	}

	private boolean validateProcList(String procList) {
		// A null procList matches none of the accepted lists and is reported as invalid.
		if (!Practice.getInstance().getType().getProcedureList().equals(procList) && !"INS".equals(procList)
				&& !"STD".equals(procList))
			return false;
		return true;
	}

	/**
	 * Replaces all rows and refreshes the table; procs must not be null.
	 */
	public void updateProcedures(UserProcedure[] procs) {
		this.procs.clear();
		for (int i = 0; i < procs.length; i++) {
			this.procs.add(procs[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * Maps lower-case keys to column indexes; "count" yields one past the last column and an
	 * unknown key yields -1.
	 */
	public int getColumnIndex(String columnName) {
		if (columnName.equals("proclist"))
			return COLUMN_PROCLIST;
		if (columnName.equals("code"))
			return COLUMN_CODE;
		if (columnName.equals("type"))
			return COLUMN_TYPE;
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
	public int getIndexOf(Object uproc) {
		if (uproc == null) {
			return -1;
		}
		int index = 0;
		for (UserProcedure u : procs) {
			if (uproc.equals(u)) {
				return index;
			}
			++index;
		}
		return -1;
	}
}
