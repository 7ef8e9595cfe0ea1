/*
 * Holds elements in an ArrayList, each entry either wrapped in a WeakReference or stored strongly,
 * chosen per add call. indexOf is the shared lookup: it scans linearly and compares with
 * Utils.AreEqual against both the raw entry and, for wrappers, its referent. add, remove and
 * contains all go through it. Iteration unwraps wrappers and deletes entries whose referent has
 * been cleared, so the list shrinks only while it is being iterated or when remove is called.
 */
package za.co.pelvito.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List whose elements are held through weak references by default.
 */
public class WeakList<T> implements Iterable<T> {

    /**
     * Mixed content: a WeakReference wrapper or the element itself, told apart with instanceof by
     * indexOf and the iterator.
     */
    protected List<Object> list = new ArrayList<Object>();

    /**
     * When true, add returns false for an element indexOf already finds, so each add costs a full
     * scan.
     */
    protected boolean unique = true;

    //**************************************************************************
    // Constructors
    //**************************************************************************
    public WeakList() {
    }

    public WeakList(boolean unique) {
        this.unique = unique;
    }

    //**************************************************************************
    // Public methods
    //**************************************************************************
    public boolean add(T o) {
        return add(o, true);
    }

    /**
     * Example: add(x) wraps x weakly, while add(x, false) keeps x strongly reachable for as long
     * as the list holds it.
     */
    public boolean add(T o, boolean weak) {
        if (unique && indexOf(o) != -1)
            return false;
        if (weak)
            return list.add(new WeakReference(o));
        return list.add(o);
    }

    public T remove(T o) {
        int indexOf = indexOf(o);
        // Returns o rather than the removed entry because that entry may be the wrapper, not the
        // element; returns null when o is not found.
        return (indexOf != -1) ? (list.remove(indexOf) == null ? null : o) : null;
    }

    public int indexOf(T o) {
        int i = 0;
        for (Object el: list) {
            if (Utils.AreEqual(o, el) || (el instanceof WeakReference) && Utils.AreEqual(o, ((WeakReference)el).get()))
                return i;
            i++;
        }
        return -1;
    }

    public boolean contains(T o) {
        return indexOf(o) > -1;
    }

    public Iterator<T> iterator() {
        return new WeakRefIterator<T>(list);
    }

    // -------------------------------------------------------------------------
    // Iterator class.
    // -------------------------------------------------------------------------
    public class WeakRefIterator<T> implements Iterator<T> {
        Iterator iterator = null;

        WeakRefIterator(Iterable iterable) {
            iterator = iterable.iterator();
        }

        /**
         * One element read ahead by hasNext and handed out by the next call to next; null means
         * nothing is cached.
         */
        T peekedNext = null;
        
        @Override
        public boolean hasNext() {
            if (peekedNext == null)
                try {
                    // next skips cleared entries, so hasNext answers true only while a live
                    // element remains.
                    peekedNext = next();
                } catch (NoSuchElementException nsee) {
                    peekedNext = null;
                }
            return peekedNext != null;
        }

        @Override
        public T next() {
            Object next;
            if (peekedNext != null) {
                next = peekedNext;
                peekedNext = null;
            } else
                // Skip (and drop) entries whose referent has been collected
                for(;;) {
                    next = iterator.next();
                    if (next instanceof WeakReference) {
                        next = ((WeakReference)next).get();
                        if (next == null) {
                            // Drops the cleared wrapper from the backing list itself, not just
                            // from this pass.
                            iterator.remove();
                        } else
                            break;
                    } else
                        break;
                }
            return (T)next;
        }

        @Override
        public void remove() {
            // Acts on the entry last read from the backing list, and hasNext reads ahead, so call
            // remove before hasNext to remove the element next returned.
            iterator.remove();
        }
    }
}
