/*
 * Pins down the two modes of OrderedSet. Built with true, from a List or from an ordered
 * OrderedSet, it keeps first-insertion order and allows index access. Built by default or from a
 * HashSet, it is unordered and get throws UnsupportedOperationException.
 */
package za.co.pelvito.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class OrderedSetTest {

  @Test
  public void keepsFirstInsertionOrderWithoutDuplicates() {
    OrderedSet<String> set = new OrderedSet<String>(true);
    set.add("c");
    set.add("a");
    // A repeated add returns false and leaves c at index 0.
    assertFalse(set.add("c"));
    set.add("b");
    assertEquals(Arrays.asList("c", "a", "b"), Arrays.asList(set.toArray()));
    assertEquals(1, set.indexOf("a"));
    assertEquals("b", set.get(2));
    // Removing shifts later elements down: a moves to index 0, and c's index becomes -1.
    set.remove("c");
    assertEquals("a", set.get(0));
    assertEquals(-1, set.indexOf("c"));
  }

  @Test
  public void indexAccessNeedsAnOrderedSet() {
    OrderedSet<String> set = new OrderedSet<String>();
    set.add("a");
    try {
      set.get(0);
      fail("an unordered set answered index access");
    } catch (UnsupportedOperationException expected) {
    }
    assertTrue(new OrderedSet<String>(Arrays.asList("x", "y")).isOrdered());
    assertTrue(new OrderedSet<String>(new OrderedSet<String>(true)).isOrdered());
    assertFalse(new OrderedSet<String>(new HashSet<String>(Arrays.asList("x"))).isOrdered());
  }
}
