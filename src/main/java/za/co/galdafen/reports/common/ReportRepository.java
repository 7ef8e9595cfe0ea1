package za.co.galdafen.reports.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import za.co.galdafen.utils.Utils;

/**
 * Finds the compiled report designs. A design is named relative to the application folder (for
 * example "reports/Invoice.jasper"); it is looked for there, then relative to the working folder,
 * then on the class path.
 */
public class ReportRepository {

	public ReportRepository() {
	}

	/**
	 * Loads a compiled design.
	 *
	 * @throws FileNotFoundException when the design is in none of the places looked at
	 * @throws JRException when the file is not a compiled design
	 */
	public JasperReport getReport(String designName) throws JRException, FileNotFoundException {
		if (designName == null) {
			throw new FileNotFoundException("No report design named");
		}

		// The application folder is tried first, so a file there wins over one of the same name in
		// the working folder or on the class path.
		File file = new File(Utils.getApplicationFolder(), designName);
		if (!file.isFile()) {
			file = new File(designName);
		}
		if (file.isFile()) {
			return (JasperReport) JRLoader.loadObject(file);
		}

		// Reached only when neither folder holds a regular file by that name; the same name is
		// then used as a class path resource path.
		InputStream in = ReportRepository.class.getClassLoader().getResourceAsStream(designName);
		if (in == null) {
			throw new FileNotFoundException("Report design not found: " + designName);
		}
		try {
			return (JasperReport) JRLoader.loadObject(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more is read from it
			}
		}
	}
}
