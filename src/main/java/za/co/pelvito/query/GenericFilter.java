/*
 * Keeps query arguments in a map; the entry under the alias is the default argument read by
 * getArgument() and written by setArgument(p). The filter is null when every stored value is null,
 * including when the map is empty. setArgument notifies listeners only when the value really
 * changes.
 */
package za.co.pelvito.query;

import java.util.HashMap;

import za.co.pelvito.util.Utils;

/**
 * Can hold unspecific key-value-pairs, with reasonable freedom.
 */
public class GenericFilter extends AbstractFilter 
{
	HashMap<Object, Object> paramargs = new HashMap<Object, Object>();

	/**
	 * Constructor.
	 */
	public GenericFilter()
	{
	}

	@Override
	public void setAlias( Object id)
	{
		// the alias is also the key of the default argument
		if( getAlias() != null)
			paramargs.remove( getAlias());
		super.setAlias( id);
		// Any argument held under the old alias is dropped, and the new alias starts with a null
		// value.
		if( getAlias() != null)
			paramargs.put( getAlias(), null);
	}

	public Object getArgument()
	{
		return getArgument( getAlias());
	}

	@Override
	public Object getArgument( Object key)
	{
		return paramargs.get( key);
	}

	/**
	 * Set the query's parameter.
	 * 
	 * @param p
	 * @return
	 */
	public boolean setArgument( Object p)
	{
		return setArgument( getAlias(), p, false);
	}

	@Override
	public boolean setArgument( Object key, Object p, boolean silent)
	{
		Object o = paramargs.put( key, p);
		// Returns whether the value changed; setting the same value twice notifies once and then
		// returns false.
		if( ! silent && ! Utils.AreEqual( o, p)) super.fireChanged();
		return ! Utils.AreEqual( o, p);
	}

	@Override
	public Object[] getParameters()
	{
		return paramargs.keySet().toArray();
	}

	@Override
	public void setParameters(Object[] parameters)
	{
		// Keys come back with null values, so the filter is null until arguments are set.
		paramargs.clear();
		if( parameters != null)
			for( int i=0; i<parameters.length; i++)
				paramargs.put( parameters[i], null);
	}

	@Override
	public boolean isNull()
	{
		for( Object key: paramargs.keySet())
			if( paramargs.get( key) != null) 
				return false;
		return true;
	}

	/**
	 * Release all parameters.
	 */
	public void release()
	{
		// Also removes the alias entry, so getArgument() returns null and isNull() is true.
		paramargs.clear();
	}
	
}
