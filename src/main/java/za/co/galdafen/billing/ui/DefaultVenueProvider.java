/*
 * Looks up the system default venue for the rooms place of service on first use and caches it in a
 * static field shared by every provider.
 */
package za.co.galdafen.billing.ui;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.medicalaids.PlaceOfService;

public class DefaultVenueProvider
{
      private static Venue defaultVenue = null;

      public synchronized Venue getDefaultVenue()
      {
            if (defaultVenue == null)
            {
                  defaultVenue = Venue.getSystemDefault(PlaceOfService.ROOMS);
            }
            return defaultVenue;
      }

}
