package za.co.galdafen.oaf;

import za.co.galdafen.utils.Copyright;

/**
 * A login task (username and password prompt).
 *
 */
@Copyright("2008 Sample Works. All rights reserved")
class LogonTask implements Task
{
  /**
   * Returns the task name.
   *
   * @return the task name.
   */
  public String getTitle()
  {
    // The title is fixed and is not taken from Messages like the other texts.
    return "Enter Username and Password";
  }
}
