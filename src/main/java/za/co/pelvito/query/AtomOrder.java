/*
 * Compares two nodes atom by atom in the given order, and the first atom whose values differ
 * decides. Both the cache/key form and the node form fetch values and pass them to the object
 * comparison, which scales by getOrder() and places nulls by isNullsFirst().
 */
package za.co.pelvito.query;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.INode;

/**
 * Orders nodes by the values of the given atoms, in sequence.
 */
public class AtomOrder extends Order 
{
	IAtom[] atoms = null;

	public AtomOrder(IAtom... atoms)
	{
		this.atoms = atoms;
	}
	
	@Override
	public final int compare( ICache cache, IKey n1, IKey n2)
	{
		int cmpi;
		
		for( int i=0; i<atoms.length; i++)
			if( (cmpi = compare( cache.get( n1, atoms[i]), cache.get( n2, atoms[i]))) != 0)
				return cmpi;
		return 0;
	}

	@Override
	public final int compare( INode n1, INode n2)
	{
		int cmpi = 0;
		
		for( int i=0; i<atoms.length; i++)
			if( (cmpi = compare( n1.getValue( atoms[i]), n2.getValue( atoms[i]))) != 0)
				return cmpi;
		return 0;
	}
	
	@Override
	public final int compare( Object o1, Object o2)
	{
		// TODO compare Lists innerLists more exactly !
		// TODO compare IKeys ??
		if( o1 != null && o2 != null)
			return ((Comparable)o1).compareTo( o2) * getOrder();
		else if( o1 == null && o2 == null)
			return 0;
		else if( o1 == null && isNullsFirst())
			return -1 * getOrder();
		// Reached when exactly one value is null, unless o1 is null and nulls come first: a
		// non-null o1 against a null o2 gives 1 * getOrder().
		return 1 * getOrder();
	}
	
}
