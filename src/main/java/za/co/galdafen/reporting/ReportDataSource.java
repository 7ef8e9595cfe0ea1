package za.co.galdafen.reporting;

import java.util.Map;

import za.co.galdafen.cache.CacheManager;

/**
 * Base for the report data sources of the client: the rows are the result of the data source's
 * query, run through the CacheManager when the report first asks for a row.
 */
public abstract class ReportDataSource extends za.co.galdafen.reports.ReportDataSource {

	protected ReportDataSource() {
		super();
	}

	protected ReportDataSource(Map<String, Object> parameters) {
		super(parameters);
	}

	/**
	 * The query that loads the rows; data sources that load their rows otherwise override build().
	 */
	protected String getQueryString() {
		// A subclass that neither overrides this method nor build() hands a null query to the
		// CacheManager.
		return null;
	}

	/**
	 * Loads the rows of getQueryString() into records.
	 */
	public void build() {
		// Each call runs the query again and replaces records.
		records = CacheManager.executeQuery(getQueryString());
	}
}
