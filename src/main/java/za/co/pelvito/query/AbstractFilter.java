/*
 * Holds the state shared by every filter: an active flag, a listener list, a mode bit pattern, a
 * meta node and an alias. matches on a node hands the node's cache and key to the graph form. The
 * default graph match and apply keep every element unless the filter has no argument (isNull)
 * while the not-null flag is set, in which case nothing passes. Subclasses narrow the match and
 * call fireChanged on state changes.
 */
package za.co.pelvito.query;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.INode;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.iquery.IFilter;

public abstract class AbstractFilter implements IFilter, IMetaInstance 
{
	protected ArrayList<IListener> listeners = new ArrayList<>();
	protected boolean active = true;
	protected int mode = 0;
	
	protected IMetaNode metaNode = null;
	/**
	 * Starts as the object's toString() value, the same fallback setAlias uses for a null id.
	 */
	private Object alias = toString();

	@Override
	public void setMetaNode(IMetaNode meta) 
	{
		this.metaNode = meta;
		// Takes the meta node's "name" entry as the alias, passing the current alias as the second
		// argument.
		setAlias(metaNode.get( "name", alias));
	}

	@Override
	public IMetaNode getMetaNode() 
	{
		return metaNode;
	}

	@Override
	public Object getAlias() 
	{
		return alias;
	}
	
	@Override
	public void setAlias( Object id) 
	{
		this.alias = id != null ? id : toString();
	}

	@Override
	public boolean isActive() 
	{
		return active;
	}

	@Override
	public void setActive(boolean b) 
	{
		// Parses as (!active) == b, so it is true only when b differs from active, and listeners
		// hear only real changes.
		if( ! active == b )
		{
			active = b;
			fireChanged();
		}
	}
	
	@Override
	public boolean contains( IFilter fi) 
	{
		return false;
	}

	@Override
	public void addListener( IListener cl) 
	{
		// A listener already present is not added twice, so each change reaches it once.
		if( ! listeners.contains( cl)) listeners.add( cl);
	}
	
	@Override
	public void removeListener( IListener cl) 
	{
		listeners.remove( cl);
	}
	
	/**
	 * Get the mode.
	 * 
	 * @return bit pattern
	 */
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Set the mode.
	 * 
	 * @param mode bit pattern
	 */
	public void setMode( int mode) 
	{
		this.mode = mode;
	}

	@Override
	public boolean iifNotNull()
	{
		return (mode & MODE_IIFNOTNULL) == MODE_IIFNOTNULL;
	}
	
	@Override
	public void iifNotNull( boolean b)
	{
		// Clearing subtracts the bit only when it is set: if set, subtracting it removes it; if
		// not, mode & MODE_IIFNOTNULL is 0 and mode is unchanged.
		if( b) mode |= MODE_IIFNOTNULL;
		else mode -= (mode & MODE_IIFNOTNULL);
	}

	@Override
	public final boolean matches( INode node) 
	{
		return matches( node.getCache(), node.getKey());
	}

	@Override
	public <N> boolean matches(IGraph<N> graph, N key) 
	{
		// Passes every key unless the filter is null and required to be not null, in which case no
		// key passes.
		return ! isNull() || ! iifNotNull(); 
	}
	
	@Override
	public <N> List<N> apply( IGraph<N> graph, List<N> list) 
	{
		List<N> rList = new ArrayList<N>();
		// The same check is made once before the loop, so a null, required filter returns an empty
		// list without testing elements.
		if( ! isNull() || ! iifNotNull())
			for( N n: list)
				if( matches( graph, n)) rList.add( n);
		return rList;
	}

	/**
	 * Fire changed event to IListeners.
	 */
	protected void fireChanged()
	{
		for( int i=0; i<listeners.size(); i++)
			listeners.get( i).changed( this);
	}
	
}
