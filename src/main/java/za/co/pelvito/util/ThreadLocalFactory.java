package za.co.pelvito.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ThreadLocalFactory<T> extends ThreadLocal<T> {
	/**
	 * A ReferenceQueue is used to check for 	
	 * garbage collected Thread objects. 
	 */
	public static class ThreadReference extends WeakReference<Thread>
	{
		/**
		 * The thread id is kept separately because the weak referent is cleared once the thread is
		 * collected, and the id is the key needed to remove the entry.
		 */
		long threadid; // must hold threadid as Thread.get() will be null
		ThreadLocalFactory factory;
		Object data = null;
		public ThreadReference(ThreadLocalFactory factory, Thread thread, ReferenceQueue queue, Object data)
		{
			super(thread, queue);
			this.data = data;
			this.factory = factory;
			threadid = thread.getId();
		}
	}

	//The ConcurrentHashMap maps each factory and Thread id pair to its ThreadReference
	private static final ConcurrentHashMap<List<Object>, ThreadReference> entries = new ConcurrentHashMap<List<Object>, ThreadReference>();
	//The ReferenceQueue is used to detect garbage collected threads.
	private static final ReferenceQueue queue = new ReferenceQueue();

	/**
	 * call this method for every new thread that uses the cache.
	 */
	public void registerValue(T val) {
		ThreadReference ref = new ThreadReference(this,Thread.currentThread(), queue,val);
		// Replaces any value the current thread registered earlier with this factory. The old
		// value is cleaned up only when the old entry belonged to a different, already-collected
		// thread whose id was reused.
		ThreadReference oldRef = entries.put(Arrays.<Object>asList(this, ref.threadid), ref);
		//A non-null oldRef means either:
		// 1) this is an erroneous call to registerValue.
		// 2) The thread has been gc'ed but its reference has not yet been
		//     removed from the ReferenceQueue or hash table.
		if (oldRef != null && oldRef.get() != Thread.currentThread()) { 
			cleanup((T)oldRef.data);
		}
	}

	public T registeredValue() {
		ThreadReference ref = entries.get(Arrays.<Object>asList(this, Thread.currentThread().getId()));
		if (ref != null) {
			// now we handle case 2 above 
			Thread localThread = ref.get();
			// A dead or collected thread's entry is treated as unregistered.
			if(localThread != null && localThread.isAlive()) 
				return (T) ref.data;
		}
		return null; //Handles cases 2 above and 3-ref was never created
	}

	protected void cleanup(T data)
	{
		// do nothing
	}
	
	/** perform cleanup on old references */
	protected void cleanup(ThreadReference ref) {
		// Cleans up only when the referenced thread is gone or no longer alive.
		Thread localThread = ref.get();
		if(localThread == null || !localThread.isAlive()) 
			cleanup((T) ref.data);
	}
	
	public void cleanup()
	{
		Cleanup();
	}

	public static void Cleanup() {
		// Static: it sweeps entries for all factories, and each value is cleaned up through the
		// factory that registered it.
		ThreadReference ref;
		//first clean up any obvious garbage
		while( (ref = (ThreadReference)queue.poll()) != null) {
			//Since ref was dequeued, we know its reference has been cleared
			(ref.factory).cleanup(ref.data);
		}
		
		//Now clean up any potentially garbage Threads w/null ThreadReference referents. 
		Collection<ThreadReference> refs = entries.values();
		for(ThreadReference ref1 : refs) {
			Thread localThread = ref1.get();
			// The two-argument remove succeeds only while this exact ref is still mapped, so a
			// newer registration under a reused id is kept.
			if ( (localThread == null || !localThread.isAlive())
					&& entries.remove(Arrays.<Object>asList(ref1.factory, ref1.threadid), ref1) ) {
				(ref1.factory).cleanup(ref1.data);
			}
		}
	}
}
