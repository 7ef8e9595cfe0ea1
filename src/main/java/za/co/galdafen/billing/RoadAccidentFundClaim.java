/*
 * Represents a road accident fund claim for a patient. It is loaded from and saved to the RAFCLAIM
 * store through CacheManager, using SQL text built from named Strings templates. Loaders create an
 * instance and fill it from one result row with readFromFieldArray, which clears the dirty flag.
 * The constructor and any setter that changes a value set that flag again. write inserts or
 * updates depending on whether the claim ID already exists, and after an insert it adopts the
 * returned ID. The patient and legal representative are fetched from their stored IDs the first
 * time they are asked for.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class RoadAccidentFundClaim
{
	private LegalRepresentative legalRepresentative = null;
	/**
	 * Unlike the other IDs, this starts at 0 rather than Long.MIN_VALUE, so getLegalRepresentative
	 * on a fresh claim will try to load ID 0.
	 */
	private long				legalRepId;
	protected String claimRef = "";
	protected String docketNo = "";
	protected String policeStation = "";
	/**
	 * Long.MIN_VALUE marks "not set"; the lazy getters and write test for a negative value.
	 */
	protected long patientId = Long.MIN_VALUE;
	/**
	 * A negative claim ID means the claim was never saved: isNew reports it, and write then
	 * inserts without checking for an existing row.
	 */
	protected long claimId = Long.MIN_VALUE;
	protected Date dateOfAccident;
	protected String detailsOfInjury = "";
	protected Patient patient;

	protected boolean loaded = false;
	protected boolean dirty = false;

	/**
	 * Loads the record with the given ID
	 * 
	 * @param id
	 *            the record ID
	 * @return the RoadAccidentFundClaim object or null
	 */
	static RoadAccidentFundClaim getRoadAccidentFundClaim(long id) throws IOException
	{
		return getRoadAccidentFundClaim(Strings.formatString("RoadAccidentFundClaim.GetRAFClaim",
				SQLUtils.valueToParam(id)));
	}

	/**
	 * Only the first row is used; an empty result gives null rather than an exception.
	 */
	private static RoadAccidentFundClaim getRoadAccidentFundClaim(String query) throws IOException
	{
		RoadAccidentFundClaim claim = null;
		Object[][] recs = CacheManager.executeQuery(query);
		if (recs.length > 0)
		{
			claim = new RoadAccidentFundClaim();
			claim.readFromFieldArray(recs[0]);
		}
		return claim;
	}

	/**
	 * Column order is fixed: ID, reference, patient ID, legal rep ID, docket, accident date,
	 * injury details, police station. The query templates must return the columns in this order.
	 */
	private void readFromFieldArray(Object[] rec)
	{
		claimId = SQLUtils.fieldToLong(rec[0]);
		claimRef = SQLUtils.fieldToString(rec[1]);
		patientId = SQLUtils.fieldToLong(rec[2]);
		legalRepId = SQLUtils.fieldToLong(rec[3]);
		docketNo = SQLUtils.fieldToString(rec[4]);
		// A date that fails to parse is logged and leaves dateOfAccident as it was (null on a
		// fresh instance), so the row still loads but write will then reject it.
		try
		{
			dateOfAccident = SQLUtils.dbStringToDate(rec[5].toString());
		}
		catch (ParseException e)
		{
			LogUtils.logException(e);
		}
		detailsOfInjury = SQLUtils.fieldToString(rec[6]).trim();
		policeStation = SQLUtils.fieldToString(rec[7]);
		// Cleared last so a freshly loaded claim counts as unchanged, undoing the dirty flag set
		// by the constructor.
		dirty = false;
		loaded = true;
	}

	/**
	 * Public constructor
	 */
	public RoadAccidentFundClaim()
	{
		// A new claim starts dirty so that write stores it even if no setter is called.
		dirty = true;
	}

	/**
	 * Retrieve an array of RoadAccidentFundClaim objects associated with a given patient.
	 * 
	 * @param patient
	 *            the patient in question
	 * @return an array of RoadAccidentFundClaims
	 */
	public static final RoadAccidentFundClaim[] getClaimsFromPatient(Patient patient) throws CacheException
	{
		RoadAccidentFundClaim[] recs = null;
		// A negative patient number skips the query and returns null, not an empty array, so
		// callers must handle both.
		if (patient.getNumber() >= 0)
		{
			Object[][] data = CacheManager.executeQuery(Strings.formatString("RoadAccidentFundClaim.GetForPatient",
					SQLUtils.valueToParam(patient.getNumber())));
			recs = new RoadAccidentFundClaim[data.length];
			for (int i = 0; i < recs.length; i++)
			{
				// A row that fails to read is logged and leaves a null slot, so the array length
				// still matches the row count.
				try
				{
					recs[i] = new RoadAccidentFundClaim();
					recs[i].readFromFieldArray(data[i]);
				}
				catch (Exception e)
				{
					LogUtils.logException(e);
				}
			}
		}
		return recs;
	}

	public long getClaimId()
	{
		return claimId;
	}

	public String getClaimRef()
	{
		return claimRef;
	}

	public Patient getPatient()
	{
		// Loads once, on the first call; a failed load is logged, returns null and is tried again
		// on the next call.
		if (patient == null && patientId >= 0)
		{
			try
			{
				patient = Patient.getPatient(patientId);
			}
			catch (IOException e)
			{
				LogUtils.logException(e);
			}
		}
		return patient;
	}

	/**
	 * @return the policeStation
	 */
	public String getPoliceStation()
	{
		return policeStation;
	}

	/**
	 * @return the docketNo
	 */
	public String getDocketNo()
	{
		return docketNo;
	}

	public Date getDateOfAccident()
	{
		return Utils.cloneDate(dateOfAccident);
	}

	public String getDetailsOfInjury()
	{
		return detailsOfInjury;
	}

	/**
	 * @param value
	 *            the claim reference to set
	 */
	public void setClaimRef(String value)
	{
		// Marks the claim dirty only on a real change, so setting the same value again does not
		// force an update.
		if (!claimRef.equals(value))
		{
			claimRef = value;
			dirty = true;
		}
	}

	public void setPatientId(long value)
	{
		if (patientId != value)
		{
			patientId = value;
			dirty = true;
		}
	}

	/**
	 * rep must not be null, since its ID is read here; the object is kept so
	 * getLegalRepresentative need not load it.
	 */
	public void setLegalRepresentative(LegalRepresentative rep)
	{
		legalRepresentative = rep;
		if (rep.getId() != legalRepId)
		{
			dirty = true;
		}
		legalRepId = rep.getId();
	}

	/**
	 * @param policeStation
	 *            the policeStation to set
	 */
	public void setPoliceStation(String policeStation)
	{
		if (!this.policeStation.equals(policeStation))
		{
			this.policeStation = policeStation;
			dirty = true;
		}
	}

	/**
	 * @param docketNo
	 *            the docketNo to set
	 */
	public void setDocketNo(String docketNo)
	{
		if (!this.docketNo.equals(docketNo))
		{
			this.docketNo = docketNo;
			dirty = true;
		}
	}

	public void setDateOfAccident(Date date)
	{
		if (dateOfAccident == null || !dateOfAccident.equals(date))
		{
			dateOfAccident = Utils.cloneDate(date);
			dirty = true;
		}
	}

	public void setDetailsOfInjury(String details)
	{
		if (!this.detailsOfInjury.equals(details))
		{
			detailsOfInjury = details;
			dirty = true;
		}
	}

	public boolean isNew()
	{
		return (claimId < 0);
	}

	@Deprecated
	public boolean write() throws ValidationException, IOException
	{

		return write(CacheManager.getConnection());
	}

	public boolean write(Connection conn) throws ValidationException, IOException
	{
		// A saved claim is checked against RAFCLAIM.CLAIMID, so a claim whose row is gone is
		// inserted again.
		boolean exists = claimId < 0 ? false : CacheManager.exists(conn, "RAFCLAIM", "CLAIMID", SQLUtils
				.valueToParam(claimId));
		// An existing, unchanged claim skips the command entirely, but the method still returns
		// true.
		if (!exists || dirty)
		{
			if (patientId < 0) { throw new ValidationException("PatientId cannot be blank or Negative"); }
			if (dateOfAccident == null) { throw new ValidationException("Invalid Date of Accident"); }
			// Parameters follow the template order: claim ID, reference, patient ID, legal rep ID,
			// docket, date, escaped injury details, police station. A cached representative's ID
			// takes precedence over legalRepId.
			Object result = CacheManager.executeCommand(conn, Strings.formatString(
					exists ? "RoadAccidentFundClaim.Update" : "RoadAccidentFundClaim.Insert", SQLUtils
							.valueToParam(claimId), SQLUtils.valueToParam(claimRef), SQLUtils.valueToParam(patientId),
					SQLUtils.valueToParam(legalRepresentative == null ? legalRepId : legalRepresentative.getId()),
					SQLUtils.valueToParam(docketNo), SQLUtils.valueToParam(dateOfAccident), SQLUtils
							.valueToParam(SQLUtils.escapeString(detailsOfInjury)), SQLUtils
							.valueToParam(policeStation)));
			// The insert's result is taken as the new key; if it is null, claimId stays negative
			// and the next write inserts again.
			if (!exists && result != null)
				claimId = SQLUtils.fieldToLong(result);
			dirty = false;
		}
		return true;
	}

	public void delete() throws CacheException, ValidationException
	{
		CacheManager.executeCommand(Strings.formatString("RoadAccidentFundClaim.Delete", SQLUtils
				.valueToParam(getClaimId())));

	}

	public void reset()
	{
	}

	public LegalRepresentative getLegalRepresentative()
	{
		if (legalRepresentative == null && legalRepId >= 0)
		{
			try
			{
				legalRepresentative = LegalRepresentative.getLegalRepresentative(legalRepId);
			}
			catch (CacheException e)
			{
				LogUtils.logException(e);
			}
		}
		return legalRepresentative;
	}

	/**
	 * Loads the record with the given ID
	 * 
	 * @param patientNum
	 *            the record ID
	 * @return the RoadAccidentFundClaim object or null
	 */
	public static RoadAccidentFundClaim getRoadAccidentFund(long patientNum) throws IOException
	{

		return getRoadAccidentFundClaim(patientNum);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit ID into an int: claimId 5 gives 31 × 1 + 5 = 36.
		result = prime * result + (int) (claimId ^ (claimId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		RoadAccidentFundClaim other = (RoadAccidentFundClaim) obj;
		// Identity rests on the claim ID alone, so all unsaved claims, each at Long.MIN_VALUE,
		// compare equal.
		if (claimId != other.claimId) { return false; }
		return true;
	}

}
