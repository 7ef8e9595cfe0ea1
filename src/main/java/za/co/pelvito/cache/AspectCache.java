/*
 * Adds aspect and mixin handling on top of node caching. When getSuper gives a key, atoms the key
 * does not hold itself are read and set on that super key. This goes through the mix member that
 * the super key's interface returns for the key's own interface. Key atoms, and keys for which
 * getSuper gives null, are never redirected.
 */
package za.co.pelvito.cache;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.imeta.IMixin;
import za.co.pelvito.imeta.MetaException;

public abstract class AspectCache extends NodeCache {

    public AspectCache(IMeta meta, IBase base) {
        super(meta, base);
    }

    @Override
    public INode getAspect(IKey key, Interface cid) {
        try {
            for (IKey aspect : getAspects(key))
                if (cid.equals(iifCachedFace(aspect)))
                    return assertedNode(aspect);
            return null;

        } catch (CacheOutOfSync e) {
            return null;
        }
    }

    @Override
    public Object assertedAtom(IKey key, IAtom atom)
            throws CacheOutOfSync, CacheException {

        Object result = super.assertedAtom(key, atom);

        // Only a null from the key's own lookup falls through to the mix atom on the super key.
        // The call recurses, so a chain of super keys is followed until one gives a value or no
        // mix atom is left.
        if (result == null) try {

            IAtom mixAtom = getMixAtom(key, atom);
            if (mixAtom != null)
                result = assertedAtom(getSuper(key), mixAtom);

        } catch (MetaException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public Object set(IKey key, IAtom atom, Object set) {
        try {
            // A key that has its own aspect member is set directly. Otherwise the value goes to
            // the super key under the mix atom, or nothing is set and null is returned.
            if (getAspectAtom(key, atom) != null)
                return super.set(key, atom, set);

            if (getMixAtom(key, atom) == null)
                return null;

            return set(getSuper(key), getMixAtom(key, atom), set);

        } catch (Exception e) {
            throw new CacheException("Cannot set() atom(" + atom.getMetaKey() + ") for key(" + key + ")", e);
        }
    }

    @Override
    public Object assertedAttribute(IKey key, String attribute) throws CacheOutOfSync {
        return super.assertedAttribute(key, attribute);
    }

    @Override
    public Object setAttribute(IKey key, String attribute, Object set) {
        return super.setAttribute(key, attribute, set);
    }

    public IAtom getAspectAtom(IKey key, IAtom atom)
            throws MetaException, CacheOutOfSync, CacheException {

        IAtom result = atom;

        if (atom instanceof KeyAtom || getSuper(key) == null)
            return atom;

        IMixin mixin = getMixin(key);

        if (mixin == null) return null;

        // Null when the mixin has no aspect member for this atom, which makes set fall back to the
        // mix atom.
        result = (IAtom) mixin.getAspectMember(atom);

        return result;
    }

    public IAtom getMixAtom(IKey key, IAtom atom)
            throws MetaException, CacheOutOfSync, CacheException {

        IAtom result = null;

        if (atom instanceof KeyAtom || getSuper(key) == null)
            return result;

        IMixin mixin = getMixin(key);

        if (mixin == null) return null;

        result = (IAtom) mixin.getMixMember(atom);

        return result;
    }

    private IMixin getMixin(IKey key)
            throws MetaException, CacheOutOfSync, CacheException {
        IMixin mixin = null;

        IKey sup = getSuper(key);
        if (sup != null)
            mixin = assertedFace(sup).getMixin(assertedFace(key));

        return mixin;
    }
}
