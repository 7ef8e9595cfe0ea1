/*
 * Turns an incoming message type code into a new, empty response object for reading that reply;
 * any code not listed gives null.
 */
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
			case ServerResponse.MSG_TYPE_ERROR:
				return new ErrorResponse();
				
			// notification
			case ServerResponse.MSG_TYPE_NOTIFICATION:
				return new NotificationResponse();
				
			// acknowledgements
			case ServerResponse.MSG_TYPE_SERVER_ACK:
			// Both acknowledgement codes fall through to the same response class.
			case ServerResponse.MSG_TYPE_NOTIFICATION_ACK:
				return new AcknowledgementResponse();
		}
		return null;
	}

}
