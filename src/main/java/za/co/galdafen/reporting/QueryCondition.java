/*
 * Contract for a report filter condition. It edits itself through a Swing component, gives SQL for
 * a base table, tests a scheme and account pair, and holds one of the ACTION constants.
 */
package za.co.galdafen.reporting;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.account.Account;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.utils.validation.ValidationException;

public interface QueryCondition {
	
	/**
	 * Action codes for setAction and getAction.
	 */
	public static final int ACTION_IGNORE = 0;
	public static final int ACTION_INCLUDE = 1;
	public static final int ACTION_EXCLUDE = 2;
	public static final int ACTION_ACC_NO = 3;

	/**
	 * Returns an editor component which can be used by the condition to gather information.
	 */
	public JComponent getEditor();
	
	public String getSQLFilter(String baseTable);
	
	public void setAction(int value);
	
	public int getAction();
	
	public String getDataString();
	
	public int[] getAvailableActions();
	
	public boolean accept(Scheme scheme, Account account) throws IOException, ValidationException;
	
}
