/*
 * Converts the rows of a legacy SQL result into Variant records, following the atom layout the
 * builder set on the query. The whole ResultSet is read during construction, and each row yields
 * one Variant per atom list in the AtomCube. Column positions come from the builder's ordinals for
 * that query and result set. Values are converted per atom: class ids become interfaces, HYPS text
 * becomes key arrays, keys are resolved through the base, and arrays and enum values go through
 * parse.
 */
package za.co.pelvito.base.legacy;

import java.sql.Array;
import java.sql.ResultSet;

import za.co.pelvito.IAtom;
import za.co.pelvito.IKey;
import za.co.pelvito.IMember;
import za.co.pelvito.IValue;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.EnumAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.AtomCube;
import za.co.pelvito.base.BaseException;
import za.co.pelvito.base.Variant;
import za.co.pelvito.base.sql.SQLBase;
import za.co.pelvito.iquery.IQuery;

public class Cube extends za.co.pelvito.base.Cube {

	protected SQLBase base = null;
	protected MetaData meta = null;
	
	/**
	 * Cube Constructor
	 * @param base
	 */
	public Cube(LegacyBase base, IQuery query, ResultSet results)
		throws BaseException {
		super();
		this.base = base;
		this.meta = (MetaData)base.getMetaData();
		// base and meta are assigned before store runs, because store, parse and parseEnum all
		// read them.
		store(query, results);
	}
	
	private void store(IQuery query, ResultSet rs)
		throws BaseException {
		
		Object[] varianR;
		Object value;
		int ii, jj, ord, r = 0;
		AtomCube qube = query.getAtomCube();
		int[] ordinals;
		
		try {
            
			// ordinals is one flat array covering all atom lists, and each list's atoms start at
			// offset r. With lists of 5 and 3 atoms, the second list reads ordinals[5] to
			// ordinals[7]; an ordinal of -1 means no column, so that value stays null.
			ordinals = base.getBuilder().
                    getOrdinals(query, rs);
		
	        while (rs.next()) {
	        	// The offset restarts at the first atom list for each row.
	        	r = 0;	// For each SQL Result
		        for (ii=0; ii<qube.cube.length; ii++) {
		            // Slot 0 must hold the primary key, because after filling it is replaced by
		            // the base's sticky key. Each atom list must therefore start with the key
		            // atom, as the builder's lists start with KeyAtom.ID.
		            varianR = new Object[qube.cube[ii].length];
		            for (jj=0; jj<qube.cube[ii].length; jj++) {
		                value = null;
		                ord = ordinals[jj + r];
		                if (ord != -1) {
		                	value = rs.getObject(ordinals[jj + r]);
		                }
		                if (value != null) {
		                    if (qube.cube[ii][jj] instanceof CIDAtom) {
		                        // The class id column must arrive as a Long, as JDBC returns for a
		                        // bigint, or the cast fails and the whole conversion throws.
		                        varianR[jj] = base.getMetaData().getInterface(
		                            (Long)value);
		                    }
		                    else if (qube.cube[ii][jj] == KeyAtom.HYPS) {
		                        varianR[jj] = toKeyArray(value.toString());
		                    }
		                    else {
		                        switch(qube.cube[ii][jj].getValueType()) {
		                            case IMember.AB_IKEY:
		                                varianR[jj] = base.getKey(value);
		                                break;
		                            case IMember.AB_PRIMITIVE:
		                                varianR[jj] = value;
		                                break;
		                            default:
		                                varianR[jj] = parse(
		                            		qube.cube[ii][jj], value);
		                        }
		                    }
		                }
		            }
		
		            // Check for Sticky Keys, B4 adding to the *cube*
                    // Replace Key objects for primary keys, with their Sticky versions
                    varianR[0] = base.getStickyKey((IKey)varianR[0]);
		            
		            // Add the Variant Record
		            cube.add(new Variant(qube.cube[ii], varianR));
		            // Advances the offset past this list's atoms, so the next list reads its own
		            // ordinals.
		            r = r + qube.cube[ii].length;
		           
		        }
	        }
		} catch (Exception x) {
	        // Any failure while reading or converting, including cast errors, is wrapped, so a
	        // single bad value aborts the whole cube.
	        throw new BaseException(
			        	"Failure while converting ResultSet to ICube", x);
		}
	}

	/**
	 * For SQL arrays, primitive atoms get the raw Object[] and map atoms parse the whole array.
	 * Any other atom gets an array of its value class's component type, with each element parsed
	 * in turn by this method. Scalars are resolved as keys, enum values, raw primitives or by the
	 * atom's own parse.
	 */
	@SuppressWarnings("unchecked")
	protected Object parse(final IAtom atom, Object value)
			throws Exception {
		Object parse;
		if (value instanceof Array) {
			Object[] values = (Object[]) ((Array)value).getArray();
			if (atom.isPrimitive())
				parse = values;
			else if (atom.isMap())
				parse = atom.parse(values);
			else {
				parse = java.lang.reflect.Array.newInstance(
						atom.getValueClass().getComponentType(),
						values.length);
				for (int i=0; i<values.length; i++) {
					((Object[])parse)[i] = parse(atom, values[i]);
				}
			}
		} else {
			if (atom.isIKey())
				parse = base.getKey(value);
			else if (atom.isValue())
				parse = this.parseEnum((EnumAtom)atom, value);
			else if (atom.isPrimitive())
				parse = value;
			else
				parse = atom.parse(value);
		}
		return parse;
	}
    
    /**
     * A null key gives null; otherwise the legacy metadata resolves the stored key to the enum
     * value.
     */
    private IValue parseEnum(EnumAtom atom, Object key)
            throws Exception {
        return key == null ? null : meta.getLegacyValue(atom, key);
    }

    /**
     * Splits HYPS text into one key per tuple. For example, '("(7,12)","(9,40)")' loses its
     * quotes, then its outer parentheses, giving '(7,12),(9,40)'. It then becomes '(7,12)|(9,40)'
     * and splits into '(7,12)' and '(9,40)', each resolved by base.getKey.
     */
    private IKey[] toKeyArray(String s) {
        s = s.replace("\"", "");
        s = s.substring(1, s.length()-1);
        s = s.replace("),(", ")|(");
        String[] k = s.split("(\\|)");
        IKey[] keys = new IKey[k.length];
        for (int i=0; i<k.length; i++) {
            keys[i] = this.base.getKey(k[i]);
        }
        return keys;
    }
    
}
