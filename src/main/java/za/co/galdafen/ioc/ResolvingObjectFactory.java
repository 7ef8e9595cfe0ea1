package za.co.galdafen.ioc;

/**
 * Builds an object by resolving another registration (type and name) of the same container, so
 * that a service type can be served by a registered implementation type.
 */
public class ResolvingObjectFactory implements IObjectFactory {

	private final Class<?> type;
	private final String name;

	public ResolvingObjectFactory(Class<?> type, String name) {
		this.type = type;
		this.name = name;
	}

	public Object create(IObjectContainer container, Class<?> registeredType, String registeredName)
			throws ResolutionException {
		// The registered type and name are ignored; only the target given here is resolved, in the
		// calling container.
		return container.resolve(type, name);
	}
}
