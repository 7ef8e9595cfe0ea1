package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import za.co.galdafen.account.Account;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Provides access to Workman's Compensation Claims cache table
 * 
 */
public class WorkmansCompAClaim
{
	/**
	 * Claims are held weakly, so an entry can vanish once no caller holds the claim; lookups must
	 * always be able to fall back to the query.
	 */
	private static WeakHashMap<Long, WorkmansCompAClaim> cache = new WeakHashMap<Long, WorkmansCompAClaim>();

	private Employer employer = null;
	private long employerId = Long.MIN_VALUE;

	protected String claimRef = "";
	protected String employeeId = "";

	/**
	 * Long.MIN_VALUE marks an id as unset; every check treats any negative id as "not yet
	 * assigned".
	 */
	protected long patientId = Long.MIN_VALUE, claimId = Long.MIN_VALUE;

	protected Date dateOfAccident;
	protected String detailsOfAccident = "";
	protected Patient patient;

	protected boolean loaded = false, dirty = false;

	/**
	 * Retrieve a WorkmansCompAClaim from cache by it's Id
	 * 
	 * @param id
	 * @return WorkmansCompAClaim
	 * @throws IOException
	 */
	private static WorkmansCompAClaim getWCAClaim(long id) throws IOException
	{
		WorkmansCompAClaim claim = cache.get(id);
		if (claim == null)
		{
			// On a cache miss the claim is read from the store by id; a null result means no such
			// claim exists.
			claim = getWCAClaim(Strings.formatString("WCAClaim.WCAclaim",
					SQLUtils.valueToParam(id)));
		}
		return claim;
	}

	/**
	 * Retrieve a WorkmansCompAClaim by SQL condition Statment
	 * 
	 * @param sSQLCondition
	 * @return WorkmansCompAClaim
	 * @throws IOException
	 */
	private static WorkmansCompAClaim getWCAClaim(String sSQLCondition)
			throws IOException
	{
		WorkmansCompAClaim claim = null;

		Object values[][] = CacheManager.executeQuery(sSQLCondition);
		// Only the first row is used; further rows matching the condition are ignored.
		if (values.length > 0)
		{
			claim = new WorkmansCompAClaim();
			claim.readFromFieldArray(values[0]);
		}
		// Claims without a valid id are not cached, since a negative key could collide between
		// unsaved claims.
		if (claim != null && claim.getClaimId() >= 0)
		{
			cache.put(claim.getClaimId(), claim);
		}

		return claim;
	}

	/**
	 * Loads the workmans comp claim with data from the SQL query
	 * 
	 * @param saInput
	 *            The data used to populate the claim
	 */
	void readFromFieldArray(final Object saInput[])
	{
		claimId = SQLUtils.fieldToLong(saInput[0]);
		claimRef = SQLUtils.fieldToString(saInput[1]);
		patientId = SQLUtils.fieldToLong(saInput[2]);
		employerId = SQLUtils.fieldToLong(saInput[3]);
		employeeId = SQLUtils.fieldToString(saInput[4]);
		// A date that cannot be parsed is logged and the previous value is kept, so a new claim
		// keeps a null date.
		try
		{
			dateOfAccident = SQLUtils.dbStringToDate(saInput[5].toString());
		}
		catch (ParseException e)
		{
			LogUtils.logException(e);
		}
		detailsOfAccident = SQLUtils.fieldToString(saInput[6]).trim();

		// Freshly read state matches the store, so it starts clean.
		dirty = false;
		loaded = true;
	}

	/**
	 * Create a blank WorkmansCompAClaim
	 */
	public WorkmansCompAClaim()
	{
		// A blank claim has nothing in the store yet, so it counts as changed until written.
		dirty = true;
	}

	/**
	 * Get all Workmans compensation claims for a given patient
	 * 
	 * @param patient
	 * @return the claims, or null if the patient has no valid number
	 * @throws CacheException
	 */
	public static final WorkmansCompAClaim[] getClaimsFromPatient(
			Patient patient) throws CacheException
	{
		WorkmansCompAClaim[] arrayOfWorkManscompensationClaims = null;
		// A patient with a negative number gets null back rather than an empty array.
		if (patient.getNumber() >= 0)
		{
			Object saInput[][] = CacheManager.executeQuery(Strings
					.formatString("WCAClaim.getForPatient",
							SQLUtils.valueToParam(patient.getNumber())));

			arrayOfWorkManscompensationClaims = new WorkmansCompAClaim[saInput.length];
			for (int i = 0; i < saInput.length; i++)
			{
				// A row that fails to read is logged and leaves a null slot in the array, so
				// callers must allow null entries.
				try
				{
					arrayOfWorkManscompensationClaims[i] = new WorkmansCompAClaim();
					arrayOfWorkManscompensationClaims[i]
							.readFromFieldArray(saInput[i]);
				}
				catch (Exception e)
				{
					Logger.getLogger(Account.class.getName()).severe(
							e.getLocalizedMessage());
					LogUtils.logException(e);
				}
			}
		}
		return arrayOfWorkManscompensationClaims;

	}

	/**
	 * Returns the Id of the workmans comp claim
	 * 
	 * @return Claim Id number
	 */
	public long getClaimId()
	{
		return claimId;
	}

	/**
	 * Returns the reference of the Claim.
	 * 
	 * @return the claim reference
	 */
	public String getClaimRef()
	{
		return claimRef;
	}

	/**
	 * Returns the patient who will be receiving compensation from the claim
	 * 
	 * @return the patient
	 */
	public Patient getPatient()
	{
		// The patient is loaded lazily and only once; after a failed lookup null is returned and
		// the lookup is tried again on the next call.
		if (patient == null && patientId >= 0)
		{
			try
			{
				patient = Patient.getPatient(patientId);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass().getName()).severe(e.getMessage());
				LogUtils.logException(e);
			}
		}
		return patient;
	}

	/**
	 * Returns the employee number of the patient making the claim
	 * 
	 * @return employee number
	 */
	public String getEmployeeNumber()
	{
		return employeeId;
	}

	/**
	 * Returns the date the compensation event took place.
	 * 
	 * @return date of accident
	 */
	public Date getDateOfAccident()
	{
		// A copy is returned so callers cannot change the stored date in place.
		return Utils.cloneDate(dateOfAccident);
	}

	/**
	 * Returns the details associated with compensation event
	 * 
	 * @return accident details
	 */
	public String getDetailsOfAccident()
	{
		return detailsOfAccident;
	}

	/**
	 * @param claimRef
	 *            the claimRef to set
	 */
	public void setClaimRef(String claimRef)
	{
		// Passing null throws a NullPointerException here, because equals is called on the current
		// value.
		if (!this.claimRef.equals(claimRef))
		{
			this.claimRef = claimRef;
			dirty = true;
		}
	}

	/**
	 * @param patientId
	 *            the patientId to set
	 */
	public void setPatientId(long patientId)
	{
		if (this.patientId != patientId)
		{
			this.patientId = patientId;
			dirty = true;
		}
	}

	/**
	 * Sets the Employer id of the employer associated with the Claim
	 * 
	 * @param employer
	 *            The employer associated with the Claim
	 */
	public void setEmployer(Employer employer)
	{
		this.employer = employer;
		// The employer id is compared before it is overwritten so that only a real change marks
		// the claim dirty.
		if (employer.getId() != employerId)
		{
			dirty = true;
		}
		employerId = employer.getId();
	}

	/**
	 * @param employeeId
	 *            the employeeId to set
	 */
	public void setEmployeeId(String employeeId)
	{
		if (!this.employeeId.equals(employeeId))
		{
			this.employeeId = employeeId;
			dirty = true;
		}
	}

	/**
	 * @param dateOfAccident
	 *            the dateOfAccident to set
	 */
	public void setDateOfAccident(Date dateOfAccident)
	{
		// Any date set on a claim that has none marks it dirty, even when the new date is also
		// null.
		if (this.dateOfAccident == null
				|| !this.dateOfAccident.equals(dateOfAccident))
		{
			this.dateOfAccident = Utils.cloneDate(dateOfAccident);
			dirty = true;
		}
	}

	/**
	 * @param detailsOfAccident
	 *            the detailsOfAccident to set
	 */
	public void setDetailsOfAccident(String detailsOfAccident)
	{
		if (!this.detailsOfAccident.equals(detailsOfAccident))
		{
			this.detailsOfAccident = detailsOfAccident;
			dirty = true;
		}
	}

	/**
	 * Determines if the claim is new
	 * 
	 * @return true if the claim has no valid Id yet
	 */
	public boolean isNew()
	{
		return claimId < 0;

	}

	/**
	 * Writes the details of the claim to the cache
	 * 
	 * @return Indication of Success
	 * @throws ValidationException
	 * @throws IOException
	 */
	@Deprecated
	public boolean write() throws ValidationException, IOException
	{
		return write(CacheManager.getConnection());
	}

	/**
	 * Writes the details of the claim to the cache
	 * 
	 * @return Indication of Success
	 * @throws ValidationException
	 * @throws IOException
	 */
	public boolean write(Connection connection) throws ValidationException,
			IOException
	{
		// A negative id skips the lookup and always takes the insert path.
		boolean exists = claimId < 0 ? false : CacheManager.exists(
				"WCACLAIM", "CLAIMID",
				SQLUtils.valueToParam(claimId));

		Object values;

		// An existing claim that is clean is not written, but the call still reports success.
		if (!exists || dirty)
		{
			if (patientId < 0)
			{
				throw new ValidationException(
						"PatientId cannot be blank or Negative");
			}
			else if (employerId < 0 && employer == null)
			{
				throw new ValidationException(
						"Employer details are required.");
			}
			else if (dateOfAccident == null)
			{
				throw new ValidationException("Invalid Date of Accident");
			}

			values = CacheManager.executeCommand(connection, Strings
					.formatString((exists ? "WCAClaim.Update"
							: "WCAClaim.Insert"), SQLUtils
							.valueToParam(claimId), SQLUtils
							.valueToParam(claimRef), SQLUtils
							.valueToParam(patientId), SQLUtils
							.valueToParam(employer == null ? employerId : employer.getId()), SQLUtils
							.valueToParam(employeeId), SQLUtils
							.valueToParam(dateOfAccident), SQLUtils
							.valueToParam(SQLUtils
									.escapeString(detailsOfAccident))));

			// On insert the store returns the new id, which makes the claim no longer new.
			if (!exists && values != null)
			{
				claimId = SQLUtils.fieldToLong(values);
			}

			// The cached copy is evicted, so the next id lookup rereads the written row.
			cache.remove(getClaimId());
			dirty = false;
		}

		return true;
	}

	/**
	 * Clears the cache
	 */
	public static final void clearCache()
	{
		cache.clear();
	}

	public void delete() throws CacheException, ValidationException
	{
		CacheManager.executeCommand(Strings.formatString(
				"WCAClaim.Delete", SQLUtils.valueToParam(getClaimId())));
		cache.remove(getClaimId());
	}

	public void reset()
	{
		// todo: Implement this.
	}

	/**
	 * Retrieve the associated employer for this claim
	 * 
	 * @return The employer for this claim
	 */
	public Employer getEmployer()
	{
		if (employer == null && employerId >= 0)
		{
			try
			{
				employer = Employer.getEmployer(employerId);
			}
			catch (CacheException e)
			{
				Logger.getLogger(Employer.class.getName()).severe(
						e.getMessage());
				LogUtils.logException(e);
			}
		}
		return employer;
	}

	public static WorkmansCompAClaim getWorkmansCompAClaim(long id) throws IOException
	{
		return getWCAClaim(id);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by xoring its high and low halves; the hash stays
		// consistent with equals, which compares only the id.
		result = prime * result + (int) (claimId ^ (claimId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkmansCompAClaim other = (WorkmansCompAClaim) obj;
		if (claimId != other.claimId)
			return false;
		return true;
	}
}
