/*
 * Adapts a Properties object to IConfig by delegating each call straight to it, including its
 * defaults chain.
 */
package za.co.pelvito.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import za.co.pelvito.IConfig;

public class PropertiesConfig implements IConfig
{
	private Properties props = null;

	public PropertiesConfig(Properties props)
	{
		this.props = props;
	}

	public boolean containsKey(String key)
	{
		return props.containsKey(key);
	}

	@Override
	public String get(String key, String defValue)
	{
		// Falls back to the defaults chain before defValue.
		return props.getProperty(key, defValue);
	}

	@Override
	public String get(String key)
	{
		return props.getProperty(key);
	}

	public boolean isEmpty()
	{
		return props.isEmpty();
	}

	@Override
	public void list(PrintStream out)
	{
		props.list(out);
	}

	@Override
	public void list(PrintWriter out)
	{
		props.list(out);
	}

	@Override
	public Set<String> keySet()
	{
		return props.stringPropertyNames();
	}

	public Set<Map.Entry<Object, Object>> entrySet()
	{
		// Only the object's own entries appear here; its defaults do not.
		return props.entrySet();
	}

	@Override
	public int size()
	{
		return props.size();
	}

	@Override
	public String toString()
	{
		return props.toString();
	}

	@Override
	public Properties toProperties()
	{
		// Returns an empty Properties that uses props as its defaults, so lookups see its values
		// but size is zero and later changes to props show through.
		return new Properties(props);
	}
}
