package za.co.galdafen.ioc;

/**
 * A container of objects and types, looked up by type and an optional name. Types registered with
 * {@link #registerType} are built on resolve through their {@link Inject} constructor, whose
 * parameters are resolved from the container.
 */
public interface IObjectContainer {

	/**
	 * Registers an existing object under a type and name.
	 */
	<T> void register(Class<T> type, String name, Object instance);

	/**
	 * Registers a type to be built on every resolve.
	 */
	void registerType(Class<?> type, String name);

	/**
	 * Registers a type whose objects live as long as the policy says (null: built on every resolve).
	 */
	void registerType(Class<?> type, String name, ILifetimePolicy policy);

	/**
	 * Registers a type whose objects are built by the factory (null: through the type's constructor).
	 */
	void registerType(Class<?> type, String name, ILifetimePolicy policy, IObjectFactory factory);

	/**
	 * Same as <code>resolve(type, null)</code>.
	 */
	<T> T resolve(Class<T> type) throws ResolutionException;

	/**
	 * Returns the object registered under the type and name, building it if needed. An unregistered
	 * concrete class is built; an unregistered interface or abstract class resolves to null.
	 */
	<T> T resolve(Class<T> type, String name) throws ResolutionException;

	/**
	 * Returns the objects of every registration of the type, whatever their names, in the order
	 * they were registered.
	 */
	<T> Iterable<T> resolveAll(Class<T> type) throws ResolutionException;
}
