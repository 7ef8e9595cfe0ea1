package za.co.galdafen.oaf;

import java.util.EventListener;

/**
 * <p>
 * Listener interface for handling manager events.
 * </p>
 *
 */
public interface ManagerListener extends EventListener
{
  /**
   * Invoked when a manager is added.
   *
   * @param event
   *          The event
   */
  public void managerAdded(ManagerEvent event);

  /**
   * Invoked when a manager is removed.
   *
   * @param event
   *          The event
   */
  public void managerRemoved(ManagerEvent event);

}
