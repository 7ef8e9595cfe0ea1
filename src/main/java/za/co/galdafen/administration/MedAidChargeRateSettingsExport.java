/*
 * Holds the rows of med aid charge rate settings for export under the fixed name "Med Aid Charge
 * Rate Settings", the same text the matching importer accepts as a header. setData stores the
 * array as given and getData returns it, null until it is set.
 */
package za.co.galdafen.administration;

//==========================================================================================
public class MedAidChargeRateSettingsExport implements Export
{

	private static final String NAME_MED_AID_SETTINGS = "Med Aid Charge Rate Settings";
	private Object[][] data;


	//----------------------------------------------------------------------------------
	@Override
	public Object[][] getData()
	{
		return data;
	}


	//----------------------------------------------------------------------------------
	@Override
	public String getName()
	{
		return NAME_MED_AID_SETTINGS;
	}


	//----------------------------------------------------------------------------------
	@Override
	public void setData(Object[][] data)
	{
		this.data = data;
	}
}
