package za.co.pelvito;

import za.co.pelvito.imeta.MetaException;

public interface IContext extends Interface
{
  /**
   * The name of a user supplied context
   */
  static final String X_X = "za.co.pelvito.X_X";

  /**
   * The context for a La Grange set
   */
  static final String X_SET = "za.co.pelvito.X_SET";

  /**
   * The context for a La Grange set, where the EID defines the element type and - optionally and additional
   * IContext inserted just after this Context - the set properties
   */
  static final String X_ELEMENT = "za.co.pelvito.X_ELEMENT";

  /**
   *
   * @return Interface
   * @throws MetaException
   */
  Interface getInterface() throws MetaException;

  /**
   *
   * @return Interface
   * @throws MetaException
   */
  Interface getStart() throws MetaException;
  /**
   * Find the referenced end Interface
   * @return Interface
   * @throws MetaException
   */
  Interface getEnd() throws MetaException;

  /**
   * Test for match on class
   * @return boolean
   * @throws MetaException
   */
  boolean isTyped() throws MetaException;

  /**
   * Get a limit on the number of updates for a Context
   * @return Integer
   */
  Integer getLimit() throws MetaException;
}
