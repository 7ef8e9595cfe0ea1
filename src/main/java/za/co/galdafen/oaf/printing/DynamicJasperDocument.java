package za.co.galdafen.oaf.printing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRJdk13Compiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.reports.ReportDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A report whose design is a .jrxml file: the design is loaded, changed by the data source
 * (groups, page breaks, totals chosen by the user) through modifyDesign, compiled and filled.
 */
public class DynamicJasperDocument extends JasperDocument {

	static {
		// The JDT compiler bundled with JasperReports 3.x cannot read the class files of current
		// JDKs, so designs are compiled with the JDK's own javac unless another compiler is set.
		if (System.getProperty(JRProperties.COMPILER_CLASS) == null) {
			JRProperties.setProperty(JRProperties.COMPILER_CLASS, JRJdk13Compiler.class.getName());
		}
	}

	/**
	 * May be null; the design is then compiled exactly as loaded.
	 */
	private final ReportDataSource reportDataSource;

	public DynamicJasperDocument(String jrxmlFile, ReportDataSource dataSource) {
		// The name is the file name with no folder and no trailing .jrxml, e.g.
		// "reports/Invoice.jrxml" gives "Invoice"; the full path is still passed on for loading.
		super(new File(jrxmlFile).getName().replaceFirst("\\.jrxml$", ""), jrxmlFile, dataSource);
		this.reportDataSource = dataSource;
	}

	/**
	 * Loads the design, lets the data source change it and compiles it.
	 */
	@Override
	protected JasperReport loadReport() throws JRException, FileNotFoundException {
		// Loaded afresh on every call, so modifyDesign always starts from the file and not from a
		// design it changed before.
		JasperDesign design = loadDesign(jasperFile);
		if (reportDataSource != null) {
			reportDataSource.modifyDesign(design);
		}
		return JasperCompileManager.compileReport(design);
	}

	/**
	 * Search order: the application folder, then the path as given, then the classpath.
	 */
	private static JasperDesign loadDesign(String name) throws JRException, FileNotFoundException {
		File file = new File(Utils.getApplicationFolder(), name);
		if (!file.isFile()) {
			file = new File(name);
		}
		if (file.isFile()) {
			return JRXmlLoader.load(file);
		}
		InputStream in = DynamicJasperDocument.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException("Report design not found: " + name);
		}
		return JRXmlLoader.load(in);
	}

	/**
	 * Builds the report.
	 *
	 * @return this document, built, or null when it could not be built (the user is told why)
	 */
	public JasperDocument buildDocument() {
		// Unlike JasperDocumentBuilder, this builds again even when the document is already built.
		try {
			buildReport();
			return this;
		} catch (Exception e) {
			LogUtils.logException(e);
			Application.showException("Unable to build " + getDocumentName(), e);
			return null;
		}
	}
}
