/*
 * Fixes the event history provider's second type to Contact and bounds its first type to a
 * Dictionary.
 */
package za.co.galdafen.services.messaging;

import java.util.Dictionary;

import za.co.galdafen.services.history.EventHistoryProvider;

public interface MessageEventHistoryProvider<T extends Dictionary<? extends Object, Object>> extends
		EventHistoryProvider<T, Contact> {

}
