package za.co.galdafen.reports.common;

import za.co.galdafen.utils.SQLUtils;

/**
 * The header of a saved set of report options: its key, the name the user gave it, the kind of
 * report run (type), the report within it (sub type) and the user it belongs to (-1 for the whole
 * organisation).
 */
public class ReportSettingDetails {

	private Long key;
	private String description;
	private String type;
	private String subType;
	private Long userId;

	/**
	 * Reads a stored header; the columns are key, description, type, sub type and user id, in that
	 * order.
	 */
	public void readFromArray(Object[] record) {
		// The index moves on after each read, so the columns must come in exactly this order.
		// Swapping two lines here swaps which column fills which field, with no error raised.
		int i = 0;
		key = Long.valueOf(SQLUtils.fieldToLong(record[i++]));
		description = SQLUtils.fieldToString(record[i++]);
		type = SQLUtils.fieldToString(record[i++]);
		subType = SQLUtils.fieldToString(record[i++]);
		userId = Long.valueOf(SQLUtils.fieldToLong(record[i++]));
	}

	public Long getKey() {
		return key;
	}

	public void setKey(Long key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
