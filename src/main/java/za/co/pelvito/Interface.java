/*
 * Declares the meta node that describes a type of node. It resolves other interfaces and atoms by
 * path, and creates instances bound to a cache and a context key. It reports implementations,
 * atoms, contexts and the text atoms used for display. Instance.getText reads getTextAtoms in
 * order and falls back to getText().
 */
package za.co.pelvito;

import javax.swing.Icon;

import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaRuntimeException;

public interface Interface extends IMetaNode 
{
    public IMeta meta();

    /**
     * @deprecated use {@link #forName(String)} instead.
     */
    @Deprecated
    public Interface getInterface(String path) throws MetaException;

    public Interface forName(String path) throws MetaException;
    
    public Class getInstanceClass() throws MetaException;
    
    /**
     * Creates a node bound to the given cache and context key, and may throw any exception.
     */
    public INode newInstance(ICache cache, IKey context) throws Exception;
    /**
     * These two methods test the implementation relation from opposite sides;
     * Instance.isInstanceOf relies on isImplementationOf.
     */
    public boolean isImplementationOf(Interface supa);
    public boolean isAssignableFrom(Interface sub);
    public Interface[] getImplementations() throws MetaException;
    public IAtom[] getAtoms() throws MetaException;

    /**
     * @deprecated use {@link #atom(String)} instead.
     */
    @Deprecated
    public IAtom getAtom(String path) throws MetaRuntimeException;
    
    /**
     * Unlike the MetaException-throwing lookups, atom and context lookups throw unchecked
     * exceptions.
     */
    public IAtom atom(String path) throws MetaRuntimeException;
    public IAtom[] getTextAtoms();
    public IAtom getEquivalent(IAtom atom) throws MetaException;
    public IContext[] getContexts() throws MetaException;
    public IContext getContext(String path) throws MetaRuntimeException;
    public String getText();
    public Icon getIcon();
}
