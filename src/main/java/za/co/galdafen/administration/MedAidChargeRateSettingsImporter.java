/*
 * Imports med aid charge rate settings rows. checkValid accepts only the "Med Aid Charge Rate
 * Settings" header, formatFields turns one row into SQL parameters, and the Exists, Update and
 * Insert getters format named statements from those parameters. getUpdate decides whether an
 * existing row is overwritten, asking the user through a single UpdateDialog unless an earlier
 * "update all" or "ignore all" answer already applies. formatFields has to run for a row before
 * the SQL getters and getUpdate, because they read the parms and fields it stores.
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

//==========================================================================================
public class MedAidChargeRateSettingsImporter implements Importer
{

	private static final String NAME = "Med Aid Charge Rate Settings";
	/**
	 * Captured when the importer is created; it always replaces whatever the file holds in column
	 * 0.
	 */
	private long practiceId = Practice.getInstance().getId();
	private Object[] parms;
	private String[] fields;
	/**
	 * Once set by a dialog answer, these flags apply to every later row for the life of this
	 * importer.
	 */
	boolean updateAll = false;
	boolean ignoreAll = false;
	private static final String[] colNames =
	{
		"Practice Id",
		"Scheme Code",
		"Plan Code",
		"Option Code",
		"<html><body align=\"center\">Charge<br>Rate</body></html>"
	};
	/**
	 * Created once with the importer and reused for every prompt.
	 */
	private UpdateDialog dialog = new UpdateDialog(Application.getInstance().getApplicationFrame());


	//----------------------------------------------------------------------------------
	@Override
	public boolean checkValid(String header)
	{
		if(NAME.equals(header))
			return true;

		return false;
	}


	//----------------------------------------------------------------------------------
	@Override
	public Object[] formatFields(String[] fields)
	{
		this.fields = fields;
		// Three extra slots because scheme, plan and option codes each take two: an operator and a
		// value. For {"1","S1","","O2","12.5"} the result is [practiceId, "=", S1, " IS ", "null",
		// "=", O2, 12.5], with the values passed through valueToParam.
		parms = new Object[fields.length + 3];
		int no = 0;

		for(String v : fields)
		{
			switch(no)
			{
				case 0:
					parms[no] = SQLUtils.valueToParam(practiceId);
					break;
				case 1:
					// A null or empty code gives the pair " IS " and "null", so the pair can form
					// an IS null test instead of an equality against a blank.
					parms[no++] = ((v != null) && !v.equals("")) ? "=" : " IS ";
					parms[no] = ((v != null) && !v.equals("")) ? SQLUtils.valueToParam(v) : "null";
					break;
				case 3:
					parms[no++] = ((v != null) && !v.equals("")) ? "=" : " IS ";
					parms[no] = ((v != null) && !v.equals("")) ? SQLUtils.valueToParam(v) : "null";
					break;
				case 5:
					parms[no++] = ((v != null) && !v.equals("")) ? "=" : " IS ";
					parms[no] = ((v != null) && !v.equals("")) ? SQLUtils.valueToParam(v) : "null";
					break;
				default:
					// Reached for field 4, the charge rate, which lands in slot 7 after the three
					// pairs.
					parms[no] = SQLUtils.valueToParam(v);
					break;
			}

			no++;
		}

		return parms;
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getExistSQL()
	{
		// Uses the parms left by the most recent formatFields call.
		return Strings.formatString("MedAidChargeRateSettings.Exists", parms);
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getUpdateSQL()
	{
		return Strings.formatString("MedAidChargeRateSettings.Update", parms);
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getInsertSQL()
	{
		return Strings.formatString("MedAidChargeRateSettings.Insert", parms);
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getName()
	{
		return NAME;
	}


	//----------------------------------------------------------------------------------
	@Override
	public boolean getUpdate(Object[][] parms)
	{
		if(updateAll)
			return true;

		if(ignoreAll)
			return false;

		// Builds an HTML key from the scheme, plan and option codes, showing "*" for any code that
		// does not resolve.
		if(fields.length > 2)
		{
			String key = "";

			try
			{
				Scheme scheme = Scheme.getScheme(SQLUtils.fieldToString(fields[1]));

				if(scheme == null)
					key += "<b>Scheme</b>: *";
				else
					key += "<b>Scheme</b> " + scheme.getName();

				Plan plan = Plan.getPlan(SQLUtils.fieldToString(fields[2]));

				if(plan == null)
					key += ", <b>Plan</b> *";
				else
					key += ", " + " <b>Plan</b> " + plan.getName();

				Option option = Option.getOption(SQLUtils.fieldToString(fields[3]));

				if(option == null)
					key += ", <b>Option</b> *";
				else
					key += ", " + " <b>Option</b> " + option.getName();
			}
			catch (IOException e)
			{
				// After the error is shown, whatever part of the key was built so far is still
				// passed to the dialog.
				Application.showError(e.getMessage());
			}

			dialog.setKey(key);
		}

		// The dialog gets the rows passed to this method, not the parameters built by
		// formatFields.
		dialog.setData(parms, fields, colNames);
		dialog.setVisible(true);

		// Update all is checked before ignore all, so it wins if the dialog reports both.
		if(dialog.getUpdateAll())
		{
			updateAll = true;

			return true;
		}

		if(dialog.getIgnoreAll())
		{
			ignoreAll = true;

			return false;
		}

		return dialog.getUpdate();
	}


	//----------------------------------------------------------------------------------
	@Override
	public boolean isChildRecord()
	{
		return false;
	}


	//----------------------------------------------------------------------------------
	@Override
	public void updateChildren()
	{
	}


	//----------------------------------------------------------------------------------
	@Override
	public void done()
	{
	}
}
