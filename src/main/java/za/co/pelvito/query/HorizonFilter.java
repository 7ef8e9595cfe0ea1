/*
 * Restricts a timestamp atom to a window between a lower and an upper bound. Each bound is stored
 * as a named argument of the AtomFilter base and has its own inclusive or exclusive mode. The
 * mode-only setters and setMinMax fire a change event themselves, while the single-bound setters
 * leave that to setArgument. Matching against individual nodes is not supported and throws.
 */
package za.co.pelvito.query;

import java.sql.Timestamp;

import za.co.pelvito.Interface;
import za.co.pelvito.atoms.TimestampAtom;
import za.co.pelvito.igraph.IGraph;

public class HorizonFilter extends AtomFilter {

  public static final int MODE_INCLUSIVE = 1;
  public static final int MODE_EXCLUSIVE = 2;

  public static final String ARG_MIN = "min";
  public static final String ARG_MAX = "max";

  /**
   * The defaults give a half-open window: the minimum is included and the maximum is excluded.
   */
  int minmode = MODE_INCLUSIVE;
  int maxmode = MODE_EXCLUSIVE;

  public HorizonFilter(Interface face) {
    super(face);
  }

  public HorizonFilter(TimestampAtom atom) {
    super(atom);
  }

  public Timestamp getMin() {
    return (Timestamp) getArgument(ARG_MIN);
  }

  public int getMinMode() {
    return minmode;
  }

  public void setMinMode(int mode) {
    // Values other than the two mode constants are ignored without error, and setting the current
    // mode again fires no event.
    if ((mode != minmode) && ((mode == MODE_INCLUSIVE) || (mode == MODE_EXCLUSIVE))) {
      minmode = mode;
      fireChanged();
    }
  }

  public void setMinInclusive(Timestamp value) {
    minmode = MODE_INCLUSIVE;
    setArgument(ARG_MIN, value, false);
  }

  public void setMinExclusive(Timestamp value) {
    minmode = MODE_EXCLUSIVE;
    setArgument(ARG_MIN, value, false);
  }

  public boolean isMinExclusive() {
    return minmode == MODE_EXCLUSIVE;
  }

  public Timestamp getMax() {
    return (Timestamp) getArgument(ARG_MAX);
  }

  public void setMaxMode(int mode) {
    if ((mode != maxmode) && ((mode == MODE_INCLUSIVE) || (mode == MODE_EXCLUSIVE))) {
      maxmode = mode;
      fireChanged();
    }
  }

  public int getMaxMode() {
    return maxmode;
  }

  public void setMaxInclusive(Timestamp value) {
    maxmode = MODE_INCLUSIVE;
    setArgument(ARG_MAX, value, false);
  }

  public void setMaxExclusive(Timestamp value) {
    maxmode = MODE_EXCLUSIVE;
    setArgument(ARG_MAX, value, false);
  }

  public boolean isMaxExclusive() {
    return maxmode == MODE_EXCLUSIVE;
  }

  public void setMinMaxMode(int min, int max) {
    if ((min != minmode) || (max != maxmode)) {
      // Both modes must be valid or neither is applied, and one event covers both changes.
      if (((min == MODE_INCLUSIVE) || (min == MODE_EXCLUSIVE)) && ((max == MODE_INCLUSIVE) || (max == MODE_EXCLUSIVE))) {
        minmode = min;
        maxmode = max;
        fireChanged();
      }
    }
  }

  public boolean setMinMax(Timestamp min, Timestamp max) {
    // The non-short-circuit |= still applies the maximum when the minimum already changed, so both
    // bounds are set before the single event.
    boolean changed = setArgument(ARG_MIN, min, true);
    changed |= setArgument(ARG_MAX, max, true);
    if (changed) fireChanged();
    return changed;
  }

  protected <N> boolean matchAtom(IGraph<N> igraph, N node) {
    throw new UnsupportedOperationException(
        "HorizonFilters can at this stage only be applied to IBases, not to KeySets");
  }

  protected <N> boolean matchType(IGraph<N> igraph, N node) {
    throw new UnsupportedOperationException(
        "HorizonFilters can at this stage only be applied to IBases, not to KeySets");
  }
}
