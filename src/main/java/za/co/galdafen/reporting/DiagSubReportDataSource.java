/*
 * Feeds a subreport one row per entry of a given map, in HashMap's unspecified iteration order.
 * The code field is the entry's value; the description field, when the practice shows diagnosis
 * descriptions on invoices, is the description of the Diagnosis looked up by that value. A null
 * map yields no rows.
 */
package za.co.galdafen.reporting;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

public class DiagSubReportDataSource implements JRDataSource {
	
	private HashMap<String,String> diags;
	private Iterator<String> keyIter;
	private String key;

	public DiagSubReportDataSource(HashMap<String, String> list) {
		super();
		diags = list;
	}

	public boolean next() throws JRException {
		
		// The iterator is created on the first call and never reset, so the rows can be read only
		// once.
		if(keyIter == null){
				if (this.diags == null)
					return false;
				keyIter = this.diags.keySet().iterator();
			}

			boolean validRow =  keyIter.hasNext();
			
			if (validRow) {
				
				key =  keyIter.next();
				
			}
			return validRow;
	}

	public Object getFieldValue(JRField jField) throws JRException {
		
		// The value, not the key, is the code printed.
		if (jField.getName().equals("code"))
			return diags.get(key);
		else if (jField.getName().equals("description")
				&& Practice.getInstance()
						.getInvoiceShowDiagnosisDescription()) {
			Diagnosis diagnosis;
			try {
                if (this.diags == null)
					return null;
                diagnosis = Diagnosis.getDiagnosis(this.diags.get(key));
				if (diagnosis == null)
					return null;
				return diagnosis.getDescription();
			} catch (CacheException e) {
				// A cache failure is logged and the description left null.
				LogUtils.logException(e);				
			}
		}
		return null;
	}

}
