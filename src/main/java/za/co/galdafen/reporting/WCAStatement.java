package za.co.galdafen.reporting;

import za.co.galdafen.account.Account;
import za.co.galdafen.medicalaids.Scheme;

/**
 * The medical aid statement of a workmen's compensation scheme: the statement's parameters, with
 * the lines of WCAStatementDataSource on the WCA statement design.
 */
public class WCAStatement extends MedAidStatement {

	public WCAStatement(Scheme scheme, Account account, boolean outstanding) {
		super(scheme, account, outstanding, false);
		// Runs after the MedAidStatement constructor, so these values replace the design and data
		// source it set.
		jasperFile = "reports/WCAStatement.jasper";
		dataSource = new WCAStatementDataSource(scheme, account, outstanding);
	}

	/**
	 * @return the number of rows of the data source, once the statement is built
	 */
	@Override
	public int getRowCount() {
		// The cast holds because the constructor always sets a WCAStatementDataSource. Calling
		// this before the data source is built throws, because its records are still null.
		return ((WCAStatementDataSource) dataSource).getRowCount();
	}
}
