/*
 * Supplies rows for the goods transfer note of a single transfer. build reads the practice VAT
 * setting and runs the query for the transfer number through the cache, and getFieldValue then
 * maps each report field to a column of the current row. build must run before rows are read,
 * since it both fills records and sets vatRegistered.
 */
package za.co.galdafen.stock.ui;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.ReportDataSource;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class TransferReportDataSource extends ReportDataSource {
		
	private long transferNo;
	/**
	 * Stays true until build reads the practice setting.
	 */
	private boolean vatRegistered = true;
	
	protected TransferReportDataSource(long transferNo) {
		super();
		this.transferNo = transferNo;
	}

	@Override
	protected String getQueryString() {
		// The long is turned into a string before it is formatted as a query parameter.
		return za.co.galdafen.stock.Strings.formatString("TransferReport.getQueryString", SQLUtils.valueToParam(transferNo + ""));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object[] record = records[row];
		
		if (field.getName().equals("transferNo")) {
			return transferNo;
		} else if (field.getName().equals("practiceName")) {
			return Practice.getInstance().getName(); 
		} else if (field.getName().equals("supplier")) {
			return record[0];
		} else if (field.getName().equals("transferDate")) {
			return record[1];
		} else if (field.getName().equals("stockDescription")) {
			// A null short name yields an empty field without a cache lookup.
			if (record[2] != null){
				String shortName = (String)record[2];
				try {
					Medicine medicine = Medicine.getMedicine(shortName);
					return medicine.getFullName();
				} catch (CacheException e) {
					LogUtils.logException(e);
					return null;
				}		
			} else {
				return null;
			}
		} else if (field.getName().equals("packQty")) {
			return record[3];
		} else if (field.getName().equals("qty")) {
			return record[4];
		} else if (field.getName().equals("price")) {
			return record[5];
		} else if (field.getName().equals("vat")) {
			if (! this.vatRegistered) return null;
			// A null price becomes 0 before the VAT is computed; non-numeric text throws
			// NumberFormatException.
			return Utils.getVAT(record[5] == null ? 0d : Double.parseDouble(record[5].toString()));
		}  else if (field.getName().equals("ref")) {
			return record[10];
		} else {
			return null;
		}
	}

	public void build(){
		try {
			vatRegistered = Practice.getInstance().isVATRegistered();
			records = CacheManager.executeQuery(getQueryString());
		} catch (CacheException e) {
			LogUtils.logException(e);
		}
	}
	
}
