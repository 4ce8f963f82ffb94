/*
 * Read at runtime by JSONDeserializer; without it a List field is left unset even when the JSON
 * holds an array.
 */
package com.fenvoto.di.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The element class of a List field, for building it from a JSON array.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ItemType {

	Class<?> value();

}
