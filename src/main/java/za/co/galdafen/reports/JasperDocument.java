package za.co.galdafen.reports;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import za.co.galdafen.reports.common.ReportRepository;

/**
 * A report document: a compiled report design (a .jasper file named relative to the application
 * folder, such as "reports/Invoice.jasper", found through the ReportRepository) filled with its
 * parameters and data source.
 * <p>
 * The design is not loaded when the document is created, so subclasses may still set parms,
 * dataSource and jasperFile in their constructors; buildReport() loads and fills it and keeps the
 * resulting JasperPrint.
 */
public class JasperDocument {

	private final String name;

	/** The design file; subclasses may replace it before the report is built. */
	protected String jasperFile;

	/**
	 * Report parameters; may stay null, in which case only the data source's parameters are used.
	 * Screens that make a document fill it before the report is built.
	 */
	public Map<String, Object> parms;

	/** The rows of the report; an empty data source is used when this stays null. */
	protected JRDataSource dataSource;

	/** True when the report may also be exported to a spreadsheet. */
	protected boolean supportsExcel;

	private JasperPrint jasperPrint;
	/**
	 * Starts at one copy. setCopies stores any value as given, so zero or negative counts are not
	 * rejected here.
	 */
	private int copies = 1;
	private Object context;

	public JasperDocument(String name, String jasperFile) {
		this(name, jasperFile, null, null);
	}

	public JasperDocument(String name, String jasperFile, JRDataSource dataSource) {
		this(name, jasperFile, dataSource, null);
	}

	public JasperDocument(String name, String jasperFile, JRDataSource dataSource, Map<String, Object> parms) {
		this(name, jasperFile, dataSource, parms, false);
	}

	/**
	 * @param preview true when the document is to be shown before it is printed; not read here
	 */
	public JasperDocument(String name, String jasperFile, JRDataSource dataSource, Map<String, Object> parms,
			boolean preview) {
		this.name = name;
		this.jasperFile = jasperFile;
		this.dataSource = dataSource;
		this.parms = parms;
	}

	/**
	 * Loads the design and fills it with the parameters and the data source.
	 *
	 * @throws FileNotFoundException when the design file cannot be found
	 * @throws JRException when the design cannot be loaded or filled
	 */
	public void buildReport() throws JRException, FileNotFoundException {
		JasperReport report = loadReport();

		// A fresh map on every build, so the merge never changes the data source's parameters or
		// the parms map itself. On a shared key the value from parms wins.
		Map<String, Object> parameters = new HashMap<String, Object>();
		// With the data source's constructor the parameters (title, practiceName, ...) live only in
		// the data source, so those are used first and the document's own parms override them.
		if (dataSource instanceof ReportDataSource) {
			Map<String, Object> dsParameters = ((ReportDataSource) dataSource).getParameters();
			if (dsParameters != null) {
				parameters.putAll(dsParameters);
			}
		}
		if (parms != null) {
			parameters.putAll(parms);
		}

		// The fill needs a data source. A JREmptyDataSource made this way supplies one empty
		// record, so the report's bands still print once.
		JRDataSource source = dataSource == null ? new JREmptyDataSource() : dataSource;
		// Each call replaces the previous print, so building twice fills the report again.
		jasperPrint = JasperFillManager.fillReport(report, parameters, source);
	}

	/**
	 * Loads the compiled design named by jasperFile.
	 */
	protected JasperReport loadReport() throws JRException, FileNotFoundException {
		// A new repository is made for each load. Subclasses may override this to get the design
		// elsewhere.
		return new ReportRepository().getReport(jasperFile);
	}

	public boolean isBuilt() {
		return jasperPrint != null;
	}

	/**
	 * The filled report, or null before buildReport() has run.
	 */
	public JasperPrint getJasperPrint() {
		return jasperPrint;
	}

	public String getDocumentName() {
		return name;
	}

	public JRDataSource getDataSource() {
		return dataSource;
	}

	public boolean isSupportsExcel() {
		return supportsExcel;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	/**
	 * The object this document was made for (for example the account of a statement).
	 */
	@SuppressWarnings("unchecked")
	public <T> T getContext() {
		// The cast is unchecked, so asking for the wrong type only fails with a ClassCastException
		// where the result is assigned.
		return (T) context;
	}

	public void setContext(Object context) {
		this.context = context;
	}
}
