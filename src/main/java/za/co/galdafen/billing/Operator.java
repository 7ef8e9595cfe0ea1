/*
 * Operator records for the current practice. The static finders run named queries scoped by the
 * practice id from Practice.getInstance() and map each row into an Operator. write and delete
 * issue commands with the same scoping. An id of -1 marks an operator not yet stored: write
 * inserts it and takes the returned id, or updates it when a row already exists. Parameters and
 * fields are converted through both the imported SQLUtils and the core.old SQLUtils.
 */
package za.co.galdafen.billing;

import java.sql.Connection;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.SQLUtils;

public class Operator {

	/**
	 * Stays -1 until a row is read or an insert returns an id.
	 */
	private long id = -1;
	private long practiceId;
	private String name;
	private boolean active;

	/**
	 * One Operator per row, in query order; an empty array when there are none. The finders use
	 * the default cache connection.
	 */
	public static Operator[] getAllOperators() {
		String q = Strings.formatString("Operator.GetAll", SQLUtils.valueToParam(Practice.getInstance().getId()));
		Object[][] rArray = CacheManager.executeQuery(CacheManager.getConnection(), q);
		Operator[] list = new Operator[rArray.length];
		for (int i = 0; i < rArray.length; i++) {
			list[i] = new Operator();
			list[i].readFromArray(rArray[i]);
		}
		return list;
	}

	public static Operator[] getActiveOperators() {
		String q = Strings.formatString("Operator.GetActive", SQLUtils.valueToParam(Practice.getInstance().getId()));
		Object[][] rArray = CacheManager.executeQuery(CacheManager.getConnection(), q);
		Operator[] list = new Operator[rArray.length];
		for (int i = 0; i < rArray.length; i++) {
			list[i] = new Operator();
			list[i].readFromArray(rArray[i]);
		}
		return list;
	}

	/**
	 * Only the first matching row is used; null when there is none.
	 */
	public static Operator getUsingId(long id) {
		Operator operator = null;
		String q = Strings.formatString("Operator.GetUsingId", za.co.galdafen.core.old.SQLUtils.valueToParam(Long.valueOf(id)), za.co.galdafen.core.old.SQLUtils.valueToParam(Practice.getInstance().getId()));
		Object[][] rArray = CacheManager.executeQuery(CacheManager.getConnection(), q);
		if (rArray.length > 0) {
			operator = new Operator();
			operator.readFromArray(rArray[0]);
		}
		return operator;
	}

	/**
	 * Looks up by the given name within the practice; the first row wins, and null is returned
	 * when none matches.
	 */
	public static Operator getForName(String client) {
		Operator operator = null;
		String q = Strings.formatString("Operator.GetForName", za.co.galdafen.core.old.SQLUtils.valueToParam(client), za.co.galdafen.core.old.SQLUtils.valueToParam(Practice.getInstance().getId()));
		Object[][] rArray = CacheManager.executeQuery(CacheManager.getConnection(), q);
		if (rArray.length > 0) {
			operator = new Operator();
			operator.readFromArray(rArray[0]);
		}
		return operator;
	}

	/**
	 * Column order is id, practice id, name, active flag.
	 */
	private void readFromArray(Object[] resultSet) throws CacheException {
		id = SQLUtils.fieldToLong(resultSet[0]);
		practiceId = SQLUtils.fieldToLong(resultSet[1]);
		name = za.co.galdafen.core.old.SQLUtils.fieldToString(resultSet[2]);
		active = za.co.galdafen.core.old.SQLUtils.fieldToBoolean(resultSet[3]);
	}

	/**
	 * Any row from the Operator.CanDelete query blocks deletion and returns false; otherwise the
	 * delete command runs and true is returned.
	 */
	public boolean delete(Connection connection) {
		Object[] params = new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(id), za.co.galdafen.core.old.SQLUtils.valueToParam(Practice.getInstance().getId()) };
		if (CacheManager.executeQuery(connection, Strings.formatString("Operator.CanDelete", params)).length > 0)
			return false;
		CacheManager.executeCommand(Strings.formatString("Operator.Delete", params));
		return true;
	}

	public void write(Connection connection) {
		// The same four parameters feed the existence check and the insert or update. For a new
		// operator with id -1, the check finds no row, Insert runs, and a non-null response
		// becomes the new id.
		Object[] params = new Object[] { za.co.galdafen.core.old.SQLUtils.valueToParam(id), za.co.galdafen.core.old.SQLUtils.valueToParam(Practice.getInstance().getId()), za.co.galdafen.core.old.SQLUtils.valueToParam(name), za.co.galdafen.core.old.SQLUtils.valueToParam(active) };
		boolean exists = CacheManager.exists(connection, Strings.formatString("Operator.Exits", params));
		Object response = CacheManager.executeCommand(connection, Strings.formatString(exists ? "Operator.Update" : "Operator.Insert", params));
		if (!exists && response != null)
			id = za.co.galdafen.core.old.SQLUtils.fieldToLong(response);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getPracticeId() {
		return practiceId;
	}

	/**
	 * Returns the name, which is null for an unnamed operator.
	 */
	public String toString() {
		return name;
	}
}
