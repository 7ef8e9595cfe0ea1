package za.co.galdafen.oaf;

/**
 * A group of actions used to display filters.
 *
 */
public class FilterGroup extends ActionGroup
{
  /** The type of group. */
  public enum Type
  {
    /** List of filters that may be combined. */
    TOGGLE,

    /** Mutually exclusive list. */
    RADIO
  };

  /**
   * The type is fixed at construction and is never changed. It is not checked for null.
   */
  private final Type type;

  /**
   * Create a new filter group of the given type.
   *
   * @param type
   *          The group type
   */
  public FilterGroup(Type type)
  {
    this.type = type;
  }

  /**
   * Create a named filter group of the given type.
   *
   * @param type
   *          The group type
   * @param name
   *          The group name
   */
  public FilterGroup(Type type, String name)
  {
    // The unnamed constructor relies on the superclass default constructor.
    super(name);
    this.type = type;
  }

  /**
   * Get the group type.
   *
   * @return The group type
   */
  public Type getType()
  {
    return type;
  }
}
