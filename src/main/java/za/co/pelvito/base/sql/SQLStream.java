package za.co.pelvito.base.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.IMember;
import za.co.pelvito.IValue;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.atoms.StatusAtom;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.Variant;
import za.co.pelvito.imeta.MetaException;

/**
 * 
 * A collection representing a stream of Variants (or an ICube).
 * 
 * Variants represent a single domain object instance. The ResultSet passed as constructor argument is assumed to include a union of such variants,
 * along with a common set of atoms. The nature of this may arise as a result of hyperspace sets.
 */
public class SQLStream implements ICube {

	/**
	 * Column indexes on generated union for Key, Set relations.
	 */
	private static final int IX_ID = 1, IX_SYSID = 2, IX_SID = 3;

	/**
	 * Column indexes on generated union for Hyp, Is relations.
	 */
	private static final int IX_ID0 = 2, IX_ID1 = 3;

	/**
	 * The collection is backed by the Array List.
	 */
	ArrayList<Variant> cube = new ArrayList<Variant>();
	
	/**
	 * Reference to the base for lookups and resolution.
	 */
	SQLBase base = null;
	
	/**
	 * Reference to the meta data managed by base for lookups and resolution.
	 */
	SQLMetaData meta = null;

	/**
	 * Sequential stream iterator. -1 when not opened and when closed.
	 */
	int variant = -1;

	/**
	 * 
	 * @param base
	 * @param rs
	 * @throws BaseException
	 */
	public SQLStream(SQLBase base, ResultSet rs) throws BaseException {
		this.base = base;
		meta = base.getMetaData();
		store(rs);
	}

	/**
	 * Assumes result is ordered by key in ascending order.
	 * 
	 * @param rs
	 * @throws BaseException
	 */
	private void store(ResultSet rs) throws BaseException {
		Map<IAtom, Object> composite = new HashMap<IAtom, Object>();
		Interface clazz = null;
		Long key = null, lkey = null;
		Object value = null;
		IAtom atom = null;
		IComposite list = null;
		boolean rsnext = false;

		try {
			cube.clear();

			// process result set into variants
			while (rsnext || rs.next()) {
				rsnext = false;
				key = rs.getLong(IX_ID);		// key reference

				// Negative keys are registered as peer keys with the value in column 4 and never
				// form variants.
				if (key < 0L) {					// exclude unbound keys or somewhat external key-spaces
					base.registerPeerKey(key, rs.getString(4));
					continue;
				}
				// A change of key closes the previous variant; each new key starts with a header
				// row giving the class and sid, followed by a hyperspace row.
				if (!key.equals(lkey)) {		// next result
					if (lkey != null)			// store if not first result
						cube.add(new Variant(base.getStickyKey(base.getKey(lkey)), composite));
					// Class ids arrive negated in the sys id column, so -7 becomes sys id 7.
					clazz = meta.getInterface(rs.getLong(IX_SYSID) * -1L);
					composite.clear();
					// ensure we can iterate all atoms, so nulls can be used during processing.
					for (IAtom att : clazz.getAtoms())
						composite.put(att.storage(), null);
					// special atoms alway included.
					composite.put(CIDAtom.CID, clazz);								// 0      CID atom
					composite.put(KeyAtom.SID, base.getKey((Long) rs.getObject(IX_SID)));		// 1      SID atom
					// The next row is assumed to exist and be the hyperspace row; its return value
					// is not checked.
					rs.next();							// move to the hyperspace row of this key
					// if hyp encountered, hypid at row pointed to.
					Long id = (Long) rs.getObject(IX_ID0);
					if (id != null)
						composite.put(KeyAtom.HYPS, new IKey[] { base.getKey(id), base.getKey((Long) rs.getObject(IX_SID)) });	// 2  HYPS atom
					else
						composite.put(KeyAtom.HYPS, null);															// 2 HYPS atom has null value
					lkey = key;
					continue;
				}

				// resolve the atom for the result variant
				Long uid = rs.getLong(2);		// atom id
				
				// Check SYS table for id registry
				try {
					atom = meta.getAtom(uid);
				}
				catch (Exception e) {
					atom = null;
				}
				// Check for root atoms
				if (atom == null)
					try {
						atom = meta.getRootAtom(uid);
					}
					catch (Exception e) {
						atom = null;
					}
				
				if (atom == null)
					throw new BaseException("SQLStream: Unable to resolve base id: " + uid + " to an atom", null);

				// resolve the value according to case
				value = getTypedValue(rs);
				if (value != null)
					switch(atom.getValueType()) {
					case IMember.AB_IKEY : 
						value = base.getKey((Long) value);		// value is key reference
						break;
					case IMember.AB_PRIMITIVE :
						break;											// string values are ready here
					case IMember.AB_VALUE :	// enum
						value = parseEnum(atom, value);
						break;
					default : 
						value = atom.parse(value);
					}
				// Composite atoms collect entries under their meta key in a list, map or set
				// created on first use.
				if (!atom.isComposite())							// store non-composite atom
					composite.put(atom, value);
				else
					getComposite(composite, atom).put(meta.getMetaNode(uid).metakey, value);
			}
			// load last instance into cube
			if (!composite.isEmpty()) {
				cube.add(new Variant(base.getStickyKey(base.getKey(lkey)), composite));
			}
		}
		catch (Exception o) {
			String row = "";
			try {
				row = rs.getObject(1) + ", " + rs.getObject(2) + ", " + rs.getObject(3) + ", " + rs.getObject(4) + ", " + rs.getObject(5) + ", " + rs.getObject(6);
			}
			catch (Exception e) {
			}
			throw new BaseException("SQLStream: Failure while converting ResultSet to ICube!"
					+ "\nKey: " + key
					+ ", face: " + clazz
					+ ", Atom: " + (atom == null ? null : atom.getMetaKey()) 
					+ "\nStream: " + row
					, o);
		}
	}

	/*
	 * Internal function of majority queries in SQL library.
	 * Resultset is assumed to adhere to a fxed structure sensitive to transformations in this method.
	 * id, aid, ai sid, s, dt, iv
	 * 
	 * Long atom id sid always present. s, dt and iv all mutually exclusive among domain data types.
	 * Composite is flat list of entries (decomposed composites to composite key value entries.).
	 */
	private Object getTypedValue(ResultSet rs) throws SQLException  {
		// Columns are tried in order reference, string, timestamp, double, so the first non-null
		// one wins; getDouble gives 0 for SQL null, hence the wasNull check.
		Object value = rs.getLong(3);				// reference if non-null
		if (rs.wasNull()) {
			value = rs.getString(4);				// string or array
			if (value == null) {
				value = rs.getTimestamp(5);			// dt
				if (value == null) {
					value = rs.getDouble(6);		// number
					if (rs.wasNull())				// no value
						value = null;
				}
			}
		}
		return value;
	}

	/**
	 * 
	 * @param composite
	 * @param root
	 * @return
	 */
	private IComposite getComposite(Map<IAtom, Object> composite, IAtom root) {
		// Returns null when the root is neither list, map nor set, which makes the caller's put
		// throw.
		IComposite cmp = (IComposite) composite.get(root);
		if (cmp == null)
			if (root.isList())
				composite.put(root, cmp = new SQLList(root));
			else if (root.isMap())
				composite.put(root, cmp = new SQLMap(root));
			else if (root.isSet())
				composite.put(root, cmp = new SQLSet(root));
		return cmp;
	}

	/**
	 * 
	 * @param atom
	 * @param value
	 * @return
	 * @throws MetaException
	 */
	private IValue parseEnum(IAtom atom, Object value) throws MetaException {
		// Status atoms match the raw value against their enumeration first; everything else treats
		// the value as a sys id.
		if (atom instanceof StatusAtom)
			for (IValue v : (List<IValue>) ((StatusAtom) atom).getEnumeration().getValues())
				if (value.equals(v.getValue()))
					return v;
		return meta.getValue((Long) value);
	}

	/**
	 * Size of list.
	 * @return
	 */
	public int yN() {
		return cube.size();
	}

	/**
	 * Resets the position to before the first variant.
	 */
	public boolean open() {
		variant = -1;
		return true;
	}

	/**
	 * Sets current pointer to first position, and returns standard iterator.
	 * @return
	 */
	public Variant first() {
		variant = -1;
		return next();
	}

	/**
	 * 
	 * @return
	 */
	public Variant next() {
		// The position is an index that starts at -1 before the first variant; at the last
		// variant, or on an empty cube, null is returned without advancing.
		if (variant < -1 || variant >= cube.size() - 1)
			return null;
		else
			return cube.get(++variant);
	}

	/**
	 * Sets current pointer to last position, and returns standard iterator.
	 * @return
	 */
	public Variant last() {
		// Setting the position one before the last lets next step onto the final variant; an empty
		// cube gives -2 and null.
		variant = cube.size() - 2;
		return next();
	}

	/**
	 * Offloads all contents from the argument cube into this cube.
	 */
	public void add(ICube t) {
		// Reopening the argument cube copies all its variants, whatever its previous position.
		t.open();
		Variant var = null;
		while ((var = t.next()) != null)
			cube.add(var);
	}

	/**
	 * Resets the position to before the first variant.
	 */
	public void close() {
		variant = -1;
	}

}
