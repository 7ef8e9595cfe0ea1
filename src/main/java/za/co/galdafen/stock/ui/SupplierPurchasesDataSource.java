/*
 * Report data source for stock received from suppliers between two dates. getQueryString fills a
 * query template with both dates, and getFieldValue maps each report field name to a column of the
 * current row. Some fields are computed rather than copied: the stock description is looked up
 * from the medicine key in column 3, VAT is worked out from the price in column 6, and the
 * transfer flag turns column 14 into a boolean.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Dataset containing list of supplier purchases received into the practice
 * in a given period.
 */
class SupplierPurchasesDataSource extends ReportDataSource {
	private Date startDate;
	private Date endDate;
	private boolean vatRegistered = true;
	
	protected SupplierPurchasesDataSource(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		// VAT registration is read once here, so later changes to the practice setting do not
		// affect this report.
		this.vatRegistered = Practice.getInstance().isVATRegistered();
	}
	
	@Override
	protected String getQueryString() {
		return za.co.galdafen.stock.Strings.formatString("SupplierPurchasesReport", 
				SQLUtils.valueToParam(startDate), //$NON-NLS-1$
				SQLUtils.valueToParam(endDate));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// Row of the record currently being filled; columns are positional, so the query's column
		// order must match these indexes.
		Object[] values = records[row];
		if (field.getName().equals("supplier")) { //$NON-NLS-1$
			return values[0];
		} else if (field.getName().equals("grnNumber")) { //$NON-NLS-1$
			return values[1];
		} else if (field.getName().equals("grnDate")) { //$NON-NLS-1$
			return values[2];
		} else if (field.getName().equals("tranId")) { //$NON-NLS-1$
			return values[0];
		} else if (field.getName().equals("stockDescription")) { //$NON-NLS-1$
			try {
				// A cache failure is logged and leaves the description blank instead of stopping
				// the report.
				return Medicine.getMedicine((String) values[3]).getFullName();
			} catch (CacheException e) {
				LogUtils.logException(e);
				return null;
			}
		} else if (field.getName().equals("packQty")) { //$NON-NLS-1$
			return values[4];
		} else if (field.getName().equals("qty")) { //$NON-NLS-1$
			return values[5];
		} else if (field.getName().equals("price")) { //$NON-NLS-1$
			return values[6];
		} else if (field.getName().equals("vat")) { //$NON-NLS-1$
			// VAT is blank for a practice that is not VAT registered; otherwise the price's text
			// form is parsed, e.g. "115.00" gives 115.0, and passed to Utils.getVAT.
			if (!vatRegistered)
				return null;
			// VAT is derived from the price column; a null price gives a blank VAT column.
			if (values[6] == null)
				return null;
			return Utils.getVAT(Double.parseDouble(values[6].toString()));
		} else if (field.getName().equals("batch")) { //$NON-NLS-1$
			return values[9];
		} else if (field.getName().equals("expiryDate")) { //$NON-NLS-1$
			return values[10];
		} else if (field.getName().equals("item")) { //$NON-NLS-1$
			return values[11];
		} else if (field.getName().equals("tranDate")) { //$NON-NLS-1$
			return values[12];
		} else if (field.getName().equals("user")) { //$NON-NLS-1$
			return values[13];
		} else if (field.getName().equals("transfer")) {
			// Only the exact value "T" yields true; any other value gives false.
			if(values[14].equals("T"))
				return true;
			else
				return false;
		} else {
			// Field names not listed above yield null.
			return null;
		}
	}
}
