/*
 * Fixed STATUS_STARTING state with a set description; behaviour comes from
 * AbstractDataCenterState.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Health Software")
public class StartingState extends AbstractDataCenterState
{
	public StartingState() {
		super(STATUS_STARTING, "The DataCenter is Starting");
	}
}
