package za.co.galdafen.ioc;

/**
 * Decides how long an object built by an {@link IObjectContainer} for a registration lives.
 */
public interface ILifetimePolicy {

	/**
	 * @return the object kept for the registration, or null if a new one must be built
	 */
	Object getValue();

	/**
	 * Offers a newly built object to the policy.
	 * 
	 * @param value the object built for the registration
	 */
	void setValue(Object value);
}
