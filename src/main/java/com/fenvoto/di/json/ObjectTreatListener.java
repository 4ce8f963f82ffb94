/*
 * Post-processing hook, chosen by simple class name, not by generic type.
 */
package com.fenvoto.di.json;

/**
 * Handed each object that JSONDeserializer builds whose simple class name equals
 * getSimpleClassName().
 */
public interface ObjectTreatListener<T> {

	void treatObject(T object);

	String getSimpleClassName();

}
