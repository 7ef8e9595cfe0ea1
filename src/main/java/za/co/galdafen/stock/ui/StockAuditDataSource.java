/*
 * Supplies rows for the stock movement report. getQueryString builds the SQL from a named
 * template, filling in the date range and optional stock-code clauses. The inherited records array
 * then holds the result, and getFieldValue maps each report field name to a column of the current
 * row. Two fields are derived rather than copied: the item description and the transaction type
 * label.
 */
package za.co.galdafen.stock.ui;

import java.util.Calendar;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.stock.StockTransaction;
import za.co.galdafen.utils.Utils;

/**
 * Stock Movement Report Data Source
 */
class StockAuditDataSource extends ReportDataSource {

	private final static String DISCONTINUED=" (Discontinued)";
	
	private Date startDate;
	private Date endDate;
	private String drug;

	/**
	 * Creates new StockAuditDataSource
	 * @param startDate start date
	 * @param endDate end date
	 * @param drug stock code to filter on, or <code>null</code> for all
	 */
	protected StockAuditDataSource(Date startDate, Date endDate, String drug) {
		this.startDate=startDate;
		this.endDate=endDate;
		this.drug=drug;
	}
	
	/**
	 * @see za.co.galdafen.reporting.ReportDataSource#getQueryString()
	 */
	protected String getQueryString() {
		
		// This moves endDate one day later and writes it back to the field, so each call to
		// getQueryString pushes the end another day forward.
		Calendar cal=Calendar.getInstance();
		cal.setTime(endDate);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		this.endDate=cal.getTime();

		String andclause="";
		String whereclause="";
		// A filter is added only when the trimmed code is longer than one character, so null,
		// blank or single-character codes list every item. Two forms are built so the template can
		// use the condition after an existing WHERE or as its own WHERE.
		if (drug!=null && drug.trim().length()>1) {
			andclause="T.STOCKCODE = "
					+SQLUtils.valueToParam(drug)
					+" AND ";
			whereclause="WHERE T.STOCKCODE = "
				+SQLUtils.valueToParam(drug);
		}
		
		return za.co.galdafen.stock.Strings.formatString("StockAuditReport.getQueryString", 
				SQLUtils.valueToParam(startDate),
				SQLUtils.valueToParam(endDate),
				andclause,
				whereclause
				);
	}

	/**
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	@Override
	public Object getFieldValue(JRField field) throws JRException {
		// row is the cursor kept by the superclass. Columns are read by position: 0 id, 1 stock
		// code, 2 description, 3 date, 4 quantity, 5 pack quantity, 6 type, 7 to 12 min, max,
		// price, batch, ref and user, and 13 optional type text.
		Object[] obj = records[row];

		if (field.getName().equals("practiceName")) {
			return Practice.getInstance().getName();
		}
		if (field.getName().equals("tranId")) {
			return obj[0];
		}
		if (field.getName().equals("stockCode")) {
			return obj[1];
		}
		if (field.getName().equals("itemDesc")) {
			try {
				return getDescription((String)obj[2],Medicine.getMedicine((String)obj[1]));
			} catch (CacheException e) {
				throw new JRException(e);
			}
		}
		if (field.getName().equals("tranDate")) {
			return obj[3];
		}
		if (field.getName().equals("qty")) {
			return obj[4];
		}
		if (field.getName().equals("packQty")) {
			return obj[5];
		}
		if (field.getName().equals("type")) { 
			// A null type column marks the brought-forward balance row, which has no transaction
			// type.
			if (obj[6]==null) {
				return "BALANCE B/F";
			}
			
			Object val=StockTransaction.getTypeDescription(SQLUtils.fieldToInt(obj[6])).toUpperCase();
			// A non-empty text in column 13 replaces the upper-cased standard description of the
			// type code.
			if (obj[13]!=null && ((String)obj[13]).length()>0) {
				val=obj[13];
			}
			
			return val;
		}
		if (field.getName().equals("min")) {
			return obj[7];
		}
		if (field.getName().equals("max")) {
			return obj[8];
		}
		if (field.getName().equals("price")) {
			return obj[9];
		}
		if (field.getName().equals("batch")) {
			return obj[10];
		}
		if (field.getName().equals("ref")) {
			return obj[11];
		}
		if (field.getName().equals("user")) {
			return obj[12];
		}

		return null;
	}

	/**
	 * Uses the row's description and falls back to the medicine's full name when that description
	 * is empty. It then appends the pack size in brackets with PACK when the size is not 1 and the
	 * volume pack flag is 0, and appends " (Discontinued)" for discontinued items. With no
	 * medicine, the row description is returned as it is, possibly null.
	 */
	private String getDescription(String description, Medicine medicine) {
		String desc=description;
		if (desc==null || desc.length()==0) {
			if (medicine!=null) {
				desc=medicine.getFullName();
			}
		}
		if (medicine!=null && medicine.getDispensingPackSize()!=1 && medicine.getVolumePackFlag()==0) {
			desc+=" ("+Utils.doubleToString(medicine.getDispensingPackSize())+" PACK)";
		}
		if (medicine!=null && medicine.isDiscontinued()) {
			desc+=DISCONTINUED;
		}
		return desc;
	}

}
