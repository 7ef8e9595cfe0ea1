/*
 * Settings whose properties are held by the comms session rather than locally. load fetches them
 * by file name through CommsSession, save sends them back with an optional password, and exists
 * triggers a load on first use.
 */
package za.co.galdafen.core.session;

import java.io.IOException;
import java.util.Properties;

import za.co.galdafen.utils.Settings;

public class RemoteSettings extends Settings
{
	private boolean exists = false;

	public RemoteSettings(String fileName, boolean isEncrypted)
	{
		super(fileName, isEncrypted);
	}

	@Override
	public boolean exists()
		throws IOException
	{
		// Loads only if nothing has been loaded yet, so later calls reuse the cached flag.
		if (properties == null)
			load();
		return exists;
	}

	@Override
	public void load()
		throws IOException
	{
		if (fileName == null) {
			properties = new Properties();
		} else {
			properties = CommsSession.getInstance().getRemoteProperties(fileName, encrypted);
		}

		// exists becomes true only when the loaded properties are not empty, which excludes the case
		// of a null fileName.
		exists = (properties.size() > 0);
	}

	@Override
	public void save()
		throws IOException
	{
		save(null);
	}

	public void save(String fileName, String password)
		throws IOException
	{
		// Replaces the stored file name, so later loads and saves also use the new name.
		this.fileName = fileName;
		save(password);
	}

	public void save(String password)
		throws IOException
	{
		CommsSession.getInstance().putRemoteProperties(fileName, encrypted, properties, password);
	}
}
