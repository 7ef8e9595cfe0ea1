package za.co.galdafen.reporting;

import java.io.IOException;
import java.util.ArrayList;

import za.co.galdafen.account.Account;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Builds the query that selects the schemes and accounts for a medical aid statement run,
 * filtered by a list of query conditions
 * 
 *
 */
public class MedAidStatementQuery {

	/**
	 * The conditions that filter the query
	 */
	private ArrayList<QueryCondition> conditions = new ArrayList<QueryCondition>();

	/**
	 * To add a condition to the list
	 * @param condition is the SQL parameter that will filter the query
	 */
	public void addCondition(QueryCondition condition) {
		this.conditions.add(condition);
	}

	/**
	 * To Return a SQL string to get accounts for the statement run with parameters added
	 * 
	 * @return the statement run SQL string for the current practice with the condition filters added
	 */
	public String getSQL() {		
		// "{0}" is a placeholder for the WHERE filters. Each accepted condition is put in its
		// place followed by " AND {0}", so the placeholder always stays at the end for the next
		// filter.
		String sql = Strings.formatString("MedAidStatementQuery.GetQueryString", SQLUtils.valueToParam(Practice.getInstance().getId()), "{0}");
		for (QueryCondition qc : this.conditions) {
			// Each condition receives the SQL built so far; a null or empty result adds no filter.
			String qcString = qc.getSQLFilter(sql);
			if (qcString != null && qcString.length() > 0)
				sql = sql.replaceAll("\\{0\\}", qcString + " AND {0}");
		}
		// Any leftover placeholder is stripped. With two filters A and B this gives "A AND B AND
		// ", so the stored query text must be written to accept that trailing part before the
		// ordering is appended.
		sql = sql.replaceAll("\\{0\\}", "") + " ORDER BY NAME, ACCOUNTID";
		return sql;
	}

	/**
	 * To check whether a statement should print or not
	 * @param medicalAid is the medical aid scheme
	 * @param account is the account
	 * @return true if every condition accepts the scheme and account else false
	 * @throws IOException
	 * @throws ValidationException
	 */
	public boolean shouldPrint(Scheme medicalAid, Account account) throws IOException, ValidationException {
		// With no conditions every scheme and account is printed.
		if (this.conditions == null)
			return true;
		for (QueryCondition qc : this.conditions) {
			// All conditions must accept; the first rejection stops the check.
			if (!qc.accept(medicalAid, account))
				return false;
		}
		
		return true;
	}

	/**
	 * @return a list of query conditions
	 */
	public ArrayList<QueryCondition> getConditions() {
		return conditions;
	}
	
}
