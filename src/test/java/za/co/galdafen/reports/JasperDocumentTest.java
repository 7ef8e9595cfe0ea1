/*
 * Compiles a one-parameter, one-field design to a temporary .jasper file once, builds
 * JasperDocuments from it and reads back the printed text elements. NamesDataSource gives the
 * title through its parameters map and two rows through build(). The tests check that filling
 * prints the title and then one line per row. They also check that a document's own parameters win
 * over the data source's, that a document without a data source prints its detail band once, and
 * that a missing design path ends in FileNotFoundException.
 */
package za.co.galdafen.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report document is filled from its compiled design with the parameters its data source set up
 * and the rows of the data source.
 */
public class JasperDocumentTest {

	/**
	 * Compiled design shared by all tests in the class; it is set once by compileDesign and
	 * deleted when the JVM exits.
	 */
	private static File design;

	/** A one-column design: the title parameter, then one line per row with the "name" field. */
	@BeforeClass
	public static void compileDesign() throws Exception {
		// JasperReports' own JDT compiler cannot read the classes of this JDK; the JDK's javac can.
		System.setProperty("jasper.reports.compiler.class", "net.sf.jasperreports.engine.design.JRJavacCompiler");
		JasperDesign jasperDesign = new JasperDesign();
		jasperDesign.setName("FoundTest");
		// 595 by 842 points is an A4 page.
		jasperDesign.setPageWidth(595);
		jasperDesign.setPageHeight(842);
		jasperDesign.setColumnWidth(555);

		JRDesignParameter title = new JRDesignParameter();
		title.setName("title");
		title.setValueClass(String.class);
		jasperDesign.addParameter(title);
		JRDesignField name = new JRDesignField();
		name.setName("name");
		name.setValueClass(String.class);
		jasperDesign.addField(name);

		JRDesignBand titleBand = new JRDesignBand();
		titleBand.setHeight(20);
		// The title band prints once per report, so its text is the first one collected.
		titleBand.addElement(textField("$P{title}"));
		jasperDesign.setTitle(titleBand);

		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(20);
		// The detail band prints once for each data source row.
		detail.addElement(textField("$F{name}"));
		((JRDesignSection) jasperDesign.getDetailSection()).addBand(detail);

		design = File.createTempFile("FoundTest", ".jasper");
		design.deleteOnExit();
		JasperCompileManager.compileReportToFile(jasperDesign, design.getPath());
	}

	private static JRDesignTextField textField(String expression) {
		JRDesignTextField field = new JRDesignTextField();
		field.setWidth(200);
		field.setHeight(20);
		JRDesignExpression text = new JRDesignExpression();
		text.setValueClass(String.class);
		text.setText(expression);
		field.setExpression(text);
		return field;
	}

	/** Rows of names; the title comes from the data source's parameters. */
	private static final class NamesDataSource extends ReportDataSource {
		/**
		 * The title goes into the base class's parameters map, which the document reads when it
		 * fills.
		 */
		NamesDataSource(String title) {
			parameters.put("title", title);
		}

		/**
		 * No query string; the rows come from build instead.
		 */
		protected String getQueryString() {
			return null;
		}

		public void build() {
			records = new Object[][] { { "Smith" }, { "Jones" } };
		}

		public Object getFieldValue(JRField field) throws JRException {
			// The design has only one field, so the field asked for is not checked; row is the
			// base class's cursor into records, moved on by next.
			return records[row][0];
		}
	}

	private static List<String> texts(JasperDocument document) {
		List<String> texts = new ArrayList<String>();
		// Pages and elements come back untyped, hence the casts; only text elements are kept, in
		// the order they sit on each page.
		for (Object page : document.getJasperPrint().getPages()) {
			for (Object element : ((JRPrintPage) page).getElements()) {
				if (element instanceof JRPrintText) {
					texts.add(((JRPrintText) element).getText());
				}
			}
		}
		return texts;
	}

	@Test
	public void fillsTheDesignWithTheDataSourceParametersAndRows() throws Exception {
		JasperDocument document = new JasperDocument("Names", design.getPath(), new NamesDataSource("Patients"));
		// Making the document does not fill it; isBuilt turns true only after buildReport.
		assertFalse(document.isBuilt());

		document.buildReport();

		assertTrue(document.isBuilt());
		List<String> texts = texts(document);
		assertEquals("Patients", texts.get(0));
		assertEquals("Smith", texts.get(1));
		assertEquals("Jones", texts.get(2));
		// Exactly three texts: the title and one line for each row, with no extra rows.
		assertEquals(3, texts.size());
	}

	@Test
	public void documentParametersOverrideAndNoDataSourceGivesOneEmptyRow() throws Exception {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("title", "Info Notification");
		JasperDocument document = new JasperDocument("Info", design.getPath());
		// Parameters are set on the document's parms field directly, with no data source at all.
		document.parms = parms;

		document.buildReport();

		// parameters only, as for a notification: the detail band is printed once, empty
		List<String> texts = texts(document);
		// Two texts: the title, and the detail line printed once with no value.
		assertEquals(2, texts.size());
		assertEquals("Info Notification", texts.get(0));

		// The same map together with a data source whose own title is Patients: the map's title is
		// still printed, so the document's parameters win over the data source's for the same key.
		JasperDocument overridden = new JasperDocument("Names", design.getPath(), new NamesDataSource("Patients"), parms);
		overridden.buildReport();
		assertEquals("Info Notification", texts(overridden).get(0));
	}

	@Test
	public void missingDesignIsReportedAsNotFound() throws Exception {
		try {
			// A design path that does not exist must fail with FileNotFoundException from
			// buildReport.
			new JasperDocument("Missing", "reports/NoSuchReport.jasper").buildReport();
			fail("built without a design");
		} catch (FileNotFoundException expected) {
			// nothing was filled
		}
	}
}
