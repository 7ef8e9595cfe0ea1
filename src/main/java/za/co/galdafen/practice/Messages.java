package za.co.galdafen.practice;

import java.io.IOException;
import java.util.Properties;

import za.co.galdafen.core.session.CommsSession;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Class to retrieve messages that is meant to inform the user. The user
 * is also allowed to change these values from the client.
 * 
 */
final class Messages
{
	/**
	 * The name of the file that contains properties.
	 */
	private static final String FILENAME = "messages.properties"; 
	
	/**
	 * Loaded lazily on first use and then cached; it stays null while every load fails, so each
	 * call tries again.
	 */
	private static Properties props;
	
	/**
	 * Retrieves the actual string for the specified message key.
	 * 
	 * @param key The key to use to retrieve the value.
	 * 
	 * @return The value retrieved using the key.
	 */
	public static String getMessage(String key)
	{
		if(props == null) loadProperties();
		
		// Returns null both for a missing key and when the properties could not be loaded.
		return props == null ? null : props.getProperty(key);
	}
	
	/**
	 * Retrieves the actual string for the specified message key.
	 * 
	 * @param key The key to use to retrieve the value.
	 * @param defaultValue The default value to use if no value has been 
	 * previously defined for the given key. 
	 * 
	 * @return The value retrieved using the key.
	 */
	public static String getMessage(String key, String defaultValue)
	{
		if(props == null) loadProperties();
		// When loading failed this returns null, not defaultValue.
		return props == null ? null : props.getProperty(key, defaultValue);
	}
	
	/**
	 * Loads messages from physical storage.
	 */
	private static void loadProperties()
	{
		// An IOException is only logged, leaving props null.
		try
		{
			props = CommsSession.getInstance().getRemoteProperties(FILENAME, false);
		} 
		catch (IOException e)
		{
			LogUtils.logException(e);
		}
	}
	
	/**
	 * Adds the new message to this object, replacing anything that
	 * previously existed with the same key. This action is transparent
	 * unless the <code>store</code> method is called.
	 * 
	 * @param key The key of the message to add.
	 * @param value The value of the message to add.
	 * 
	 * @see #store()
	 */
	public static void putMessage(String key, String value)
	{
		if(props == null) loadProperties();
		
		// The message is not added if loading failed, since props is still null.
		if(props != null) props.put(key, value);
	}
	
	/**
	 * Writes the currently stored messages to the underlying message store,
	 * which can be transparently handled by the <code>getMessage(String)</code> and 
	 * <code>putMessage(String)</code> methods.
	 * 
	 * @return True if the resulting store is successful or the values were
	 * previously stored and are equal.
	 * 
	 * @throws IOException If there was a problem in storing the messages.
	 */
	public static boolean store() throws IOException
	{
		// Nothing is stored if loading failed, since props is still null and a putMessage before
		// this call was not added.
		if(props == null) return false;
		
		// Sends the whole cached property set, local putMessage changes included.
		return CommsSession.getInstance().putRemoteProperties(FILENAME, false, props, null);
	}
}
