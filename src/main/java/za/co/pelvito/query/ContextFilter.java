/*
 * Keeps keys whose context is in the list held as the argument under the alias. A null argument
 * makes the filter null, so no key matches, and an empty list matches nothing either.
 */
package za.co.pelvito.query;

import java.util.Arrays;
import java.util.List;

import za.co.pelvito.IKey;
import za.co.pelvito.igraph.IGraph;

/**
 * Filter elements by context.
 */
public class ContextFilter extends GenericFilter 
{
	protected boolean exact = false;

	public ContextFilter( IKey.IContext... contexts)
	{
		setContexts( contexts);
	}
	
	public ContextFilter( List<IKey.IContext> list)
	{
		setContexts( list);
	}
	
	public List<IKey.IContext> getContexts()
	{
		return (List)getArgument( getAlias());
	}
	
	public final void setContexts( List<IKey.IContext> dargs)
	{
		// Not silent, so listeners are told when the list changes.
		setArgument( getAlias(), dargs, false);
	}
	
	public final void setContexts( IKey.IContext... args)
	{
		setArgument( getAlias(), Arrays.asList( args), false);
	}

	@Override
	public <N> boolean matches( IGraph<N> graph, N key)
	{
		// isNull() is checked first so getContexts() is not null here.
		return super.matches( graph, key) && ! isNull() && getContexts().contains( ((IKey)key).context());
	}
	
}
