/*
 * Contract for a service that produces a script for a patient from diagnoses.
 */
package za.co.galdafen.billing;

import za.co.galdafen.patient.Patient;

public interface ScriptingService
{
	
	String getName();
	String getShortDescription();
	
	void createScript(Patient patient, Diagnosis[] diag) throws Exception;
	
	
}
