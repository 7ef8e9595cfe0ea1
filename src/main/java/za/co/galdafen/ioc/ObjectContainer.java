package za.co.galdafen.ioc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link IObjectContainer} the application registers as a manager. The container resolves
 * {@link IObjectContainer} to itself.
 */
public class ObjectContainer implements IObjectContainer {

	/** One registration: an object, or a type with its policy and factory. */
	private static class Registration {
		final Class<?> type;
		final String name;
		final Object instance;
		final ILifetimePolicy policy;
		final IObjectFactory factory;

		Registration(Class<?> type, String name, Object instance, ILifetimePolicy policy, IObjectFactory factory) {
			this.type = type;
			this.name = name;
			this.instance = instance;
			this.policy = policy;
			this.factory = factory;
		}
	}

	private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

	private static String key(Class<?> type, String name) {
		return type.getName() + '\u0000' + (name == null ? "" : name);
	}

	private synchronized void add(Registration registration) {
		String key = key(registration.type, registration.name);
		// a new registration under the same key replaces the old one and moves to the end
		registrations.remove(key);
		registrations.put(key, registration);
	}

	private synchronized Registration get(Class<?> type, String name) {
		return registrations.get(key(type, name));
	}

	public <T> void register(Class<T> type, String name, Object instance) {
		add(new Registration(type, name, instance, null, null));
	}

	public void registerType(Class<?> type, String name) {
		registerType(type, name, null, null);
	}

	public void registerType(Class<?> type, String name, ILifetimePolicy policy) {
		registerType(type, name, policy, null);
	}

	public void registerType(Class<?> type, String name, ILifetimePolicy policy, IObjectFactory factory) {
		add(new Registration(type, name, null, policy, factory));
	}

	public <T> T resolve(Class<T> type) throws ResolutionException {
		return resolve(type, null);
	}

	public <T> T resolve(Class<T> type, String name) throws ResolutionException {
		if (type == IObjectContainer.class && name == null && get(type, null) == null) {
			return type.cast(this);
		}
		Registration registration = get(type, name);
		if (registration != null) {
			return type.cast(resolve(registration));
		}
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers()) || type.isPrimitive() || type.isArray()) {
			return null;
		}
		return type.cast(build(type));
	}

	public <T> Iterable<T> resolveAll(Class<T> type) throws ResolutionException {
		List<Registration> matching = new ArrayList<Registration>();
		synchronized (this) {
			for (Registration registration : registrations.values()) {
				if (registration.type == type) {
					matching.add(registration);
				}
			}
		}
		List<T> result = new ArrayList<T>(matching.size());
		for (Registration registration : matching) {
			Object value = resolve(registration);
			if (value != null) {
				result.add(type.cast(value));
			}
		}
		return result;
	}

	private Object resolve(Registration registration) {
		if (registration.instance != null) {
			return registration.instance;
		}
		ILifetimePolicy policy = registration.policy;
		if (policy == null) {
			return create(registration);
		}
		synchronized (policy) {
			Object value = policy.getValue();
			if (value == null) {
				value = create(registration);
				policy.setValue(value);
				value = policy.getValue();
			}
			return value;
		}
	}

	private Object create(Registration registration) {
		if (registration.factory != null) {
			return registration.factory.create(this, registration.type, registration.name);
		}
		if (registration.type.isInterface() || Modifier.isAbstract(registration.type.getModifiers())) {
			throw new ResolutionException("No implementation registered for " + registration.type.getName()
					+ (registration.name == null ? "" : " named " + registration.name));
		}
		return build(registration.type);
	}

	/**
	 * Builds an object through the constructor marked {@link Inject}, else the no-argument
	 * constructor, else the only public constructor; each parameter is resolved by its type.
	 */
	private Object build(Class<?> type) {
		Constructor<?> constructor = findConstructor(type);
		Class<?>[] parameterTypes = constructor.getParameterTypes();
		Annotation[][] annotations = constructor.getParameterAnnotations();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			arguments[i] = resolve(parameterTypes[i], null);
			if (arguments[i] == null && isRequired(annotations[i])) {
				throw new ResolutionException("Cannot resolve " + parameterTypes[i].getName() + " required by "
						+ type.getName());
			}
		}
		try {
			constructor.setAccessible(true);
			return constructor.newInstance(arguments);
		} catch (InvocationTargetException e) {
			throw new ResolutionException("Cannot build " + type.getName(), e.getCause());
		} catch (Exception e) {
			throw new ResolutionException("Cannot build " + type.getName(), e);
		}
	}

	private static boolean isRequired(Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotation instanceof Inject) {
				return ((Inject) annotation).isRequired();
			}
		}
		return false;
	}

	private static Constructor<?> findConstructor(Class<?> type) {
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			if (constructor.isAnnotationPresent(Inject.class)) {
				return constructor;
			}
		}
		try {
			return type.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			Constructor<?>[] constructors = type.getConstructors();
			if (constructors.length == 1) {
				return constructors[0];
			}
			throw new ResolutionException("No constructor to build " + type.getName());
		}
	}
}
