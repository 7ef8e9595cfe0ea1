/*
 * Feeds rows of the item supplier report to JasperReports. The constructor adds the title,
 * practice name and VAT flag once. getQueryString builds the query, narrowed to one stock code
 * when a "Medicine" parameter is given. getFieldValue maps each report field name to a column of
 * the current row, records[row].
 */
package za.co.galdafen.stock.ui;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.stock.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

class ItemSupplierDataSource extends ReportDataSource
{
	private boolean vatRegistered = true;
	
	protected ItemSupplierDataSource(Map<String, Object> parms)
	{
		super(parms);
		parameters.put("title", "Item Supplier Report \n Item Verskaffer Verslag");
		parameters.put("practiceName", Practice.getInstance().getName());
		// The flag is read once here, so a change to the practice's VAT setting applies only to
		// reports built afterwards.
		vatRegistered = Practice.getInstance().isVATRegistered();
	}

	@Override
	protected String getQueryString()
	{
		String medicineCode = (String)parameters.get("Medicine");
		String filter = "";
		// A null, empty or whitespace-only code leaves the filter empty, so the query covers every
		// stock code.
		if(medicineCode != null && medicineCode.trim().length() > 0)
		{
			filter = "WHERE trn.stockcode =" + SQLUtils.valueToParam(medicineCode);
		}
		return Strings.formatString("ItemSupplierReport.getQueryString", filter);
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException
	{
		Object[] record = records[row];
		
		if(field.getName().equals("supplier"))
		{
			return record[0];
		}
		else if(field.getName().equals("grnNumber"))
		{
			return record[1];
		}
		else if(field.getName().equals("grnDate"))
		{
			return record[2];
		}
		else if(field.getName().equals("tranId"))
		{
			return record[0];
		}
		else if(field.getName().equals("stockDescription"))
		{
			// The code in column 3 is turned into the medicine's full name. If the cache lookup
			// fails, the error is logged and the method falls through to the final null.
			if(record[3] != null)
			{
				try
				{
					return Medicine.getMedicine((String)record[3]).getFullName();
				}
				catch (CacheException e)
				{
					LogUtils.logException(e);
				}
			}
			else
			{
				return null;
			}
			
		}
		else if(field.getName().equals("packQty"))
		{
			return record[4];
		}
		else if(field.getName().equals("qty"))
		{
			return record[5];
		}
		else if(field.getName().equals("price"))
		{
			return record[6];
		}
		else if(field.getName().equals("vat"))
		{
			// VAT is computed from the price in column 6, with a null price treated as 0.0, and is
			// null for a practice that is not VAT registered.
			if(!vatRegistered)
			{
				return null;
			}
			
			return Utils.getVAT(record[6] == null ? 0.0d : Double.parseDouble(record[6].toString()));
		}
		else if(field.getName().equals("batch"))
		{
			return record[9];
		}
		else if(field.getName().equals("expiryDate"))
		{
			return record[10];
		}
		else if(field.getName().equals("ref"))
		{
			return record[11];
		}
		else if(field.getName().equals("tranDate"))
		{
			return record[12];
		}
		else if(field.getName().equals("address"))
		{
			// Each null part becomes an empty string, so missing lines give "A, , C, D" rather
			// than the word null.
			return getString(record[13]) 
					+ ", " + getString(record[14])
					+ ", " + getString(record[15])
					+ ", " + getString(record[16]);
		}
		else if(field.getName().equals("email"))
		{
			return record[17];
		}
		else if(field.getName().equals("tel"))
		{
			return record[18];
		}
		else if(field.getName().equals("cell"))
		{
			return record[19];
		}
		else if(field.getName().equals("fax"))
		{
			return record[20];
		}
		return null;
	}
	
	private String getString(Object obj)
	{
		// Returns an empty string in place of null.
		String str = za.co.galdafen.utils.SQLUtils.fieldToString(obj);
		if(str == null)
		{
			str = "";
		}
		return str;
	}
}
