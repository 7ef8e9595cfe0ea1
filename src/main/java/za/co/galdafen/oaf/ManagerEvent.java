package za.co.galdafen.oaf;

import java.util.EventObject;

/**
 * Manager event.
 *
 */
public class ManagerEvent extends EventObject
{

  private Object manager;

  /**
   * Create a new manager event.
   *
   * @param source
   *          The source of the event.
   * @param comp
   *          The manager component.
   */
  public ManagerEvent(Object source, Object comp)
  {
    super(source);
    // This assignment repeats what the superclass constructor already did. Neither value is
    // checked here, and the superclass rejects a null source.
    this.source = source;
    manager = comp;
  }

  /**
   * Get the manager component for which this event was generated.
   *
   * @return The manager component.
   */
  public Object getManager()
  {
    return manager;
  }
}
