package za.co.pelvito.query;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.IMeta;
import za.co.pelvito.Interface;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.iquery.IFilter;

/**
 * An adjacent (edge) filter. By default the matching nodes themselves are returned,
 * but the super, start or end adjacents of the matching nodes may be returned instead.
 */
public class Adjacent extends Operator
{
	/**
	 * Selectors are distinct bits, but start(), end(), supers() and subset() each replace
	 * returnKeys with a single bit.
	 */
	public static final int SEL_NODE = 1; 
	public static final int SEL_SUPER = 2; 
	public static final int SEL_START = 4; 
	public static final int SEL_END = 8; 
	
	protected IMeta imeta = null;
	protected IFilter fNode = null;
	protected IFilter fSuper = null;
	protected IFilter fStart = null;
	protected IFilter fEnd = null;
	protected int returnKeys = SEL_NODE; // default 
	
	/**
	 * Constructor.
	 */
	public Adjacent()
	{
	}
	
	/**
	 * Constructor.
	 * 
	 * @param meta meta for interface lookup
	 */
	public Adjacent( IMeta meta)
	{
		this.imeta = meta;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param fi 
	 */
	public Adjacent( IFilter fi)
	{
		fNode = fi;
		// The node filter also joins the composite's filter list, so isNull and contains see it.
		add( fNode);
	}
	
	public Adjacent subset( String faceName)
	{
		// Requires the IMeta constructor; imeta is null after the other constructors.
		return subset( new ClassFilter( imeta.assertedInterface( faceName)));
	}

	/**
	 * Set the subset filter.
	 * 
	 * @param fi
	 * @return this
	 */
	public Adjacent subset( IFilter fi)
	{
		// Replacing a filter removes the old one from the composite before adding the new, keeping
		// the list free of stale entries.
		if( fNode != fi)
		{
			if( fNode != null) remove( fNode);
			fNode = fi;
			if( fNode != null) add( fNode);
		}
		return this;
	}
	
	public Adjacent startsWith( String faceName)
	{
		return startsWith( new ClassFilter( imeta.assertedInterface( faceName)));
	}

	/**
	 * Set the start filter.
	 * 
	 * @param fi
	 * @return this
	 */
	public Adjacent startsWith( IFilter fi)
	{
		if( fStart != fi)
		{
			if( fStart != null) remove( fStart);
			fStart = fi;
			if( fStart != null) add( fStart);
		}
		return this;
	}

	public Adjacent endsWith( String faceName)
	{
		return endsWith( new ClassFilter( imeta.assertedInterface( faceName)));
	}

	/**
	 * Set the end filter.
	 * 
	 * @param fi
	 * @return this
	 */
	public Adjacent endsWith( IFilter fi)
	{
		if( fEnd != fi)
		{
			if( fEnd != null) remove( fEnd);
			fEnd = fi;
			if( fEnd != null) add( fEnd);
		}
		return this;
	}

	public Adjacent hasSuper( String faceName)
	{
		return hasSuper( new ClassFilter( imeta.assertedInterface( faceName)));
	}

	/**
	 * Set the super filter.
	 * 
	 * @param fi
	 * @return this
	 */
	public Adjacent hasSuper( IFilter fi)
	{
		if( fSuper != fi)
		{
			if( fSuper != null) remove( fSuper);
			fSuper = fi;
			if( fSuper != null) add( fSuper);
		}
		return this;
	}

	/**
	 * Return the subset nodes themselves. Nodes are returned as default.
	 * 
	 * @return this
	 */
	public Adjacent subset()
	{
		returnKeys = SEL_NODE;
		return this;
	}

	/**
	 * Return the start adjacents of the matching nodes.
	 * 
	 * @return this
	 */
	public Adjacent start()
	{
		returnKeys = SEL_START;
		return this;
	}
	
	/**
	 * Return the end adjacents of the matching nodes.
	 * 
	 * @return this
	 */
	public Adjacent end()
	{
		returnKeys = SEL_END;
		return this;
	}
	
	/**
	 * Return the super adjacents of the matching nodes.
	 * 
	 * @return this
	 */
	public Adjacent supers()
	{
		returnKeys = SEL_SUPER;
		return this;
	}
	
	/**
	 * Get the current node filter.
	 * 
	 * @return
	 */
	public IFilter getNodeFilter()
	{
		return fNode;
	}

	/**
	 * Get the current super filter.
	 * 
	 * @return
	 */
	public IFilter getSuperFilter()
	{
		return fSuper;
	}

	/**
	 * Get the current start filter.
	 * 
	 * @return
	 */
	public IFilter getStartFilter()
	{
		return fStart;
	}
	
	/**
	 * Get the current end filter.
	 * 
	 * @return
	 */
	public IFilter getEndFilter()
	{
		return fEnd;
	}
	
	/**
	 * Get return-keys setting.
	 * 
	 * @return
	 */
	public int returnKeys()
	{
		return returnKeys;
	}
	
	/**
	 * Check SEL_NODE exclusive, default.
	 * 
	 * @return 
	 */
	public boolean returnsNode()
	{
		return (returnKeys & SEL_NODE) == SEL_NODE; 
	}
	
	/**
	 * Check SEL_SUPER containing.
	 * 
	 * @return 
	 */
	public boolean returnsSuper()
	{
		return (returnKeys & SEL_SUPER) == SEL_SUPER;
	}

	/**
	 * Check SEL_START containing.
	 * 
	 * @return 
	 */
	public boolean returnsStart()
	{
		return (returnKeys & SEL_START) == SEL_START;
	}
	
	/**
	 * Check SEL_END containing.
	 * 
	 * @return 
	 */
	public boolean returnsEnd()
	{
		return (returnKeys & SEL_END) == SEL_END;
	}
	
	@Override
	public boolean isNull()
	{
		// Only counts as null when returning nodes themselves; any other selector keeps the filter
		// active even without criteria.
		return returnKeys == SEL_NODE && super.isNull();
	}
	
	@Override
	public <N> boolean matches(IGraph<N> graph, N key)
	{
		// Runs the composite's own match first, then each set role filter.
		if( ! super.matches( graph, key)) return false;
		if( fNode != null && ! fNode.matches( graph, key)) return false;
		if( fSuper != null && ! fSuper.matches( graph, graph.getSuper( key))) return false;
		// A missing start or end adjacent is not tested, so a node without one passes fStart or
		// fEnd.
		if( fStart != null && graph.getHyperStart( key) != null && ! fStart.matches( graph, graph.getHyperStart( key))) return false;
		if( fEnd != null && graph.getHyperEnd( key) != null && ! fEnd.matches( graph, graph.getHyperEnd( key))) return false;
		return true;
	}
	
	@Override
	public <N> List<N> apply( IGraph<N> graph, List<N> list) 
	{
		List<N> result = new ArrayList<N>();
		if( ! isNull() || ! iifNotNull())
			for( N key: list)
				if( matches( graph, key))
				{
					N ret = returnKey( graph, key);
					if( ret != null) result.add( ret);
				}
		return result;
	}
	
	private <N>N returnKey( IGraph<N> graph, N key)
	{
		switch( returnKeys)
		{
			case SEL_SUPER: return graph.getSuper( key);
			case SEL_START: return graph.getHyperStart( key);
			case SEL_END: return graph.getHyperEnd( key);
			case SEL_NODE: return key;
		}
		// Unreached for values set through the selector methods, since each sets exactly one known
		// bit.
		return null;
	}
	
}
