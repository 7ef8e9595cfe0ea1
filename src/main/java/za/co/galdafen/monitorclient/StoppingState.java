/*
 * Fixed STATUS_SHUTTING_DOWN state with a set description; behaviour comes from
 * AbstractDataCenterState.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Health Software")
public class StoppingState extends AbstractDataCenterState
{
	public StoppingState() {
		super(STATUS_SHUTTING_DOWN, "The DataCenter is Stopping");
	}
}
