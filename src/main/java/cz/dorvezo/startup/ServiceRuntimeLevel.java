/*
 * Marks a service interface with its start level. It is kept at runtime because ServiceTable.Entry
 * reads it by reflection, and an interface without it starts at the Runtime level.
 */
package cz.dorvezo.startup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The level at which the services of an interface are started (read by {@link ApplicationServices}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceRuntimeLevel {
	ApplicationServices.RuntimeLevel value();
}
