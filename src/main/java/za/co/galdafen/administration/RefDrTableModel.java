/*
 * Backs an editable Swing table of referring doctors. The list is sorted by name when the model is
 * built and is shown with one extra blank row at the bottom, where a new doctor is added by typing
 * a name. Cell edits arrive at setCellValue, which hands each one to a per-column setter; a setter
 * that refuses a value shows an error and returns false. Before saving, validate walks the whole
 * list and throws a FieldValidationException that names the first bad row and column.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

final class RefDrTableModel extends ValidatingTableModel {
	public final static int COLUMN_NAME = 0;
	public final static int COLUMN_MP = 1;
	public final static int COLUMN_PRAC = 2;
	private final static int COLUMN_COUNT = 3;

	/**
	 * Row i of the table is refDocs.get(i), and the row at index size() is the blank entry row.
	 */
	private ArrayList<ReferringDoctor> refDocs;
	private final static String[] colNames = new String[] { "Name",
			"MP Number", "Practice No." };
	private MesTable settingsTable;

	/**
	 * Sorts the caller's array in place before copying it. Every doctor passed in must have a
	 * non-null name, or the comparison throws. A null array gives an empty list that still shows
	 * the blank row.
	 */
	public RefDrTableModel(ReferringDoctor[] doctors, MesTable settingsTable) {
		super();
		this.settingsTable = settingsTable;

		this.refDocs = new ArrayList<ReferringDoctor>();
		if (doctors != null) {
			// make a sorted refereing doctor array.
			Arrays.sort(doctors, new Comparator<ReferringDoctor>() {

				@Override
				public int compare(ReferringDoctor refDoc1, ReferringDoctor refDoc2) {
					return refDoc1.getName().compareTo(refDoc2.getName());
				}
			});

			for (int i = 0; i < doctors.length; i++) {
				this.refDocs.add(doctors[i]);
			}
		}
	}

	@Override
	public int getRowCount() {
		// With 3 doctors the table shows 4 rows, and row 3 is the blank row.
		return refDocs.size() + 1;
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
		if (row >= refDocs.size()) {
			return null;
		}
		// get the correct doctor object
		ReferringDoctor doc = refDocs.get(row);
		switch (column) {
		case COLUMN_NAME:
			return doc.getName() == null ? null : doc.getName();

		case COLUMN_MP:
			return doc.getMpNumber() == null ? null : doc.getMpNumber();

		case COLUMN_PRAC:
			return doc.getPracticeNo() == null ? null : doc.getPracticeNo();
		default:
			return null;
		}

	}

	/**
	 * A row at or past the list size maps to a null doctor, and only setName handles that case.
	 * isCellEditable keeps the other columns of the blank row away from their setters. An unknown
	 * column accepts the edit and changes nothing.
	 */
	public boolean setCellValue(Object value, int row, int column) {
		ReferringDoctor refDoc = row >= refDocs.size() ? null : refDocs
				.get(row);
		switch (column) {
		case COLUMN_NAME:
			return setName(refDoc, (String) value, row, column);

		case COLUMN_MP:
			return setMp(refDoc, (String) value, row, column);

		case COLUMN_PRAC:
			return setPrac(refDoc, (String) value, row, column);

		default:
			return true;

		}

	}

	/**
	 * Sets the ref doc name. An empty name removes a doctor that is not yet
	 * stored; a name on the empty last row adds a new doctor.
	 */
	private boolean setName(ReferringDoctor refDoc, String name, int row,
			int column) {
		// The name must be non-null. It is not trimmed, so a name made of spaces is stored here
		// and is only rejected later by validateName.
		if (name.length() == 0) {

			// no name so we wanr to delete it
			if (refDoc == null) {
				return true;
			}
			try {
				// If the cache still finds this doctor by id, the doctor is kept: the edit reports
				// success but the name stays unchanged. If the lookup throws, the error is only
				// logged and the row is removed.
				if (ReferringDoctor.getReferringDoctor(refDoc.getId()) != null) {
					GaldaFen.showInformation("Cannot delete existing referring Doctors", "");
					return true;
				}
			} catch (CacheException e) {
				LogUtils.logException(e);
			}

			refDocs.remove(refDoc);
			fireTableRowsDeleted(row, row);
			return true;
		}
		// Typing on the blank row appends a doctor at the old list size, which equals row, so the
		// new doctor takes the blank row's place and a fresh blank row follows.
		if (refDoc == null) {
			refDoc = new ReferringDoctor();
			this.refDocs.add(refDoc);
			fireTableRowsInserted(row, row);
		}

		refDoc.setName(name);

		return true;
	}

	private boolean setMp(ReferringDoctor refDoc, String mp, int row, int column) {

		// refDoc is never null here, because the blank row only allows name edits. The 9 to 10
		// character length rule is applied later, in validate.
		if (mp == null || mp.trim().length() < 1) {
			GaldaFen.showError("Must have a Mp number.");
			return false;
		}
		if (!ValidationUtils.isAlphanumeric(mp)) {
			GaldaFen.showError("The Practice Number contains invalid characters");
			return false;
		}
		refDoc.setMpNumber(mp);
		return true;
	}

	private boolean setPrac(ReferringDoctor refDoc, String practiceNumber,
			int row, int column) {

		// An empty value is stored exactly as given. Otherwise the trimmed length must be 7 or 13,
		// while the numeric check runs on the untrimmed string.
		if ((practiceNumber == null || practiceNumber.trim().length() <= 0)) {
			// an empty practice number is allowed.
		} else if (!(practiceNumber.trim().length() == 7 || practiceNumber
				.trim().length() == 13)) {
			GaldaFen.showError("Practice number must be 7 or 13 Digits.");
			return false;
		} else if (!ValidationUtils.isNumeric(practiceNumber)) {
			GaldaFen.showError("The Practice Number should be numeric");
			return false;
		}

		refDoc.setPracticeNo(practiceNumber);
		return true;
	}

	public boolean isCellEditable(int row, int column) {
		if (row >= refDocs.size()) {
			// we must edit this if we are going to add something to it.
			return column == COLUMN_NAME;
		}
		return true;

	}

	/**
	 * All editing is done with strings so return the string value.
	 */
	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	public ReferringDoctor getRefDoc(int row) {
		if (row < 0 || row >= refDocs.size()) {
			return null;
		}

		return refDocs.get(row);
	}

	public ReferringDoctor[] getRefDocs() {
		// Only the copy is sorted, so the table's row order stays as it is and newly added doctors
		// remain at the end.
		ReferringDoctor[] refDocs_array = new ReferringDoctor[refDocs.size()];
		refDocs_array = refDocs.toArray(refDocs_array);
		// make a sorted refereing doctor array.
		Arrays.sort(refDocs_array, new Comparator<ReferringDoctor>() {

			@Override
			public int compare(ReferringDoctor refDoc1, ReferringDoctor refDoc2) {
				return refDoc1.getName().compareTo(refDoc2.getName());
			}
		});

		return refDocs_array;
	}

	public void validate() throws ProcedurePricesTableModel.FieldValidationException {

		// Checks run in this order: name, MP length, MP uniqueness, practice number. Only the
		// first failure found is thrown, and later rows are not checked.
		for (int count = 0; count < refDocs.size(); count++) {

			ReferringDoctor refDoc = refDocs.get(count);

			if (!validateName(refDoc.getName())) {
				throw new ProcedurePricesTableModel.FieldValidationException(count, COLUMN_NAME,
						"Referring Doctor name is missing");
			}

			if (!validateMP(refDoc.getMpNumber())) {
				throw new ProcedurePricesTableModel.FieldValidationException(count, COLUMN_MP,
						"MP no should be 9 or 10 characters long");
			}

			// every doctor must have a different MP no.
			if (!validateMPUnique(refDoc.getMpNumber())) {
				throw new ProcedurePricesTableModel.FieldValidationException(count, COLUMN_MP,
						"Each doctor must have their own MP No. Please change so "+refDoc.getMpNumber()+" Only occurs once in the list.");
			}

			if (!validatePractice(refDoc.getPracticeNo())) {
				throw new ProcedurePricesTableModel.FieldValidationException(count, COLUMN_PRAC,
						"Must be 7 or 13 numbers long.");
			}
		}
	}

	/**
	 * Must have a name
	 */
	private boolean validateName(String name) {
		return name != null && name.trim().length() > 0;

	}

	/**
	 * Validate MP Number field
	 */
	private boolean validateMP(String src) {

		if (src == null || src.trim().length() < 1) {
			return false;
		}
		// Example: "  12345678 " trims to 8 characters and fails, while "AB1234567" passes.
		if (src.trim().length() < 9) {
			return false;
		}
		if (src.trim().length() > 10) {
			return false;
		}

		return true;

	}
	
	/**
	 * Checks that the MP number occurs at most once in the list.
	 */
	private boolean validateMPUnique(String mpNumber){
		int cntr = 0;
		for (int count = 0; count < refDocs.size(); count++) {

			ReferringDoctor refDoc = refDocs.get(count);
			
			if (refDoc.getMpNumber() == null) {
				continue;
			}
			
			// Matching is exact, so differences in case or spacing count as different numbers. The
			// doctor being checked also matches itself, which is why only a count above 1 marks a
			// duplicate.
			if(refDoc.getMpNumber().equals(mpNumber)){
				cntr++;
			}
		}
		
		if(cntr > 1){
			return false;
		}
		
		return true;
	}
	

	private boolean validatePractice(String practiceNumber) {

		if (practiceNumber == null || practiceNumber.trim().length() <= 0) {
			return true;
		} else if (!(practiceNumber.trim().length() == 7 || practiceNumber
				.trim().length() == 13)) {
			// Shows its own error dialog as well as the exception that validate then throws.
			GaldaFen.showError("Must be 7 or 13 numbers long.");
			return false;
		}

		return true;
	}

	/**
	 * The key "count" returns COLUMN_COUNT, which is one past the last column index. Any unknown
	 * key gives -1.
	 */
	public int getColumnIndex(String column) {
		if (column.equals("name")) {
			return COLUMN_NAME;
		}

		if (column.equals("mp")) {
			return COLUMN_MP;
		}
		if (column.equals("prac")) {
			return COLUMN_PRAC;
		}
		if (column.equals("count")) {
			return COLUMN_COUNT;
		}

		return -1;
	}

	/**
	 * The result is the table row of the first doctor that equals the object. The blank row never
	 * matches.
	 */
	public int getIndexOf(Object object) {
		if (object == null) {
			return -1;
		}

		int returnVal = 0;
		for (ReferringDoctor refDoc : refDocs) {
			if (object.equals(refDoc)) {
				return returnVal;
			}
			returnVal++;
		}

		return -1;
	}

}
