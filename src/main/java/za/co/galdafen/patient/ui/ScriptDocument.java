/*
 * Prints a prescription through a Jasper template, choosing the A5 layout or the standard one from
 * the practice setting when the document is created. buildReport fills the report parameters once
 * from the practice, the script, the patient and the optional patient script record. It then
 * builds a ScriptDocumentDataSource from the script and the bill ICD text and hands over to the
 * inherited build.
 */
package za.co.galdafen.patient.ui;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.billing.PatientScript;
import za.co.galdafen.common.Address;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;

public class ScriptDocument extends JasperDocument
{
	private Script script;
	private Patient patient;

	private PatientScript patientScript;
	
	private boolean copy;

	private String billICD;

	/**
	 * The patient must not be null, because buildReport reads its address, birth date, gender and
	 * membership without checking. The script and the patient script may be null.
	 */
	public ScriptDocument(Script script, Patient patient, PatientScript patientScript, boolean copy, String billICD)
	{
		super("Script Document", ((Practice.getInstance().isA5Script()) ? "reports/ScriptDocumentA5.jasper" : "reports/ScriptDocument.jasper"));
		this.script = script;
		this.patient = patient;
		this.patientScript = patientScript;
		this.copy = copy;
		this.billICD = billICD;
	}

	public void buildReport() throws JRException, FileNotFoundException
	{
		// Work is done only while dataSource is unset, so later calls reuse it. If parms is
		// already set, it is kept and only the data source is built.
		if (dataSource == null)
		{
			if (parms == null)
			{
				parms = new HashMap<String, Object>(5);

				Practice practice = Practice.getInstance();
					
				parms.put("practiceName", practice.getName());

				parms.put("groupPracNo", practice.getNumber());

				parms.put("pracEmail", practice.getEmail());

				parms.put("pracAdd1", practice.getAddress().getLine1());
				parms.put("pracAdd2", practice.getAddress().getLine2());
				parms.put("pracCity", practice.getAddress().getCity());
				parms.put("pracPostCode", practice.getAddress().getPostCode());

				parms.put("pracTel", practice.getTelNumber());
				parms.put("pracFax", practice.getFax());
					
				if (script != null && script.getAuthorisationCode() != null)
					parms.put("auth", script.getAuthorisationCode());

				parms.put("copy", Boolean.valueOf(copy));
				
				// A non-blank name on the patient script takes the place of the patient's reversed
				// display name.
				if (patientScript != null && 
					patientScript.getPatientName() != null && 
					patientScript.getPatientName().trim().length() > 0)
				{
					parms.put("patName", patientScript.getPatientName());
				}
				else
				{
					parms.put("patName", patient.getFullReversedDisplayName());
				}

				// Without a script date, the report is dated at build time.
				if (patientScript != null && patientScript.getScriptDate() != null)
					parms.put("date", patientScript.getScriptDate());
				else
					parms.put("date", new Date());
				
				Address addr = null;
					
				if (patient.getContactDetails() != null)
				{
					if (patient.getContactDetails().getPostalAddress() != null)
					{
						addr = patient.getContactDetails().getPostalAddress();
						if (addr.getLine1().length() + addr.getLine2().length() + addr.getPostCode().length() < 3)
							addr = null;
					}
					if (addr == null && patient.getContactDetails().getResidentialAddress() != null)
					{
						addr = patient.getContactDetails().getResidentialAddress();
						if (addr.getLine1().length() + addr.getLine2().length() + addr.getPostCode().length() < 3)
							addr = null;
					}
				}
				if (addr == null && patient.getAccount() != null)
				{
					addr = patient.getAccount().getAddress();
					if (addr.getLine1().length() + addr.getLine2().length() + addr.getPostCode().length() < 3)
						addr = null;
				}
				
				if (addr != null)
				{
					parms.put("patAdd1", addr.getLine1());
					parms.put("patAdd2", addr.getLine2());
					parms.put("patCity", addr.getCity());
					parms.put("patPostCode", addr.getPostCode());
				}
					
				parms.put("dob", patient.getDateOfBirth());
				parms.put("gender", String.valueOf(patient.getGender()));
				parms.put("age", Utils.dateToAgeString(patient.getDateOfBirth()));

				// Membership fields are put only for a patient who has a membership; otherwise the
				// template gets no value for them.
				MedicalAidMembership membership = patient.getMedicalAidMembership();
					
				if (membership != null)
				{
					parms.put("mainMember", membership.getMainMember().getDisplayName());
					parms.put("medAid", membership.getScheme().getName());

					parms.put("MedAidNo", membership.getNumber());
					parms.put("depNo", membership.getDependantNumber(patient));
				}
					
				if (patientScript != null)
				{
					parms.put("allergies", patientScript.getAllergies());
					parms.put("requirements", patientScript.getRequirements());

					parms.put("profileNo", patientScript.getProfileNo());

					// The doctor's practice number is used when present and not blank; otherwise
					// the practice's own number is used.
					if (patientScript.getDoctor() != null && 
						patientScript.getDoctor().getPracticeNo() != null && 
						patientScript.getDoctor().getPracticeNo().trim().length() > 0)
					{
						parms.put("pracNo", patientScript.getDoctor().getPracticeNo());
					}
					else
					{
						parms.put("pracNo", practice.getNumber());
					}

					if (patientScript.getDoctor() != null)
					{
						parms.put("mpNo", patientScript.getDoctor().getMpNumber());
						parms.put("docName", patientScript.getDoctor().getName());
						parms.put("quals", patientScript.getDoctor().getQualifications());
					}

					// Repeat counts 0 to 6 map to bilingual wording. Any other count turns
					// showRepeats off while repeats keeps the zero text; for example, 8 repeats
					// gives showRepeats false. With the practice setting off, showRepeats is set
					// to false and no repeats value is put.
					if (practice.isShowRepeatsOnScript())
					{
						parms.put("showRepeats", Boolean.valueOf(true));

						String repeatstr = "0 (NONE / GEEN)";

						if (patientScript.getRepeats() == 1)
						{
							repeatstr = "1 (ONE / EEN)";
						}
						else if (patientScript.getRepeats() == 2)
						{
							repeatstr = "2 (TWO / TWEE)";
						}
						else if (patientScript.getRepeats() == 3)
						{
							repeatstr = "3 (THREE / DRIE)";
						}
						else if (patientScript.getRepeats() == 4)
						{
							repeatstr = "4 (FOUR / VIER)";
						}
						else if (patientScript.getRepeats() == 5)
						{
							repeatstr = "5 (FIVE / VYF)";
						}
						else if (patientScript.getRepeats() == 6)
						{
							repeatstr = "6 (SIX / SES)";
						}
						else if (patientScript.getRepeats() != 0)
						{
							parms.put("showRepeats", Boolean.valueOf(false));
						}

						parms.put("repeats", repeatstr);
					}
					else
					{
						parms.put("showRepeats", Boolean.valueOf(false));
					}
				}
			}

			// The data source receives the script and the bill ICD text, separate from the
			// parameter map.
			dataSource = new ScriptDocumentDataSource(script, billICD);
		}

		super.buildReport();
	}
}
