/*
 * Matches a key only when every sub-filter matches it, stopping at the first failure; with no
 * sub-filters it matches everything.
 */
package za.co.pelvito.query;

import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.iquery.IFilter;

/**
 * Composites of sub-filters evaluated by AND.
 */
public class And extends Operator 
{
	public And( IFilter... sfi)
	{
		super( sfi);
	}
	
	@Override
	public <N> boolean matches( IGraph<N> graph, N key) 
	{
		for( IFilter fi: filters)
			if( ! fi.matches( graph, key))
				return false;
		return true;
	}
	
}
