/*
 * Looks up the cities matching a name through a cached SQL query. It returns the result rows, or
 * null when the query fails; a failure is logged.
 */
package za.co.galdafen.common;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.logging.LogUtils;

public final class City {

  public static Object[][] getCities(String name) {
     Object cities[][] = null;

     try {
       // The name is escaped before it is formatted into the query text stored under
       // "City.GetCities".
       cities = CacheManager.executeQuery(Strings.formatString("City.GetCities", SQLUtils.escapeString(name)));
     } catch (CacheException ce) {
       LogUtils.logException(ce);
     }

     if(cities!=null) return cities;
     return null;
  }
  
}
