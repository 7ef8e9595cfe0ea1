/*
 * Builds the medical aid payment analysis report. The constructor fills the report parameters: a
 * two-language title and incomplete flag from FormatReportHeading, the practice name, the run
 * date, and the start and end dates. buildReport creates and builds a
 * MedAidPaymentsAnalysisDataSource for the date range before passing on to JasperDocument.
 */
package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * MedAidPaymentAnalysis extends JasperDocument and 
 * encapsulates the report object and the MedicalAid
 * DataSource of Medical Payments.
 */
 public class MedAidPaymentAnalysis extends JasperDocument
 {
 		private Date reportDate, reportEndDate;
 		
		 /**
	     * Builds the report
	     */
	    public void buildReport() throws JRException, FileNotFoundException 
	    {
	    	// The data source is built only once, and a CacheException is wrapped as JRException
	    	// to match the declared exceptions.
	    	if (dataSource == null) { //Can have multiple reports from the same data.
	        	dataSource = new MedAidPaymentsAnalysisDataSource(reportDate,reportEndDate);
	            try {
	        		((MedAidPaymentsAnalysisDataSource)dataSource).build();
	            } catch(CacheException e) {
	            	throw new JRException(e);
	            }
	        }
	        super.buildReport();
	    }	

		/**
		 * Constructor.
		 */
		public MedAidPaymentAnalysis(Date date, Date reportEndDate, Map<String, Object> parms)
		{
			super("Medical Aid Payment Analysis", "reports/MedAidPaymentAnalysis.jasper");
			// The caller's map is kept and filled in place, and it must hold "period" as an
			// Integer for the heading.
			this.parms = parms;
			this.reportDate = date;
			this.reportEndDate = reportEndDate;
			FormatReportHeading frh = new FormatReportHeading("Medical Aid Payment Analysis for ","\n  Mediese Fonds Betalings Analise ", 
			(Integer) parms.get("period"), date, reportEndDate);
			this.parms.put("title", frh.getTitle());
			this.parms.put("Incomplete", frh.getIncomplete());	
			this.parms.put("practiceName", Practice.getInstance().getName());
			this.parms.put("reportDate", (new Date()));
			this.parms.put("reportEndDate", reportEndDate);
			this.parms.put("startDate", date);
			
		}

	}
