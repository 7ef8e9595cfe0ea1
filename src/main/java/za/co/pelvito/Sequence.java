package za.co.pelvito;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Monotonic key counter, shared per name. After a wrap, the named object is checked for collisions
 * when it is a Map or a List.
 */
public class Sequence {

    private static final HashMap<Object, Sequence> Sequences = new HashMap<Object, Sequence>();

    // A map or list changes its hash as entries come and go, so it is held by identity.
    private static final IdentityHashMap<Object, Sequence> CollectionSequences = new IdentityHashMap<Object, Sequence>();

    private Object references = null;

    boolean isMap = false;

    boolean isList = false;

    private long last = 0;

    private boolean cycled = false;

    public Sequence(String name, Object references) {
        this.references = references;
        if (this.references instanceof Map) {
            this.isMap = true;
        } else if (this.references instanceof List) {
            this.isList = true;
        }
    }

    public synchronized static Sequence Get(Object name) {
        Map<Object, Sequence> sequences = name instanceof Map || name instanceof List ? CollectionSequences : Sequences;
        Sequence sequence = sequences.get(name);
        if (sequence == null) {
            // The name object itself is both the registry key and the collection checked for keys
            // in use.
            sequences.put(name, sequence = new Sequence("sequence."
                + name.toString(), name));
        }
        return sequence;
    }

    /**
     * Returns the next key. Once the counter has wrapped around, keys still
     * present in the referenced map or list are skipped.
     * 
     * @return
     */
    public synchronized Long nextVolatileKey() {
        Long key = null;
        do {
            // Keys run from 1 to Long.MAX_VALUE and then restart at 1. From then on, any key still
            // present in the references is skipped.
            if (this.last == Long.MAX_VALUE) {
                this.last = 0;
                this.cycled = true;
            }
            key = new Long(++last);
        } while (this.cycled && this.isReferenced(key));
        return key;
    }

    private boolean isReferenced(Long key) {
        if (this.isMap) {
            return ((java.util.Map) this.references).containsKey(key);
        } else if (this.isList) {
            return ((List) this.references).contains(key);
        }
        return false;
    }

}
