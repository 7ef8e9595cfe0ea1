package za.co.galdafen.ioc;

/**
 * Builds the object for a registration made with
 * {@link IObjectContainer#registerType(Class, String, ILifetimePolicy, IObjectFactory)}.
 */
public interface IObjectFactory {

	/**
	 * @param container the container resolving the registration
	 * @param type the registered type
	 * @param name the registered name (may be null)
	 * @return the new object
	 * @throws ResolutionException if the object cannot be built
	 */
	Object create(IObjectContainer container, Class<?> type, String name) throws ResolutionException;
}
