package za.co.galdafen.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * This class is used to store either practice specific information or in a multi-center environment,
 * billing centers.
 */
public class Venue {

	public static final String META_VENUE = "za.co.galdafen.Venue";

	/**
	 * -1 marks a venue not yet inserted; write replaces it with the generated ID.
	 */
	private long	id = -1;
	private long	practiceId;
	private String 	name;
	private boolean active = true;
	private boolean system_venue;
	private String	imageLocation;
	private PlaceOfService pos;

	/**
	 * This method is to create and return all the Venue objects for the specified practice.
	 *
	 * @return all the Venue objects defined in this practice.
	 */
	public static Venue[] getAllVenues() {
		// All lookups are restricted to the current practice's ID.
		String sql = Strings.formatString("Venue.GetAll", SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())));

		Object[][] data = CacheManager.executeQuery(CacheManager.getConnection(), sql);

		Venue[] ret = new Venue[data.length];

		for(int c=0; c<data.length; c++) {
			ret[c] = new Venue();
			ret[c].readFromArray(data[c]);
		}
		return ret;
	}

	/**
	 * Gets the relevent active venues
	 */
	public static Venue[] getActiveVenues(boolean logInUsersVenues) {
		PreparedStatement st;
		if(!logInUsersVenues) {
			// The two statements are cached under their own keys, and both take the practice ID as
			// their single parameter.
			String sql = Strings.getString("Venue.GetActive");
			st = CacheManager.getPreparedStatement("Venue.GetActive", sql); //$NON-NLS-1$
		} else {
			String sql = Strings.getString("Venue.GetUser");
			st = CacheManager.getPreparedStatement("Venue.GetUser", sql); //$NON-NLS-1$
		}

		int col=1;

		try{
			st.setLong(col++, Practice.getInstance().getId());
			return getVenuesForSql(st);
		} catch(SQLException sqle) {
			throw new CacheException(sqle);
		}
	}

	/**
	 * Returns all the venues for the necessary SQL.
	 *
	 * @param st the prepared statement to get the data
	 * @return the venues read in from the sql
	 */
	private static Venue[] getVenuesForSql(PreparedStatement st) {
		Object[][] rows = CacheManager.executePreparedQuery(st);

		Venue[] objs = new Venue[rows.length];

		for(int c=0; c<rows.length; c++) {
			objs[c] = new Venue();
			objs[c].readFromArray(rows[c]);
		}

		return objs;
	}

	/**
	 * Get's the venue having the specified ID.
	 *
	 * @param venueId the venue ID
	 * @return the Venue object or null
	 */
	public static Venue getUsingId(long venueId) {
		Venue b = null;
		String sql = Strings.formatString("Venue.GetUsingId", SQLUtils.valueToParam(Long.valueOf(venueId)),
										  							  SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())));
		Object[][] data = CacheManager.executeQuery(CacheManager.getConnection(), sql);
		if(data.length > 0) {
			b = new Venue();
			b.readFromArray(data[0]);
		}
		return b;
	}

	/**
	 * Finds the Venue with the name.
	 *
	 * @param name name of the venue
	 * @return the venue or null if not found
	 */
	public static Venue getForName(String name) {
		Venue b = null;
		String sql = Strings.formatString("Venue.GetForName", SQLUtils.valueToParam(name), SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId())));
		Object[][] data = CacheManager.executeQuery(CacheManager.getConnection(), sql);
		if(data.length > 0) {
			b = new Venue();
			b.readFromArray(data[0]);
		}
		return b;
	}

	public static Venue getSystemDefault(PlaceOfService pos) {
		Venue b = null;
		PreparedStatement st = CacheManager.getPreparedStatement("Venue.GetDefault", Strings.getString("Venue.GetDefault"));
		try{
			int col=1;
			// Parameter order is the flag, the place-of-service ordinal, then the practice ID; a
			// null place of service throws before the query runs.
			st.setBoolean(col++, true);
			st.setInt(col++, pos.ordinal());
			st.setLong(col++, Practice.getInstance().getId());
			Object[][] data = CacheManager.executePreparedQuery(st);

			if(data.length > 0) {
				b = new Venue();
				b.readFromArray(data[0]);
			}
			return b;
		} catch(SQLException sqle) {
			throw new CacheException(sqle);
		}
	}

	/**
	 * Reads the data from the array elements into the fields of the object.
	 */
	private void readFromArray(Object[] data) throws CacheException {
		int col = 0;
		this.id = SQLUtils.fieldToLong(data[col++]);
		this.practiceId = SQLUtils.fieldToLong(data[col++]);
		this.name = SQLUtils.fieldToString(data[col++]);
		this.active = SQLUtils.fieldToBoolean(data[col++]);
		// The place of service is stored as its enum ordinal, so reordering or inserting
		// PlaceOfService constants changes the meaning of stored rows, and an out-of-range value
		// throws.
		this.pos = PlaceOfService.values()[SQLUtils.fieldToInt(data[col++])];
		imageLocation = SQLUtils.fieldToString(data[col++]);
		system_venue = SQLUtils.fieldToBoolean(data[col++]);
	}

	/**
	 * Writes the object to the indicated connection database.
	 *
	 * @param con the connection to write to
	 */
	public void write(Connection con) {
		Object[] data = new Object[6];

		data[0] = SQLUtils.valueToParam(Long.valueOf(this.id));
		// Always writes under the current practice rather than the practiceId read from the row;
		// the system venue flag is never written.
		data[1] = SQLUtils.valueToParam(Long.valueOf(Practice.getInstance().getId()));
		data[2] = SQLUtils.valueToParam(this.name);
		data[3] = SQLUtils.valueToParam(Boolean.valueOf(this.active));
		data[4] = SQLUtils.valueToParam(Integer.valueOf(pos.ordinal()));
		data[5] = SQLUtils.valueToParam(imageLocation);

		String sql = Strings.formatString("Venue.Exits", data);
		boolean exists = CacheManager.exists(con, sql);
		sql = Strings.formatString(exists?"Venue.Update":"Venue.Insert", data);

		Object insertedId = CacheManager.executeCommand(con, sql);
		// Only an insert takes the returned value as the new ID; an update keeps the existing one.
		if(!exists && insertedId != null) {
			id = SQLUtils.fieldToLong(insertedId);
		}
	}

	/**
	 * Get the ID for this Venue. This will be -1 if unknown or not inserted into database.
	 *
	 * @return the ID of this Venue.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Get the name of this Venue.
	 *
	 * @return the Venue name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this Venue.
	 *
	 * @param name the venue name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets whether or not the Center is made active.
	 * @return true if the billing center is active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets whether the Center is active.
	 *
	 * @param active whether the billing center is active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Gets the ID of the practice this Venue belongs to.
	 *
	 * @return the practice this venue belongs to
	 */
	public long getPracticeId() {
		return practiceId;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setPlaceOfService(PlaceOfService pos) {
		this.pos = pos;
	}

	public PlaceOfService getPlaceOfService() {
		return pos;
	}

	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public boolean isSystemVenue() {
		return system_venue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result
				+ ((imageLocation == null) ? 0 : imageLocation.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((pos == null) ? 0 : pos.hashCode());
		result = prime * result + (int) (practiceId ^ (practiceId >>> 32));
		result = prime * result + (system_venue ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Matching name, system flag, image, practice and place of service makes two venues equal
		// even with different IDs or active flags, while hashCode includes those fields, so equal
		// venues may hash differently.
		if (obj instanceof Venue) {
			Venue v = (Venue) obj;
			if (Utils.equals(name, v.name) && system_venue == v.system_venue &&
				Utils.equals(imageLocation, v.imageLocation) &&
				Utils.equals(Long.valueOf(practiceId), Long.valueOf(v.practiceId)) && Utils.equals(pos, v.pos)) {
				return true;
			}
		}
		return super.equals(obj);
	}
}
