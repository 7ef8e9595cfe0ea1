package za.co.galdafen.datacenter.proxy;

import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.core.session.ServerResponseFactory;
import za.co.galdafen.datacenter.comms.AcknowledgementResponse;
import za.co.galdafen.core.session.ErrorResponse;

public class DataCenterServerResponseFactory extends ServerResponseFactory {

	@Override
	public ServerResponse createServerResponse(final int command) {
		switch (command)  {
			// error
			case -1:
				return new ErrorResponse();
				
			// notification
			case 7:
				return new NotificationResponse();
				
			// acknowledgements
			case -2:
			case 11:
				return new AcknowledgementResponse();
		}
		// Any command code other than -1, 7, -2 or 11 yields null, so the caller gets no response
		// object for it.
		return null;
	}

}
