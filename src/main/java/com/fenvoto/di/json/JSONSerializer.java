/*
 * Writes an object's fields into a new JSONObject, walking the runtime class and its superclasses
 * with the same key and skip rules as the deserializer. Strings, numbers (including boxed
 * primitives) and booleans go in as they are, collections become arrays, and BaseBean values
 * recurse.
 */
package com.fenvoto.di.json;

import com.dorladex.base.bean.BaseBean;
import com.fenvoto.di.json.annotations.PersitentColumns;
import com.fenvoto.di.json.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * The reverse of JSONDeserializer: each non-null value, list or bean field of the object's runtime
 * class and its superclasses, under its SerializedName or else its name.
 */
public class JSONSerializer {

	public JSONObject serializerJSONObject(Object object) throws JSONException {
		JSONObject json = new JSONObject();
		for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
						|| field.isAnnotationPresent(PersitentColumns.class)) {
					continue;
				}
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				String key = serializedName == null ? field.getName() : serializedName.value();
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(object);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				Object jsonValue = value == null ? JSONObject.NULL : toJSONValue(value);
				// The has check keeps the first value for a key, so a subclass field wins; null
				// and unsupported values are left out.
				if (jsonValue != JSONObject.NULL && !json.has(key)) {
					json.put(key, jsonValue);
				}
			}
		}
		return json;
	}

	private Object toJSONValue(Object value) throws JSONException {
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				// Inside arrays, null and unsupported items become JSON null, so positions are
				// kept.
				array.put(item == null ? JSONObject.NULL : toJSONValue(item));
			}
			return array;
		}
		if (value instanceof BaseBean) {
			return serializerJSONObject(value);
		}
		return JSONObject.NULL;
	}

}
