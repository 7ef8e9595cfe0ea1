/*
 * Writes a small design to a temporary folder, and passes it with an anonymous ReportDataSource of
 * three one-column rows to DynamicJasperDocument. The data source puts the title parameter in
 * place during modifyDesign. The test then checks the name and page count of the built document
 * and exports it to a PDF file.
 */
package za.co.galdafen.oaf.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.reports.ReportDataSource;

/**
 * A report job run headless: a .jrxml design is loaded, changed by its data source, compiled with
 * the JDK's compiler, filled and exported to PDF.
 */
public class DynamicJasperDocumentTest {

	/**
	 * Creates a new folder for each test and deletes it afterwards, together with the design and
	 * the PDF.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The page is 100 high with zero margins and the detail band is also 100, so each record fills
	 * a page. The text field joins the title parameter and the name field.
	 */
	private static final String DESIGN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE jasperReport PUBLIC \"//JasperReports//DTD Report Design//EN\" "
			+ "\"http://jasperreports.sourceforge.net/dtds/jasperreport.dtd\">\n"
			+ "<jasperReport name=\"Tiny\" pageWidth=\"200\" pageHeight=\"100\" columnWidth=\"200\" "
			+ "leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">\n"
			+ "<parameter name=\"title\" class=\"java.lang.String\"/>\n"
			+ "<field name=\"name\" class=\"java.lang.String\"/>\n"
			+ "<variable name=\"rows\" class=\"java.lang.Integer\" calculation=\"Count\">"
			+ "<variableExpression><![CDATA[$F{name}]]></variableExpression></variable>\n"
			+ "<detail><band height=\"100\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
			+ "<textFieldExpression class=\"java.lang.String\"><![CDATA[$P{title} + \" \" + $F{name}]]>"
			+ "</textFieldExpression></textField></band></detail>\n"
			+ "</jasperReport>\n";

	@Test
	public void fillsModifiedDesignAndExportsPdf() throws Exception {
		File jrxml = folder.newFile("Tiny.jrxml");
		FileWriter out = new FileWriter(jrxml);
		out.write(DESIGN);
		out.close();

		// The parameter map starts empty. The title value is added only in modifyDesign.
		ReportDataSource ds = new ReportDataSource(new HashMap<String, Object>()) {
			protected String getQueryString() {
				return null;
			}

			public void build() {
				// Three records give three detail bands, and so three pages.
				records = new Object[][] { { "one" }, { "two" }, { "three" } };
			}

			public void modifyDesign(JasperDesign design) {
				parameters.put("title", "Report");
				// Leaves the design without a title band, so only detail bands are printed.
				design.setTitle(null);
			}

			public Object getFieldValue(JRField field) {
				// The design has only one field, so every field reads column 0 of the current row.
				return records[row][0];
			}
		};

		JasperDocument doc = new DynamicJasperDocument(jrxml.getAbsolutePath(), ds).buildDocument();

		// The document name is taken from the name attribute in the design.
		assertEquals("Tiny", doc.getDocumentName());
		assertTrue(doc.isBuilt());
		// one page for each row, as the detail band fills the page
		assertEquals(3, doc.getJasperPrint().getPages().size());
		File pdf = new File(folder.getRoot(), "tiny.pdf");
		JasperExportManager.exportReportToPdfFile(doc.getJasperPrint(), pdf.getPath());
		// A non-empty file shows that the filled print could be exported.
		assertTrue(pdf.length() > 0);
	}
}
