package za.co.galdafen.comms.udp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main class to send data via UDP to a specific multicast address.
 * Packets are sent without guarantees: the order might change, or might be lost, the receiver may be there or not.
 * Please note that only small amounts of data should be sent.
 * Messages sent with a service ID conform to the following format:
 * 16 byte service ID (UUID represented in 16 bytes) followed by the data.
 * Receivers pass the data on to the listeners registered for the service ID received, otherwise it is ignored.
 * In this manner it is possible to use a single multicast address channel (or groups) and to route messages on the receiving end. 
 */
public class UDPComms {	
	
	/**
	 * UDP_BUF_SIZE - This is the buffer size that can be used. 
	 * 
	 * Adjust the size according to the expected messages. 
	 */
	public static String KEY_UDP_BUF_SIZE = "za.co.galdafen.comms.UDP_BUF_SIZE"; 
	/**
	 * Read once at class load; a value that is not a number makes the class fail to load.
	 */
	public static final int UDP_BUF_SIZE = Integer.parseInt(System.getProperties().getProperty(KEY_UDP_BUF_SIZE,"2048"));
	/**
	 * Default address for multicast messages. 
	 */
	public static String KEY_MULTICAST_ADDRESS = "za.co.galdafen.comms.MULTICAST_ADDRESS"; 
	public static final String MULTICAST_ADDRESS = System.getProperties().getProperty(KEY_MULTICAST_ADDRESS,"230.0.0.1");

	public static String KEY_MULTICAST_PORT = "za.co.galdafen.comms.MULTICAST_PORT"; 
	public static final int MULTICAST_PORT = Integer.parseInt(System.getProperties().getProperty(KEY_MULTICAST_PORT,"2222"));
	
	//Size of the service ID at the start of a message. The Service identifies the remote service, usually listening on an
	//opened UDP socket, for messaging between distributed applications.
	static int UUID_BYTE_SIZE = 16;
	/**
	 * Size of the receive buffer; longer datagrams are cut to this length.
	 */
	static Charset UTF_8 = Charset.forName("UTF-8");

	private static final Logger LOG = Logger.getLogger(UDPComms.class.getName()); 

	boolean listen = false;
	boolean send = true;	
	int mcPort = MULTICAST_PORT; 
	String mcAddress = MULTICAST_ADDRESS;
	int bufSize = UDP_BUF_SIZE;
	String message;


	/*
	 * Map based collection for services that are registered for messaging up on the UDP port
	 */
	private Map<UUID, List<UdpMessageListener>> listeners = Collections.synchronizedMap(new HashMap<UUID, List<UdpMessageListener>>());

	
	
	public static void main(String[] args) throws Exception{
		new UDPComms().parse(args).exec();
	}


	private void exec() throws Exception {
		try {
			if(listen)
				listen();
			else if ( send )
				send();
		}catch (Exception e) {
			err("Error!", e);
		}
	}


	/**
	 * Options that take a value read args[i+1] without a bounds check, so a trailing -p or -h
	 * throws. Later send or listen flags override earlier ones.
	 */
	public UDPComms parse(String[] args) {
		for (int i=0; i<args.length; i++){
			//| String | Description
			if ( ("-l".equals(args[i]) ) // -l --listen
					||  ("--listen".equals(args[i]) )
					) { 
				listen = true;
				send = false;
			}
			else if ( ( "-s".equals(args[i]) ) // -s --send
					|| ("--send".equals(args[i]) ) ) { 
				send = true;
				listen = false;
			}
			else 
				if ( "--help".equals(args[i]) ) { //| --help      | display this help and exit
					System.out.println("Usage: mjudp [data] [-h multicast group ip] [-p multicast port] [host:port] [-l|--listen]  [-s|--send] [--help]");
					System.exit(0);
				}
				else 
					if ( "-p".equals(args[i]) ) {
						mcPort = Integer.parseInt(args[i+1]);
						i++;
					}
					else 
						if ( "-h".equals(args[i]) ) {
							mcAddress = args[i+1];
							i++;
						}
						else 
							if ( args[i].indexOf(":") != -1 ) { //xxx.xxx.xxx.xx:port
								mcAddress = args[i].substring(0,args[i].indexOf(":"));
								mcPort = Integer.parseInt(args[i].substring( args[i].indexOf(":")+1));
							}
							else
								message = args[i];
		}
		return this;
	}

	/**
	 * Listens on the multicast group and passes every received message to the listeners
	 * registered for its service UUID. Runs until the thread is interrupted.
	 * With no optional parameters the default address 230.0.0.1:2222 will be used. This setting can be changed
	 * with -h and -p followed by the IP address or hostname and the port.
	 */
	public void listen() {
		MulticastSocket s=null;
		InetAddress group=null;
		try {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.log(Level.FINE, "Multicast listener " + mcAddress + ":" + mcPort );
			}
			s=new MulticastSocket(mcPort);
			//Blocking recieve with timeout 3 seconds
			s.setSoTimeout(3000);
			group = InetAddress.getByName(mcAddress);
			s.joinGroup(group);
			
			
			byte[] b = new byte[bufSize];
			// The packet object is reused; receive lowers its length to each datagram's size and
			// later, smaller packets keep that lower limit.
			DatagramPacket dgram = new DatagramPacket(b, b.length);
			while(!Thread.currentThread().isInterrupted()) {
				try {
					s.receive(dgram);
				}
				catch (SocketTimeoutException ste) {
					continue; //keeps loop running until interrupted
				}

				byte[] data = dgram.getData();
				// Needs more than 17 bytes, so the payload after the 16-byte UUID is at least 2
				// bytes; shorter datagrams are dropped.
				if (dgram.getLength() > 17) {
					//Here we get the UUID used when the message was sent to recognise the message and allow it to be passed to a listener or rejected.
					byte[] uuidArr = new byte[16];
					System.arraycopy(data, dgram.getOffset(), uuidArr, 0, 16);
					byte[] dataArr = new byte[dgram.getLength()-16];
					System.arraycopy(data, dgram.getOffset()+16, dataArr, 0, dataArr.length);
					UUID uuid = readUUID(uuidArr);
					if (uuid != null) {
						List<UdpMessageListener> registered = listeners.get(uuid);
						if (registered != null) {
							for (UdpMessageListener listener : registered.toArray(new UdpMessageListener[0])) {
								//Call the registered listener method, passing the data.
								listener.messageReceived(uuid, (InetSocketAddress) dgram.getSocketAddress(), dataArr);
							}
						}
					}
				}
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, String.format("Message received: size is %d bytes", dgram.getLength()));
				}
			}
		}
		catch (Exception e) {
			err("Error listening to multicast " + mcAddress + ": " + mcPort, e);
		}
		finally {
			try {
				if (s != null){
					if(group != null) s.leaveGroup(group);
					s.close();
				}
			}
			catch (Exception e) {
				err("Error closing multicast listener!", e);
			}
		} 
	}
	/**
	 * Registers a listener for the messages of a specific service, identified by its UUID.
	 * 
	 * During the listen loop the UUID is removed from the front of each incoming UDP packet (the first
	 * 16 bytes of the datagram packet) and the packet contents after the UUID are passed to the
	 * listeners registered for it - eg map UUID -> List<UdpMessageListener>
	 * The lookup and addition of the list for a UUID is synchronized so that 
	 * the same UUID is added as a key a single time.
	 * 
	 * @param uuid
	 * @param handler
	 */
	public void addMessageHandler(UUID uuid, UdpMessageListener handler) {
		List<UdpMessageListener> handlers = null;
		// Lock on the synchronized map so two callers cannot both create a list for the same UUID;
		// add runs outside the lock because Vector is itself synchronized.
		synchronized (listeners) {
			handlers = listeners.get(uuid);
			if (handlers == null) {
				handlers = new Vector<UdpMessageListener>();
				listeners.put(uuid, handlers);
			}
		}
		handlers.add(handler);
	}

	public void send() throws Exception {


		if (message != null) {
			// Sent without a UUID prefix and with the platform charset.
			send(message.getBytes());
		}

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
		String msg = null;
		byte[] msgBytes;
		//sends each line read until end of input or an empty line
		while ((msg = bufferedReader.readLine()) != null && (msgBytes = msg.getBytes()).length > 0) {
			send(msgBytes);
		}
	}
	
	
	
	/**
	 * Send a UDP packet for the given service to the multicast group.
	 * All messages MUST conform to the protocol requirements of the remote service.
	 * A receiving service may however list all messages on a specific UDP address and port and then choose to process them based on content (eg replay).
	 * 
	 * @param s_uuid
	 * @param msg
	 * @throws Exception
	 */
	@Deprecated
	public void send(UUID s_uuid, String msg) throws Exception {
		send(s_uuid, msg.getBytes("UTF8"));
	}
	public void send(UUID s_uuid, byte[] msgBytes) throws Exception {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Service UUID: " + s_uuid.toString() );
		}
		byte[] bytes = new byte[UUID_BYTE_SIZE + msgBytes.length];
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
	
		//Write the UUID 
		writeUuid(buffer, s_uuid);
		//The message
		buffer.put(msgBytes);
		send(bytes);
	}
	
	/**
	 * Inverse of writeUuid. Bytes 0..7 are four little-endian shorts giving msb bits 32-47, 48-63,
	 * 16-31, 0-15; bytes 8..15 are lsb in big-endian order. Any other length gives null.
	 */
	private static final UUID readUUID(byte[] ba) {
		UUID uuid = null;
		if (ba.length == 16) {
			ByteBuffer buffer = ByteBuffer.allocate(8);
			//read most significant bits in litle endian 
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			//most significant bits are in ba[0..7]
			buffer.put(ba,0,8);
			buffer.flip();
			//cast the bits just read; the short is sign extended.
			long msb = (buffer.getShort() & 0xFFFFL) << 32;
			msb = msb | ((buffer.getShort() & 0xFFFFL) << 48); 
			msb = msb | ((buffer.getShort() & 0xFFFFL) << 16); 
			msb = msb | (buffer.getShort() & 0xFFFFL); 
			buffer.clear();
			// least significant bits are in ba[8..15]
			buffer.put(ba,8,8);
			buffer.flip();
			// now read in big endian order.
			buffer.order(ByteOrder.BIG_ENDIAN);
			long lsb = buffer.getLong();
			uuid= new UUID(msb, lsb);
		}
		return uuid;
	}
	
	/**
	 * Writes 16 bytes; must stay the exact mirror of readUUID or receivers will not match the
	 * UUID.
	 */
	private static final void writeUuid(ByteBuffer bb, UUID uuid) {  
		 ByteBuffer ub = ByteBuffer.wrap(new byte[8]);
		 long msb = uuid.getMostSignificantBits();
		 //load msb in little endian order
		 ub.order(ByteOrder.LITTLE_ENDIAN);
		 ub.putShort((short) (msb >>> 32));
		 ub.putShort((short) (msb >>> 48));
		 ub.putShort((short) (msb >>> 16));
		 ub.putShort((short) (msb));
		 //write the msb in little endian out in the underlying byte buffer.
		 ub.flip();
		 // array() gives all 8 bytes whatever the position, so the flip does not change what is
		 // written.
		 bb.put(ub.array());
		 //clear old content of underlying byte array
		 ub.clear();
		 //lsb should be written in big endian order
		 ub.order(ByteOrder.BIG_ENDIAN);
		 ub.putLong(uuid.getLeastSignificantBits());
		 ub.flip();
		 bb.put(ub.array());
		 //uuid is written.
	} 

	
	/**
	 * Send a UDP packet to the multicast group.
	 * All messages MUST conform to the protocol requirements of the remote service.
	 * A receiving service may however list all messages on a specific UDP address and port and then choose to process them based on content (eg replay).
	 * 
	 * @param msgBytes
	 * @throws Exception
	 */
	public void send(byte[] msgBytes) throws Exception {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Multicast sender " + mcAddress + ":" + mcPort );
		}

		DatagramSocket ds=null;
		try {
			InetAddress ia = InetAddress.getByName(mcAddress);
			DatagramPacket dgram = new DatagramPacket(msgBytes, msgBytes.length, ia, mcPort);
			// A new unbound socket is used per send and closed at once; no multicast TTL is set,
			// so the default applies.
			ds=new DatagramSocket();
			ds.send(dgram);
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, String.format("Message sent: size is %d bytes", msgBytes.length));
		}
	}

	/**
	 * Generic error message logger.
	 * 
	 * @param string
	 * @param e
	 */
	static void err(String string, Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		LOG.log(Level.SEVERE, string, e);
	}

	
}
