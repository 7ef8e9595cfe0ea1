/*
 * Adapts an arbitrary Map to IConfig, turning keys and values into strings on lookup; listing does
 * nothing.
 */
package za.co.pelvito.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import za.co.pelvito.IConfig;

public class MapConfig implements IConfig
{
	private Map<?,?> map = null;
	
	public MapConfig(Map<?,?> map)
	{
		// The map is kept by reference, so later changes to it show in every lookup.
		this.map = map;
	}

	public boolean containsKey(String key)
	{
		return map.containsKey(key);
	}

	@Override
	public String get(String key, String defValue)
	{
		// A key mapped to null is treated like a missing key and gives defValue.
		Object defReference = map.get(key);
		return defReference != null ? defReference.toString() : defValue;
	}

	@Override
	public String get(String key)
	{
		return get(key, null);
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	@Override
	public void list(PrintStream out)
	{
		// do nothing
	}

	@Override
	public void list(PrintWriter out)
	{
		// do nothing		
	}

	@Override
	public Set<String> keySet()
	{
		// For Properties only String keys with String values are reported, defaults included;
		// other maps report the toString of every key.
		if(this.map instanceof Properties)
			return ((Properties)this.map).stringPropertyNames();
		else
		{
			Set<String> set = new HashSet<String>();
			for(Object key : map.keySet())
				set.add(key.toString());
			return set;
		}
	}

	@Override
	public int size()
	{
		return map.size();
	}

	@Override
	public String toString()
	{
		return map.toString();
	}

	@Override
	public Properties toProperties()
	{
		Properties props = new Properties();
		// Entries with null values are skipped because Properties cannot hold null.
		for(Map.Entry<?, ?> entry : map.entrySet())
			if(entry.getValue() != null)
				props.setProperty(entry.getKey().toString(), entry.getValue().toString());
		return props;
	}
}
