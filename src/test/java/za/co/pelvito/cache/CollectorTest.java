package za.co.pelvito.cache;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import za.co.pelvito.IKey;
import za.co.pelvito.net.Key;

/**
 * The collector thread removing collected keys and their cube entries.
 */
public class CollectorTest {

	@Test
	public void aKeyCollectedAfterClearLeavesTheCube() throws Exception {
		Map<IKey, Object> cube = new ConcurrentHashMap<IKey, Object>();
		Collector collector = new Collector(cube);
		// the collector thread is waiting on its queue when the cache is cleared
		Thread.sleep(200);
		collector.clear();
		IKey key = new Key(Long.valueOf(1), null);
		collector.stickyKey(key);
		cube.put(key, "state");

		// the key's reference is enqueued as the garbage collector would do
		Field weakKeys = Collector.class.getDeclaredField("weakKeys");
		weakKeys.setAccessible(true);
		((Map<IKey, Collector.WeakKeyReference>) weakKeys.get(collector)).get(key).enqueue();
		for (int i = 0; i < 100 && cube.containsKey(key); i++)
			Thread.sleep(20);

		assertFalse(cube.containsKey(key));
	}
}
