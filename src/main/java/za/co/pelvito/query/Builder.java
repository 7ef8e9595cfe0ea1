package za.co.pelvito.query;

import za.co.pelvito.IKey;
import za.co.pelvito.ISession;
import za.co.pelvito.Interface;

/**
 * Builder of Filter's, according Meta from ISession's Meta.
 */
public class Builder 
{
	ISession isession;
	
	public Builder( ISession session) 
	{
		this.isession = session;
	}
	
	/**
	 * Create an AtomFilter by atom-name.
	 * 
	 * @param aname
	 * @param arg
	 * @return
	 */
	public AtomFilter atoms( String aname, Object arg)
	{
		// Argument stays unset when arg is null, leaving the filter null.
		AtomFilter afi = new AtomFilter( isession.meta().getAtom( aname));
		if( arg != null) afi.setArgument( arg);
		return afi;
	}

	/**
	 * Create an AtomFilter by attribute.
	 * 
	 * @param iface
	 * @param aname
	 * @param arg
	 * @return
	 */
	public AtomFilter atoms( String iface, String aname, Object arg)
	{
		// Looks the atom up on the named interface rather than globally, so names need only be
		// unique per interface.
		AtomFilter afi = new AtomFilter( isession.meta().getInterface( iface).atom( aname));
		if( arg != null) afi.setArgument( arg);
		return afi;
	}

	/**
	 * Create an ClassFilter by interface-names.
	 * 
	 * @param faces
	 * @return
	 */
	public ClassFilter classes( String... faces)
	{
		ClassFilter cfi = new ClassFilter();
		// Null names give a ClassFilter with no faces, which stays null.
		if( faces != null)
		{
			Interface[] i = new Interface[ faces.length];
			for( int j=0; j<faces.length; j++) i[j] = isession.meta().getInterface( faces[j]);
			cfi.setFaces( i);
		}
		return cfi;
	}
	
	/**
	 * Create an AtomFilter by atom-name and value-name.
	 * 
	 * @param aname
	 * @param vname
	 * @return
	 */
	public AtomFilter enums( String aname, String vname)
	{
		AtomFilter afi = new AtomFilter( isession.meta().getAtom( aname));
		// The value name is resolved through the session into the stored value.
		if( vname != null) afi.setArgument( isession.value( vname));
		return afi;
	}

	/**
	 * Create a KeyFilter by specified IKeys 
	 * 
	 * @param keys
	 * @return
	 */
	public KeyFilter keys( IKey... keys)
	{
		return new KeyFilter(keys);
	}
	
}
