package za.co.galdafen.reports;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Base for the report data sources: the rows are loaded by build() into records, and next() walks
 * them with row, which starts before the first row. The parameters map holds the report
 * parameters (title, practiceName, ...) that the data source sets up for its report.
 */
public abstract class ReportDataSource implements JRRewindableDataSource {

	/** Report parameters; filled by the data source and handed to the report when it is filled. */
	protected Map<String, Object> parameters;

	/** The rows loaded by build(); null until then. */
	protected Object[][] records;

	/** Index of the current row in records; -1 before the first call of next(). */
	protected int row = -1;

	/**
	 * Starts with an empty map so subclasses can add parameters without a null check.
	 */
	protected ReportDataSource() {
		this(new HashMap<String, Object>());
	}

	protected ReportDataSource(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	/**
	 * The query that loads the rows, or null for a data source whose rows come from elsewhere.
	 */
	protected abstract String getQueryString();

	/**
	 * Loads the rows into records.
	 */
	public abstract void build();

	/**
	 * Makes sure the parameters map exists and lets the data source add its own parameters through
	 * buildParams().
	 */
	protected void checkParams() {
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
		}
		// Runs after the map exists, so buildParams overrides may put values straight into
		// parameters.
		buildParams();
	}

	/**
	 * Hook for data sources that put their own values into the parameters before the rows are
	 * loaded.
	 */
	protected void buildParams() {
	}

	/**
	 * Hook for data sources whose report layout is adjusted before the design is compiled.
	 */
	public void modifyDesign(JasperDesign design) {
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Loads the rows on the first call, then moves to the next row.
	 */
	public boolean next() throws JRException {
		if (records == null) {
			build();
		}
		// When build() leaves records null, next() returns false and build() is tried again on
		// every later call.
		return records != null && ++row < records.length;
	}

	/**
	 * Goes back to before the first row, so the report can read the rows again.
	 */
	public void moveFirst() {
		// records is kept, so rewinding reads the same rows without loading them again.
		row = -1;
	}
}
