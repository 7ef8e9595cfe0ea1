/*
 * Serializable contact with a UUID, name, type, numeric key, and typed values looked up by key.
 */
package za.co.galdafen.services.messaging;

import java.io.Serializable;
import java.util.UUID;

public interface Contact extends Serializable {
	
	public static final String EMAIL = "email";
	
	UUID getId();
	
	<T> T getValue(String key);

	String getName();

	String getType();

	Long getKey();
}
