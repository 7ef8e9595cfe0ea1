/*
 * Opens the personal details step for the patient whose id was stored under "patientid".
 * Parameters live in this instance's map, so `setParameter` must be called before `execute`.
 */
package za.co.galdafen.patient.ui;

import java.io.IOException;
import java.util.HashMap;

import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.Command;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ChangePersonalDetailsCommand implements Command
{
	private HashMap<String, Object> sessionMap = new HashMap<String, Object>();

	@Override
	public void execute()
	{
		try
		{
			// The parameter must be a `Long`. An `IOException` from the lookup is only logged, and
			// no frame is shown.
			Patient p = Patient.getPatient((Long)getParameter("patientid"));
			GaldaFen.getInstance().showMainFrame(new ChangePersonalDetailsStep(new SimpleTask("change"),null,p));
		}
		catch(IOException e)
		{
			LogUtils.logException(e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public Object getParameter(String id)
	{
		return sessionMap.get(id);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setParameter(String id, Object object)
	{
		sessionMap.put(id,object);
	}
}
