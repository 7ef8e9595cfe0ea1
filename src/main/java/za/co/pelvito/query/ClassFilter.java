/*
 * Keeps keys whose asserted interface is in a list held as the argument under the alias. setFaces
 * builds that list, using the given interfaces themselves in exact mode and otherwise the
 * implementations of each.
 */
package za.co.pelvito.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.imeta.MetaException;

/**
 * Filter by class-hierarchy; 
 * 
 * Todo prepare cached result for multiple evaluations
 */
public class ClassFilter extends GenericFilter 
{
	protected Interface[] faces = null;
	protected boolean exact = false;

	public ClassFilter( Interface... faces)
	{
		this( false, faces);
	}
	
	public ClassFilter( boolean exact, Interface... faces)
	{
		this.exact = exact;
		setFaces( faces);
	}
	
	public List<Interface> getFaces()
	{
		return (List)getArgument( getAlias());
	}
	
	public void setFaces( List<Interface> faces)
	{
		setFaces( faces.toArray( new Interface[ faces.size()]));
	}
	
	public void setFaces( Interface... faces)
	{
		this.faces = faces;
		// With null or no faces the list stays null, so isNull() is true and matches always
		// returns false.
		List<Interface> list = null;
		
		if( faces != null && faces.length > 0)
			try
			{
				list = new ArrayList<Interface>();
				if( isExact())
					list.addAll( Arrays.asList( faces));
				else
					for( Interface iface: faces)
						for( Interface imp: iface.getImplementations())
							if( ! list.contains( imp))
								list.add( imp);
			} catch( MetaException e)
			{
				// setFaces declares no checked exception, so MetaException is wrapped.
				throw new RuntimeException( e);
			}
				
		setArgument( list);
	}

	public boolean isExact()
	{
		return exact;
	}
	
	public void setExact( boolean b)
	{
		if( exact != b)
		{
			exact = b;
			// The argument list depends on exact, so it is rebuilt from the stored faces.
			setFaces( faces);
		}
	}
	
	@Override
	public <N> boolean matches( IGraph<N> graph, N key)
	{
		// The !isNull() test comes before getFaces(), so contains is never called on a null list.
		return super.matches( graph, key) && ! isNull() && getFaces().contains( ((ICache)graph).assertedFace( (IKey)key));
	}
	
}
