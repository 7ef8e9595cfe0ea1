/*
 * Nodes form a lazily built tree: children are created on their first lookup and kept in a map,
 * and each node keeps its values as strings in its own map. A node that links to another sends its
 * value reads and writes and its child names to the target, and any child it creates is linked
 * too. Typed getters and putters convert to and from strings, with sentinel numbers meaning null.
 * Subclasses fill in children in loadChildren and can opt into loading values through
 * shouldLoadValues.
 */
package za.co.galdafen.core.preferences;

import java.sql.SQLException;
import java.util.HashMap;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A tree of preference nodes, similar in role to the java Preferences class, where each node owns its values as strings.
 * 
 * @see java.util.prefs.Preferences
 * 
 */
@Copyright("2008 Example Vendor")
public class Preferences {

	static final String NODE_TYPE_LINK = "link";
	static final String NODE_TYPE_GROUP = "group";
	static final String NODE_TYPE_ROOT = "root";
	static final String NODE_TYPE_VALUE = "value";

	/**
	 * Pairs a key with its string value; putValue replaces the whole Value instead of calling
	 * setValue.
	 */
	private static final class Value {
		private String key;
		private String value;

		public Value(final String key, final String value) {
			this.key = key;
			this.value = value;
		}

		protected Value() {
		}

		public void setValue(String value) {
			if (!Utils.equals(value, this.value)) {
				this.value = value;
			}
		}

		public String getValue() {
			return value;
		}
	}

	private HashMap<String, Value> values = null;
	protected HashMap<String, Preferences> children = null;
	private long id = Long.MIN_VALUE;
	protected String staticPathName = null;
	protected String pathName = null;
	private String name = null;
	private String nodeType = null;
	private Preferences link;

	/**
	 * The parent must be non-null; both path names are the parent's plus '.' and this name.
	 */
	protected Preferences(final Preferences parent, final String name, final String nodeType) {
		this(name, nodeType);
		staticPathName = parent.staticPathName + '.' + name;
		pathName = parent.pathName + '.' + name;
	}

	Preferences(final String name, final String nodeType) {
		this.name = name;
		this.nodeType = nodeType;
	}

	private Preferences() {
	}

	public final Boolean getBoolean(final String name, final Boolean defaultValue) {
		Boolean result = getBoolean(name);
		if (result == null)
			return defaultValue;
		return result;
	}

	/**
	 * Follows the chain of links to the last target, so a linked node answers from the target's
	 * values.
	 */
	private String getValue(final String key) {
		if (link != null) {
			return link.getValue(key);
		}
		final Value result = getValues().get(key);
		return result == null ? null : result.getValue();
	}

	/**
	 * Stores value.toString(), or null for null, replacing an entry only when Utils.equals reports
	 * a difference. A null value leaves the key in the map, so keys() still lists it.
	 */
	private final void putValue(final String key, final Object value) {
		if (link != null) {
			link.putValue(key, value);
		} else {
			final Value result = getValues().get(key);
			if (result == null || !Utils.equals(result.value, value)) {
				getValues().put(key, new Value(key, value == null ? null : value.toString()));
			}
		}
	}

	public final Boolean getBoolean(final String key) {
		String result = getValue(key);
		return result == null ? null : Boolean.valueOf(result);
	}

	public final Integer getInt(final String key, final Integer defValue) {
		Integer result = getInt(key);
		return result == null ? defValue : Integer.valueOf(result.intValue());
	}

	/**
	 * A missing key gives null, while a stored value such as "abc" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public final Integer getInt(final String key) {
		String result = getValue(key);
		return result == null ? null : Integer.valueOf(result);
	}

	public final Long getLong(final String key, Long defValue) {
		Long result = getLong(key);
		return result == null ? defValue : Long.valueOf(result.longValue());
	}

	public final Long getLong(final String key) {
		String result = getValue(key);
		return result == null ? null : Long.valueOf(result);
	}

	public final Double getDouble(final String key, final Double defValue) {
		Double result = getDouble(key);
		return result == null ? defValue : Double.valueOf(result.doubleValue());
	}

	public final Double getDouble(final String key) {
		String result = getValue(key);
		return result == null ? null : Double.valueOf(result);
	}

	public final String getString(final String key, final String defValue) {
		String result = getString(key);
		if (result == null)
			return defValue;
		return result;
	}

	public final String getString(final String key) {
		return getValue(key);
	}

	public final void putString(final String key, final String value) {
		putValue(key, value);
	}

	public final void putInt(final String key, final int value) {
		// Integer.MIN_VALUE is stored as null, so it reads back as the default; putDouble and
		// putLong treat NaN and Long.MIN_VALUE the same way.
		putInt(key, value == Integer.MIN_VALUE ? null : Integer.valueOf(value));
	}

	public final void putInt(String key, Integer value) {
		putValue(key, value);
	}

	public final void putBoolean(String key, Boolean value) {
		putValue(key, value);
	}

	public final void putDouble(final String key, final double value) {
		putDouble(key, Double.isNaN(value) ? null : Double.valueOf(value));
	}

	public final void putDouble(String key, Double value) {
		putValue(key, value);
	}

	public final void putLong(final String key, final long value) {
		putLong(key, value == Long.MIN_VALUE ? null : Long.valueOf(value));
	}

	public final void putLong(String key, Long value) {
		putValue(key, value);
	}

	public Preferences node(final String path) {
		return node(PreferencePath.getPath(path));
	}

	Preferences node(final PreferencePath path) {

		// An empty path such as "" resolves to this node itself.
		if (path.getComponentCount() == 0) {
			return this;
		}
		return getChild(path);
	}

	private Preferences getChild(final PreferencePath path) {

		// Resolves the first name here and passes the rest, "b.c." for "a.b.c", to that child's
		// node method, one level per call.
		Preferences first = getChild(path.getFirstPathComponent());
		if (path.getComponentCount() > 1) {
			return first.node(path.getRelativePathNameFrom(1));
		}
		return first;
	}

	/**
	 * Loads the children on the first lookup and returns null after logging if that fails. An
	 * unknown name creates and caches a new child: under a linked node it links to the target's
	 * child of the same name, so paths below a link resolve in the target tree; otherwise it is a
	 * plain group.
	 */
	protected Preferences getChild(final String name) {

		Preferences child = null;

		if (children == null) {
			try {
				loadChildren();
			} catch (SQLException e) {
				LogUtils.logException(e);
				return null;
			}
		}

		child = children.get(name);
		if (child == null) {
			if (link != null) {
				Preferences link2 = link.getChild(name);
				child = new Preferences(this, name, NODE_TYPE_LINK);
				child.setLink(link2);
			} else {
				child = new Preferences(this, name, NODE_TYPE_GROUP);
			}
			children.put(name, child);
		}
		return child;
	}

	/**
	 * Overrides must create the map before calling getChild or addChild, which would otherwise
	 * call loadChildren again.
	 */
	protected void loadChildren() throws SQLException {
		// subclasses will load children
		children = new HashMap<String, Preferences>();

		if (link != null) {
		} else if (staticPathName != null) {
		}

	}

	void setStaticPathName(final String staticPath) {
		staticPathName = staticPath;
	}

	String getStaticPathName() {
		return staticPathName;
	}

	void setPathName(final String pathName2) {
		pathName = pathName2;
	}

	String getPathName() {
		return pathName;
	}

	public String name() {
		return name;
	}

	String getNodeType() {
		return nodeType;
	}

	public String[] childrenNames() {
		if (children == null) {
			try {
				loadChildren();
			} catch (SQLException e) {
				LogUtils.logException(e);
			}
		}
		// A linked node reports the target's child names, not those in its own map.
		return link != null //
				? link.childrenNames() //
				: children.keySet().toArray(new String[children.size()]);
	}

	/**
	 * Makes this node a link and takes the target's static path name; a null target falls back to
	 * this node's own path name.
	 */
	void setLink(final Preferences link) {
		this.link = link;
		nodeType = NODE_TYPE_LINK;
		staticPathName = link == null ? pathName : link.staticPathName;
	}

	public String[] keys() {
		return getValues().keySet().toArray(new String[getValues().size()]);
	}

	/**
	 * The link is copied recursively, but copyFrom copies the maps shallowly, so the copy shares
	 * its Value and child objects with this node; both path names are set from this node's path
	 * name.
	 */
	public Preferences copy() {
		Preferences copy = new Preferences();
		copy.id = id;
		copy.link = link == null ? null : link.copy();
		copy.pathName = pathName;
		copy.staticPathName = pathName;
		copy.copyFrom(this);
		return copy;
	}

	public void copyFrom(final Preferences other) {
		values = other.values == null ? null : new HashMap<String, Preferences.Value>(other.values);
		children = other.children == null ? null : new HashMap<String, Preferences>(other.children);
		name = other.name;
		nodeType = other.nodeType;
	}

	/**
	 * Creates the map on first use and loads it only when shouldLoadValues agrees; a failed load
	 * is logged and leaves the map empty.
	 */
	private HashMap<String, Value> getValues() {
		if (link != null)
			return link.getValues();

		if (values == null) {
			values = new HashMap<String, Value>();
			if (shouldLoadValues())
				try {
					loadValues();
				} catch (SQLException e) {
					LogUtils.logException(e);
				}
		}
		return values;
	}

	protected boolean shouldLoadValues() {
		return id != Long.MIN_VALUE;
	}

	private void loadValues() throws SQLException {
	}

	/**
	 * Gets or creates the named child and points it at link, replacing any earlier link.
	 */
	protected Preferences getChildLink(final String name, final Preferences link) throws SQLException {
		Preferences child = getChild(name);
		child.setLink(link);
		return child;
	}

	/**
	 * Loads the children first so the added node isn't lost when the map is created later; a child
	 * with the same name is replaced.
	 */
	final void addChild(final Preferences child) throws SQLException {
		if (children == null) {
			loadChildren();
		}
		children.put(child.name(), child);
	}

	public void remove(final String key) {
		putValue(key, null);
	}

	public void put(final String key, final String value) {
		putString(key, value);
	}

	public String get(final String key, final String defValue) {
		return getString(key, defValue);
	}

	public String get(final String key) {
		return getString(key);
	}

	/**
	 * Drops the cached values here and on the link target, so the next read rebuilds the map.
	 */
	public void revert() {
		if (link != null) {
			link.revert();
		}
		values = null;
	}

	public void sync() throws SQLException {
		flush();
		values = null;
	}

	public void flush() {
	}

	public String absolutePath() {
		return getPathName();
	}

}
