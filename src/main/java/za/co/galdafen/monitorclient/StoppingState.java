package za.co.galdafen.monitorclient;

import za.co.galdafen.utils.Copyright;

@Copyright("2008 Example Health Software")
public class StoppingState extends AbstractDataCenterState
{
	public StoppingState() {
		// Status 241 distinguishes stopping from starting (240).
		super(241, "The DataCenter is Stopping");
	}
}
