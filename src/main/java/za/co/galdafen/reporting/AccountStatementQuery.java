/*
 * Builds the account selection SQL from text templates, the practice id and a list of
 * QueryCondition filters, and checks single accounts against the same conditions.
 */
package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;

import za.co.galdafen.account.Account;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class AccountStatementQuery {
	
	private ArrayList<QueryCondition> conditions = new ArrayList<QueryCondition>();
	
	public void addCondition(QueryCondition condition) {
	    conditions.add(condition);
	}
	public String getSQL() {
		String query = za.co.galdafen.data.Strings.formatString(
     			"AccountStatementQuery.GetQueryString", 
				SQLUtils.valueToParam(Practice.getInstance().getId()));

		query += za.co.galdafen.data.Strings.getString("AccountStatementQuery.GetWhere");
		query += SQLUtils.valueToParam(Practice.getInstance().getId());
		for (QueryCondition qc : conditions) {
		    // Each non-empty filter replaces every {0} with the filter plus " AND {0}", so filters
		    // A then B turn {0} into "A AND B AND {0}". The final replaceAll then deletes the
		    // placeholder.
		    String s = qc.getSQLFilter(query);
			if (s != null && s.length() > 0) {
			    query = query.replaceAll("\\{0\\}", s + " AND {0}");
			}
		}
        query = query.replaceAll("\\{0\\}", "");
        query += " ORDER BY ACCOUNTID";
        return query;
	}
	
	public boolean shouldPrint(Account acc) throws IOException, ValidationException {
	    // An account must allow statements and be accepted by every condition; the first rejection
	    // ends the check.
	    if (!acc.shouldPrintStatements())
	        return false;
	    if (conditions == null)
	        return true;
	    
	    for (QueryCondition qc : conditions) {
	        if (!qc.accept(null, acc))
	            return false;
	    }
	    return true;
	}
	
	public ArrayList<QueryCondition> getConditions() {
	    // Returns the live list, so a caller's changes affect later queries and checks.
	    return conditions;
	}
}
