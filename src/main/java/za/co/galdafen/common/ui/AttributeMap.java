/*
 * Insertion-ordered map of named values with typed put and get helpers; a value may itself be an
 * AttributeMap, which forms a tree. Each getter casts the stored object, so a missing key gives
 * null and a value of another type throws ClassCastException.
 */
package za.co.galdafen.common.ui;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeMap extends LinkedHashMap<String, Object> {
	public AttributeMap() {
	}

	public AttributeMap(int initialCapacity) {
		super(initialCapacity);
	}

	public AttributeMap(Map<? extends String, ? extends Object> m) {
		super(m);
	}

	/**
	 * Nests a child map under itemName, replacing any value already stored there.
	 */
	public void putChild(String itemName, AttributeMap child) {
		put(itemName, child);
	}

	public void putBoolean(String child, boolean value) {
		put(child, value);
	}

	public Boolean getBoolean(String childName) {
		return (Boolean) get(childName);
	}
	
	public void putDate(String child, Date value) {
		put(child, value);
	}

	public Date getDate(String childName) {
		return (Date)get(childName);
	}
	
	public void putString(String child, String value) {
		put(child, value);
	}

	public String getString(String childName) {
		return (String)get(childName);
	}
	
	public void putInt(String child, int value) {
		put(child, value);
	}

	/**
	 * Returns the boxed Integer, so a caller unboxing to int must check for null first.
	 */
	public Integer getInt(String childName) {
		return (Integer) get(childName);
	}

	public void putLong(String child, long value) {
		put(child, value);
	}

	public Long getLong(String childName) {
		return (Long) get(childName);
	}
	
	public void putDouble(String child, double value) {
		put(child, value);
	}

	public Double getDouble(String childName) {
		return (Double) get(childName);
	}
	
	public void putUUID(String child, UUID value) {
		put(child, value);
	}
	
	public UUID getUUID(String child) {
		return (UUID)get(child);
	}
}
