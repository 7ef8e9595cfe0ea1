/*
 * Turns each imported procedure-price row into parameters for the named SQL templates
 * ProcedurePrice.Exists, Update and Insert. Through UpdateDialog, it asks the user whether to
 * update. formatFields must run for a row before the SQL getters and getUpdate, because they read
 * the parms and fields that it stores. The practice id is read from the current Practice when the
 * importer is created, and it replaces the row's first value.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class ProcedurePriceImporter implements Importer {

	private static final String NAME = "Procedure Prices";
	
	private long practiceId = Practice.getInstance().getId();
	
	private String[] fields;
	
	private Object[] parms;
	
	/**
	 * Once a dialog answer sets updateAll or ignoreAll, that flag answers every later getUpdate
	 * call without showing the dialog, for the life of this importer.
	 */
	boolean updateAll = false;
	
	boolean ignoreAll = false;
	
	private UpdateDialog dialog = new UpdateDialog(Application.getInstance().getApplicationFrame());
	
	private static final String[] colNames = {"Practice Id", "Scheme Code", "Plan Code", "Option Code", "Code", "<html><body align=\"center\">Price<br>List</body></html>", "<html><body align=\"center\">Charge<br>Rate</body></html>", "Price"};
	
	public boolean checkValid(String name) {
		if (NAME.equals(name)) {
			return true;
		}
		return false;
	}

	public Object[] formatFields(String[] fields) {
		
		this.fields = fields;
		parms = new Object[fields.length + 3];
		
		// scheme, plan and option codes each take an operator slot followed by a value slot
		int i = 0;
		for (String s : fields) {
			// The case labels are parms indices, not field indices, because i advances an extra
			// step inside cases 1, 3 and 5. For example, fields 7, SCH, blank, OPT, 0190 give
			// practice id, "=", param of SCH, " IS ", "null", "=", param of OPT, param of 0190,
			// and field 0 is dropped.
			switch (i) {
			case 0: parms[i] = SQLUtils.valueToParam(Long.valueOf(practiceId)); break;
			case 1: 
				parms[i++] = ((s == null) || (s.equals(""))) ? " IS " : "=";
				parms[i] = ((s == null) || (s.equals(""))) ? "null" : SQLUtils.valueToParam(s); 
				break;
			case 3:
				parms[i++] = ((s == null) || (s.equals(""))) ? " IS " : "=";
				parms[i] = ((s == null) || (s.equals(""))) ? "null" : SQLUtils.valueToParam(s); 
				break;
			case 5:
				parms[i++] = ((s == null) || (s.equals(""))) ? " IS " : "=";
				parms[i] = ((s == null) || (s.equals(""))) ? "null" : SQLUtils.valueToParam(s); 
				break;
			default: 
				parms[i] = SQLUtils.valueToParam(s); 
				break;
			}
			i++;
		}
		
		return parms;
	}

	public String getExistSQL() {
		return Strings.formatString("ProcedurePrice.Exists", parms);
	}

	public String getUpdateSQL() {		
		return Strings.formatString("ProcedurePrice.Update", parms);
	}

	public String getInsertSQL() {		
		return Strings.formatString("ProcedurePrice.Insert", parms);
	}

	public String getName() {		
		return NAME;
	}

	public boolean getUpdate(Object[][] data) {

		if (updateAll) {
			return true;
		}
		
		if (ignoreAll) {
			return false;
		}
		
		// Builds a header naming the scheme, plan and option found for fields 1 to 3, with * for a
		// code that matches nothing; on an IOException the error is shown and the header keeps
		// what was built before it.
		if (fields.length > 2) {
			String key = "";
			try {
				Scheme scheme = Scheme.getScheme(SQLUtils.fieldToString(fields[1]));
				if (scheme == null)
					key += "<b>Scheme</b>: *";
				else
					key += "<b>Scheme</b> " + scheme.getName();
				
				Plan plan = Plan.getPlan(SQLUtils.fieldToString(fields[2]));
				if (plan == null)
					key += ", <b>Plan</b> *";
				else
					key += ",  <b>Plan</b> " + plan.getName();
				
				Option option = Option.getOption(SQLUtils.fieldToString(fields[3]));
				if (option == null)
					key += ", <b>Option</b> *";
				else
					key += ",  <b>Option</b> " + option.getName();
				
			} catch (IOException e) {
				Application.showError(e.getMessage());
			}
			
			dialog.setKey(key);
		}
		
		dialog.setData(data, fields, colNames);
		dialog.setVisible(true);
		
		
		// The dialog's answers are read after setVisible returns: update-all and ignore-all are
		// remembered, and otherwise the answer for this single row is returned.
		if (dialog.getUpdateAll()) {
			updateAll = true;
			return true;
		} else {
			if (dialog.getIgnoreAll()) {
				ignoreAll = true;
				return false;
			}
		}
		
		return dialog.getUpdate();
	}

	public boolean isChildRecord() {		
		return false;
	}

	public void updateChildren() {
		
	}

	public void done() {
		
	}

}
