package za.co.pelvito.base.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import za.co.pelvito.IAtom;
import za.co.pelvito.IMeta;
import za.co.pelvito.IValue;
import za.co.pelvito.Interface;
import za.co.pelvito.Meta;
import za.co.pelvito.atoms.EIDAtom;
import za.co.pelvito.atoms.ElemAtom;
import za.co.pelvito.atoms.EnumAtom;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.imeta.IMetaBase;
import za.co.pelvito.imeta.IMetaNode;

/**
 * This class essentially provides a proxy for the meta data schema in a SQLBase context.
 * 
 * The SQLMetaData class is part of the SQL sub-package, enabling the storage and retrieval of Reaktor based data structures to a SQL data source.
 */
public class SQLMetaData  { 

	/**
	 * Holds one sys row group: id and cid come from fixed attributes, metakey from the meta
	 * attribute, and every other attribute name maps to its raw value; lazily resolved atoms,
	 * interfaces and values are cached in the map too.
	 */
	public class SQLMetaNode extends HashMap {
		
		Long id = null;		// db row id
		Long cid = null;	// associated class
		
		String metakey = null;

		public final Long getBaseID() {
			return id;
		}
		
		public final String getMetaKey() {
			return metakey;
		}
	}
	
	public static final String ATTR_META   = "meta";
	public static final String ATTR_CID   = "cid";
	public static final String ATTR_TABLE   = "table";
	public static final String ATTR_COLUMN   = "column";
	public static final String ATTR_READER   = "reader";
	public static final String ATTR_WRITER   = "writer";

	/**
	 * The SQL Base belonging to.
	 */
	private SQLBase base = null;

	/**
	 * The meta base this SQL relates to.
	 */
	private IMeta meta = null;
	
	/**
	 * Meta nodes are indexed according to the meta keys associated to them.
	 */
	private ConcurrentHashMap<String, SQLMetaNode> ixMetaNodes = new ConcurrentHashMap<String, SQLMetaNode>();
	
	/**
	 * Meta nodes are also indexed according to their related db (sys) ids.
	 */
	private ConcurrentHashMap<Long, SQLMetaNode> ixMetaIDs = new ConcurrentHashMap<Long, SQLMetaNode>();
	
	/**
	 * All access to the underlying db is via an SQLBase.
	 * 
	 * @param base
	 * @param meta
	 */
	public SQLMetaData(SQLBase base, IMetaBase meta) {
		this.base = base;
		this.meta = Meta.Get(meta);
		
		// Loading with no filter fills both indexes with every sys row at construction time.
		loadMetaData(null);
	}

	public final boolean isRegistered(IMetaNode node) {
		return ixMetaNodes.containsKey(node.id());
	}

	public final SQLBase getSQLBase() {
		return base;
	}
	
	public final IMetaBase getMetaBase() {
		return meta.getMetaBase();
	}

	/**
	 * Check existence of associated meta data atom. Load meta data from base and return if required.
	 * @param id
	 * @return
	 */
	public final IAtom getAtom(Long id) {
		// Check indexes fo metakey
		SQLMetaNode node = getMetaNode(id);
		// The resolved atom is cached on the node, so the meta lookup runs once per id;
		// getMetaNode returns null for unknown ids, which makes this throw NullPointerException.
		if (!node.containsKey("iatom"))
			node.put("iatom", meta.getAtom(node.metakey));
		return (IAtom) node.get("iatom");
	}

	/**
	 * Check existence of associated meta data atom. Load meta data from base and return if required.
	 * @param id
	 * @return
	 */
	public final IAtom getRootAtom(Long id) {
		SQLMetaNode node = getMetaNode(id);		
		if (!node.containsKey("rootatom"))
			node.put("rootatom", meta.getAtom(getMetaNode(Long.valueOf((String) node.get("root"))).metakey));		
		return (IAtom) node.get("rootatom");
	}
	
	/**
	 * Check existence of associated meta data component. Load meta data from base and return if required.
	 * @param id
	 * @return
	 */
	public final Interface getInterface(Long id) {
		SQLMetaNode node = getMetaNode(id);		
		if (!node.containsKey("interface"))
			node.put("interface", meta.getInterface(node.metakey));
		return (Interface) node.get("interface");
	}
	
	public final IValue getValue(Long id) {
		SQLMetaNode node = getMetaNode(id);		
		if (!node.containsKey("ivalue"))
			node.put("ivalue", meta.getValue(node.metakey));
		return (IValue) node.get("ivalue");
	}
	
	/**
	 * Reader for the atom.
	 * @param atom
	 * @return
	 */
	public final String getReader(IAtom atom) {
		return (String) getSysEAV(atom, ATTR_READER);
	}

	/**
	 * Writer for the atom.
	 * @param atom
	 * @return
	 */
	public final String getWriter(IAtom atom) {
		return (String) getSysEAV(atom, ATTR_WRITER);
	}

	/**
	 * Table name for the node.
	 * @param node
	 * @return
	 */
	public String getTableName(IMetaNode node) {
		return (String) getSysEAV(node, ATTR_TABLE);
	}

	/**
	 * Column name for the node.
	 * @param node
	 * @return
	 */
	public String getFieldName(IMetaNode node) {
		return (String) getSysEAV(node, ATTR_COLUMN);
	}

	// falls back to the storage class when the node lacks the attribute
	private Object getSysEAV(IMetaNode mnode, String key) {
		SQLMetaNode node = getMetaNode(mnode);
		// When an atom node is unregistered or lacks the attribute, the lookup repeats on the
		// atom's storage class; a non-atom node that is unregistered or lacks it gives null.
		if ((node == null || !node.containsKey(key)) && mnode instanceof IAtom)
			node = getMetaNode(getStorageClass((IAtom) mnode));
		return node != null ? (String) node.get(key) : null;
	}
	
	public Interface getStorageClass(IAtom atom) {
		if (atom instanceof EnumAtom)
			return meta.getInterface("za.co.pelvito.C_ENUM");
		else if (atom instanceof EIDAtom)
			return meta.getInterface("za.co.pelvito.C_EID");
		else if (atom instanceof ElemAtom)
			return meta.getInterface("za.co.pelvito.C_ELEM");
		else
			return atom.getType();
	}

	/**
	 * 
	 * @param atom
	 */
	public Long getStorageID(IAtom atom) {
		return getBaseID(atom.storage());
	}
	
	/**
	 * 
	 * @param atom
	 * @return
	 * @throws BaseException
	 */
	protected Long assertedStorageID(IAtom atom) throws BaseException {
		return assertedBaseID(atom.storage());
	}

	protected Long assertedStorageID(IAtom atom, String attribute) throws BaseException {
		// Attribute nodes are indexed under the key "storageId.attribute", for example "42.color";
		// the row is inserted only when that key is not yet loaded.
		String sattribute = assertedStorageID(atom) + "." + attribute;
		SQLMetaNode node = ixMetaNodes.get(sattribute);
		if (node == null) {
			insAttribute(atom, attribute);
			node = ixMetaNodes.get(sattribute);
		}
		return node.id;
	}

	/**
	 * Retrieve an associated table id for a node in the base. Use meta data collection if possible.
	 * @param node
	 * @return
	 */
	public Long getBaseID(IMetaNode node) throws BaseException {
		SQLMetaNode mnode = getMetaNode(node);
		return mnode == null ? null : mnode.id;
	}

	/**
	 * Retrieve an associated table id for a node in the base, registering the node if required.
	 * @param node
	 * @return
	 */
	public Long assertedBaseID(IMetaNode node) throws BaseException {
		return assertedMetaNode(node).getBaseID();
	}

	public final SQLMetaNode getMetaNode(Long id) throws BaseException {
		// Double-checked lookup: a miss reloads just that id from the sys table under the lock, so
		// concurrent misses query once.
		SQLMetaNode node = ixMetaIDs.get(id);
		if (node == null)
			synchronized (this) {
				node = ixMetaIDs.get(id);
				if (node == null) {
					loadMetaData("id=" + id);
					node = ixMetaIDs.get(id);
				}
			}
		return node;
	}

	public final SQLMetaNode getMetaNode(IMetaNode node) throws BaseException {
		return ixMetaNodes.get(node.id());
	}

	/**
	 * Generate a database sys row according to whatever meta data is available.
	 * 
	 * @param node
	 * @return
	 * @throws BaseException
	 */
	public SQLMetaNode assertedMetaNode(IMetaNode node) throws BaseException {
		// Same double-checked pattern; the assert calls insert the row and reload it, so the
		// second lookup finds the node they registered.
		SQLMetaNode mnode = getMetaNode(node);		
		if (mnode == null)
			synchronized(this) {
				mnode = getMetaNode(node);		
				if (mnode == null) {
					if (node instanceof Interface)
						assertClass(((Interface) node));
					else if (node instanceof IAtom)
						assertAtom(((IAtom) node));
					else if (node instanceof IValue)
						assertValue(((IValue) node));
					// component lookup registered new Interface
					mnode = getMetaNode(node);
				}
			}
		return mnode;
	}

	/**
	 * Loads the sys rows, optionally filtered by a where clause, into the meta node indexes.
	 * 
	 * @param where
	 * @return
	 * @throws BaseException
	 */
	protected boolean loadMetaData(String where) throws BaseException {
		String sys = "reaktor.sys";
		
		StringBuilder sql = new StringBuilder();
		sql.append("select ").append("id");				// 1: id
		sql.append(", ").append("att");					// 2: attribute
		sql.append(", ").append("sys");					// 3: value
		sql.append(" from ").append(sys);
		if (where != null)
			sql.append(" where ").append(where);
		// Ordering by id keeps all attribute rows of one node adjacent, which loadMetaNodes
		// depends on to group them.
		sql.append(" order by ").append("id");
		
		loadMetaNodes(sql.toString());
		
		return true;
	}

	/**
	 * Load attributes for associated meta nodes.
	 * @param sql
	 * @throws BaseException
	 */
	protected void loadMetaNodes(String sql) throws BaseException {
		SQLDataSource conn = null;
		try {
			conn = base.getDataSource();
			ResultSet rs = conn.executeQuery(conn.getStatement(sql));
			SQLMetaNode node = null;
			while (rs.next()) {
				// A new node starts whenever the row id changes; without ordered input one id
				// would be split across several nodes and only the last kept in the id index.
				if (node == null || !rs.getObject(1).equals(node.id)) {
					node = new SQLMetaNode();
					node.id = (Long) rs.getObject(1);
					ixMetaIDs.put(node.id, node);
				}
				// attributes
				if (rs.getObject(2).equals(ATTR_CID)) {			// class id does not register for index
					String cid = rs.getString(3);
					try {
						// A blank or non-numeric class id is stored as null rather than failing
						// the load.
						node.cid = cid == null ? null : Long.valueOf(cid.trim());
					}
					catch (NumberFormatException e) {
						node.cid = null;
					}
				}
				else if (rs.getObject(2).equals(ATTR_META)) {	// meta key need to index
					node.metakey = rs.getString(3);
					// Only rows with a meta attribute become reachable by meta key; a node without
					// one is indexed by id only.
					ixMetaNodes.put(node.metakey, node);
				}
				else
					node.put(rs.getObject(2), rs.getObject(3));
			}
			// The statement is closed only on a full read; an exception skips this, though the
			// data source is always released.
			rs.getStatement().close();
		}
		catch (Exception e) {
			throw new BaseException("SQLMetaData: Failure during loadMetaNodes: " + sql, e);
		}
		finally {
			base.releaseDataSource(conn);
		}
	}

	/**
	 * Assert the bare minimum required for a sql atom. No wrapping class is assumed.
	 * 
	 * @param atom
	 * @throws BaseException
	 */
	private synchronized void assertAtom(IAtom atom) throws BaseException {
		String sql = null;
		try {
			// The stored procedure is expected to return the new or existing sys id, which
			// _assertSys then loads into the indexes.
			sql = "select reaktor.assertAtom('" + getStorageClass(atom).id() + "'"
					+ ", '" + atom.getMetaKey().id() + "'"
					+ ", " + base.getBuilder().toSQLString((Object) atom.getCaption()) + ", 0"
					+ ", null);"
					;

			assertSys(sql);
		}
		catch (Exception e) {
			throw new BaseException("SQLMetaData: Failure during insAtom: " + atom+ ", sql: " + sql, e);
		}
	}

	/**
	 * Add a missing attribute to storage.
	 * 
	 * @param atom
	 * @param attribute
	 * @throws BaseException
	 */
	private synchronized void insAttribute(IAtom atom, String attribute) throws BaseException {
		String sql = null;
		try {
			sql = "select reaktor.assertAttribute(" + assertedStorageID(atom) + ", '" + attribute + "')";
			assertSys(sql);
		}
		catch (Exception e) {
			throw new BaseException("SQLMetaData: Failure during insAttribute: " + atom+ ", attribute: " + attribute + ", sql: " + sql, e);
		}
	}

	/**
	 * Don't call this method if component already has an id assigned.
	 * Assert the bare minimum required for a sql class.
	 * 
	 * @param face
	 * @throws BaseException
	 */
	private synchronized void assertClass(Interface face) throws BaseException {
		String sql = null;
		try {
			sql = "select reaktor.assertClass('" + face.getMetaKey().id() + "'"
					+ ", " + base.getBuilder().toSQLString((Object) face.getCaption()) + ", null"
					+ ", null)";
			assertSys(sql);
		}
		catch (Exception e) {
			throw new BaseException("SQLMetaData: Failure during insClass: " + face + ", sql: " + sql, e);
		}
	}

	/**
	 * Don't call this method if value already has an id assigned.
	 * Assert the bare minimum required for a sql value. No wrapping class is assumed.
	 * 
	 * @param value
	 * @throws BaseException
	 */
	private synchronized void assertValue(IValue value) throws BaseException {
		String sql = null;
		String caption = null;
		try {
			if (value instanceof IMetaNode) {
				caption = value.getCaption();
				// Single quotes are doubled so the caption is a valid SQL literal; a null caption
				// is written as the bare word null.
				if (caption != null)
					caption = "'" + caption.replace("'", "''") + "'";
			}
			sql = "select reaktor.assertEnumValue('" + value.getMetaKey().id() + "'"
					+ ", " + caption + ")";

			assertSys(sql);
		}
		catch (Exception e) {
			throw new BaseException("SQLMetaData: Failure during insValue: " + value + ", sql: " + sql, e);
		}
	}

	/**
	 * Execute a sys assertion, retrying once on an SQLException.
	 * 
	 * @param sql
	 * @throws Exception
	 */
	private synchronized void assertSys(String sql) throws Exception {
		// A single SQLException gets one retry; a second failure, or any other exception,
		// propagates.
		try {
			_assertSys(sql);
		}
		catch (SQLException e) {
			_assertSys(sql);
		}
	}

	private synchronized void _assertSys(String sql) throws Exception {
		SQLDataSource conn = null;
		try {
			conn = base.getDataSource();
			ResultSet rs = conn.executeQuery(conn.getStatement(sql));
			Long id = null;
			if (rs.next()) {
				id = (Long) rs.getObject(1);
				// Only a non-null returned id triggers a reload, so a procedure returning nothing
				// leaves the indexes unchanged.
				if (id != null) {
					rs.getStatement().close();
					// load meta data for id
					loadMetaData("id = " + id);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			base.releaseDataSource(conn);
		}
	}

}
