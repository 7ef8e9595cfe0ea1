package za.co.pelvito.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that two ThreadLocalFactory subclasses on the same thread keep separate registered
 * values, so registering a count does not replace a name.
 */
public class ThreadLocalFactoryTest {

  @Test
  public void eachFactoryKeepsItsOwnValueOnOneThread() {
    ThreadLocalFactory<String> names = new ThreadLocalFactory<String>() {};
    ThreadLocalFactory<Integer> counts = new ThreadLocalFactory<Integer>() {};
    names.registerValue("first");
    // This is registered after names; if the two shared one slot, names would return 2.
    counts.registerValue(2);
    assertEquals("first", names.registeredValue());
    assertEquals(Integer.valueOf(2), counts.registeredValue());
  }
}
