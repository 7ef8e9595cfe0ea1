/*
 * Supplies an event's amount and notes, given a dictionary and the event.
 */
package za.co.galdafen.services.history;

import java.util.Dictionary;

public interface EventHistoryProvider<T extends Dictionary<? extends Object, Object>, TT> {

	Double getAmount(T dictionary, TT event);

	String getNotes(T dictionary, TT event);

}
