/*
 * Backs an editable table of billing search groups, one row per group plus a blank last row where
 * typing a name adds a new group. getValueAt shows a group's name, a P or M type letter, its
 * procedure list, its code and a description looked up as a procedure or a modifier. setCellValue
 * sends each edit to a per-column setter that checks the value, shows an error, and returns false
 * to refuse it. A blank name removes the row's group. validate rechecks every group's code and
 * procedure list and throws a FieldValidationException carrying the row and column of the first
 * bad cell.
 */
package za.co.galdafen.administration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.SearchGroup;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

final class SearchGroupTableModel extends ValidatingTableModel
{
    /**
     * Procedure list codes accepted in the Proc List column, alongside the practice type's own
     * list.
     */
    private static final String PROCLIST_INS = "INS";
    private static final String PROCLIST_STD = "STD";
    /**
     * Letters shown in the type column for group types 1 (procedure) and 2 (modifier).
     */
    private static final String TYPE_PROCEDURE = "P";
    private static final String TYPE_MODIFIER = "M";
    /**
     * Model column indices; colNames below lists the headers in this same order.
     */
    public static final int COLUMN_GROUPNAME = 0;
    public static final int COLUMN_TYPE = 1;
    public static final int COLUMN_PROC_LIST = 2;
    public static final int COLUMN_CODE = 3;
    public static final int COLUMN_DESC = 4;
    private static final int COLUMN_COUNT = 5;

    private ArrayList<SearchGroup> searchGroups = new ArrayList<SearchGroup>();
    private MesTable settingsTable;

    /**
     * Carries the row and column of the failing cell as well as the message.
     */
    static final class FieldValidationException extends ValidationException
    {
        private int row;
        private int column;
        /**
         * @param row
         * @param column
         * @param message
         */
        public FieldValidationException(int row, int column, String message)
        {
            super(message);
            this.row = row;
            this.column = column;
        }
        /**
         * @return the column
         */
        public int getColumn()
        {
            return column;
        }
        /**
         * @return the row
         */
        public int getRow()
        {
            return row;
        }
    }
        
	/**
	 * Indexed by the column constants, so the header order must match them.
	 */
	private static final String[] colNames =
    {
        "Group Name", "<HTML>(P)rocedure<br>(M)odifier</HTML>", "Proc List", "Code", "Desc"
    };

    public SearchGroupTableModel(SearchGroup[] groups, MesTable table)
    {
        settingsTable = table;
        // A null array leaves the table with only the blank add row; otherwise the group
        // references are copied into this model's own list.
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
            {
                searchGroups.add(groups[i]);
            }
        }
    }
    
	/**
	 * @return the number of groups plus one empty row for adding a new group
	 */
	public int getRowCount()
	{
		// The extra row is the blank row at index size(), used for entering a new group.
		return searchGroups.size() + 1;
	}

	public int getColumnCount()
	{
		return COLUMN_COUNT;
	}
    
    public String getColumnName(int col) 
    {
        return colNames[col];
    }

	public Object getValueAt(int row, int col)
	{
	    // The blank add row shows null in every column.
	    if(row >= searchGroups.size())
	    {
	        return null;
	    }
		SearchGroup group = searchGroups.get(row);
		if(group != null)
		{
		    switch(col)
		    {
		        case COLUMN_GROUPNAME:
		        {
		            return group.getName();
		        }
		        case COLUMN_TYPE:
		        {
		            // group type 2 is a modifier
		            if(group.getType() == 2)
		            {
		                return TYPE_MODIFIER;
		            }
		            else
		            {
		                // Any type other than 2 is shown as P.
		                return TYPE_PROCEDURE;
		            }
		        }
		        case COLUMN_PROC_LIST:
		        {
		            return group.getProcList();
		        }
		        case COLUMN_CODE:
		        {
		            return group.getCode();
		        }
		        case COLUMN_DESC:
		        {
		            // group type 1 is a procedure, 2 a modifier
		            if(group.getType() == 1)
		            {
		                // Looks the code up in the group's list at the practice's default charge
		                // rate and today's date; no match shows an empty description.
		                Procedure p = Procedure.getProcedure(group.getCode(), group.getProcList(), 
		                          						 Practice.getInstance().getDefaultChargeRate(), new Date(), null, 
		                          						 "STANDARD");
		                if(p != null)
		                {
		                    return p.getName();
		                }
		                else
		                {
		                    return "";
		                }
		            }
		            else
		            if(group.getType() == 2)
		            {
		                try
                        {
                            // A cache error is logged, and the cell shows an empty
                            // description.
                            Modifier modifier = Modifier.getModifier(null, new Date(), group.getCode(), group.getProcList(), 'P');
                            if(modifier == null)
                            {
                                return "";
                            }
                            else
                            {
                                return modifier.getDescription();
                            }
                        }
                        catch (CacheException ex)
                        {
                            LogUtils.logException(ex);
                            return "";
                        }
		            }
		        }
		    }
		}
		// Reached for a null group, and for the description of a group whose type is neither 1 nor
		// 2.
		return null;
	}

    public boolean setCellValue(Object value, int row, int col)
    {
        SearchGroup group = null;
        // An edit on the blank row passes a null group; only the name setter acts on it, the other
        // setters accept and ignore the value.
        if(row >= searchGroups.size())
        {
            group = null;
        }
        else
        {
            group = searchGroups.get(row);
        }
        switch(col)
        {
            case COLUMN_GROUPNAME:
            {
                return setName(group, (String)value, row, col);
            }
            case COLUMN_TYPE:
            {
                return setType(group, (String)value, row, col);
            }
            case COLUMN_PROC_LIST:
            {
                return setSourceList(group, (String)value, row, col);
            }
            case COLUMN_CODE:
            {
                return setCode(group, (String)value, row, col);
            }
        }
        // The description column and any other index are accepted without change.
        return true;
    }
    
    /**
     * Sets the group name; a blank name removes the group, a name on the empty row adds one.
     */
    private boolean setName(SearchGroup group, String name, int row, int col)
    {
        // A null or blank name on an existing row removes that group; on the blank row nothing
        // happens.
        if(name == null || name.trim().length() == 0)
        {
            if(group == null)
            {
                return true;
            }
            searchGroups.remove(group);
            fireTableRowsDeleted(row, row);
            return true;
        }

        // A name typed on the blank row appends a group: with 3 groups, row 3 gets the new group
        // and the blank row moves to index 4.
        if(group == null)
        {
            group = new SearchGroup();
            searchGroups.add(group);
            fireTableRowsInserted(row, row);
        }
        group.setName(name);
        return true;
    }

    private static boolean setCode(SearchGroup group, String code, int row, int col)
    {
        if(group != null)
        {
            // An empty code is refused with no message; blank but non-empty text goes on to
            // validateCode, which refuses it.
            if(code.length() == 0) /* do not allow empty code */
            {
                return false;
            }
            // The code is checked against the group's current procedure list, so the list should
            // be set before the code.
            if(!validateCode(code, row, group.getProcList()))
            {
                return false;
            }
            group.setCode(code);
        }
        return true;
    }
    
    /**
     * @param group
     * @param type
     * @param row
     * @param column
     * @return true if type set ok
     */
    private static boolean setType(SearchGroup group, String type, int row, int column)
    {
        if(group != null)
        {
            // The match is exact and case-sensitive, so "p" or "P " is refused with an error.
            if (!type.equals(TYPE_PROCEDURE) && !type.equals(TYPE_MODIFIER))
            {
                Application.showError("Must Be either P for a Procedure or M for a Modifier");
                return false;
            }
            if (type.equals(TYPE_PROCEDURE))
            {
                group.setType(1);
            }
            if (type.equals(TYPE_MODIFIER))
            {
                group.setType(2);
            }
        }
        return true;
    }

    
    /**
     * @param group
     * @param sourceList
     * @param row
     * @param column
     * @return true if procedure list set ok
     */
    private static boolean setSourceList ( SearchGroup group, String sourceList, int row, int column)
    {
        if(group != null)
        {
            // Accepts the practice type's own procedure list, INS or STD; anything else, or null,
            // shows an error and is refused.
            if ((sourceList == null) || 
                (!Practice.getInstance().getType().getProcedureList().equals(sourceList) && 
                !sourceList.equals(PROCLIST_INS) && 
                !sourceList.equals(PROCLIST_STD)))
            {
                // When the practice list is itself STD, the message lists only STD and INS, so STD
                // is not named twice.
                if(Practice.getInstance().getType().getProcedureList().equals(PROCLIST_STD))
                {
                    Application.showError("Proc List must be " + PROCLIST_STD + " or " + PROCLIST_INS);
                }
                else
                {
                    Application.showError("Proc List must be " + Practice.getInstance().getType().getProcedureList() +
                                     ", " + PROCLIST_STD + " or " + PROCLIST_INS);
                }
                return false;
            }
            group.setProcList(sourceList);
        }
        return true;
    }

	public boolean isCellEditable(int row, int col)
	{
	    // Every other cell is editable, including those on the blank add row.
	    if(col == COLUMN_DESC)
	    {
	        return false;
	    }
		return true;
	}

    public Class<?> getColumnClass(int col)
    {
    	return String.class;
    }
    /**
     * @param row
     * @return the group at the row, or null if there is none
     */
    public SearchGroup getsearchGroup(int row)
    {
        // Negative rows and the blank row give null.
        if(row >= 0 && row < searchGroups.size())
        {
            return searchGroups.get(row);
        }
        return null;
    }

    public SearchGroup[] getSearchGroups()
    {
        // Groups come out in row order, without the blank row.
        SearchGroup[] procsArray = new SearchGroup[searchGroups.size()];
        return searchGroups.toArray(procsArray);
    }
    /**
     * Checks every group and throws on the first invalid code or procedure list
     */
    public void validate() throws FieldValidationException
    {
        for (int i = 0; i < searchGroups.size(); i++)
        {
            SearchGroup group = searchGroups.get(i);
            // The code is checked first, so a group with both a bad code and a bad list is
            // reported on the code column.
            if (!validateCode(group.getCode(), i, group.getProcList()))
            {
                // The column index is passed through the table's convertColumnIndexToModel before
                // it is stored in the exception.
                throw new FieldValidationException(i, settingsTable.convertColumnIndexToModel(COLUMN_CODE),
                        "Invalid Procedure Code entered");
            }
            if(!validateProcList(group.getProcList()))
            {
                throw new FieldValidationException(i, settingsTable.convertColumnIndexToModel(COLUMN_PROC_LIST),
                        "This Proc List is not valid try " + PROCLIST_STD + " or " + PROCLIST_INS);
            }
        }
    }

    /**
     * @param code
     * @param selectedRow
     * @param procList
     */
    private static boolean validateCode(String code, int selectedRow, String procList)
    {
        // Null or whitespace-only codes fail without showing a message.
        if (code == null || code.trim().length() < 1)
        {
            return false;
        }
        else
        {
            // The code passes if it is found either as a procedure in this list or as a modifier
            // for today, whatever the group's type.
            Procedure proc = Procedure.getProcedure(code, procList, "STANDARD*", null, null, "STANDARD");
            try {
                // Only the modifier lookup is declared to throw CacheException; that error is
                // shown and the code is refused.
                Modifier m = Modifier.getModifier(null, new Date(), code, procList, 'P');                        
                // An unknown code shows an error and returns false, as do a blank code and a
                // cache error.
                if (proc == null && m == null)
                {
                    Application.showError("Please enter a valid code");
                    return false;
                }
            } catch (CacheException ex) {
                Application.showException(ex);
                return false;
            }

          
            return true;
        }
    }

    /**
     * @param procList
     */
    private static boolean validateProcList(String procList)
    {
        // Same rule as setSourceList, but it returns the result without showing any message.
        if (procList == null)
        {
            return false;
        }
        else if(Practice.getInstance().getType().getProcedureList().equals(procList) || procList.equals(PROCLIST_INS) 
                || procList.equals(PROCLIST_STD))
        {
            return true;
        }
        return false;
    }

    public int getColumnIndex(String column)
    {
        // Maps a column key to its index; "count" returns the column count, 5, and an unknown key
        // returns -1.
        if(column.equals("groupname"))
        {
            return COLUMN_GROUPNAME;
        }
        if(column.equals("type"))
        {
            return COLUMN_TYPE;
        }
        if(column.equals("proclist"))
        {
            return COLUMN_PROC_LIST;
        }
        if(column.equals("code"))
        {
            return COLUMN_CODE;
        }
        if(column.equals("desc"))
        {
            return COLUMN_DESC;
        }
        if(column.equals("count"))
        {
            return COLUMN_COUNT;
        }
        return -1;
    }

    /**
     * Linear search by equals, returning the row of the first match, or -1 for null or no match.
     */
    public int getIndexOf(Object group)
    {
        if(group == null)
        {
            return -1;
        }
        int i = 0;
        for(Iterator<SearchGroup> it = searchGroups.iterator(); it.hasNext(); i++)
        {
            SearchGroup thisGroup = it.next();
            if(group.equals(thisGroup))
            {
                return i;
            }
        }
        return -1;
    }
}
