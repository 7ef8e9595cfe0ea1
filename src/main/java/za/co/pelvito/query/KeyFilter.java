/*
 * Matches nodes that appear in an explicit list of keys, which is held as the filter's argument.
 */
package za.co.pelvito.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import za.co.pelvito.IKey;
import za.co.pelvito.base.IKeySet;
import za.co.pelvito.igraph.IGraph;
import za.co.pelvito.util.Utils;

public class KeyFilter extends GenericFilter {

  /**
   * While true, a change event is already queued on the Swing event thread, so further deferred
   * changes queue no second one.
   */
  boolean pending = false;

  public KeyFilter() {
  }

  public KeyFilter(IKey... keys) {
    if (keys != null) setKeys(Arrays.asList(keys));
  }

  public KeyFilter(IKeySet keys) {
    if (keys != null) setKeys(new ArrayList<IKey>(keys));
  }

  public List<IKey> getKeys() {
    return (List<IKey>) getArgument();
  }

  public final boolean setKeys(List<? extends IKey> keys) {
    return setKeys(keys, false);
  }

  private boolean setKeys(List<? extends IKey> keys, boolean deferred) {
    if (!Utils.AreEqual(getKeys(), keys)) {
      // An empty list is stored as null, so clearing the keys makes isNull true and matches then
      // returns false.
      setArgument(getAlias(), ((keys == null) || (keys.isEmpty())) ? null : keys, true);
      if (deferred) {
        if (!pending) {
          pending = true;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              pending = false;
              fireChanged();
            }
          });
        }
      } else {
        fireChanged();
      }
      return true;
    }
    return false;
  }

  @Override
  public <N> boolean matches(IGraph<N> igraph, N node) {
    if (!super.matches(igraph, node) || isNull()) return false;
    // Membership uses the list's contains, so a node matches when an equal key is listed.
    return getKeys().contains((IKey) node);
  }

}
