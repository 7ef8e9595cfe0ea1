package za.co.galdafen.practice;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Object to represent details about a registered doctor.
 */
public class Doctor
{
	/**
	 * Custom metadata identifier for a Doctor object.
	 */
	public static final String META_DOCTOR = "za.co.galdafen.Doctor"; 

	/**
	 * The practice this doctor belongs to.
	 */
	private Practice practice;
	/**
	 * The row id for this record.
	 */
	private long id = Long.MIN_VALUE;
	/**
	 * The surname of this doctor.
	 */
	private String surname = "", 
	/**
	 * The initials of this doctor.
	 */
		initials = "",
	/**
	 * The MP (previously MCSA registration) number for this doctor.
	 */
		mpNumber = "",
	/**
	 * The PCNS practice number.
	 */
		practiceNo, 
	/**
	 * The qualifications of the doctor. 
	 */
		qualifications;
	
	/**
	 * True if the doctor can personally dispense medication.
	 */
	private boolean canDispense, 
	/**
	 * True if this practitioner is registered for doing business.
	 */
		active;
	
	/**
	 * Flag to indicate that this doctor object is out of sync with the
	 * database.
	 */
	private boolean dirty = false;
	
	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares; qualifications, canDispense and active are
		// left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result
				+ ((initials == null) ? 0 : initials.hashCode());
		result = prime * result
				+ ((mpNumber == null) ? 0 : mpNumber.hashCode());
		result = prime * result
				+ ((practice == null) ? 0 : practice.hashCode());
		result = prime * result
				+ ((practiceNo == null) ? 0 : practiceNo.hashCode());
		result = prime * result + ((surname == null) ? 0 : surname.hashCode());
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
		Doctor other = (Doctor) obj;
		if (id != other.id)
			return false;
		if (initials == null)
		{
			if (other.initials != null)
				return false;
		} else if (!initials.equals(other.initials))
			return false;
		if (mpNumber == null)
		{
			if (other.mpNumber != null)
				return false;
		} else if (!mpNumber.equals(other.mpNumber))
			return false;
		if (practice == null)
		{
			if (other.practice != null)
				return false;
		} else if (!practice.equals(other.practice))
			return false;
		if (practiceNo == null)
		{
			if (other.practiceNo != null)
				return false;
		} else if (!practiceNo.equals(other.practiceNo))
			return false;
		if (surname == null)
		{
			if (other.surname != null)
				return false;
		} else if (!surname.equals(other.surname))
			return false;
		return true;
	}

	/**
	 * Write doctor details to database. 
	 */
	public void write()
	{
		Connection con = null;
	
		try
		{
			con = CacheManager.createConnection();
			con.setAutoCommit(false);
			write(con);
			con.commit();
		}
		catch (Exception e)
		{
			if (con != null)
			{
				try
				{
					con.rollback();
				}
				catch (SQLException e1)
				{
					LogUtils.logException(e1);
				}
			}
			Application.showException(e);
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
					con = null;
				}
				catch (SQLException e)
				{
					LogUtils.logException(e);
				}
			}
		}
	}
	
	/**
	 * Write to storage medium using specified database connection.
	 * 
	 * @param con Connection to use for storing info.
	 * 
	 * @throws ValidationException if object contains invalid data.
	 * @throws IOException if an io problem occurred.
	 */
	public void write(Connection con) throws ValidationException, IOException
	{
		// Only a changed object is written; setPractice does not set dirty, so on its own it is
		// never saved.
		if (dirty)
		{
			// With no practice set, the current Practice instance supplies the id.
			long practiceId = practice == null ? Practice.getInstance().getId() : practice.getId();
			String sql;
			boolean newRecord = false;
			Object[]
				args = { SQLUtils.valueToParam(practiceId), SQLUtils.valueToParam(id) };
			
			// A negative id, the Long.MIN_VALUE default included, always means insert; otherwise
			// the row's existence decides.
			newRecord = id < 0 || !CacheManager.exists(Strings.formatString("Doctor.CheckDoctor", args));
			args = new Object[]{ SQLUtils.valueToParam(practiceId),
				SQLUtils.valueToParam(id), 
				SQLUtils.valueToParam(mpNumber), 
				SQLUtils.valueToParam(surname), 
				SQLUtils.valueToParam(initials),
				SQLUtils.valueToParam(practiceNo), 
				SQLUtils.valueToParam(!active) };
			sql = newRecord ?
					Strings.formatString("Doctor.Insert", args) :
						Strings.formatString("Doctor.Update", args);
			Object result = CacheManager.executeCommand(con, sql);
			
			// The generated id is adopted only for a new record; from then on the qualification
			// and dispensing rows are keyed on it.
			if(result != null && id < 0) id = SQLUtils.fieldToLong(result);
			
			args = new Object[] { SQLUtils.valueToParam(id), SQLUtils.valueToParam(qualifications) };
			newRecord = !CacheManager.exists(con, Strings.formatString("DoctorQualifications.CheckQualifications", args));
			sql = newRecord ? 
					Strings.formatString("DoctorQualifications.Insert", args) : 
						Strings.formatString("DoctorQualifications.Update", args);
			CacheManager.executeCommand(con, sql);
			
			args = new Object[] { SQLUtils.valueToParam(id), SQLUtils.valueToParam(canDispense() ? "Y" : "N") };
			newRecord = !CacheManager.exists(con, Strings.formatString("DispensingDoctor.Exists", args));
			sql = newRecord ?
					Strings.formatString("DispensingDoctor.Insert", args) :
						Strings.formatString("DispensingDoctor.Update", args);
			CacheManager.executeCommand(con, sql);
			// Reached only if every command succeeded, so a failure leaves the object dirty for a
			// retry.
			dirty = false;
		}
	}
	
	/**
	 * Gets the mp registration number for this practitioner.
	 * 
	 * @return The mp registration number for this practitioner.
	 */
	public String getMpNumber()
	{
		return mpNumber;
	}
	
	/**
	 * Gets the full name of this doctor.
	 * 
	 * @return The full name of this doctor.
	 */
	public String getName()
	{
		// trim only drops outer spaces; an empty initials field still leaves a trailing ", ".
		return (surname + ", " + initials).trim();
	}
	
	/**
	 * Sets the mp or mcsa registration number for this practitioner.
	 * 
	 * @param mpNumber The mp registration number for this practitioner.
	 */
	public void setMpNumber(String mpNumber)
	{
		this.mpNumber = mpNumber;
		dirty = true;
	}
	
	/**
	 * Gets the first name or initials of this doctor.
	 * 
	 * @return The first name or initials of this doctor.
	 */
	public String getInitials()
	{
		return initials;
	}
	
	/**
	 * Gets the surname of this doctor.
	 * 
	 * @return The surname of this doctor.
	 */
	public String getSurname()
	{
		return surname;
	}
	
	/**
	 * Sets the first name or initials of this doctor.
	 * 
	 * @param initials The first name or initials of this doctor.
	 */
	public void setInitials(String initials)
	{
		this.initials = initials;
		dirty = true;
	}
	
	/**
	 * Sets the surname of this doctor.
	 * 
	 * @param surname The surname of this doctor.
	 */
	public void setSurname(String surname)
	{
		this.surname = surname;
		dirty = true;
	}
	
	/**
	 * Sets the qualifications of this doctor.
	 * 
	 * @param qualifications The qualifications of this doctor.
	 */
	public void setQualifications(String qualifications)
	{
		this.qualifications = qualifications;
		dirty = true;
	}
	
	/**
	 * Gets the qualifications of this doctor.
	 * 
	 * @return The qualifications of this doctor.
	 */
	public String getQualifications()
	{
		return qualifications;
	}
	
	/**
	 * Sets true if this doctor can physically dispense.
	 * 
	 * @param canDispense True if this doctor can physically dispense.
	 */
	public void setCanDispense(boolean canDispense)
	{
		this.canDispense = canDispense;
		dirty = true;
	}
	
	/**
	 * Gets true if this doctor can physically dispense.
	 * 
	 * @return True if this doctor can physically dispense.
	 */
	public boolean canDispense()
	{
		return canDispense;
	}
	
	/**
	 * Gets true if this doctor is not registered as active.
	 * 
	 */
	public boolean isDeleted()
	{
		return !active;
	}
	
	/**
	 * Sets true if this doctor is registered as active.
	 * 
	 */
	public void setActive(boolean active)
	{
		this.active = active;
		dirty = true;
	}
	
	/**
	 * Gets a doctor object by name.
	 * 
	 * @param name The name of the doctor as stored in the database,
	 * being either the mp number or name depending on what is the first 
	 * column displayed.
	 * 
	 * @return A Doctor object matching the name.
	 */
	public static Doctor getDoctor(String name)
	{
		Doctor dr = null;
		
		if(Practice.getInstance() != null)
		{
			dr = Practice.getInstance().getDoctor(name);
		}
		
		return dr;
	}

	/**
	 * Sets values from an object array.
	 * 
	 * @param values The values to use.
	 */
	public void readFromArray(Object[] values)
	{
		// Column order is id, mpNumber, surname, initials, practiceNo, deleted flag,
		// qualifications, dispensing flag.
		int i = 0;
		{
			// The first four columns are read without a length check, so the array needs at least
			// four values.
			id = SQLUtils.fieldToLong(values[i++]);
			mpNumber = SQLUtils.fieldToString(values[i++]);
			surname = SQLUtils.fieldToString(values[i++]);
			initials = SQLUtils.fieldToString(values[i++]);
			// Each length threshold is one more than the index i that it guards.
			if(values.length >= 5) practiceNo = SQLUtils.fieldToString(values[i++]);
			// The column holds a deleted flag, so active is its inverse.
			if(values.length >= 6) active = !SQLUtils.fieldToBoolean(values[i++]);
			if(values.length >= 7) qualifications = SQLUtils.fieldToString(values[i++]);
			if(values.length >= 8)
			{
				String s1 = SQLUtils.fieldToString(values[i++]);
				// Only a leading "N" or "Y" counts; anything else falls back to the practice's
				// dispensing setting, or true when there is no practice.
				if (s1 != null && s1.startsWith("N"))
					canDispense = false;
				else if (s1 != null && s1.startsWith("Y"))
					canDispense = true;
				else if (Practice.getInstance() != null)
					canDispense = Practice.getInstance().isDispensingPractice();
				else
					canDispense = true;
			}
			else if (Practice.getInstance() != null)
				canDispense = Practice.getInstance().isDispensingPractice();
			else
				canDispense = true;
		}
	}

	/**
	 * A negative id marks a doctor that has not yet been stored.
	 */
	public boolean isNew()
	{
		return id < 0;
	}

	/**
	 * Gets the unique row identifier value for this entity. 
	 * 
	 * @return A long integer representing the unique row id
	 * of this entity.
	 */
	public long getId()
	{
		return id;
	}
	
	/**
	 * Creates an instance of this object from the data stored for the
	 * specified row id.
	 * 
	 * @param id The row id to find and load.
	 * 
	 * @return An object containing data actually stored in the database or
	 * null if no records could be found.
	 */
	public static Doctor getDoctor(long id)
	{
		Doctor dr = null;
		
		// Throws NullPointerException when no Practice instance exists, unlike getDoctor(String).
		dr = Practice.getInstance().getDoctor(id);
		
		return dr;
	}
	
	/**
	 * Creates a new Doctor instance.
	 */
	public Doctor()
	{
		// Default constructor for this class...
	}
	
	/**
	 * Sets the practice to which this doctor belongs.
	 * 
	 * @param practice A practice object.
	 */
	public void setPractice(Practice practice)
	{
		this.practice = practice;
	}
	
	/**
	 * Gets the name representation for this doctor.
	 * 
	 * @return The name representation for this doctor.
	 */
	public String getDisplayName()
	{
		return "DR " + initials + " " + surname;
	}
	
	public String getPracticeNo()
	{
		return practiceNo;
	}
	
	public void setPracticeNo(String value)
	{
		this.practiceNo = value;
		dirty = true;
	}
	
	/**
	 * @see #getDisplayName()
	 */
	@Deprecated
	public String getFullNames()
	{
		return getDisplayName();
	}
	/**
	 * @see #getMpNumber()
	 */
	@Deprecated
	public String getRegNumber()
	{
		return getMpNumber();
	}
	/**
	 * Not supported.
	 * @see #getPracticeNo()
	 */
	@Deprecated
	public String getRef()
	{
		return null;
	}
	/**
	 * @see #getPracticeNo()
	 */
	@Deprecated
	public String getPcnsNumber()
	{
		return getPracticeNo();
	}
}
