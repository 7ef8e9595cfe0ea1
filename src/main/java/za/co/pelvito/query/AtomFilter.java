package za.co.pelvito.query;

import java.util.Map;
import java.util.Set;

import za.co.pelvito.IAtom;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.Interface;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.iquery.EOperator;

/**
 * Filter elements by node's atom-values, either of a given atom or of any atom of a given type.
 */
public class AtomFilter extends GenericFilter
{
	IAtom atom = null;
	Interface atomclass = null;
	boolean not = false;
	protected EOperator op = EOperator.EQ;

	/**
	 * Constructor without type.
	 * 
	 * @param atom
	 */
	public AtomFilter( IAtom atom)
	{
		setAtom( atom);
	}

	/**
	 * Constructor without type.
	 * 
	 * @param atom
	 * @param op
	 */
	public AtomFilter( IAtom atom, EOperator op)
	{
		setAtom( atom);
		setOperator( op);
	}

	/**
	 * Constructor without type.
	 * 
	 * @param atom
	 * @param arg
	 */
	public AtomFilter(IAtom atom, Object arg)
	{
		setAtom( atom);
		setArgument( arg);
	}
	
	/**
	 * Constructor without type.
	 * 
	 * @param atom
	 * @param op
	 * @param arg
	 */
	public AtomFilter(IAtom atom, EOperator op, Object arg)
	{
		setAtom( atom);
		setOperator( op);
		setArgument( arg);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param atomclass 
	 */
	public AtomFilter( Interface atomclass)
	{
		setAtomType( atomclass);
	}

	public Interface getAtomType()
	{
		// The atom's own type wins over atomclass; setAtom and setAtomType keep only one of the
		// two set.
		return getAtom() != null ? getAtom().getType() : atomclass;
	}

	public final AtomFilter setAtomType( Interface atomclass)
	{
		this.atomclass = atomclass;
		atom = null;
		return this;
	}
	
	/**
	 * Get the current atom.
	 * 
	 * @return
	 */
	public IAtom getAtom()
	{
		return atom;
	}
	
	/**
	 * Set the IAtom argument.
	 * 
	 * @param atom
	 * @return
	 */
	private AtomFilter setAtom( IAtom atom)
	{
		this.atom = atom;
		atomclass = null;
		return this;
	}
	
	public IMetaNode getMetaData()
	{
		return getAtom() != null ? getAtom() : getAtomType();
	}
	
	/**
	 * Convenience getting of regex argument.
	 * 
	 * @return
	 */
	public boolean isRegEx()
	{
		if( getAtom() != null)
			return String.class.isAssignableFrom( getAtom().getValueClass());
		else return (Boolean)getAtomType().get( "regex");
	}

	/**
	 * Get the unary relation argument for match as EOperator.
	 * 
	 * @return
	 */
	public EOperator getOperator()
	{
		return op;
	}

	/**
	 * Set unary relation argument EOperator.
	 * 
	 * @param op
	 * @return
	 */
	public final AtomFilter setOperator( EOperator op)
	{
		if( ! this.op.equals( op))
		{
			this.op = op;
		}
		return this;
	}

	public boolean isNot()
	{
		return not;
	}
	
	/**
	 * Set the boolean negate.
	 * 
	 * @param not
	 * @return
	 */
	public AtomFilter setNot( boolean not)
	{
		if( this.not != not)
		{
			this.not = not;
			fireChanged();
		}
		return this;
	}

	@Override
	public <N> boolean matches( IGraph<N> graph, N key)
	{
		if( super.matches( graph, key))
		{
			if( getAtom() != null) 
				return matchAtom( graph, key);
			else return matchType( graph, key);
		}
		else return isNot();
	}
	
	/**
	 * Get the match result when IAtom is set.
	 * 
	 * @param graph
	 * @param key
	 * @return
	 */
	protected <N> boolean matchAtom( IGraph<N> graph, N key)
	{
		Object query = getArgument();
		return compare( ((ICache)graph).get( (IKey)key, getAtom()), query);
	}
	
	/**
	 * Get the match result when IInterface is set.
	 * 
	 * @param graph
	 * @param key
	 * @return
	 */
	protected <N> boolean matchType( IGraph<N> graph, N key)
	{
		Object query = getArgument();
		Map atomMap = ((ICache)graph).getAtoms( (IKey)key);
		
		// Only the first atom of the given type is compared; when none exists the key matches only
		// under negation.
		for( IAtom a: (Set<IAtom>) atomMap.keySet())
			if( a.getType().equals( atomclass))
				return compare( atomMap.get( a), query);
				
		return isNot();
	}
	
	private boolean compare( Object value, Object query)
	{
		// Identity catches two nulls as equal; then equals, then regex match for two strings, all
		// under any operator.
		if( value == query) return ! isNot(); // equals & NULL-checks
		else if( value != null && value.equals( query)) return ! isNot();
		else if( value instanceof String && query instanceof String && ((String) value).matches( (String) query))
			return ! isNot();

		// -2 stays when the value is not Long, Integer or Double or the query is not a Number, so
		// no ordering operator matches unless negated.
		int compi = -2;

		if( value instanceof Long && query instanceof Number)
			compi = ((Long)value).compareTo( ((Number) query).longValue());
		if( value instanceof Integer && query instanceof Number)
			compi = ((Integer)value).compareTo( ((Number) query).intValue());
		if( value instanceof Double && query instanceof Number)
			compi = Double.compare( (Double) value, ((Number) query).doubleValue());

		if( getOperator() == EOperator.LT)
			return isNot() != (compi == -1);
		else if( getOperator() == EOperator.LE)
			return isNot() != (compi == -1 || compi == 0);
		else if( getOperator() == EOperator.GE)
			return isNot() != (compi == 0 || compi == 1);
		else if( getOperator() == EOperator.GT)
			return isNot() != (compi == 1);
		// Reached for EQ after the equality checks failed, or for other operators.
		return isNot();
	}
	
}
