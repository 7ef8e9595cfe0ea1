package za.co.galdafen.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides thread-local variables. It differs from the
 * java ThreadLocal class in that this class allows clean-up code to be run
 * upon termination of a thread and removing a reference to an associated
 * object.
 * 
 * @param <T>
 *            the type of the thread-local value
 */

class ThreadLocalFactory<T> {

	private static final Logger logger = Logger.getLogger(ThreadLocalFactory.class.getName());

	private static final class ThreadReference extends WeakReference<Thread> {
		private long threadId;

		public ThreadReference(Thread t, ReferenceQueue<Thread> q) {
			super(t, q);
			threadId = t.getId();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ThreadReference [threadId="); //$NON-NLS-1$
			builder.append(threadId);
			builder.append("]"); //$NON-NLS-1$
			return builder.toString();
		}
	}

	/**
	 * Each factory keeps its own map, keyed by thread id, so one factory's cleanup does not drop
	 * the keys another factory still needs to clean up its values.
	 */
	private final Map<Long, ThreadReference> keyMap = Collections
			.synchronizedMap(new HashMap<Long, ThreadReference>());

	private final ReferenceQueue<Thread> queue = new ReferenceQueue<Thread>();

	private final HashMap<Long, T> entries = new HashMap<Long, T>();

	private volatile boolean shutdown = false;

	/**
	 * Registers the calling thread on first use, or again if its earlier reference was cleared.
	 */
	private final Long keyref() {
		long threadId = Thread.currentThread().getId();

		ThreadReference ref = keyMap.get(threadId);
		if (ref == null || ref.get() == null) {
			ref = new ThreadReference(Thread.currentThread(), queue);
			keyMap.put(threadId, ref);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Created Thread Reference : " + ref.toString()); //$NON-NLS-1$
			}
		}

		return threadId;
	}

	/**
	 * Hook for subclasses, called with a value once its thread is found dead or collected.
	 */
	protected void cleanup(T obj) {

	}

	/**
	 * Get the current value. If this thread has previously been allocated a
	 * value, it will be returned, otherwise a value will be allocated by
	 * calling the set method with what is returned from the initialValue method
	 * 
	 * @return the current value
	 */
	public T get() {
		// The entries read locks entries, as the writes do.
		Long key = keyref();
		T obj;
		synchronized (entries) {
			obj = entries.get(key);
		}

		// After shutdown, a missing value stays null and no initial value is created.
		if (obj == null && shutdown == false) {
			obj = initialValue();
			set(obj);
		}

		return obj;
	}

	/**
	 * Set the current value
	 * 
	 * @param obj
	 *            a value to associate with the current thread and return next
	 *            time get is called
	 */
	public void set(T obj) {
		//
		// Ensure any old entries are removed from the cache
		//
		cleanup();

		synchronized (entries) {
			entries.put(keyref(), obj);
		}
	}

	/**
	 * Removes this factory's keys and values for threads that were collected or have died.
	 */
	private void cleanup() {
		synchronized (keyMap) {
			ThreadReference ref;
			while ((ref = (ThreadReference) queue.poll()) != null) {
				//
				// Entry is normally already freed (GCed), so remove entry
				// from key map and entries
				//
				if (ref.get() == null) {
					keyMap.remove(ref.threadId);
					cleanupRef(ref);
				}
			}

			// check for dead threads
			for (Iterator<ThreadReference> iter = keyMap.values().iterator(); iter.hasNext();) {
				ThreadReference r = iter.next();
				Thread t = r.get();
				if (t == null || t.isAlive() == false) {
					iter.remove();
					cleanupRef(r);
				}
			}

		}
	}

	private void cleanupRef(ThreadReference ref) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Cleaning up Thread Reference: " + ref.toString()); //$NON-NLS-1$
		}

		// A null value skips the subclass cleanup hook.
		T value;
		synchronized (entries) {
			value = entries.get(ref.threadId);
		}
		if (value != null) {
			remove(ref.threadId);
			cleanup(value);
		}
	}

	public void remove() {
		remove(keyref().longValue());
	}

	private void remove(long threadId) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Removing entries for thread " + threadId); //$NON-NLS-1$
		}
		synchronized (entries) {
			entries.remove(threadId);
		}
	}

	/**
	 * The default is null, so get keeps returning null until set is called or this is overridden.
	 */
	protected T initialValue() {
		return null;
	}

	/**
	 * Get a list of all the object values allocated. Note that it is possible
	 * for the get on another thread to create an object while this method is
	 * executing.
	 * 
	 * @return a list of all the objects
	 */
	public List<T> getAll() {
		synchronized (entries) {
			return new ArrayList<T>(entries.values());
		}
	}

	/**
	 * Allow the factory to be used again after a shutdown.
	 */
	public void reset() {
		// Locks entries so the flag change is ordered with shutdown's clear.
		synchronized (entries) {
			shutdown = false;
		}
	}

	/**
	 * Shutdown the factory and clear all associated resources. After calling
	 * this method, get no longer allocates initial values. To re-use, reset
	 * must be called
	 */
	public void shutdown() {
		synchronized (entries) {
			shutdown = true;
			entries.clear();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ThreadLocalFactory ["); //$NON-NLS-1$
		builder.append(getClass());
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}

}
