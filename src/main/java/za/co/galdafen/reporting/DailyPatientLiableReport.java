/*
 * Report for one day's patient liability, built on JasperDocument. The constructor fills the
 * parameter map with the date, the practice name and a two-language title. buildReport creates and
 * fills a DailyPatientLiabilityDataSource only when no data source is set yet, then hands
 * rendering to the base class.
 */
package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

	public class DailyPatientLiableReport extends JasperDocument {
		private Date reportDate;
		/**
		 * SimpleDateFormat is not thread-safe, and this static instance is shared by all reports,
		 * hence the synchronized block below.
		 */
		private static final SimpleDateFormat sdf = new SimpleDateFormat(
				"dd/MM/yyyy");

		public DailyPatientLiableReport(Date date) {
			super("DailyPatientLiability", "reports/DailyPatientLiabilityReport.jasper");
			reportDate = date;
			this.parms = new HashMap<String, Object>();
			parms.put("reportDate", date);
			parms.put("practiceName", Practice.getInstance().getName());
			synchronized (sdf) {
				parms.put("title", "Daily Patient Liability for "
						+ sdf.format(date) + "\n Daaglikse Pasient Verant vir "
						+ sdf.format(date)); 
			}

		}

		public void buildReport() throws JRException, FileNotFoundException {

			// A data source that is already set is reused, so a repeated buildReport does not
			// query again.
			if (dataSource == null) {
				dataSource = new DailyPatientLiabilityDataSource(reportDate);
				try {
					 ((DailyPatientLiabilityDataSource) dataSource).build(); 
				} catch (CacheException e) {
					// Converted to JRException to fit the method's declared exceptions.
					throw new JRException(e);
				}
			} 
			super.buildReport();

		}
	}
