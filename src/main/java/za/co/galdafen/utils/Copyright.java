package za.co.galdafen.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records the copyright notice of a class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Copyright
{
    /** The copyright notice. */
    String value();
}
