/*
 * Places where a service is rendered, used to select rules per place.
 */
package za.co.galdafen.medicalaids;

public enum PlaceOfService {
  ROOMS, HOSPITAL, DAY_CLINIC;
}
