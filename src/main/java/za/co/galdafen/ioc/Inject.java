package za.co.galdafen.ioc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the constructor an {@link IObjectContainer} uses to build an object, and optionally the
 * parameters of that constructor. A parameter marked <code>isRequired = true</code> must resolve to
 * an object, otherwise the object cannot be built.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.CONSTRUCTOR, ElementType.PARAMETER })
public @interface Inject {

	/**
	 * @return true when the injected value may not be null
	 */
	boolean isRequired() default false;
}
