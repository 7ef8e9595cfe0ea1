package za.co.galdafen.patient.ui;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.common.Address;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.Strings;

/** Table model class to hold duplicate records.
 *  
 */
public class DuplicatePatientsTableModel extends AbstractTableModel
{
	// patient data
	Patient patients[];
	
	// table column names
	String colNames[] = new String[] { 
		Strings.getString("Line"),  //$NON-NLS-1$
		Strings.getString("AccountNo"),  //$NON-NLS-1$
		Strings.getString("IDNo"),  //$NON-NLS-1$
		Strings.getString("DateOfBirth"),  //$NON-NLS-1$
		Strings.getString("Initials"),  //$NON-NLS-1$
		Strings.getString("Title"),  //$NON-NLS-1$
		Strings.getString("Surname"),  //$NON-NLS-1$
		Strings.getString("Address")  //$NON-NLS-1$
	};
	
	/** Initialise with specified array of Patients.
	 * 
	 * @param patients
	 */
	public DuplicatePatientsTableModel(Patient[] patients)
	{
		super();
		this.patients = patients;
	}
	
	/** Get number of patient records.
	 * 
	 */
	public int getRowCount()
	{
		return patients.length;
	}
	
	/** Get number of columns.
	 * 
	 */
	public int getColumnCount()
	{
		// Column order follows colNames, which must match the cases in getValueAt and the widths
		// set by the dialog.
		return colNames.length;
	}

    public Object getValueAt(int row, int col)
    {
        switch (col)
        {
        // line number
        case 0:
        	// 1-based, matching the line numbers the dialog accepts.
        	return (row + 1);
        // account no
        case 1:
        	// Blank when the patient has no account; otherwise the account number boxed as a Long.
        	return patients[row].getAccount() == null ? "" : Long.valueOf(patients[row].getAccount().getNumber());  //$NON-NLS-1$
        // ID No
        case 2:
        	return patients[row].getIdNumber();
        // date of birth
        case 3:
        	return patients[row].getDateOfBirth();
        // initials
        case 4:
        	return patients[row].getInitials();
        // title
        case 5:
        	return patients[row].getTitle();
        // surname
        case 6:
        	return patients[row].getSurname();
        // address
        case 7:
        	if (patients[row].getContactDetails() != null)
        	{
        		// Residential address is preferred and postal is the fallback. With neither, or
        		// with no contact details, the cell is null and shows empty.
        		Address adr = patients[row].getContactDetails().getResidentialAddress();
        		if (adr == null)
        			adr = patients[row].getContactDetails().getPostalAddress();
        		if (adr != null)
        			return adr.getLine1() + " " + adr.getCity();  //$NON-NLS-1$
        	}
        	break;
        }
        return null;
    }
    
    public String getColumnName(int i)
    {
    	return colNames[i];
    }
    
    public Class<?> getColumnClass(int i)
    {
    	switch (i)
    	{
		// date of birth
		case 3:
			// Declared as Date so the dialog's DateCellRenderer formats this column; every other
			// column uses the superclass default, Object.
			return Date.class;
		// anything else
		default:
			return super.getColumnClass(i);
		}
    }
}
