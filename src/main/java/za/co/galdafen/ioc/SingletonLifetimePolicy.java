package za.co.galdafen.ioc;

/**
 * Keeps the first object built for a registration and hands it out on every later resolve.
 */
public class SingletonLifetimePolicy implements ILifetimePolicy {

	private Object value;

	public synchronized Object getValue() {
		return value;
	}

	public synchronized void setValue(Object value) {
		// Only the first value offered is kept; later offers are dropped.
		if (this.value == null) {
			this.value = value;
		}
	}
}
