/*
 * Gives nodes a key, an interface and an owning cache. Every attribute read and write goes to the
 * cache under the instance's key, so the object holds no attribute data itself. Methods taking an
 * atom name first resolve it through the interface, then take the same path as the IAtom
 * overloads. Typed getters only cast the cached object. Clones are rebound to another cache and
 * key.
 */
package za.co.pelvito;

import java.sql.Timestamp;
import java.util.Map;

import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaRuntimeException;
import za.co.pelvito.util.Log;

/**
 * Basic {@link IInstance} implementation.
 */
public abstract class Instance implements IInstance, Cloneable 
{
    /**
     * Key, interface and cache are all null until set by a constructor or the setters; most
     * methods need all three.
     */
    public IKey id     = null;
    protected Interface   face = null;
    protected ICache cache  = null;

    public Instance() { }
    public Instance(IKey k, Interface c) { id = k; face  = c; }

    // IInstance =============================================================

    // equality is based on ID within the same cache, so identical objects from 
    // different caches (eg. during import/save) are not treated as equal.

    @Override
    public boolean equals(Object object) 
    {
        // hashCode below is derived from the key, so equal instances hash alike.
        return object instanceof IInstance
            && cache == ((IInstance) object).getCache()
            && this.getKey().equals(((IInstance) object).getKey());
    }    

    /**
     * An instance with no key hashes to 0.
     */
    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Test whether this instance is an instance of the interface with 
     * the given name.
     */
    @Override
    public boolean isInstanceOf(String name) {
        // The name is resolved through the master meta repository, not through this instance's
        // interface.
        return getFace().isImplementationOf(meta().getInterface(name));
    }

    /**
     * Test whether this instance is an instance of the provided interface
     */
    @Override
    public boolean isInstanceOf(Interface face) {
        return getFace().isImplementationOf(face);
    }

    /**
     * Get the master {@link IMeta} (interface repository).
     */
    @Override
    public IMeta meta() {
        // Needs the interface to be set; the meta repository is reached through it.
        return face.meta();
    }

    @Override
    public final Interface getFace() {
        return face;
    }

    @Override
    public void setFace(Interface face) {
        // The interface can be assigned only once; a second call logs an error and keeps the first
        // interface.
        if (this.face != null) {
            Log.Error(getClass().getName() + ".setFace() can only be called during initialisation.");
        } else {
            this.face  = face;
        }
    }

    /**
     * Get the {@link IKey} identifying this instance.
     */
    @Override
    public final IKey getKey() {
        return id;
    }
    
    @Override
    public void setKey(IKey id) {
        this.id = id;
    }

    @Override
    public ICache getCache() {
        return cache;
    }

    @Override
    public void setCache(ICache cache) {
        this.cache = cache;
    }

    @Override
    public IInstance clone(ICache cache) throws CloneNotSupportedException {
        // super.clone() copies the interface reference, then the clone is moved to the target
        // cache with a key obtained from that cache.
        Instance cloned = (Instance) super.clone();
        cloned.setCache(cache);
        // Runs after setCache so the new key comes from the target cache; the original keeps its
        // own key and cache.
        cloned.id  = cache.stickyKey(id);
        return cloned;
    }

    @Override
    public Object getValue(IAtom atom) {
        // Reads go straight to the cache, so two instances sharing a key and cache see the same
        // values.
        return cache.get(id, atom);
    }

    @Override
    public void setValue(IAtom atom, Object value) {
        cache.set(id, atom, value);
    }

    @Override
    public Double getDouble(IAtom atom) {
        // Each typed getter is a plain cast: a stored value of another type throws
        // ClassCastException, and a missing value returns null.
        return (Double) getValue(atom);
    }

    @Override
    public IValue getEnum(IAtom atom) {
        return (IValue) getValue(atom);
    }

    @Override
    public Timestamp getHorizon(IAtom atom) {
        return (Timestamp) getValue(atom);
    }

    @Override
    public Integer getInteger(IAtom atom) {
        return (Integer) getValue(atom);
    }

    @Override
    public IKey getKey(IAtom atom) {
        return (IKey) getValue(atom);
    }

    @Override
    public Long getLong(IAtom atom) {
        return (Long) getValue(atom);
    }

    @Override
    public String getString(IAtom atom) {
        return (String) getValue(atom);
    }

    @Override
    public Object getValue(String atom) throws RuntimeException {
        // The name is resolved through the interface before the IAtom overload is called.
        return getValue(face.atom(atom));
    }

    @Override
    public void setValue(String atom, Object value) throws RuntimeException {
        setValue(face.atom(atom), value);
    }

    @Override
    public Double getDouble(String atom) {
        return (Double) getValue(atom);
    }

    @Override
    public IValue getEnum(String atom) {
        return (IValue) getValue(atom);
    }

    @Override
    public Timestamp getHorizon(String atom) {
        return (Timestamp) getValue(atom);
    }

    @Override
    public Integer getInteger(String atom) {
        return (Integer) getValue(atom);
    }

    @Override
    public IKey getKey(String atom) {
        return (IKey) getValue(atom);
    }

    @Override
    public Long getLong(String atom) {
        return (Long) getValue(atom);
    }

    @Override
    public String getString(String atom) {
        return (String) getValue(atom);
    }

    @Override
    public <T> T getAttribute(String eav) {
        Map eavs = null;
        // Only interfaces declaring an "eav" atom have attributes; for others every lookup returns
        // null.
        if (this.face.atom("eav") != null) {
            eavs = (Map) cache.get(id, this.face.atom("eav"));
        }
        // Missing map or missing entry both give null.
        return (T) (eavs == null ? null : eavs.get(eav));
    }

    @Override
    public <T> T getAttribute(String eav, T defaultValue) {
        Object value = getAttribute(eav);
        // The default also replaces a stored null, because absence and null are not told apart.
        return (T) (value != null ? value : defaultValue);
    }

    @Override
    public void setAttribute(String eav, Object content) {
        // Writing goes through the cache's attribute setter, not through the "eav" atom read
        // above.
        cache.setAttribute(id, eav, content);
    }

    @Override
    public boolean isValid() {
        // Checks only that key and interface are set, not that the cache holds the node.
        return id != null && face != null;
    }

    @Override
    public long getBits(String atom, long mask) throws MetaRuntimeException {
        return getBits(face.atom(atom), mask);
    }

    @Override
    public long getBits(IAtom atom, long mask) throws MetaRuntimeException {
        Long value = (Long) getValue(atom);
        // Masks the stored long: stored 12 (0b1100) with mask 4 gives 4; an unset atom gives 0.
        return value == null ? 0 : value.longValue() & mask;
    }

    @Override
    public long getBits(String atom) throws MetaRuntimeException {
        return getBits(face.atom(atom));
    }
    
    @Override
    public long getBits(IAtom atom) {
        Long value = (Long) getValue(atom);
        return value == null ? 0 : value.longValue();
    }

    @Override
    public void setBits(String atom, long mask, long content) throws MetaRuntimeException {
        setBits(face.atom(atom), mask, content);
    }

    @Override
    public void setBits(IAtom atom, long mask, long content) {
        // An unset atom counts as 0 before the mask is applied.
        Long value = (Long) getValue(atom);
        if (value == null) {
            value = 0L;
        }
        // Subtracting value & mask clears exactly the masked bits, then content is ORed in as
        // given. Example: value 11 (0b1011), mask 3, content 4: 11 - 3 = 8, 8 | 4 = 12.
        value = (value - (value & mask)) | content;
        // A result of zero is stored as null, so clearing every bit leaves the atom unset.
        if (value == 0) {
            value = null;
        }
        setValue(atom, value);
    }

    @Override
    public boolean metaEquals(String atom, String mnode) throws MetaRuntimeException {
        return metaEquals(face.atom(atom), mnode);
    }
    
    @Override
    public boolean metaEquals(IAtom atom, String mnode) throws MetaRuntimeException {
        try {
            // Looks up the named meta node and compares it with the cached value; the checked
            // MetaException is rethrown as unchecked.
            return face.getMetaBase().getMetaNode(mnode).equals(cache.get(id, atom));
        } 
        catch (MetaException e) {
            throw new MetaRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getText() {
        // Text atoms are tried in declared order and the first non-null value is used; if all are
        // null, or there are none, the interface's own text is returned.
        int i = 0; Object value = null; 
        IAtom[] textAtoms = getFace().getTextAtoms();
        // first non-null text atom value wins
        while (value == null && i < textAtoms.length) {
            value = getValue(textAtoms[i++]);
        }
        return value == null ? getFace().getText() : value.toString();
    }

    // Object ================================================================

    @Override
    public String toString() {
        // Appends key and interface to the default object string.
        return super.toString() + ", id: " + id + " face: " + face;
    }
}
