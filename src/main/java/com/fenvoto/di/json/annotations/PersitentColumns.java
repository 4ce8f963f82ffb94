/*
 * Marks a field with a boolean flag that is kept at runtime, so reflection can read it.
 */
package com.fenvoto.di.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PersitentColumns {
	boolean value() default true;
}
