/*
 * Provides one shared Site, created eagerly. Its system preferences are fetched from
 * PreferencesService on first request and cached.
 */
package za.co.galdafen.core.practice;

import java.sql.SQLException;

import za.co.galdafen.core.preferences.Preferences;
import za.co.galdafen.core.preferences.PreferencesService;

public class Site
{
  public static final String GLOBAL_UUID = "504f0210-8d20-4b3e-8d82-88efd0633184";
  public static final String SITE_UUID = "48dac11b-f8e2-4a12-8d79-3c4db75bb1d3";

  private static final Site instance = new Site();

  public static Site getInstance()
  {
    return instance;
  }

  private Preferences preferences = null;

  /**
   * Creates a new instance of <code>Site</code>
   */
  private Site()
  {
  }

  public Preferences getPreferences() throws SQLException
  {
    // The preferences are looked up under SITE_UUID prefixed with "UUID.".
    if (preferences == null)
      this.preferences = PreferencesService.getInstance().getSystemPreferences("UUID." + SITE_UUID);

    return this.preferences;
  }
}
