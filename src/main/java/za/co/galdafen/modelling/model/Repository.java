package za.co.galdafen.modelling.model;

import java.util.List;
import java.util.Map;

/**
 * Stores and finds {@link Model} objects of one class.
 * 
 * @param <M> the model class
 * @param <TT> the type of the context a new object is created in
 */
public interface Repository<M extends Model, TT> {

	/**
	 * Stores a new object.
	 * 
	 * @param key the context the object is created in (may be null)
	 * @param model the object to store
	 * @return the stored object
	 */
	M create(TT key, M model) throws Exception;

	/**
	 * @param key the key of the object
	 * @return the object stored under the key, or null
	 */
	M read(Object key) throws Exception;

	/**
	 * Stores the changes to an object.
	 * 
	 * @return the stored object
	 */
	M update(M model) throws Exception;

	/**
	 * Removes an object.
	 */
	void delete(M model) throws Exception;

	/**
	 * Removes the object stored under the key.
	 */
	void delete(Object key) throws Exception;

	/**
	 * @return the objects like the given one
	 */
	List<M> find(M model) throws Exception;

	/**
	 * @return the objects whose properties have the given values
	 */
	List<M> find(Map<String, Object> properties) throws Exception;

	/**
	 * @return the model class the repository stores
	 */
	Class<M> getModelClass();
}
