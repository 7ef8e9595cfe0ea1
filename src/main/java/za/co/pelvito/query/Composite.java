package za.co.pelvito.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.pelvito.iquery.IFilter;

/**
 * Base of filters composed of sub-filters.
 */
public abstract class Composite extends AbstractFilter  
{
	List<IFilter> filters = new ArrayList<IFilter>();
	
	/**
	 * Constructor.
	 */
	public Composite()
	{
	}
	
	/**
	 * Constructor
	 * 
	 * @param sfi
	 */
	public Composite( IFilter... sfi)
	{
		set( sfi);
	}
	
	public List<IFilter> getFilters()
	{
		return filters;
	}
		
	/**
	 * Add sub-filter to this.
	 * 
	 * @param sfi
	 * @return
	 */
	public <T extends Composite>T add( IFilter sfi)
	{
		// Duplicates are ignored, so a sub-filter is held at most once.
		if( ! filters.contains( sfi))
			filters.add( sfi);
		return (T) this;
	}
	
	/**
	 * Set sub-filters in this.
	 * 
	 * @param sfi
	 */
	public final void set( IFilter... sfi)
	{
		filters.clear();
		// Unlike add, set keeps duplicates from the array.
		if( sfi != null) filters.addAll( Arrays.asList( sfi));
	}

	/**
	 * Remove sub-filter from this.
	 * 
	 * @param sfi
	 */
	public void remove( IFilter sfi)
	{
		filters.remove( sfi);
	}
	
	@Override
	public boolean contains( IFilter fi) 
	{
		// Searches recursively through nested sub-filters.
		if( filters.contains( fi)) return true;
		for( IFilter sfi: filters)
			if( sfi.contains( fi))
				return true;
		return false;
	}
	
	@Override
	public boolean isNull()
	{
		for( IFilter sfi: filters)
			if( ! sfi.isNull())
				return false;
		// No sub-filters means null.
		return true;
	}

	@Override
	public boolean iifNotNull()
	{
		for( IFilter sfi: filters)
			if( ! sfi.iifNotNull())
				return false;
		return true;
	}
	
	/**
	 * Set the iifNotNull for all subfilters.
	 * 
	 * @param b
	 */
	@Override
	public void iifNotNull( boolean b)
	{
		for( IFilter sfi: filters)
			 sfi.iifNotNull( b);
	}
	
	@Override
	public void addListener( IListener cl)
	{
		// Listeners go to sub-filters, not this filter's own list, so fireChanged here reaches
		// none of them.
		for( IFilter sfi: filters)
			sfi.addListener( cl);
	}
	
	@Override
	public void removeListener( IListener cl)
	{
		for( IFilter sfi: filters)
			sfi.removeListener( cl);
	}
	
	public void setClause( String clause) 
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object[] getParameters()
	{
		return new Object[0];
	}

	@Override
	public void setParameters( Object[] a)
	{
		// TODO may concatenate all sub-params !
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object getArgument( Object s) 
	{
		return null;
	}

	@Override
	public boolean setArgument( Object key, Object p, boolean silent) 
	{
		// TODO may concatenate all sub-args as set with specified key !
		throw new UnsupportedOperationException();
	}
	
}
