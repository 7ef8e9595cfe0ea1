package za.co.galdafen.core.session;

import za.co.galdafen.comms.client.ServerResponse;

/**
 * A factory that can be used to determine which type of subclass of ServerResponse should be created
 * to deal with a particular server response. {@link JMDSClient} accepts such a factory and tries it
 * first on incoming responses.
 *
 * The output is a response object, only returned to indicate a successfully parsed value. The actual response
 * must be processed and/or saved elsewhere.
 */
public abstract class ServerResponseFactory
{
	/**
	 * The default factory to parse out common response elements, namely the ErrorResponse.
	 */
	public static final ServerResponseFactory DEFAULT_FACTORY = new ServerResponseFactory()
	{
		@Override
		public ServerResponse createServerResponse(int responseType)
		{
			return createResponse(responseType);
		}
	};

	/**
	 * Return null for any type this factory does not handle, so JMDSClient can fall back to the
	 * request's own parser.
	 */
	public abstract ServerResponse createServerResponse(int responseType);

	/**
	 * The default implementation that can convert error messages from the server.
	 *
	 * @param responseType The response identifier read from the server.
	 * @return A parser that can deal with the message-type, or null if this factory can't deal with the response.
	 */
	@Deprecated
	public static final ServerResponse createResponse(int responseType)
	{
		// Only -1, an error response, is recognised; every other type returns null so the caller
		// can try another parser.
		switch (responseType) {
			case ServerResponse.MSG_TYPE_ERROR:
				// error response
				return new ErrorResponse();
			default:
				return null;
		}
	}
}
