package za.co.pelvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Sequences named by a map or list, and by a string.
 */
public class SequenceTest {

	@Test
	public void aMapKeepsItsSequenceAsEntriesAreAdded() {
		Map<Long, String> map = new HashMap<Long, String>();
		Sequence sequence = Sequence.Get(map);
		map.put(sequence.nextVolatileKey(), "first");

		assertSame(sequence, Sequence.Get(map));
		assertEquals(Long.valueOf(2), Sequence.Get(map).nextVolatileKey());
		// equal names that are not the same string still share one sequence
		assertSame(Sequence.Get("SequenceTest"), Sequence.Get(new String("SequenceTest")));
	}
}
