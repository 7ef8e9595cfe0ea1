package za.co.galdafen.core.session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.CipherInputStream;

import za.co.galdafen.comms.client.ClientRequest;
import za.co.galdafen.comms.client.ServerResponse;
import za.co.galdafen.utils.Encryptor;
import za.co.galdafen.utils.Settings;
import za.co.galdafen.utils.logging.LogUtils;

public class JMDSClient
{
	private static final Logger LOG = Logger.getLogger(JMDSClient.class.getName());

	private Socket socket;
	private String host;
	private int port;

	private Encryptor encryptor;

	/** The settings key for the port of the proxy. */
	public final static String COMMS_PROXY_REMOTEPORT		= "comms.proxy.remoteport";

	/** The settings key for the server name of the proxy. */
	public final static String COMMS_PROXY_REMOTESERVER	= "comms.proxy.remoteserver";

	public static final int DEFAULT_PROXY_PORT = 55055;

	public static final int DEFAULT_REMOTE_PORT = 55055;

	public static final int CC_ACK = 128;
	public static final int CC_NACK = 127;

	/**
	 * Sends a request and does not provide a parser to deal with any response code that the
	 * default factory does not understand. If the expectation is that a specific response is
	 * only accepted then use {@link #sendSimpleRequest(za.co.galdafen.comms.client.ClientRequest)} instead.
	 *
	 * @param request The request to send to the server.
	 * @return Returns all responses from the server. These will be in the order in which the
	 * server sent them, and will include all responses received and not just for the given request.
	 * @throws java.io.IOException Thrown if the DataCenter could not be contacted or an unrecognised
	 * response was received.
	 */
	public ServerResponse[] sendRequest(ClientRequest request)
		throws IOException
	{
		return sendRequest(request, null);
	}

	/**
	 * A simple request-only response handler. The returned response must be of the same 
	 * type as the request.
	 *
	 * @param request User's request to the DC.
	 * @return A valid ServerResponse object.
	 * @throws CommsException If no response of the request's type was received from the server.
	 */
	public synchronized <T extends ServerResponse> T sendSimpleRequest(ClientRequest request)
		throws IOException, CommsException
	{
		ServerResponse[] responses = sendRequest(request);
		for (ServerResponse response : responses) {
			// Only the first response whose type equals the request's type is returned; the
			// unchecked cast fails at the caller if T does not match.
			if (response.getType() == request.getType()) return (T)response;
		}
		// no matching response type received
		throw new CommsException("Unexpected response type received from server.");
	}

	/**
	 * Sends a request and returns the response received from the server. Ensures that different
	 * threads can't simultaneously write to the connected socket output stream.
	 *
	 * @param request User's request to the DC.
	 * @param parser If set, will first try this parser on any incoming messages.
	 * @return Returns all responses from the server. These will be in the order in which the
	 * server sent them, and will include all responses received and not just for the given request.
	 * @throws java.io.IOException If the request could not be sent or the response could not be read
	 * or recognised.
	 */
	public synchronized ServerResponse[] sendRequest(ClientRequest request, ServerResponseFactory parser)
		throws IOException
	{
		// This assumes connect() has been called, since socket is dereferenced before anything is
		// sent.
		LOG.finer(String.format("Sending Request of Type %d (%s) to %s (IP Addr: %s) on port %d",
								request.getType(), request.getClass().getSimpleName(),
								socket.getInetAddress().getHostName(),
								socket.getInetAddress().getHostAddress(),
								socket.getPort()));

		// The loop runs once per exchange: each response's process() may return a follow-up
		// request, which is sent on the same socket until none remains.
		ArrayList<ServerResponse> responses = new ArrayList<ServerResponse>(1);
		while (request != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				request.write(baos);
				socket.getOutputStream().write(baos.toByteArray());
				socket.getOutputStream().flush();

				// A new decrypting stream wraps the socket input for each exchange, so the
				// decryption cipher is restarted for every response read.
				CipherInputStream inputStream = new CipherInputStream(socket.getInputStream(),
					getEncryptor().getDecryptionCipher());
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				int responseType = dataInputStream.readInt();

				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer(String.format("Message received from server : %d", responseType));
				}

				// A caller's parser takes the place of the default factory rather than adding to
				// it, so error responses of type -1 are only recognised when the parser handles
				// them too.
				ServerResponse response = (parser == null ? ServerResponseFactory.DEFAULT_FACTORY : parser).createServerResponse(responseType);
				if (response == null) {
					// See if the request is capable of parsing it themselves
					response = request.readResponse(responseType, dataInputStream);
					if (response == null) {
						throw new IOException("Unrecognised Response received from the DataCenter - [" + responseType + "]");
					}
				}

				request = response.process(request, dataInputStream);
				// Type -2 is an acknowledgement: send it and finish
				if ((request != null) && (request.getType() == ClientRequest.MSG_TYPE_SERVER_ACK)) {
					request.write(socket.getOutputStream());
					socket.getOutputStream().flush();
					request = null;
				}

				responses.add(response);
			}
			finally {
				// Blast any input that is remaining on the stream
				int available;
				// Leftover bytes in the socket buffer are discarded after every exchange, even on
				// failure, so the next readInt() starts on a fresh message; bytes still in transit
				// are not caught.
				while ((available = socket.getInputStream().available()) > 0) {
					LOG.finest(String.format("Skipping %d bytes", available));
					socket.getInputStream().skip(available);
				}
			}
		}

		return responses.toArray(new ServerResponse[responses.size()]);
	}

	/**
	 * The Encryptor is created lazily on first use and then shared by every later exchange.
	 */
	private synchronized Encryptor getEncryptor()
	{
		if (encryptor == null) encryptor = new Encryptor();
		return encryptor;
	}

	public void connect()
		throws UnknownHostException, IOException
	{
		// A socket that was never connected is first closed through disconnect(), so a half-made
		// socket is not left open.
		if (socket == null || !socket.isConnected()) {
			disconnect();

			LOG.fine("JMDSClient Connecting to CentralServer. Host = " + host + ", port = " + port);
			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			socket.setReuseAddress(false);
			// Reads that wait longer than 30 seconds (30 * 1000 ms) throw a SocketTimeoutException
			// from sendRequest.
			socket.setSoTimeout(30 * 1000); // 30 seconds

			LOG.fine("JMDSClient Connection Status : Connected");
		}
	}

	public void disconnect()
	{
		LOG.fine("JMDSClient Disconnecting.");

		try {
			if (socket != null) {
				try {
					socket.shutdownOutput();
				}
				finally {
					Socket closing = socket;
					socket = null;
					closing.close();
				}
			}

			LOG.fine("JMDSClient Disconnected.");
		}
		catch (IOException e) {
			LogUtils.logException(LOG, e);
		}
	}

	/**
	 * A missing port setting falls back to DEFAULT_PROXY_PORT, 55055. The method always returns
	 * true.
	 */
	public boolean loadSettings(Settings settings)
	{
		host = settings.getString(COMMS_PROXY_REMOTESERVER);
		port = settings.getInt(COMMS_PROXY_REMOTEPORT, DEFAULT_PROXY_PORT);

		LOG.config("Central Server Remote Host    : " + host);
		LOG.config("Central Remote Port    : " + port);

		return true;
	}
}
