package za.co.pelvito.query;

import java.sql.Timestamp;

import za.co.pelvito.IMeta;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.Atoms;
import za.co.pelvito.iquery.IFilter;

/**
 * A ClassFilter combined by AND with an OR of AtomFilters, which all receive the searched text,
 * and with a HorizonFilter once a time horizon is searched.
 */
public class Googler extends And 
{
	Or orfi;
	ClassFilter cifi;
	HorizonFilter hofi;
	
	/**
	 * Constructor.
	 * 
	 * @param imeta
	 * @param faceName
	 * @param atomNames
	 */
	public Googler( IMeta imeta, String faceName, String... atomNames)
	{
		super();
		
		Interface iface = imeta.getInterface( faceName);

		// Start with Class-Filter
		cifi = new ClassFilter( iface);
		// The class filter rejects all when empty, so a search without a face finds nothing.
		cifi.iifNotNull( true);
		orfi = new Or();

		// Add Attribute Filters 
		for( String aname: atomNames)
		{
			IFilter afi = new AtomFilter( iface.getAtom(aname));
			orfi.add( afi);
			// Each atom filter matches nothing until text is set.
			afi.iifNotNull( true);
		}
		
		set( cifi, orfi);
		hofi = new HorizonFilter( imeta.getInterface( Atoms.C_HORIZON));
	}

	/**
	 * Forwards an argument set for this filter's alias to all atom sub-filters.
	 */
	@Override
	public boolean setArgument( Object key, Object p, boolean silent) 
	{
		// Only the alias key is forwarded; other keys are ignored, yet true is always returned.
		if( getAlias().equals( key))
			for( IFilter sfi: orfi.getFilters())
				((AtomFilter)sfi).setArgument( sfi.getAlias(), (String) p, false);
		
		return true;
	}
	
	/**
	 * Set the text to be searched.
	 * 
	 * @param text
	 */
	public void searchText( String text)
	{
		setArgument( getAlias(), text, false);
	}

	/**
	 * Set the time horizon to be searched.
	 * 
	 * @param min
	 * @param max
	 */
	public void searchHorizon( Timestamp min, Timestamp max)
	{
		// The horizon joins the AND only once one is searched, so plain text searches stay as they were.
		add( hofi);
		hofi.setMinMax( min, max);
		
	}
	
}
