package za.co.galdafen.modelling.model;

/**
 * A data model object kept by a {@link Repository} under a key.
 */
public interface Model {

	/**
	 * @return the key of the object in its repository, or null if it has none
	 */
	Object getKey();

	/**
	 * @param key the key of the object in its repository
	 */
	void setKey(Object key);
}
