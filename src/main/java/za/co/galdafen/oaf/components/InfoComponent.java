package za.co.galdafen.oaf.components;

/**
 * An information message (not an error) about a property (the key) of an object, shown by the
 * validation feedback next to the component editing that property.
 */
public class InfoComponent {
	/**
	 * Plain holder with no checks: any field may be null, and nothing ties the key to a property
	 * of the object.
	 */
	private Object object;
	private String key;
	private String message;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
