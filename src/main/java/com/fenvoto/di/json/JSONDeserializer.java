/*
 * Maps JSON into beans by walking a class and its superclasses, subclass first, and setting each
 * field found in the JSON. All public entry points end in the three-argument deserialize. Nested
 * objects reach it again through toValue, so they are built with the same listeners before their
 * parent is finished. toValue converts each value with JSONObject's typed getters; a value that
 * will not convert is dropped rather than failing the whole object. Along the way the code records
 * which annotated database columns were present and stores that list on the bean.
 */
package com.fenvoto.di.json;

import com.dorladex.base.bean.BaseBean;
import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.ItemType;
import com.fenvoto.di.json.annotations.PersitentColumns;
import com.fenvoto.di.json.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds beans from JSON by reflection. A key maps to the field whose SerializedName, or else
 * whose name, equals it; List fields are built element by element as their ItemType; an object
 * value is built into an object-typed field, and a value of another shape than the field's is
 * skipped. Each object built, nested ones first, is handed to every listener registered for its
 * simple class name.
 */
public class JSONDeserializer {

	/**
	 * Kept in registration order, which is the order in which listeners are called; they apply to
	 * nested objects too.
	 */
	private List<ObjectTreatListener<?>> objectTreatListeners = new ArrayList<ObjectTreatListener<?>>();

	public void addObjectTreatListener(ObjectTreatListener<?> objectTreatListener) {
		objectTreatListeners.add(objectTreatListener);
	}

	public <T> T deserialize(Class<T> type, JSONObject json) throws JSONException {
		// Needs a no-argument constructor that newInstance can call.
		return deserialize(type, newInstance(type), json);
	}

	public <T> T deserialize(Class<T> type, InputStream in) throws JSONException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads the whole stream into memory in 4 KB chunks, closes it, then parses it as one JSON
		// object decoded as UTF-8.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return deserialize(type, new JSONObject(out.toString("UTF-8")));
	}

	/**
	 * Fills target with the keys present in json; its other fields keep their values. Its
	 * persistent-columns list, if it has one, becomes the columns present in json.
	 */
	@SuppressWarnings("unchecked")
	public <T> T deserialize(Class<T> type, T target, JSONObject json) throws JSONException {
		List<String> columns = new ArrayList<String>();
		// Subclass fields are set before superclass fields; a superclass field with the same key
		// is set from the same JSON value.
		for (Class<?> clazz = type; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Statics, transients and the columns list itself are never read from JSON.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
						|| field.isAnnotationPresent(PersitentColumns.class)) {
					continue;
				}
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				String key = serializedName == null ? field.getName() : serializedName.value();
				// A missing key or a JSON null leaves the field as it was.
				if (!json.has(key) || json.isNull(key)) {
					continue;
				}
				Object value = toFieldValue(field, json.get(key));
				// A value that does not fit the field is skipped in the same way.
				if (value == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(target, value);
				} catch (IllegalAccessException e) {
					// Reflection access failures surface as an unchecked IllegalStateException.
					throw new IllegalStateException(e);
				}
				DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
				if (databaseField != null) {
					// Only fields that were actually set are listed; an empty columnName falls
					// back to the field name.
					columns.add(databaseField.columnName().length() == 0 ? field.getName()
							: databaseField.columnName());
				}
			}
		}
		Field persitentColumnsField = getPersitentColumnsByAllSuperClass(type);
		if (persitentColumnsField != null) {
			try {
				persitentColumnsField.setAccessible(true);
				// Replaces the list even when it is empty.
				persitentColumnsField.set(target, columns);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (target instanceof BaseBean) {
			((BaseBean) target).setJsonObject(json);
		}
		for (ObjectTreatListener<?> listener : objectTreatListeners) {
			// Matched on the runtime class's simple name, so same-named classes in different
			// packages share listeners.
			if (target.getClass().getSimpleName().equals(listener.getSimpleClassName())) {
				((ObjectTreatListener<Object>) listener).treatObject(target);
			}
		}
		return target;
	}

	/**
	 * The field holding the persistent-columns list in clazz or a superclass, or null.
	 */
	public static Field getPersitentColumnsByAllSuperClass(Class<?> clazz) {
		// Returns the first match, searching the class before its superclasses.
		for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(PersitentColumns.class)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * The value for field, or null where the JSON value does not fit it.
	 */
	private Object toFieldValue(Field field, Object value) throws JSONException {
		Class<?> type = field.getType();
		// Any Collection field gets an ArrayList, and only when the value is a JSONArray and the
		// field has ItemType.
		if (Collection.class.isAssignableFrom(type)) {
			ItemType itemType = field.getAnnotation(ItemType.class);
			if (!(value instanceof JSONArray) || itemType == null) {
				return null;
			}
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Elements that do not convert are dropped, so [1, "x", 3] read as Integer gives
				// [1, 3].
				Object item = toValue(itemType.value(), array.get(i));
				if (item != null) {
					list.add(item);
				}
			}
			return list;
		}
		return toValue(type, value);
	}

	private Object toValue(Class<?> type, Object value) throws JSONException {
		// Wrapping the value lets JSONObject's typed getters do the conversion; a getter that
		// throws means the value does not fit, which gives null.
		JSONObject holder = new JSONObject().put("v", value);
		try {
			if (type == String.class) {
				return holder.getString("v");
			} else if (type == int.class || type == Integer.class) {
				return holder.getInt("v");
			} else if (type == long.class || type == Long.class) {
				return holder.getLong("v");
			} else if (type == float.class || type == Float.class) {
				return (float) holder.getDouble("v");
			} else if (type == double.class || type == Double.class) {
				return holder.getDouble("v");
			} else if (type == boolean.class || type == Boolean.class) {
				return holder.getBoolean("v");
			}
		} catch (JSONException e) {
			return null;
		}
		// Any other concrete type is built recursively from a JSON object using the declared field
		// type; arrays and scalars give null here.
		if (value instanceof JSONObject && !type.isInterface() && !type.isPrimitive()) {
			return deserialize(type, (JSONObject) value);
		}
		return null;
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			// Class.newInstance needs an accessible no-argument constructor; its failures become
			// IllegalStateException.
			return type.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

}
