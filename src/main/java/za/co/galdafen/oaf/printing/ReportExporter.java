package za.co.galdafen.oaf.printing;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Saves a report document to a file the user chooses: a PDF, or an Excel workbook for documents
 * that support it.
 */
public final class ReportExporter {
	private static final String LAST_FOLDER = "exportFolder";

	private ReportExporter() {
	}

	/**
	 * Asks for a file name and saves the document there; nothing is saved when the user cancels.
	 */
	public static void printToFile(JasperDocument doc) {
		// A document that fails to build is never offered for saving, and no dialog appears.
		if (doc == null || !new JasperDocumentBuilder(doc).buildDocument()) {
			return;
		}
		Preferences prefs = Preferences.userNodeForPackage(ReportExporter.class);
		// The dialog opens in the folder of the last saved file, or in the user's home folder the
		// first time.
		JFileChooser chooser = new JFileChooser(prefs.get(LAST_FOLDER, System.getProperty("user.home")));
		FileNameExtensionFilter pdf = new FileNameExtensionFilter("PDF document (*.pdf)", "pdf");
		FileNameExtensionFilter xls = new FileNameExtensionFilter("Excel workbook (*.xls)", "xls");
		chooser.addChoosableFileFilter(pdf);
		if (doc.isSupportsExcel()) {
			chooser.addChoosableFileFilter(xls);
		}
		// Without the all-files filter, one of the two filters is always selected, so that filter
		// alone decides the format below.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(pdf);
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), doc.getDocumentName() + ".pdf"));
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// Any filter other than the Excel one, including the PDF one, gives a PDF file.
		boolean excel = chooser.getFileFilter() == xls;
		String path = chooser.getSelectedFile().getAbsolutePath();
		String extension = excel ? ".xls" : ".pdf";
		// The check ignores case, so "Report.PDF" is kept as it is while "Report" becomes
		// "Report.pdf".
		if (!path.toLowerCase().endsWith(extension)) {
			path += extension;
		}
		// The folder saved is the one of the file as chosen, before any extension was added.
		prefs.put(LAST_FOLDER, chooser.getSelectedFile().getParent());
		try {
			export(doc.getJasperPrint(), path, excel);
		} catch (JRException e) {
			LogUtils.logException(e);
			Application.showException("Unable to save " + path, e);
		}
	}

	/**
	 * Writes a filled report to a PDF file or, when excel is set, to an Excel workbook.
	 */
	static void export(JasperPrint print, String path, boolean excel) throws JRException {
		if (excel) {
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, path);
			exporter.exportReport();
		} else {
			JasperExportManager.exportReportToPdfFile(print, path);
		}
	}
}
