/*
 * Caches atom values per key in a concurrent map from each key to a map keyed by each atom's
 * storage atom, loading missing entries from the base's variant queries on demand. A stored null
 * is kept as the NULL marker, so an assigned null can be told apart from a value never loaded. The
 * asserted readers reload on a miss and throw CacheOutOfSync when the store has nothing; the get
 * style readers log that and return null. Writes through set record an update delta for
 * subclasses, and the attribute methods read and rewrite a map held in an eav tagged atom.
 */
package za.co.pelvito.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import za.co.pelvito.IAtom;
import za.co.pelvito.IBase;
import za.co.pelvito.ICache;
import za.co.pelvito.IKey;
import za.co.pelvito.IMeta;
import za.co.pelvito.INode;
import za.co.pelvito.Interface;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.base.ICube;
import za.co.pelvito.base.Variant;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.Log;
import za.co.pelvito.util.WeakList;

public abstract class AtomCache implements ICache {

    /**
     * Stands in for an assigned null, because a map lookup that returns null means the atom was
     * never cached. Readers turn it back into null.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "ASSIGNED NULL";
        }
    };

    protected IMeta meta;
    protected IBase base;
    protected Collector collector;
    protected WeakList<IListener> listeners = new WeakList();

    public AtomCache(IMeta meta, IBase base) {
        this.meta = meta;
        this.base = base;
    }

    /**
     * Every put goes through weakKey, which calls the collector, so useCollector must have run
     * before anything is cached. get and remove cast their argument to IKey, so passing anything
     * else throws ClassCastException.
     */
    protected final ConcurrentHashMap<IKey, Map<IAtom, Object>> cube =
            new ConcurrentHashMap<IKey, Map<IAtom, Object>>() {
                @Override
                public Map<IAtom, Object> get(Object key) {
                    return super.get((IKey) key);
                }
                @Override
                public Map<IAtom, Object> put(IKey key, Map<IAtom, Object> atoms) {
                    return super.put(weakKey(key), atoms);
                }
                @Override
                public Map<IAtom, Object> remove(Object key) {
                    return super.remove((IKey) key);
                }
            };

    public Collector collector()  {
        return collector;
    }

    public final void useCollector() {
        collector = new Collector(cube);
    }

    @Override
    public IKey stickyKey(IKey key) {
        return collector().stickyKey(key);
    }

    public IKey weakKey(IKey key) {
        return collector().weakKey(key);
    }

    public void removeKey(IKey key) {
        cube.remove(key);
    }

    @Override
    public IBase base() {
        return base;
    }

    @Override
    public IMeta meta() {
        return meta;
    }

    public Map<IKey, Map<IAtom, Object>> getCube() {
        return cube;
    }

    @Override
    public void cache(ICube cube)  {
        // An unopened cube is skipped. An opened one is always closed, even when caching a row
        // fails.
        if(!cube.open()) return;

        Variant variant;

        try {
            while((variant = cube.next()) != null)
                cache(variant);

        } catch (Exception e) {
            throw new CacheException("Unable to cache the iCube: " + cube, e);
        } finally {
            cube.close();
        }
    }


    @Override
    public void cache(IKey key, Map<IAtom, Object> atoms) {
        // Each value passes through its atom's immutable conversion, and null becomes NULL. The
        // new map replaces the key's old entry as a whole, apart from the XIDS and ASIDS values.
        Map<IAtom, Object> atomMap = new HashMap<>();
        Object value;

        for(IAtom a : atoms.keySet()) {
            value = atoms.get(a);
            atomMap.put(a.storage(), value == null ? NULL : a.immutable(value));
        }

        _cache(key, atomMap);
    }

    /**
     * Replaces the entry with one that holds only the interface, plus the XIDS and ASIDS values
     * carried over.
     */
    public final void cache(IKey key, Interface cid) {
        Map<IAtom, Object> atoms = new HashMap<>();
        atoms.put(CIDAtom.CID, cid);
        _cache(key, atoms);
    }

    private Map<IAtom, Object> cache(Variant variant) {
        Map<IAtom, Object> atoms = new HashMap<>();
        Object value;

        // Only slots from Variant.ATTR_OFFSET onward are cached as atoms.
        for(int i = Variant.ATTR_OFFSET; i < variant.values().length; i++) {
            value = variant.values()[i];
            atoms.put(variant.atoms()[i].storage(), value == null ? NULL : variant.atoms()[i].immutable(value));
        }
        return _cache(variant.key(), atoms);
    }

    /**
     * An XIDS or ASIDS value missing from atoms falls back to NULL when there is no old entry or
     * the old entry lacks it. A NULL the caller supplied counts as present and is kept.
     */
    private Map<IAtom, Object> _cache(IKey key, Map<IAtom, Object> atoms) {
        Map<IAtom, Object> map = cube.get(key);

        Object o;

        // the XIDS and ASIDS atoms are carried over from the previously cached entry when not supplied

        if(atoms.get(KeyAtom.XIDS) == null)
            atoms.put(KeyAtom.XIDS, (o = (map != null ? map.get(KeyAtom.XIDS) : null)) == null ? NULL : o);

        if(atoms.get(KeyAtom.ASIDS) == null)
            atoms.put(KeyAtom.ASIDS, (o = (map != null ? map.get(KeyAtom.ASIDS) : null)) == null ? NULL : o);

        cube.put(key, atoms);
        return atoms;
    }


    @Override
    public Interface assertedFace(IKey key) throws CacheOutOfSync, CacheException {
        try {
            return (Interface) assertedAtom(key, CIDAtom.CID);
        } catch (CacheOutOfSync e) {
            throw new CacheOutOfSync("Unable to obtain interface for key: " + key +
                    " - probably not persisted!", e);
        }
    }

    @Override
    public Interface iifCachedFace(IKey key) {
        return (Interface) iifCachedAtom(key, CIDAtom.CID);
    }



    @Override
    public Object get(IKey key, IAtom atom) {
        Object result = null;

        try {
            result = assertedAtom(key, atom);

        } catch (CacheOutOfSync e) {
            Log.Warning(e);
        }
        return result;
    }

    @Override
    public Object assertedAtom(IKey key, IAtom atom) throws CacheOutOfSync {
        Map<IAtom, Object> atoms = cube.get(key);
        Object result = null;

        // A missing entry or missing atom triggers a reload, which replaces the whole entry. A
        // NULL marker counts as present and does not trigger a reload.
        if(atoms == null || (result = atoms.get(atom.storage())) == null) {
            atoms = assertedStore(key);
            result = atoms.get(atom.storage());
        }

        // Still missing after the reload. The message lists every atom id and value in the
        // reloaded entry.
        if(result == null) {
            String info = "Unable to obtain the value for atom: " + atom.getMetaKey() +
                    ", key: " + key + " - the atom is probably not defined for the class.";

            if(atoms != null) {
                for(IAtom a : atoms.keySet())
                    info += "\n" + "  Atom: " + (a != null ? a.id() : "null") + " : " + atoms.get(a);
            }

            throw new CacheOutOfSync(info);
        }

        return result == NULL ? null : result;
    }

    @Override
    public Object iifCachedAtom(IKey key, IAtom atom) {
        // Never loads from the store: an uncached key or atom gives null, and so does an assigned
        // null.
        Map<IAtom, Object> atoms = cube.get(key);
        if(atoms != null) {
            Object atom_ = atoms.get(atom.storage());
            return atom_ == NULL ? null : atom_;
        }
        return null;
    }



    @Override
    public Map<IAtom, Object> getAtoms(IKey key) {
        Map<IAtom, Object> result = null;
        try {
            result = assertedAtoms(key);
        } catch (CacheOutOfSync e) {
            Log.Warning(e);
        }
        return result;
    }

    @Override
    public Map<IAtom, Object> assertedAtoms(IKey key)
            throws CacheOutOfSync, CacheException {

        Map<IAtom, Object> atoms;

        // An existing entry is returned as it is, even if it holds only some atoms, as it does
        // after clearAtoms.
        atoms = cube.get(key);
        if(atoms == null)
            atoms = assertedStore(key);

        return atoms;
    }

    /**
     * True only when the key has an entry with a cached interface and that entry holds a storage
     * key for every atom of the interface. A MetaException from the interface becomes a
     * CacheException.
     */
    public boolean atomsCached(IKey key) {
        Map<IAtom, Object> atoms = cube.get(key);
        if(atoms != null) {
            try {
                Interface cid = iifCachedFace(key);

                if(cid != null) {
                    for(IAtom a : cid.getAtoms())
                        if(!atoms.containsKey(a.storage()))
                            return false;
                    return true;
                }
                return false;
            } catch (MetaException e) {
                throw new CacheException("Unable to determine if all atoms for key: " + key +
                        " have been cached!", e);
            }
        }

        return false;
    }

    protected Map<IAtom, Object> assertedStore(IKey key) throws CacheOutOfSync, CacheException {
        try {
            // Only the first row of the variant cube is cached. With zero rows, CacheOutOfSync is
            // thrown outside the try, so it is not wrapped.
            ICube c = base().getVariant(key).get();
            if(c.yN() > 0)
                return cache(c.next());

        } catch (Exception e) {
            throw new CacheException("Unable to cache atoms for key: "  + key, e);
        }

        throw new CacheOutOfSync("Unable to cache atoms for key: " + key +
                " - probably not persisted!");
    }

    @Override
    public void assertedStore(IKey... keys)
            throws CacheOutOfSync, CacheException {

        try {
            ArrayList<IKey> list = new ArrayList<>();

            // Keys that are already fully cached are left out, so a single batched variant query
            // loads only the rest. That query still runs when no key is left.
            for(IKey key : keys)
                if(!atomsCached(key))
                    list.add(key);

            cache(base().getVariants(list.toArray(new IKey[list.size()])).get());

            // Every key is checked again afterwards, so one key the store did not return fails the
            // whole call. That CacheOutOfSync is caught below and reaches the caller as a
            // CacheException.
            for(IKey key : keys)
                if(!atomsCached(key))
                    throw new CacheOutOfSync("Unable to cache atoms for key: " + key
                            + ", from keys: " + Arrays.toString(keys) +
                            " - probably not persisted!");
        } catch (Exception e) {
            throw new CacheException("Unable to cache atoms for keys: " +
                    Arrays.toString(keys), e);
        }

    }


    @Override
    public Object set(IKey key, IAtom a, Object value) {
        if(isReadOnly())
            throw new CacheException(
                    "Cannot set atom values. The session is not editable!",
                    null
            );
        try {

            // Reading first gives the old value for the delta and loads the entry if needed, so
            // the put below has a map to write into. If the entry cannot be loaded, the put fails
            // and is reported as a CacheException.
            Object result = get(key, a);
            cube.get(key).put(a.storage(), value == null ? NULL : a.immutable(value));

            // Holds the key, the atom, the old value and the new value as passed in, not its
            // immutable form.
            Delta.Update delta = new Delta.Update(key, a, result, value);
            onSetAtom(delta);

            return result;

        } catch (Exception e) { throw new CacheException("Cannot set() atom("
                + a.getMetaKey() + ") for key(" + key + ")", e); }
    }

    protected void onSetAtom(Delta.Update delta) {
        // override in subclasses
    }

    @Override
    public Object sync(IKey key, IAtom a, Object value) {
        try {
            Object result = get(key, a);
            cube.get(key).put(a.storage(), value == null ? NULL : value);
            return result;

        } catch (Exception e) { throw new CacheException("Cannot sync() atom("
                + a.getMetaKey() + ") for key(" + key + ")", e); }
    }


    private static String[] eavTags = new String[] { "eav" };

    /**
     * Returns the first atom in the key's entry that is tagged eav, or null if there is none. With
     * several such atoms, which one wins depends on the entry map's iteration order.
     */
    private IAtom getEAVAtom(IKey key) throws CacheOutOfSync {
        for(IAtom a : assertedAtoms(key).keySet())
            if(a.intersectTags(eavTags))
                return a;

        return null;
    }

    /**
     * Copies into a new instance of the source map's own class, so that class needs an accessible
     * no-argument constructor; null gives an empty HashMap. setAttribute edits this copy, so the
     * map it read is left unchanged.
     */
    private Map<?, ?> cloneMap(Map<?, ?> source) {
        if(source == null) return new HashMap<>();

        try {
            Map<?, ?> result = (Map<?, ?>)source.getClass().newInstance();
            ((Map) result).putAll(source);
            return result;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object assertedAttribute(IKey key, String attribute) throws CacheOutOfSync, CacheException {
        return assertedAttribute(key, null, attribute);
    }

    @Override
    public Object assertedAttribute(IKey key, IAtom atom, String attribute)
            throws CacheOutOfSync, CacheException {

        if(atom == null) atom = getEAVAtom(key);

        Map<?, ?> attrs = assertedAttributes(key, atom);
        if(attrs != null)
            return attrs.get(attribute);

        return null;
    }


    @Override
    public Map<?, ?> assertedAttributes(IKey key, IAtom attributeAtom)
            throws CacheOutOfSync, CacheException {

        // The stored value is turned back into its mutable form by the atom before it is read as a
        // map.
        return (Map<?, ?>) attributeAtom.mutable(assertedAtom(key, attributeAtom));
    }

    @Override
    public Object getAttribute(IKey key, String attribute) {
        return getAttribute(key, null, attribute);
    }

    @Override
    public Object getAttribute(IKey key, IAtom atom, String attribute) {
        try {
            return assertedAttribute(key, atom, attribute);
        } catch (CacheOutOfSync e) {
            Log.Warning(e);
            return null;
        }
    }

    @Override
    public Map<?, ?> getAttributes(IKey key) {
        return getAttributes(key, null);
    }

    @Override
    public Map<?, ?> getAttributes(IKey key, IAtom atom) {
        try {
            return assertedAttributes(key, atom);
        } catch (CacheOutOfSync e) {
            Log.Warning(e);
            return null;
        }
    }

    @Override
    public Object setAttribute(IKey key, String attribute, Object value) {
        return setAttribute(key, null, attribute, value);
    }

    @Override
    public Object setAttribute(IKey key, IAtom atom, String attribute, Object value) {
        if(atom == null) {
            try {
                atom = getEAVAtom(key);
            } catch (Exception e) {
                throw new CacheException(e);
            }
        }
        // Writes one attribute into a copy and stores the whole map back through set, so the
        // change passes the read-only check and raises a delta. For example, {a=1} with
        // setAttribute(key, "a", 2) stores {a=2} and returns 1.
        Map<?, ?> attributes = cloneMap(getAttributes(key, atom));
        Object old = ((Map<Object, Object>) attributes).put(attribute, value);
        setAttributes(key, atom, attributes);
        return old;
    }

    @Override
    public Object setAttributes(IKey key, Map<?, ?> attributes) {
        return setAttributes(key, null, attributes);
    }

    @Override
    public Map<?, ?> setAttributes(IKey key, IAtom atom, Map<?, ?> attributes) {
        if(atom == null) {
            try {
                atom = getEAVAtom(key);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return (Map<?, ?>) set(key, atom, attributes);
    }

    @Override
    public void clearAtoms() {
        Interface cid;
        // Loops over a snapshot of the keys. Each entry is removed before its interface is cached
        // back, so _cache finds no old entry and XIDS and ASIDS are reset to NULL rather than
        // kept.
        for(IKey key : new ArrayList<IKey>(cube.keySet())) {
            cid = iifCachedFace(key);
            cube.remove(key);
            cache(key, cid);
        }
    }

    @Override
    public void clear() {
        cube.clear();
        if (collector != null) collector.clear();
    }

    public void fireCreated(IKey key) {
        for(IListener g : listeners) g.created(key);
    }

    protected void fireUpdated(IKey key) {
        for(IListener g : listeners) g.updated(key);
    }

    protected void fireDeleted(IKey key, INode node) {
        for(IListener g : listeners) g.deleted(key, node);
    }

    protected void fireDeleted(IKey key) {
    }


    @Override
    public Object coalesce(Object o1, Object o2) {
        return o1 == null ? o2 : o1;
    }
    @Override
    public Integer integer(Object o) {
        // A value that is not a whole number throws NumberFormatException: "12" gives 12, but
        // "1.5" throws.
        return o instanceof Integer ? ((Integer)o) : (o == null ? null : Integer.valueOf(o.toString()));
    }

    @Override
    public String string(Object o) {
        return o == null ? null : o.toString();
    }

    @Override public String toString(IKey key) {
        Map<IAtom, Object> atoms = cube.get(key);
        String result = "AtomCache ID: " + key + ", CID: ";

        if(atoms != null) {
            Interface cid = iifCachedFace(key);
            result += iifCachedFace(key) + " (" + cid.getMetaKey() + ")";
            IAtom atom;
            for(Object o : atoms.keySet()) {
                if(o instanceof CIDAtom) continue;

                // Each storage atom is shown under the interface's equivalent atom when there is
                // one, and under itself otherwise.
                try
                { atom = cid.getEquivalent((IAtom)o); }
                catch (MetaException e)
                { atom = (IAtom) o; }

                if(atom == null) atom = (IAtom) o;

                result += ", " + atom.getMetaKey() + ": " + valueToString(atoms.get(o));
            }

        } else
            result += "null";

        return result;
    }

    /**
     * Formats arrays, maps and other iterables recursively in brackets and drops the trailing
     * separator. {1, 2} gives "[1, 2]", and an empty one gives "[]" because the length check fails
     * at 1.
     */
    public String valueToString(Object o) {
        if(o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String s = "[";
            for(int i = 0; i < a.length; i++)
                s += valueToString(a[i]) + ", ";
            if(s.length() > 1)
                s = s.substring(0, s.length() - 2);
            return s + "]";

        } else if(o instanceof Map) {
            String s = "[";
            Iterator<?> i = ((Map<?, ?>) o).keySet().iterator();

            while(i.hasNext()) {
                Object k = i.next();
                s += k + "=" + valueToString(((Map<?, ?>) o).get(k)) + ", ";
            }

            if(s.length() > 1)
                s = s.substring(0, s.length() - 2);
            return s + "]";

        } else if(o instanceof Iterable) {
            String s = "[";
            for(Object o2 : (Iterable<?>) o)
                s += valueToString(o2) + ", ";
            if(s.length() > 1)
                s = s.substring(0, s.length() - 2);
            return s + "]";

        } else
            return o + "";
    }



    public void Stdout() {

        System.out.println("Cached keys: " + cube.keySet().size());
        Set<IKey> keys = cube.keySet();

        // Counts cached keys per cached interface; keys without an interface are counted under a
        // null key.
        HashMap<Interface, Long> cidCount = new HashMap<>();
        for(IKey key : keys) {
            if(!cidCount.containsKey(iifCachedFace(key)))
                cidCount.put(iifCachedFace(key), new Long(1));
            else
                cidCount.put(iifCachedFace(key), cidCount.get(iifCachedFace(key)) + 1);
        }

        Set<Interface> cids = cidCount.keySet();
        for(Interface c : cids) {
            System.out.println(c.getText() + " : " + cidCount.get(c));
        }
    }

}
