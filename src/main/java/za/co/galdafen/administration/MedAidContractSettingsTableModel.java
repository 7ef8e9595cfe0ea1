/*
 * Table model for editing MedAidContractSetting rows in three columns (contract name, effective
 * date, discontinued date), always showing one blank row at the end where a new setting is created
 * by choosing a contract in the name column. Edits come in through setCellValue and go to setName,
 * setEffDate or setDiscDate, which change the backing list and fire row events; clearing the name
 * deletes the row. validate checks every row for required, ordered dates and for overlap with
 * other rows of the same funder, throwing FieldValidationException with the row and model column
 * to highlight. The MesTable passed in is used only to convert column indexes in validate.
 */
package za.co.galdafen.administration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.ValidationException;

//==========================================================================================
final class MedAidContractSettingsTableModel extends ValidatingTableModel
{
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_EFF_DATE = 1;
	public static final int COLUMN_DISC_DATE = 2;
	private static final int COLUMN_COUNT = 3;
	/**
	 * List order is row order; the blank entry row sits at index size(), past the end of this
	 * list.
	 */
	private ArrayList<MedAidContractSetting> medAidContractSettings = new ArrayList<>();
	private MesTable settingsTable;

	//==========================================================================================
	final static class FieldValidationException extends ValidationException
	{
		/**
		 * Row and column let the caller point at the cell that failed validation.
		 */
		private int row;
		private int column;


		//----------------------------------------------------------------------------------
		public FieldValidationException(int row, int column, String message)
		{
			super(message);
			this.row = row;
			this.column = column;
		}


		//----------------------------------------------------------------------------------
		public int getColumn()
		{
			return column;
		}


		//----------------------------------------------------------------------------------
		public int getRow()
		{
			return row;
		}
	}

	private static final String[] colNames =
	{
		"Name",
		"Eff Date",
		"Disc Date"
	};


	//----------------------------------------------------------------------------------
	public MedAidContractSettingsTableModel(MedAidContractSetting[] settings, MesTable settingsTable)
	{
		this.settingsTable = settingsTable;

		if(settings != null)
		{
			for(int i = 0; i < settings.length; i++)
			{
				medAidContractSettings.add(settings[i]);
			}
		}
	}


	//----------------------------------------------------------------------------------
	@Override
	public int getRowCount()
	{
		// One extra row for entry: two settings give three rows, and row 2 shows null in every
		// column.
		return medAidContractSettings.size() + 1;
	}


	//----------------------------------------------------------------------------------
	@Override
	public int getColumnCount()
	{
		return COLUMN_COUNT;
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getColumnName(int col)
	{
		return colNames[col];
	}


	//----------------------------------------------------------------------------------
	@Override
	public Object getValueAt(int row, int col)
	{
		if(row >= medAidContractSettings.size())
			return null;

		MedAidContractSetting medAidContractSetting = medAidContractSettings.get(row);

		if(medAidContractSetting == null)
			return null;

		switch(col)
		{
			case COLUMN_NAME:
				// The name is looked up from the contract code alone.
				return CapitationContract.getName(medAidContractSetting.getContractCode());
			case COLUMN_EFF_DATE:
				// Dates are shown by Utils.dateToString, while typed dates are parsed back with
				// Utils.getDefaultDateFormat in the setters.
				return Utils.dateToString(medAidContractSetting.getEffDate());
			case COLUMN_DISC_DATE:
				return Utils.dateToString(medAidContractSetting.getDiscDate());
		}

		return null;
	}


	//----------------------------------------------------------------------------------
	@Override
	public boolean setCellValue(Object value, int row, int col)
	{
		// A row past the end of the list maps to null, which the setters treat as the blank entry
		// row.
		MedAidContractSetting medAidContractSetting = (row >= medAidContractSettings.size()) ? null : medAidContractSettings.get(row);

		switch(col)
		{
			case COLUMN_NAME:
				// Name edits must be CapitationContract values and date edits Strings; any other
				// type throws ClassCastException.
				return setName(medAidContractSetting, (CapitationContract) value, row, col);
			case COLUMN_EFF_DATE:
				return setEffDate(medAidContractSetting, (String) value, row, col);
			case COLUMN_DISC_DATE:
				return setDiscDate(medAidContractSetting, (String) value, row, col);
		}

		// An unknown column is accepted without changing anything.
		return true;
	}


	//----------------------------------------------------------------------------------
	private boolean setDiscDate(MedAidContractSetting medAidContractSetting, String value, int row, int col)
	{
		// Blank input is accepted and leaves the stored date unchanged, so a date cannot be
		// cleared by emptying the cell.
		if((value == null) || (value.trim().length() < 1))
		{
			return true;
		}

		// A date typed on the blank row is rejected, because no setting exists until a contract is
		// chosen.
		if(medAidContractSetting == null)
			return false;

		try
		{
			medAidContractSetting.setDiscDate(Utils.getDefaultDateFormat().parse(value.trim()));

			return true;
		}
		catch (ParseException e)
		{
			Application.showValidationError("Invalid Disc Date entered.");

			return false;
		}
	}


	//----------------------------------------------------------------------------------
	private boolean setEffDate(MedAidContractSetting medAidContractSetting, String value, int row, int col)
	{
		// Same rules as setDiscDate: blank input is accepted unchanged, the blank row is rejected
		// and a parse failure shows a validation error.
		if((value == null) || (value.trim().length() < 1))
		{
			return true;
		}

		if(medAidContractSetting != null)
		{
			try
			{
				medAidContractSetting.setEffDate(Utils.getDefaultDateFormat().parse(value.trim()));

				return true;
			}
			catch (ParseException e)
			{
				Application.showValidationError("Invalid Eff Date entered.");

				return false;
			}
		}

		return false;
	}


	//----------------------------------------------------------------------------------
	private boolean setName(MedAidContractSetting medAidContractSetting, CapitationContract capitationContract, int row, int col)
	{
		// A null contract deletes the row; on the blank row there is nothing to delete, so it
		// returns true.
		if(capitationContract == null)
		{
			if(medAidContractSetting == null)
				return true;
			else
			{
				medAidContractSettings.remove(medAidContractSetting);
				fireTableRowsDeleted(row, row);

				return true;
			}
		}

		if(medAidContractSetting == null)
		{
			// The blank row's index equals the list size before the add, so the new setting lands
			// at exactly the row reported as inserted.
			medAidContractSetting = new MedAidContractSetting();
			medAidContractSetting.setContractCode(capitationContract.getContractCode());
			medAidContractSetting.setDiscipline(capitationContract.getDiscipline());
			medAidContractSetting.setFunderId(capitationContract.getFunderId());
			medAidContractSettings.add(medAidContractSetting);
			fireTableRowsInserted(row, row);
		}
		else
		{
			// Choosing another contract overwrites all three key fields but keeps the row's dates.
			medAidContractSetting.setContractCode(capitationContract.getContractCode());
			medAidContractSetting.setDiscipline(capitationContract.getDiscipline());
			medAidContractSetting.setFunderId(capitationContract.getFunderId());
			fireTableRowsUpdated(row, row);
		}

		return true;
	}


	//----------------------------------------------------------------------------------
	@Override
	public boolean isCellEditable(int row, int col)
	{
		return true;
	}


	//----------------------------------------------------------------------------------
	@Override
	public Class<?> getColumnClass(int i)
	{
		return String.class;
	}


	//----------------------------------------------------------------------------------
	public MedAidContractSetting getMedAidContractSetting(int i)
	{
		// Returns null for negative indexes and for the blank entry row.
		return ((i < 0) || (i >= medAidContractSettings.size())) ? null : medAidContractSettings.get(i);
	}


	//----------------------------------------------------------------------------------
	public MedAidContractSetting[] getMedAidContractSettings()
	{
		MedAidContractSetting[] medAidContractSettingsArray = new MedAidContractSetting[medAidContractSettings.size()];

		return medAidContractSettings.toArray(medAidContractSettingsArray);
	}


	//----------------------------------------------------------------------------------
	public void validate() throws MedAidContractSettingsTableModel.FieldValidationException
	{
		for(int row = 0; row < medAidContractSettings.size(); row++)
		{
			MedAidContractSetting medAidContractSetting = medAidContractSettings.get(row);

			// Checks run in order (effective date, discontinued date, overlap) and the first
			// failure stops validation; a missing effective date fails the first check.
			if(!validateEffDate(medAidContractSetting.getEffDate(), medAidContractSetting.getDiscDate(), row))
				throw new MedAidContractSettingsTableModel.FieldValidationException(row, settingsTable.convertColumnIndexToModel(COLUMN_EFF_DATE), "Invalid Effective Date entered (cannot be after discontinued date)");

			if(!validateDiscDate(medAidContractSetting.getDiscDate(), medAidContractSetting.getEffDate(), row))
				throw new MedAidContractSettingsTableModel.FieldValidationException(row, settingsTable.convertColumnIndexToModel(COLUMN_DISC_DATE), "Invalid Effective Date entered (cannot be before effective date)");

			// Overlap failures point at the discontinued-date column.
			if(!validateFunderId(medAidContractSetting.getEffDate(), medAidContractSetting.getDiscDate(), medAidContractSetting.getFunderId(), row))
				throw new MedAidContractSettingsTableModel.FieldValidationException(row, settingsTable.convertColumnIndexToModel(COLUMN_DISC_DATE), "There are overlapping dates for the same contract");
		}
	}


	//----------------------------------------------------------------------------------
	private boolean validateFunderId(Date effDate, Date discDate, String funderId, int row)
	{
		// Flags this row when its effective date falls inside another row's inclusive date range
		// for the same funder id. With another row running 1 Jan to 31 Mar, an effective date of 1
		// Jan or 15 Feb fails, and 1 Apr passes. Rows without an effective date, and other rows
		// missing either date, are skipped. This row's own discontinued date and the contract code
		// play no part.
		if(effDate == null)
			return true;

		boolean ok = true;

		for(int i = 0; i < medAidContractSettings.size(); i++)
		{
			if(i != row)
			{
				MedAidContractSetting medAidContractSetting = medAidContractSettings.get(i);

				if((medAidContractSetting != null) && (medAidContractSetting.getEffDate() != null) && (medAidContractSetting.getDiscDate() != null) && funderId.equals(medAidContractSetting.getFunderId()))
					if(effDate.after(medAidContractSetting.getEffDate()))
					{
						if(!effDate.after(medAidContractSetting.getDiscDate()))
							return false;
					}
					else if(!effDate.after(medAidContractSetting.getDiscDate()) && !effDate.before(medAidContractSetting.getEffDate()))
					{
						return false;
					}
			}
		}

		return ok;
	}


	//----------------------------------------------------------------------------------
	private boolean validateEffDate(Date effDate, Date dicDate, int row)
	{
		// A missing effective date is invalid; with no discontinued date there is nothing to
		// compare. Equal dates pass because after is strict.
		if(effDate == null)
			return false;

		if(dicDate == null)
			return true;

		if(effDate.after(dicDate))
			return false;

		return true;
	}


	//----------------------------------------------------------------------------------
	private boolean validateDiscDate(Date dicDate, Date effDate, int row)
	{
		// A missing discontinued date is invalid, so together with validateEffDate both dates are
		// required. Equal dates pass because before is strict.
		if(dicDate == null)
			return false;

		if(effDate == null)
			return true;

		if(dicDate.before(effDate))
			return false;

		return true;
	}


	//----------------------------------------------------------------------------------
	public int getColumnIndex(String fieldName)
	{
		if(fieldName.equals("name"))
			return COLUMN_NAME;

		if(fieldName.equals("effdate"))
			return COLUMN_EFF_DATE;

		if(fieldName.equals("discdate"))
			return COLUMN_DISC_DATE;

		// "count" gives 3, one past the last column; any other unknown name gives -1.
		if(fieldName.equals("count"))
			return COLUMN_COUNT;

		return -1;
	}


	//----------------------------------------------------------------------------------
	public int getIndexOf(Object record)
	{
		// Matching uses MedAidContractSetting.equals, so a record matches the first row with the
		// same funder, contract code and discipline, whatever its dates.
		if(record == null)
			return -1;

		int i = 0;

		for(MedAidContractSetting r : medAidContractSettings)
			if(record.equals(r))
				return i;
			else
				i++;

		return -1;
	}
}
