/*
 * Base for medical aid service rules. readFromArray fills the code, two levies, which kinds of
 * service are levied, the description, the preferred-provider flag and up to three optional
 * columns from one row. The optional material discount is read as a percentage when it contains
 * '%', otherwise as a fixed amount.
 */
package za.co.galdafen.billing;

import java.util.Vector;

import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public abstract class ServicesRule extends MedicalAidRule
{
	protected boolean levyConsultations = false;
	protected boolean levyInjections = false;
	protected boolean levyProcedures = false;
	protected double  matDiscountPercent = 0.0;
	protected double  matDiscountAmount = 0.0;
	
	protected Option option;

	public ServicesRule(Option option)
	{
		this.option = option;
	}

	@Override
	public double getDiscount(double rate)
	{
		return 0.0;
	}

	public void readFromArray(Object[] ar)
	{
		code = SQLUtils.fieldToString(ar[0]);
		levyAmounts = new Vector<>();
		levyPercentages = new Vector<>();
		/*
		 * Levies
		 */
		addLevy(SQLUtils.fieldToString(ar[1]));
		addLevy(SQLUtils.fieldToString(ar[2]));
		// Control
		String con = SQLUtils.fieldToString(ar[3]);
		// An empty control string levies all three kinds; otherwise each letter turns one on, so
		// "CP" levies consultations and procedures but not injections.
		if(con.length() == 0)
		{
			levyProcedures = true;
			levyInjections = true;
			levyConsultations = true;
		}
		else
		{
			levyConsultations = (con.indexOf('C') >= 0);
			levyInjections = (con.indexOf('I') >= 0);
			levyProcedures = (con.indexOf('P') >= 0);
		}
		description = SQLUtils.fieldToString(ar[4]);
		preferedProvider = SQLUtils.fieldToBoolean(ar[5]);
		// Columns 6 to 8 are read only when the row is long enough.
		if(ar.length > 6)
			setNonProviderLevy(ar[6].toString());
		if(ar.length > 7)
			rem1Code = za.co.galdafen.utils.SQLUtils.fieldToString(ar[7]);

		if(ar.length > 8)
			setMaterialDiscount(za.co.galdafen.utils.SQLUtils.fieldToString(ar[8]));

		loaded = true;
	}

	private void setMaterialDiscount(String d)
	{
		if(!ValidationUtils.isBlank(d))
		{
			int i = d.indexOf('%');
			try
			{
				// "10%" sets matDiscountPercent to 10 and "25.5" sets matDiscountAmount to 25.5.
				// An unparsable value is logged and leaves both unchanged.
				if(i >= 0)
				{
					matDiscountPercent = Double.parseDouble(d.substring(0, i).trim());
				}
				else
				{
					matDiscountAmount = Double.parseDouble(d.trim());
				}
			}
			catch (NumberFormatException e)
			{
				LogUtils.logException(e);
			}
		}
	}
	
}
