package za.co.galdafen.reporting;

import java.util.Date;

/**
 * Data sources of this package that group their rows as they load them, given the rows of their query
 * in place of the database, for the report design tests.
 */
public final class QueryRows {

	private QueryRows() {
	}

	/**
	 * Overriding build() keeps the database out. Give the rows in the query's column order and in
	 * its JDBC classes.
	 */
	public static ReportDataSource incomePerConsultation(Date from, Date to, boolean byDoctor, boolean byVenue, final Object[][] rows) {
		return new IncomePerConsultationDataSource(from, to, byDoctor, byVenue) {
			@Override
			public void build() {
				records = rows;
			}
		};
	}

	public static ReportDataSource billedItemsSummaryByScheme(Date from, Date to, boolean byDoctor, final Object[][] rows) {
		return new BilledItemsSummaryBySchemeDataSource(from, to, byDoctor) {
			@Override
			public void build() {
				records = rows;
			}
		};
	}
}
