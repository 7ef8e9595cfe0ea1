/*
 * STATUS_UNKNOWN state whose description comes from the caller; behaviour comes from
 * AbstractDataCenterState.
 */
package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Health Software")
public class UnknownState extends AbstractDataCenterState
{
	public UnknownState(String description) {
		super(STATUS_UNKNOWN, description);
	}
}
