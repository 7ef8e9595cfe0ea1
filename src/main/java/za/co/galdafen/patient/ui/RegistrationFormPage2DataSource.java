/*
 * Feeds a JasperReports page with one row per dependant on the patient's medical aid membership,
 * read from that membership on the first call to next(). Each row sets member to that dependant's
 * patient, and getFieldValue answers the per-member fields from it. The account, option, medical
 * aid number and signing city come from the patient on every row. Allergy text comes from an
 * instance loaded through the plugin registry the first time it is asked for.
 */
package za.co.galdafen.patient.ui;

import java.util.Collection;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.patient.Dependant;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class RegistrationFormPage2DataSource implements JRDataSource
{
	/**
	 * Index of the current row. A value of -1 means next() has not run yet, which is also the
	 * signal for next() to read the dependants.
	 */
	protected int row = -1;
	
	private Patient patient;
	private Patient member;
	private Dependant[] dependants;
	
	private PatientAllergies patientAllergies;
	
	public RegistrationFormPage2DataSource(Patient patient)
	{
		this.patient = patient;
	}

	/**
	 * Patient-level names are tested before the member check, so they resolve even on rows where
	 * member is null. An unknown name, or a member field asked for on such a row, yields null.
	 */
	public Object getFieldValue(JRField field) throws JRException
	{
		if (field.getName().equals("signedAt"))
		{
			return Practice.getInstance().getAddress().getCity();
		}
		else if (field.getName().equals("accountNo"))
		{
			if (patient != null)
			{
				// An account number of -9999999 prints as the word SUSPENSE instead of the number.
				if (patient.getAccount() != null && patient.getAccount().getNumber() == -9999999L)
					return "SUSPENSE";
				if (patient.getAccount() != null)
		    		return patient.getAccount().getNumber() + "";
			}
		}
		else if (field.getName().equals("option"))
		{
			if (patient != null)
				return patient.getMedicalAidMembership() == null ? null : patient.getMedicalAidMembership().getOption().getFullDisplayName();
		}
		else if (field.getName().equals("medicalAidNumber"))
		{
			if (patient != null)
				return patient.getMedicalAidMembership() == null ? null : patient.getMedicalAidMembership().getNumber();
		}
		else if (member != null)
		{
			if (field.getName().equals("name"))
			{
				return member.getFullNames();
			}
			else if (field.getName().equals("surname"))
			{
				return member.getSurname();
			}
			else if (field.getName().equals("idNo"))
			{
				return member.getIdNumber();
			}
			else if (field.getName().equals("dob"))
			{
				return member.getDateOfBirth();
			}
			else if (field.getName().equals("medAid"))
			{
				return member.getMedicalAidMembership() == null ? null : member.getMedicalAidMembership().getScheme().getName();
			}
			else if (field.getName().equals("plan"))
			{
				return member.getMedicalAidMembership() == null ? null : member.getMedicalAidMembership().getOption().getFullDisplayName();
			}
			else if (field.getName().equals("medAidNo"))
			{
				return member.getMedicalAidMembership() == null ? null : member.getMedicalAidMembership().getNumber();
			}
			else if (field.getName().equals("depNo"))
			{
				return member.getMedicalAidMembership() == null ? null : member.getMedicalAidMembership().getDependantNumber(member);
			}
			else if (field.getName().equals("gender"))
			{
				return member.getMedicalAidMembership() == null ? null : Character.toString(member.getGender());
			}
			else if (field.getName().equals("email"))
			{
				if (member.getContactDetails() != null)
					return member.getContactDetails().getEmail();
			}
			else if (field.getName().equals("cellNo"))
			{
				if (member.getContactDetails() != null)
					return member.getContactDetails().getCellNumber();
			}
			else if (field.getName().equals("allergies"))
			{
				return getDefaultAllergies();
			}
		}
		
		return null;
	}
	
	/**
	 * Loads the plugin lazily. If no instance could be made, the field prints as an empty string
	 * and the load is tried again on the next request.
	 */
	private String getDefaultAllergies()
	{
		if (patientAllergies == null)
		{
			loadPatientAllergies();
		}

		if (patientAllergies != null)
			return patientAllergies.getAllergiesString(member);
		
		return "";
	}

	@SuppressWarnings("unchecked")
	private void loadPatientAllergies()
	{
		PluginManager manager = GaldaFen.getInstance().getPluginManager();

		try
		{
			ExtensionPoint ext = manager.getRegistry().getExtensionPoint("za.co.galdafen.plugin.core",
					"patientAllergies");

			Collection<Extension> exts = ext.getConnectedExtensions();

			Extension.Parameter param = null;
			for (Extension e : exts)
			{
				param = e.getParameter("class");

				if (param != null)
				{
					// The class name is resolved through the loader of the plugin that declared
					// the extension, not this class's loader.
					PluginClassLoader classLoader = manager.getPluginClassLoader(e
							.getDeclaringPluginDescriptor());

					try
					{
						Class cls = classLoader.loadClass(param.valueAsString());

						patientAllergies = (PatientAllergies) cls.newInstance();

						return;
					}
					catch (Exception err)
					{
						Application.showException(err);
					}
				}
			}
		}
		catch (Exception e)
		{
	    	LogUtils.logException(e);
		}
	}

	/**
	 * The row count is the dependant array length, or 9 when there is no array. Example: three
	 * dependants give true for rows 0, 1 and 2, and false on the fourth call. An empty array gives
	 * false at once. No membership gives nine rows, all with member null. Nothing here resets row,
	 * so the source is read once.
	 */
	public boolean next() throws JRException
	{
		int len = 9;

		if (row == -1 && patient != null)
		{
			MedicalAidMembership membership = patient.getMedicalAidMembership();
			
			if (membership != null)
				dependants = membership.getDependants();
		}
		
		if (dependants != null)
			len = dependants.length;
		
		row++;

		// Past the end of the array, or with no array, member is cleared so the previous
		// dependant's fields are not repeated.
		if (dependants != null && row < dependants.length)
			member = dependants[row].getPatient();
		else
			member = null;

		if (row < len)
			return true;

		return false;
	}
}
