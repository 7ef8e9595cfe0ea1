/*
 * Builds a stock movement report for a date range. It hands the range, table name and audit type
 * map to StockAuditReport, then adds a two-language title, an incomplete flag and the practice
 * name to the report parameters. The constructor is private, so instances come only from
 * createInstance.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.Map;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.FormatReportHeading;

public class PeriodStockAuditReport extends StockAuditReport
{	
	private PeriodStockAuditReport( Date start, Date end, String tableName, int dateKeyId, Map<String, Object> auditTypes )
	{
		super( start, end, tableName, auditTypes );
		// auditTypes must map "period" to an Integer; any other type there throws
		// ClassCastException at this cast.
		FormatReportHeading heading = new FormatReportHeading( "Stock Movement Report for ", "\n Voorraad Beweging Verslag vir ", (Integer)auditTypes.get( "period" ), start, end ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		parms.put( "title", heading.getTitle() ); //$NON-NLS-1$
		parms.put( "Incomplete", heading.getIncomplete() ); //$NON-NLS-1$
		parms.put( "practiceName", Practice.getInstance().getName() );
	}
	
	public static final PeriodStockAuditReport createInstance( Date start, Date end, String tableName, int dateKeyId, Map<String, Object> auditTypes)
	{
		return new PeriodStockAuditReport( start, end, tableName, dateKeyId, auditTypes );
	}
}
