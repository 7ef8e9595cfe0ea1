/*
 * Supplies rows for the monthly supplier transfers report. The constructor reads the date range
 * and period from the report parameters, then writes the title, incompleteness flag and practice
 * name back into the same map. getQueryString builds the query from the two dates, and
 * getFieldValue maps each named report field to a column of the current row. Rows come from the
 * inherited records array, indexed by the inherited row.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.FormatReportHeading;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class SupplierTransfersDataSource extends ReportDataSource {		
	private Date startDate, endDate;
	private boolean vatRegistered = true;
	
	protected SupplierTransfersDataSource(Map<String, Object> parms) {
		super();
		this.parameters = parms;
		startDate = (Date)parms.get("reportDate");
		endDate = (Date)parms.get("reportEndDate");
		// period must be present as an Integer; a missing value fails on unboxing with a
		// NullPointerException.
		int period = (Integer)parms.get("period");
		FormatReportHeading fmh = 
				new FormatReportHeading("Monthly Transfers Report for ", "\n Maandelikse Oordragte Verslag vir ", period, startDate, endDate);
		parameters.put("title", fmh.getTitle());
		parameters.put("Incomplete", fmh.getIncomplete());
		parameters.put("practiceName", Practice.getInstance().getName()); 
		// Read once here, so a later change to the practice VAT setting only affects data sources
		// built afterwards.
		this.vatRegistered = Practice.getInstance().isVATRegistered();
	}
	
	@Override protected String getQueryString() {
		return za.co.galdafen.stock.Strings.formatString("SupplierTransfersReport", SQLUtils.valueToParam(startDate), SQLUtils.valueToParam(endDate));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Columns are positional: supplier at 0 through user at 9, with the stock short name at 3
		// and the price at 6.
		Object[] record = records[row];
		if (field.getName().equals("supplier")) {
			return record[0];
		} else if (field.getName().equals("transferNo")) {
			return record[1];
		} else if (field.getName().equals("transferDate")) {
			return record[2];
		} else if (field.getName().equals("stockDescription")) {
			// The short name is replaced by the medicine's full name from the cache; a cache
			// failure is logged and the field is left empty.
			String shortName = (String)record[3];
			try {
				Medicine medicine = Medicine.getMedicine(shortName);
				return medicine.getFullName();
			} catch (CacheException e) {
				LogUtils.logException(e);
				return null;
			}		
		} else if (field.getName().equals("packQty")) {
			return record[4];
		} else if (field.getName().equals("qty")) {
			return record[5];
		} else if (field.getName().equals("price")) {
			return record[6];
		} else if (field.getName().equals("vat")) {
			if (! this.vatRegistered) return null;
			// A null price becomes 0; any other value goes through toString, so numeric types and
			// numeric strings parse, while non-numeric text throws NumberFormatException.
			return Utils.getVAT(record[6] == null ? 0d : Double.parseDouble(record[6].toString()));
		} else if (field.getName().equals("item")) {
			return record[7];
		} else if (field.getName().equals("tranDate")) {
			return record[8];
		} else if (field.getName().equals("user")) {
			return record[9];
		} else {
			return null;
		}
	}

}
