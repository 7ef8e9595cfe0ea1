/*
 * Holds the metadata of a preference node (name, display name, description, hyperlink key and
 * type), read from the database through named SQL templates. getPreferenceDefinition fetches one
 * definition by path, and getChildren queries the definitions beneath one by node name and caches
 * them. Each query opens a read-only connection and closes it in a finally block, logging close
 * failures rather than throwing them.
 */
package za.co.galdafen.core.preferences;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.core.data.Strings;
import za.co.galdafen.datamanager.ConnectionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

@Copyright("2008 Example Vendor. All rights reserved")
public class PreferenceDefinition {

	public static final String TYPE_GROUP = "group";
	public static final String TYPE_CUSTOM = "custom";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_MEMO = "memo";
	public static final String TYPE_NUMBER = "number";
	public static final String TYPE_DECIMAL = "decimal";
	public static final String TYPE_BOOLEAN = "boolean";

	private String nodeName = null;
	private String displayName = null;
	private String description = null;
	private String keyHyperlink = null;
	private String type = null;
	private PreferenceDefinition[] children;

	public static final PreferenceDefinition getPreferenceDefinition(String dbPath) throws SQLException {
		PreferenceDefinition result = null;
		String sql = Strings.formatString("PreferenceDefinition.Get",
			SQLUtils.valueToParam(dbPath));
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().createReadOnlyConnection();
			Object[][] data = ConnectionManager.getInstance().executeQuery(conn, sql);
			// Only the first row is used; with no rows the method returns null.
			if (data.length > 0) {
				result = new PreferenceDefinition();
				result.readFromArray(data[0]);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LogUtils.logException(e);
				} finally {
					conn = null;
				}
			}
		}
		return result;
	}

	public PreferenceDefinition[] getChildren() throws SQLException {
		// An empty result caches a zero-length array, so later calls don't query again; a failed
		// query leaves the cache null and the next call retries.
		if (children == null) {
			String sql = Strings.formatString("PreferenceDefinition.GetChildren",
				SQLUtils.escapeString(nodeName));
			Connection conn = null;
			try {
				conn = ConnectionManager.getInstance().createReadOnlyConnection();
				Object[][] data = ConnectionManager.getInstance().executeQuery(conn, sql);
				children = new PreferenceDefinition[data.length];
				for (int i = 0; i < data.length; i++) {
					children[i] = new PreferenceDefinition();
					children[i].readFromArray(data[i]);
				}
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						LogUtils.logException(e);
					} finally {
						conn = null;
					}
				}
			}
		}
		return children;
	}

	/**
	 * Columns are read by position: node name, display name, description, hyperlink key, type. The
	 * row needs at least five columns, and extra ones are ignored.
	 */
	private void readFromArray(Object[] d) {
		int x = 0;
		nodeName = SQLUtils.fieldToString(d[x++]);
		displayName = SQLUtils.fieldToString(d[x++]);
		description = SQLUtils.fieldToString(d[x++]);
		keyHyperlink = SQLUtils.fieldToString(d[x++]);
		type = SQLUtils.fieldToString(d[x++]);
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getKeyHyperlink() {
		return keyHyperlink;
	}

	public String getType() {
		return type;
	}

}
