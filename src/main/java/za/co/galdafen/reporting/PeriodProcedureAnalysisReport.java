/*
 * Builds the procedure analysis report document. The constructor writes a heading title, an
 * incomplete-period flag and the practice name into the caller's parameter map, which it holds by
 * reference. It then picks the layout and the data source from the options: an exact "by Place of
 * Service" entry switches both to the by-POS variants, and otherwise the layout named in super is
 * kept. The constructor is private, so instances come only from createInstance.
 */
package za.co.galdafen.reporting;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

public class PeriodProcedureAnalysisReport extends JasperDocument
{
	private PeriodProcedureAnalysisReport(Date startDate, Date endDate, String[] options, Map<String,Object> parms)
	{
		super("Procedure Analysis Report", "reports/PeriodProcedureAnalysisReport.jasper");
		
		this.parms 				= parms;

		// parms must hold an Integer under "period"; both data sources later receive this same map
		// and the full options.
		FormatReportHeading fmtRptHead = new FormatReportHeading("Procedure Analysis Report for ", "\n Prosedure Analise Verslag vir ", (Integer)parms.get("period"), startDate, endDate);
		this.parms.put("title", fmtRptHead.getTitle());
		this.parms.put("Incomplete", fmtRptHead.getIncomplete());		
		this.parms.put("practiceName", Practice.getInstance().getName());
		
		boolean byPOS = false;
		for (String option : options)
		{
			if (option.equals("by Place of Service"))
			{
				byPOS = true;
				break;
			}
		}
		if (byPOS)
		{
			this.jasperFile = "reports/PeriodProcedureAnalysisByPosReport.jasper";
			this.dataSource		= new PeriodProcedureAnalysisByPOSDataSource(startDate, endDate, parms, options);			
		}
		else
		{
		
			this.dataSource			= new PeriodProcedureAnalysisDataSource(startDate, endDate, parms, options);
		}
	}
	
	// ===========================================================================================================
	public static final PeriodProcedureAnalysisReport createInstance(Date startDate, Date endDate, String[] options, Map<String,Object> parms)
	{
		return new PeriodProcedureAnalysisReport(startDate, endDate, options, parms);
	}
	// ===========================================================================================================
}
