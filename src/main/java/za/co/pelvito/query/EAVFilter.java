/*
 * Adds attribute and value strings as arguments under the keys "att" and "val", beside the atom
 * argument. Both atom-value match paths throw, so matching a graph key fails whenever the
 * inherited check passes.
 */
package za.co.pelvito.query;

import za.co.pelvito.IAtom;
import za.co.pelvito.igraph.IGraph;

/**
 * Filter by attribute-value pairs. Subset of attribute-filtering.
 */
public class EAVFilter extends AtomFilter
{
	public static final String ARG_ATT = "att"; 
	public static final String ARG_VAL = "val"; 
	
	public EAVFilter( IAtom atom)
	{
		super( atom);
	}

	public String getAttribute()
	{
		return (String)getArgument( ARG_ATT);
	}
	
	public void setAttribute( String key)
	{
		setArgument( ARG_ATT, key, false);
	}
	
	public String getValue()
	{
		return (String)getArgument( ARG_VAL);
	}
	
	public void setValue( String key)
	{
		setArgument( ARG_VAL, key, false);
	}

	public boolean setAttributeValue( String key, String field)
	{
		// Both are stored silently, and listeners are told once if either value changed; for
		// example, a changed attribute and an unchanged value still fire one event.
		boolean b = setArgument( ARG_ATT, key, true);
		b |= setArgument( ARG_VAL, field, true);
		if( b) fireChanged();
		return b;
	}

	@Override
	protected <N> boolean matchAtom( IGraph<N> cache, N node) 
	{
		throw new UnsupportedOperationException( "EavFilters can at this stage only be applied to IBases, not to KeySets");
	}
	
	@Override
	protected <N> boolean matchType( IGraph<N> cache, N node)
	{
		throw new UnsupportedOperationException( "EAVFilters can at this stage only be applied to IBases, not to KeySets");
	}
	
}
